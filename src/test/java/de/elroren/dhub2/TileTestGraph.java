package de.elroren.dhub2;

/**
 * Builds a graph of tiles in code, feeds values through data.constant tiles and runs the engine.
 */
final class TileTestGraph {
    private final TileRegistry registry = new TileRegistry();
    final FlowGraph graph = new FlowGraph();

    Tile add(String id) {
        return graph.addTile(registry.findTile(id), 0, 0);
    }

    /**
     * A constant with a stored value, linked to the input of the target tile.
     */
    void feed(Tile target, String input, ValueType type, Object value) {
        Tile constant = add("data.constant");
        graph.setValue(constant, port(constant, "value", false), new TypedValue(type, value));
        link(constant, "value", target, input);
    }

    void link(Tile from, String output, Tile to, String input) {
        if (graph.connect(from, port(from, output, false), to, port(to, input, true)) == null) {
            throw new IllegalArgumentException("Refused link " + output + " -> " + input);
        }
    }

    void run() {
        for (int i = 0; i < 12; i++) {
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
        TypedValue value = out(tile, output);
        return value == null ? null : value.getValue();
    }

    boolean hasMessage(Tile tile, Severity severity, String text) {
        return graph.getMessages().stream().anyMatch(message -> tile.getUid().equals(message.tileUid())
                && message.severity() == severity && message.text().contains(text));
    }

    private static Port port(Tile tile, String id, boolean input) {
        return (input ? tile.getDefinition().getInputPorts() : tile.getDefinition().getOutputPorts()).stream()
                .filter(port -> port.getId().equals(id)).findFirst().orElseThrow();
    }
}
