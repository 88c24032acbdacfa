package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerWebTiles.
 */
final class WebTiles {
    private WebTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
