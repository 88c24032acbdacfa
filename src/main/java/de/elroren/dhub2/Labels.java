/*
 * Maps colour text to user-facing names through a fixed table of ten hex codes. colorName
 * normalises its input first, so case, surrounding spaces and a trailing FF alpha byte do not
 * prevent a match.
 */
package de.elroren.dhub2;

import java.util.Locale;
import java.util.Map;

/**
 * User-facing names for values.
 */
public final class Labels {
    private static final Map<String, String> COLOR_NAMES = Map.ofEntries(
            Map.entry("#000000", "Black"), Map.entry("#FFFFFF", "White"), Map.entry("#FF0000", "Red"),
            Map.entry("#00FF00", "Green"), Map.entry("#0000FF", "Blue"), Map.entry("#FFFF00", "Yellow"),
            Map.entry("#00FFFF", "Cyan"), Map.entry("#FF00FF", "Magenta"), Map.entry("#FFA500", "Orange"),
            Map.entry("#808080", "Gray"));

    private Labels() {
    }

    /**
     * Name of a colour such as #FF0000 or #FF0000FF; "" when it has none.
     */
    public static String colorName(String colorText) {
        String color = colorText == null ? "" : colorText.trim().toUpperCase(Locale.ROOT);
        // An eight-digit colour with alpha FF is cut to its six-digit form, so " #ff0000ff "
        // becomes #FF0000 and finds Red; any other alpha finds no name.
        if (color.length() == 9 && color.endsWith("FF")) {
            color = color.substring(0, 7);
        }
        return COLOR_NAMES.getOrDefault(color, "");
    }
}
