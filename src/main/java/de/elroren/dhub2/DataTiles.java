package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerDataTiles.
 */
final class DataTiles {
    private DataTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
