package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerConversionTiles.
 */
final class ConversionTiles {
    private ConversionTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
