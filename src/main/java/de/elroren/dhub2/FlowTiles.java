package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerFlowTiles.
 */
final class FlowTiles {
    private FlowTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
