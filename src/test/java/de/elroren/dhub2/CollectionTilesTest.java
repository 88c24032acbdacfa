/*
 * Tests the collection tiles by building small graphs in a TileTestGraph, feeding input ports with
 * typed values and linking outputs onward. Streaming tiles are checked through the stream helper,
 * which hangs a sink on each output and records what arrives on each pass. The other tiles are
 * checked by reading output values after the graph runs, or by looking for error messages on the
 * tile.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CollectionTilesTest {
    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test starts
     * with an empty graph.
     */
    private final TileTestGraph g = new TileTestGraph();

    @Test
    void listStreamSendsEachItemThenEmptyOnce() {
        Tile stream = g.add("collection.list-stream");
        // The third item is wrapped in a TypedValue, but the assertion expects a plain LocalDate.
        // This checks that the stream unwraps typed items before sending them.
        g.feed(stream, "list", ValueType.LIST, new LinkedList<>(List.of("a", 2L, new TypedValue(ValueType.DATE, LocalDate.of(2024, 1, 1)))));
        Map<String, List<Object>> sent = stream(stream, "value", "empty");
        assertEquals(List.of("a", 2L, LocalDate.of(2024, 1, 1)), sent.get("value"));
        assertEquals(List.of(true), sent.get("empty"));
        // After the stream ends, the tile's stored "emptySent" flag must be true. This is the flag
        // behind the single "empty" signal.
        assertEquals(true, g.graph.getPlanRunner().getStorageValue(stream.getUid(), "emptySent"));
    }

    @Test
    void aListArrivingDuringAStreamWaitsForItsEnd() {
        Tile stream = g.add("collection.list-stream");
        // Feeding a second list before any step runs makes it arrive while the first list is still
        // streaming. The items must not interleave.
        g.feed(stream, "list", ValueType.LIST, List.of("a", "b"));
        g.feed(stream, "list", ValueType.LIST, List.of("c", "d"));
        Map<String, List<Object>> sent = stream(stream, "value", "empty");
        List<Object> items = sent.get("value");
        // Either list may stream first, but each must stay whole and in order.
        assertTrue(items.equals(List.of("a", "b", "c", "d")) || items.equals(List.of("c", "d", "a", "b")), items.toString());
        // One "empty" signal is sent per finished list.
        assertEquals(List.of(true, true), sent.get("empty"));
    }

    @Test
    void mapStreamSendsTheEntriesWhoseKeysMatchTheFilter() {
        // The map is a LinkedHashMap, so insertion order gives alpha, beta, alps. Matching keys
        // are therefore expected in that order.
        Map<String, Object> map = new LinkedHashMap<>(Map.of("alpha", 1L));
        map.put("beta", 2L);
        map.put("alps", "x");
        Tile stream = g.add("collection.map-stream");
        g.feed(stream, "map", ValueType.MAP, map);
        // The filter "al" keeps alpha and alps and drops beta.
        g.feed(stream, "filter", ValueType.STRING, "al");
        Map<String, List<Object>> sent = stream(stream, "key", "value", "empty");
        assertEquals(List.of("alpha", "alps"), sent.get("key"));
        assertEquals(List.of(1L, "x"), sent.get("value"));
        assertEquals(List.of(true), sent.get("empty"));
    }

    @Test
    void addExtractAndSizeOfListsAndMaps() {
        Tile add = g.add("collection.add-to-list");
        g.feed(add, "collection", ValueType.LIST, List.of(1L, 2L));
        g.feed(add, "value", ValueType.NUMBER, 3L);
        Tile extract = g.add("collection.list-extract");
        // Add-to-list turns [1, 2] into [1, 2, 3]. Extracting index 0 with remove true then gives
        // value 1 and leaves [2, 3], so list-size reports 2.
        g.link(add, "collection", extract, "list");
        g.feed(extract, "index", ValueType.NUMBER, 0L);
        g.feed(extract, "remove", ValueType.BOOLEAN, true);
        Tile listSize = g.add("collection.list-size");
        g.link(extract, "list", listSize, "list");
        Tile push = g.add("collection.push-to-map");
        g.feed(push, "map", ValueType.MAP, new LinkedHashMap<>(Map.of("a", List.of(1L, 2L))));
        // Pushing to the new key "b" beside "a" gives the map two keys, which is the size of 2
        // checked below.
        g.feed(push, "key", ValueType.STRING, "b");
        g.feed(push, "value", ValueType.STRING, "x");
        Tile mapSize = g.add("collection.map-size");
        g.link(push, "map", mapSize, "map");
        Map<String, List<Object>> sizes = stream(mapSize, "recursiveSize");
        assertEquals(1L, g.value(extract, "value"));
        assertEquals(2L, g.value(listSize, "size"));
        assertEquals(2L, g.value(mapSize, "size"));
        assertEquals(List.of(4L), sizes.get("recursiveSize"));
    }

    @Test
    void extractOutsideTheListOrMapReportsAnError() {
        Tile extract = g.add("collection.list-extract");
        g.feed(extract, "list", ValueType.LIST, List.of("a", "b"));
        // Index 2 is outside a two-item list, whose valid indexes are 0 and 1.
        g.feed(extract, "index", ValueType.NUMBER, 2L);
        Tile mapExtract = g.add("collection.map-extract");
        g.feed(mapExtract, "collection", ValueType.MAP, new LinkedHashMap<>(Map.of("a", 1L)));
        // Map-extract takes the key to look up on its "value" port, not a "key" port.
        g.feed(mapExtract, "value", ValueType.STRING, "b");
        g.run();
        assertNull(g.value(extract, "value"));
        assertNull(g.value(mapExtract, "value"));
        assertTrue(g.hasMessage(extract, Severity.ERROR, "Index 2 is outside the list of 2 items."));
        assertTrue(g.hasMessage(mapExtract, Severity.ERROR, "Key \"b\" is not in the map."));
    }

    /**
     * Gives each named output of the tile a Clear tile as sink, runs 30 passes and returns, per
     * output, the raw values that reached its sink, in order.
     */
    private Map<String, List<Object>> stream(Tile tile, String... outputs) {
        Map<String, Tile> sinks = new LinkedHashMap<>();
        Map<String, List<Object>> sent = new LinkedHashMap<>();
        for (String output : outputs) {
            // Each output gets its own sink, so values from different outputs never mix.
            sinks.put(output, g.add("flow.clear-delete"));
            g.link(tile, output, sinks.get(output), "value");
            sent.put(output, new ArrayList<>());
        }
        // A fixed count of 30 passes bounds the run. Every stream in these tests must finish
        // within that many steps.
        for (int i = 0; i < 30; i++) {
            g.graph.step();
            sinks.forEach((output, sink) -> {
                // The sink's first input port holds what arrived in this pass. A null value means
                // nothing was sent.
                TypedValue value = g.graph.getPlanRunner().getValue(new PortKey(sink, sink.getDefinition().getInputPorts().get(0)));
                if (value != null) {
                    // The wrapper is stripped, so the tests compare raw values.
                    sent.get(output).add(value.getValue());
                }
            });
        }
        return sent;
    }
}
