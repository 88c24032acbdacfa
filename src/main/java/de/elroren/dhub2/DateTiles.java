package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerDateTiles.
 */
final class DateTiles {
    private DateTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
