package de.elroren.dhub2;

/**
 * Theme mode of the editor.
 */
public enum ThemeMode {
    DARK, NEUTRAL, LIGHT
}
