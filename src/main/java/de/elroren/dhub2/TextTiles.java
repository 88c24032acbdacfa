package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerTextTiles.
 */
final class TextTiles {
    private TextTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
