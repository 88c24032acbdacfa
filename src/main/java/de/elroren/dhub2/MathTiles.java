package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerMathTiles.
 */
final class MathTiles {
    private MathTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
