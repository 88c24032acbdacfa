package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerCollectionTiles.
 */
final class CollectionTiles {
    private CollectionTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
