/*
 * Message levels; SqlTiles passes ERROR to logMessage on failures.
 */
package de.elroren.dhub2;

public enum Severity {
    INFO, SUCCESS, WARNING, ERROR, EXCEPTION
}
