package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerPdfTiles.
 */
final class PdfTiles {
    private PdfTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
