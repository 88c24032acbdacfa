package de.elroren.dhub2;

/**
 * How links are drawn between their points.
 */
public enum CurveType {
    /**
     * Only these two styles exist; a switch over both covers every link.
     */
    BEZIER, STRAIGHT
}
