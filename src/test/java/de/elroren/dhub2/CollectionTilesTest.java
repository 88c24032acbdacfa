package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CollectionTilesTest {
    private final TileRegistry registry = new TileRegistry();
    private final FlowGraph graph = new FlowGraph();

    @Test
    void listStreamSendsEachItemThenEmptyOnce() {
        Tile stream = tile("collection.list-stream");
        link(constant(ValueType.LIST, new LinkedList<>(List.of("a", 2L, new TypedValue(ValueType.DATE, java.time.LocalDate.of(2024, 1, 1))))), "value", stream, "list");
        Map<String, List<Object>> sent = run(stream, "value", "empty");
        assertEquals(List.of("a", 2L, java.time.LocalDate.of(2024, 1, 1)), sent.get("value"));
        assertEquals(List.of(true), sent.get("empty"));
        assertEquals(true, graph.getPlanRunner().getStorageValue(stream.getUid(), "emptySent"));
    }

    @Test
    void aListArrivingDuringAStreamWaitsForItsEnd() {
        Tile stream = tile("collection.list-stream");
        link(constant(ValueType.LIST, List.of("a", "b")), "value", stream, "list");
        link(constant(ValueType.LIST, List.of("c", "d")), "value", stream, "list");
        Map<String, List<Object>> sent = run(stream, "value", "empty");
        List<Object> items = sent.get("value");
        assertTrue(items.equals(List.of("a", "b", "c", "d")) || items.equals(List.of("c", "d", "a", "b")), items.toString());
        assertEquals(List.of(true, true), sent.get("empty"));
    }

    @Test
    void mapStreamSendsTheEntriesWhoseKeysMatchTheFilter() {
        Map<String, Object> map = new LinkedHashMap<>(Map.of("alpha", 1L));
        map.put("beta", 2L);
        map.put("alps", "x");
        Tile stream = tile("collection.map-stream");
        link(constant(ValueType.MAP, map), "value", stream, "map");
        graph.setValue(stream, input(stream, "filter"), new TypedValue(ValueType.STRING, "al"));
        Map<String, List<Object>> sent = run(stream, "key", "value", "empty");
        assertEquals(List.of("alpha", "alps"), sent.get("key"));
        assertEquals(List.of(1L, "x"), sent.get("value"));
        assertEquals(List.of(true), sent.get("empty"));
    }

    @Test
    void addExtractAndSizeOfListsAndMaps() {
        Tile add = tile("collection.add-to-list");
        link(constant(ValueType.LIST, List.of(1L, 2L)), "value", add, "collection");
        link(constant(ValueType.NUMBER, 3L), "value", add, "value");
        Tile extract = tile("collection.list-extract");
        link(add, "collection", extract, "list");
        link(constant(ValueType.NUMBER, 0L), "value", extract, "index");
        link(constant(ValueType.BOOLEAN, true), "value", extract, "remove");
        Tile listSize = tile("collection.list-size");
        link(extract, "list", listSize, "list");
        Tile push = tile("collection.push-to-map");
        link(constant(ValueType.MAP, new LinkedHashMap<>(Map.of("a", List.of(1L, 2L)))), "value", push, "map");
        link(constant(ValueType.STRING, "b"), "value", push, "key");
        link(constant(ValueType.STRING, "x"), "value", push, "value");
        Tile mapSize = tile("collection.map-size");
        link(push, "map", mapSize, "map");
        Map<String, List<Object>> extracted = run(extract, "value");
        Map<String, List<Object>> sizes = run(listSize, "size");
        Map<String, List<Object>> mapSizes = run(mapSize, "size", "recursiveSize");
        assertEquals(List.of(1L), extracted.get("value"));
        assertEquals(List.of(2L), sizes.get("size"));
        assertEquals(List.of(2L), mapSizes.get("size"));
        assertEquals(List.of(4L), mapSizes.get("recursiveSize"));
    }

    @Test
    void extractOutsideTheListOrMapReportsAnError() {
        Tile extract = tile("collection.list-extract");
        link(constant(ValueType.LIST, List.of("a", "b")), "value", extract, "list");
        link(constant(ValueType.NUMBER, 2L), "value", extract, "index");
        Tile mapExtract = tile("collection.map-extract");
        link(constant(ValueType.MAP, new LinkedHashMap<>(Map.of("a", 1L))), "value", mapExtract, "collection");
        link(constant(ValueType.STRING, "b"), "value", mapExtract, "value");
        assertEquals(List.of(), run(extract, "value").get("value"));
        assertEquals(List.of(), run(mapExtract, "value").get("value"));
        List<String> errors = graph.getMessages().stream().filter(message -> message.severity() == Severity.ERROR)
                .map(FlowGraph.Message::text).distinct().toList();
        assertEquals(List.of("Index 2 is outside the list of 2 items.", "Key \"b\" is not in the map."), errors);
    }

    private Tile tile(String id) {
        return graph.addTile(registry.findTile(id), 0, 0);
    }

    private Tile constant(ValueType type, Object value) {
        Tile constant = tile("data.constant");
        graph.setValue(constant, constant.getDefinition().getOutputPorts().get(0), new TypedValue(type, value));
        return constant;
    }

    private Port input(Tile tile, String name) {
        return tile.getDefinition().getInputPorts().stream().filter(port -> port.getName().equals(name)).findFirst().orElseThrow();
    }

    private void link(Tile from, String output, Tile to, String input) {
        Port out = from.getDefinition().getOutputPorts().stream().filter(port -> port.getName().equals(output)).findFirst().orElseThrow();
        assertNotNull(graph.connect(from, out, to, input(to, input)));
    }

    /**
     * Gives each named output of the tile a Clear tile as sink, runs 30 passes and returns, per
     * output, the raw values that reached its sink, in order.
     */
    private Map<String, List<Object>> run(Tile tile, String... outputs) {
        Map<String, Tile> sinks = new LinkedHashMap<>();
        Map<String, List<Object>> sent = new LinkedHashMap<>();
        for (String output : outputs) {
            sinks.put(output, tile("flow.clear-delete"));
            link(tile, output, sinks.get(output), "value");
            sent.put(output, new ArrayList<>());
        }
        for (int i = 0; i < 30; i++) {
            graph.step();
            sinks.forEach((output, sink) -> {
                TypedValue value = graph.getPlanRunner().getValue(new PortKey(sink, input(sink, "value")));
                if (value != null) {
                    sent.get(output).add(value.getValue());
                }
            });
        }
        return sent;
    }
}
