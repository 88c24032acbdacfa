package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerFileSystemTiles.
 */
final class FileSystemTiles {
    private FileSystemTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
