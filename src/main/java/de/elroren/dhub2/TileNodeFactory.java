/*
 * Builds one map from tile id to behaviour by letting each tile group register its entries, then
 * hands out behaviours by id.
 */
package de.elroren.dhub2;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each tile id to its behaviour. Ids without a behaviour get one that does nothing.
 */
public class TileNodeFactory {
    private static final TileNode NO_OP = context -> { };
    private final Map<String, TileNode> nodes = new HashMap<>();

    public TileNodeFactory() {
        // All groups write into the same map. If two groups used the same id, Map.put would keep
        // the later one, so this order decides.
        FlowTiles.register(nodes);
        DataTiles.register(nodes);
        MiscTiles.register(nodes);
        TextTiles.register(nodes);
        MathTiles.register(nodes);
        DateTiles.register(nodes);
        LogicTiles.register(nodes);
        ConversionTiles.register(nodes);
        CollectionTiles.register(nodes);
        FileSystemTiles.register(nodes);
        ImageTiles.register(nodes);
        PdfTiles.register(nodes);
        OfficeTiles.register(nodes);
        SqlTiles.register(nodes);
        WebTiles.register(nodes);
        XInvoiceTiles.register(nodes);
        CryptTiles.register(nodes);
        GateTiles.register(nodes);
    }

    public TileNode create(String typeId) {
        // Unknown ids get the shared NO_OP, so callers never receive null.
        return nodes.getOrDefault(typeId, NO_OP);
    }
}
