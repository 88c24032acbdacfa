package de.elroren.dhub2;

import java.util.Locale;

/**
 * Size of a display tile. The names are written to project files.
 */
public enum NodeSize {
    /**
     * The only size; fromName falls back to it.
     */
    MEDIUM(240f, 150f);

    private final float width;
    private final float height;

    NodeSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Lenient: case and spaces do not matter, and an unknown or missing name gives MEDIUM.
     */
    public static NodeSize fromName(String name) {
        if (name != null) {
            for (NodeSize size : values()) {
                // Locale.ROOT keeps the case mapping independent of the default locale, so "
                // medium " still matches.
                if (size.name().equals(name.trim().toUpperCase(Locale.ROOT))) {
                    return size;
                }
            }
        }
        return MEDIUM;
    }
}
