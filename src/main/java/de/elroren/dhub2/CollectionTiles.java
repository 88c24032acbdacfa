/*
 * Registers tile behaviours for lists and maps under string ids in the given node table. The add,
 * push, extract and size tiles copy their input collection before changing it and send the new
 * collection on an output. The two stream tiles keep per-tile state through setProperty and
 * getProperty and send one item per run until they send a final empty signal. Shared helpers wrap
 * plain Java items as TypedValues by their runtime class (typed), test an item against a text
 * filter (matches) and count nested elements (recursiveSize).
 */
package de.elroren.dhub2;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerCollectionTiles. Items of a list or
 * map may be typed values or plain Java values; plain ones get the type their class implies.
 */
final class CollectionTiles {
    private CollectionTiles() {
    }

    /**
     * Each id maps to a lambda that receives the tile's ExecutionContext; putting an id that is
     * already present replaces the earlier behaviour.
     */
    static void register(Map<String, TileNode> nodes) {
        nodes.put("collection.list-stream", CollectionTiles::listStream);
        nodes.put("collection.map-stream", CollectionTiles::mapStream);

        nodes.put("collection.add-to-list", context -> {
            // The value is appended as the TypedValue it arrived as, so lists built here hold
            // typed items, which typed later passes through unchanged.
            TypedValue value = context.getInput("value");
            // Copying first means the item goes into a new list and the incoming list value is not
            // changed.
            List<Object> list = new LinkedList<>((List<?>) context.getInput("collection").getValue());
            list.add(value);
            context.setOutput(context.getTile(), "collection", new TypedValue(ValueType.LIST, list));
            context.setOutput(context.getTile(), "value", value);
        });

        // The index counts from 0; remove also sends the list without the item.
        nodes.put("collection.list-extract", context -> {
            List<Object> list = new LinkedList<>((List<?>) context.getInput("list").getValue());
            // Any Number is accepted and narrowed with longValue, so a decimal index of 1.9
            // becomes 1.
            long index = ((Number) context.getInput("index").getValue()).longValue();
            // The check runs on the long before the int cast: for a list of 3 items, index 3 or -1
            // logs the error and sends no output at all.
            if (index < 0 || index >= list.size()) {
                context.logMessage(Severity.ERROR, "Index " + index + " is outside the list of " + list.size() + " items.");
                return;
            }
            // remove takes the item out of the copied list and get leaves it in; either way a
            // plain stored Integer 5 comes out as NUMBER 5.
            TypedValue value = typed(FlowTiles.isTrue(context.getInput("remove")) ? list.remove((int) index) : list.get((int) index));
            context.setOutput(context.getTile(), "list", new TypedValue(ValueType.LIST, list));
            context.setOutput(context.getTile(), "value", value);
        });

        nodes.put("collection.list-size", context -> context.setOutput(context.getTile(), "size",
                new TypedValue(ValueType.NUMBER, (long) ((List<?>) context.getInput("list").getValue()).size())));

        nodes.put("collection.push-to-map", context -> {
            TypedValue value = context.getInput("value");
            LinkedHashMap<String, Object> map = new LinkedHashMap<>((Map<String, ?>) context.getInput("map").getValue());
            // Keys are stored as text, so NUMBER 7 and STRING "7" address the same entry; an
            // existing key is overwritten and keeps its place in the order.
            map.put(String.valueOf(context.getInput("key").getValue()), value);
            context.setOutput(context.getTile(), "map", new TypedValue(ValueType.MAP, map));
            context.setOutput(context.getTile(), "value", value);
        });

        // The key to look up arrives on "value"; remove also sends the map without it.
        nodes.put("collection.map-extract", context -> {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>((Map<String, ?>) context.getInput("collection").getValue());
            String key = String.valueOf(context.getInput("value").getValue());
            // containsKey rather than a null check, so a key that is present with a null value
            // still counts as found.
            if (!map.containsKey(key)) {
                context.logMessage(Severity.ERROR, "Key \"" + key + "\" is not in the map.");
                return;
            }
            TypedValue value = typed(FlowTiles.isTrue(context.getInput("remove")) ? map.remove(key) : map.get(key));
            context.setOutput(context.getTile(), "value", value);
            context.setOutput(context.getTile(), "collection", new TypedValue(ValueType.MAP, map));
        });

        nodes.put("collection.map-size", context -> {
            Map<?, ?> map = (Map<?, ?>) context.getInput("map").getValue();
            context.setOutput(context.getTile(), "size", new TypedValue(ValueType.NUMBER, (long) map.size()));
            // size counts only top-level entries, while recursiveSize also counts every nested
            // one: {a: [1, 2]} gives size 1 and recursiveSize 3.
            context.setOutput(context.getTile(), "recursiveSize", new TypedValue(ValueType.NUMBER, recursiveSize(map)));
        });
    }

    /**
     * A new list starts a stream (kept in node state "items"); each later pass sends the next item,
     * and after the last one "empty" is sent once ("emptySent"). The engine runs the tile while
     * items are pending. A list that arrives during a stream waits until that stream has ended.
     */
    private static void listStream(ExecutionContext context) {
        TypedValue list = context.getInput("list");
        // A list arriving while no stream runs starts a new one; one arriving mid-stream only
        // calls markFinished and leaves the stored items alone.
        if (list != null && !isStreaming(context)) {
            TypedValue filter = context.getInput("filter");
            List<Object> items = new LinkedList<>();
            // The filter is applied once, at the start, so the stored items are already the
            // matching ones.
            for (Object item : (List<?>) list.getValue()) {
                if (matches(filter, item)) {
                    items.add(item);
                }
            }
            // A fresh items list with emptySent false makes isStreaming true again, even after an
            // earlier stream has ended.
            context.setProperty("items", items);
            context.setProperty("emptySent", false);
        } else if (list != null) {
            context.markFinished();
        }
        // This is read after the start branch, so a stream begun in this run sends its first item
        // in the same run.
        List<?> items = (List<?>) context.getProperty("items");
        // Before any list has arrived, or once empty has been sent, the run stops here, and items,
        // possibly null, is never touched.
        if (!isStreaming(context)) {
            return;
        }
        if (items.isEmpty()) {
            sendEmpty(context);
        } else if (send(context, "value", typed(items.get(0)))) {
            items.remove(0);
        }
    }

    /**
     * Like the list stream, over the map's entries (node state "entries"); the filter selects keys.
     */
    private static void mapStream(ExecutionContext context) {
        TypedValue map = context.getInput("map");
        if (map != null && !isStreaming(context)) {
            TypedValue filter = context.getInput("filter");
            List<Map.Entry<String, Object>> entries = new LinkedList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.getValue()).entrySet()) {
                // The filter is matched against the key, not the value.
                if (matches(filter, entry.getKey())) {
                    // Keys become strings and each entry is copied into a SimpleEntry, so the
                    // stream walks its own snapshot of the map.
                    entries.add(new AbstractMap.SimpleEntry<>(String.valueOf(entry.getKey()), entry.getValue()));
                }
            }
            context.setProperty("entries", entries);
            context.setProperty("emptySent", false);
        } else if (map != null) {
            context.markFinished();
        }
        List<Map.Entry<String, Object>> entries = (List<Map.Entry<String, Object>>) context.getProperty("entries");
        if (!isStreaming(context)) {
            return;
        }
        if (entries.isEmpty()) {
            sendEmpty(context);
        } else {
            // Both key and value are sent on each run, and the entry is dropped only when both
            // succeed; if either fails, the pair is sent again.
            boolean keySent = send(context, "key", new TypedValue(ValueType.STRING, entries.get(0).getKey()));
            if (send(context, "value", typed(entries.get(0).getValue())) && keySent) {
                entries.remove(0);
            }
        }
    }

    private static boolean isStreaming(ExecutionContext context) {
        // The helper serves both stream tiles, so either property counts as a running stream.
        return (context.getProperty("items") != null || context.getProperty("entries") != null)
                && !Boolean.TRUE.equals(context.getProperty("emptySent"));
    }

    private static void sendEmpty(ExecutionContext context) {
        send(context, "empty", new TypedValue(ValueType.BOOLEAN, true));
        // emptySent is set whatever send returned, so the stream ends even if the empty signal was
        // not taken.
        context.setProperty("emptySent", true);
    }

    /**
     * An output that nothing is connected to takes no value and is counted as sent, so the stream
     * still runs to its end.
     */
    private static boolean send(ExecutionContext context, String port, TypedValue value) {
        // Short-circuit: setOutput is not called at all for a port that is not writable.
        return !context.isWritable(port) || context.setOutput(context.getTile(), port, value);
    }

    /**
     * Without a filter every item passes; with one, items whose text contains the filter's text.
     */
    private static boolean matches(TypedValue filter, Object item) {
        if (filter == null) {
            return true;
        }
        // Typed items compare by their inner value, so NUMBER 12 matches the filter "1" through
        // its text "12".
        Object raw = item instanceof TypedValue typedValue ? typedValue.getValue() : item;
        // A null item or filter value compares as the text "null".
        return String.valueOf(raw).contains(String.valueOf(filter.getValue()));
    }

    private static long recursiveSize(Object value) {
        // Typed values are unwrapped at every level, so typed and plain nesting count the same; a
        // scalar counts 0 itself and adds 1 to its parent.
        Object raw = value instanceof TypedValue typedValue ? typedValue.getValue() : value;
        long size = 0;
        if (raw instanceof Map<?, ?> map) {
            for (Object child : map.values()) {
                size += 1 + recursiveSize(child);
            }
        } else if (raw instanceof List<?> list) {
            for (Object child : list) {
                size += 1 + recursiveSize(child);
            }
        }
        return size;
    }

    static TypedValue typed(Object item) {
        if (item instanceof TypedValue typedValue) {
            return typedValue;
        }
        // Whole-number boxes become NUMBER as a long: Integer 5 gives NUMBER 5L.
        if (item instanceof Long || item instanceof Integer || item instanceof Short || item instanceof Byte) {
            return new TypedValue(ValueType.NUMBER, ((Number) item).longValue());
        }
        // Any other Number, such as a Double or a BigDecimal, becomes DECIMAL built from its text,
        // so Double 0.1 gives BigDecimal 0.1 rather than its binary expansion; a NaN or infinite
        // Double makes the BigDecimal constructor throw NumberFormatException.
        if (item instanceof BigDecimal || item instanceof Number) {
            return new TypedValue(ValueType.DECIMAL, new BigDecimal(String.valueOf(item)));
        }
        if (item instanceof Boolean) {
            return new TypedValue(ValueType.BOOLEAN, item);
        }
        if (item instanceof LocalDate) {
            return new TypedValue(ValueType.DATE, item);
        }
        if (item instanceof LocalDateTime) {
            return new TypedValue(ValueType.DATETIME, item);
        }
        if (item instanceof List<?>) {
            return new TypedValue(ValueType.LIST, item);
        }
        if (item instanceof Map<?, ?>) {
            return new TypedValue(ValueType.MAP, item);
        }
        // Anything else becomes STRING: null gives an empty string, and other objects give their
        // toString text.
        return new TypedValue(ValueType.STRING, item == null ? "" : String.valueOf(item));
    }
}
