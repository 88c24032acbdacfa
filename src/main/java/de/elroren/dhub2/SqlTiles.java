package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerSqlTiles.
 */
final class SqlTiles {
    private SqlTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
