package de.elroren.dhub2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: builds a graph of file tiles, feeds stored input values, steps the engine and reads
 * the live port values.
 */
final class FileTileGraph {
    final FlowGraph graph = new FlowGraph();
    private final TileRegistry registry = new TileRegistry();
    private final Map<String, Tile> watched = new HashMap<>();

    Tile add(String id) {
        return graph.addTile(registry.findTile(id), 0, 0);
    }

    Tile add(String id, Object... inputs) {
        Tile tile = add(id);
        for (int index = 0; index < inputs.length; index += 3) {
            set(tile, (String) inputs[index], (ValueType) inputs[index + 1], inputs[index + 2]);
        }
        return tile;
    }

    void set(Tile tile, String port, ValueType type, Object value) {
        graph.setValue(tile, port(tile.getDefinition().getInputPorts(), port), new TypedValue(type, value));
    }

    void connect(Tile from, String output, Tile to, String input) {
        graph.connect(from, port(from.getDefinition().getOutputPorts(), output), to, port(to.getDefinition().getInputPorts(), input));
    }

    /**
     * Links an optional output to a tile that never runs (its other input stays empty), so the
     * output is written and its value stays readable there.
     */
    void watch(Tile tile, String output) {
        Tile sink = add("collection.add-to-list");
        connect(tile, output, sink, "value");
        watched.put(tile.getUid() + output, sink);
    }

    FileTileGraph run(int passes) {
        for (int pass = 0; pass < passes; pass++) {
            graph.step();
        }
        return this;
    }

    TypedValue value(Tile tile, String output) {
        Tile sink = watched.get(tile.getUid() + output);
        return sink != null ? graph.getPlanRunner().getValue(new PortKey(sink.getUid(), "value", PortDirection.INPUT))
                : graph.getPlanRunner().getValue(new PortKey(tile.getUid(), output, PortDirection.OUTPUT));
    }

    Object get(Tile tile, String output) {
        TypedValue value = value(tile, output);
        return value == null ? null : value.getValue();
    }

    List<String> errors() {
        return graph.getMessages().stream().filter(message -> message.severity() == Severity.ERROR
                || message.severity() == Severity.EXCEPTION).map(FlowGraph.Message::text).toList();
    }

    private static Port port(List<Port> ports, String name) {
        return ports.stream().filter(port -> port.getName().equals(name)).findFirst().orElseThrow();
    }
}
