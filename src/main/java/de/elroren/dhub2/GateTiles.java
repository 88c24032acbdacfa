package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerGateTiles.
 */
final class GateTiles {
    private GateTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
