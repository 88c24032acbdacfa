package de.elroren.dhub2;

/**
 * Theme mode of the editor.
 */
public enum Theme2 {
    DARK, NEUTRAL, LIGHT
}
