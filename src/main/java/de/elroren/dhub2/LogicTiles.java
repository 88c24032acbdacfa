package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerLogicTiles.
 */
final class LogicTiles {
    private LogicTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
