package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerMiscTiles.
 */
final class MiscTiles {
    private MiscTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
