package de.elroren.dhub2;

/**
 * Horizontal tiles have inputs on the left and outputs on the right; vertical ones inputs at the
 * bottom and outputs at the top.
 */
public enum Orientation {
    /**
     * Declaration order gives HORIZONTAL ordinal 0 and VERTICAL ordinal 1.
     */
    HORIZONTAL, VERTICAL
}
