package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerImageTiles.
 */
final class ImageTiles {
    private ImageTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
