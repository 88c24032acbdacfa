package de.elroren.dhub2;

/**
 * Builds a graph of tiles in code, feeds values through data.constant tiles and runs the engine.
 */
final class TileTestGraph {
    /**
     * Every instance has its own registry and graph, so tiles never leak between tests.
     */
    private final TileRegistry registry = new TileRegistry();
    final FlowGraph graph = new FlowGraph();

    Tile add(String id) {
        return graph.addTile(registry.findTile(id), 0, 0);
    }

    /**
     * A constant with a stored value, linked to the input of the target tile.
     */
    void feed(Tile target, String input, ValueType type, Object value) {
        // Each feed adds a fresh constant tile, whose value is stored on its own output port.
        Tile constant = add("data.constant");
        graph.setValue(constant, port(constant, "value", false), new TypedValue(type, value));
        link(constant, "value", target, input);
    }

    /**
     * A tile with stored values on its inputs, given as port, type, value triples. A stored input
     * value is consumed by the tile's first run.
     */
    Tile add(String id, Object... inputs) {
        Tile tile = add(id);
        set(tile, inputs);
        return tile;
    }

    /**
     * Stored values on inputs of a tile, given as port, type, value triples.
     */
    void set(Tile tile, Object... inputs) {
        // Reads the inputs in steps of three. A length that is not a multiple of three, or a wrong
        // element type, throws.
        for (int i = 0; i < inputs.length; i += 3) {
            graph.setValue(tile, port(tile, (String) inputs[i], true), new TypedValue((ValueType) inputs[i + 1], inputs[i + 2]));
        }
    }

    /**
     * Links an optional output (written only while connected) to a tile that never runs, as its
     * other input stays empty, and gives the key where the written value then stays.
     */
    PortKey watch(Tile tile, String output) {
        // The sink's list input stays empty, so it never runs and the linked value stays on its
        // value input.
        Tile sink = add("collection.add-to-list");
        link(tile, output, sink, "value");
        return new PortKey(sink, port(sink, "value", true));
    }

    void link(Tile from, String output, Tile to, String input) {
        // connect returns null when it refuses a link. Throwing here makes a bad test setup fail
        // where it is built.
        if (graph.connect(from, port(from, output, false), to, port(to, input, true)) == null) {
            throw new IllegalArgumentException("Refused link " + output + " -> " + input);
        }
    }

    void run() {
        // Always exactly 12 steps. A graph that needs more steps to settle would be read
        // unfinished.
        run(12);
    }

    void run(int passes) {
        for (int i = 0; i < passes; i++) {
            graph.step();
        }
    }

    /**
     * The engine's value on an unconnected output, which stays there once written.
     */
    TypedValue out(Tile tile, String output) {
        return graph.getPlanRunner().getValue(new PortKey(tile, port(tile, output, false)));
    }

    Object value(Tile tile, String output) {
        return value(new PortKey(tile, port(tile, output, false)));
    }

    /**
     * The engine's value at a key, such as the one watch gives.
     */
    Object value(PortKey key) {
        TypedValue value = graph.getPlanRunner().getValue(key);
        // Returns null when the engine holds no value at the key.
        return value == null ? null : value.getValue();
    }

    /**
     * The engine's value on an input.
     */
    TypedValue in(Tile tile, String input) {
        return graph.getPlanRunner().getValue(new PortKey(tile, port(tile, input, true)));
    }

    boolean hasMessage(Tile tile, Severity severity, String text) {
        return graph.getMessages().stream().anyMatch(message -> tile.getUid().equals(message.tileUid())
                && message.severity() == severity && message.text().contains(text));
    }

    static Port port(Tile tile, String id, boolean input) {
        // The direction flag matters because an input and an output can share an id, such as
        // "text" on text.format. An unknown id throws.
        return (input ? tile.getDefinition().getInputPorts() : tile.getDefinition().getOutputPorts()).stream()
                .filter(port -> port.getId().equals(id)).findFirst().orElseThrow();
    }
}
