package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerCryptTiles.
 */
final class CryptTiles {
    private CryptTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
