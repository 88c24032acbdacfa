package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerXInvoiceTiles.
 */
final class XInvoiceTiles {
    private XInvoiceTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
    }
}
