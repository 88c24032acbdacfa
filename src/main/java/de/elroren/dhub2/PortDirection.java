/*
 * Tells whether a port takes values into a tile or emits them.
 */
package de.elroren.dhub2;

public enum PortDirection {
    INPUT, OUTPUT
}
