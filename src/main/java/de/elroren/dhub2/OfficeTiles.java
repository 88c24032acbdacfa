package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerOfficeTiles.
 */
final class OfficeTiles {
    private OfficeTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
