package de.elroren.dhub2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Behaviours of the tiles TileRegistry registers in its registerDataTiles.
 */
final class DataTiles {
    private DataTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        // Its stored value is seeded into the engine and routed once, like an input's.
        nodes.put("data.constant", context -> { });
        // Both outputs receive the same value object.
        nodes.put("data.clone", context -> {
            TypedValue value = context.getInput("value");
            FlowTiles.emit(context, "a", value);
            FlowTiles.emit(context, "b", value);
            FlowTiles.acted(context);
        });
        // Node state "value" holds the first value; the engine runs the latch while it is set.
        nodes.put("data.latch", context -> {
            // Clear is checked before the refill, so a clear and a new value in one pass latch the
            // new value.
            if (FlowTiles.isTrue(context.getInput("clear"))) {
                context.setProperty("value", null);
            }
            // With no value input this stores null again, so the latch stays empty.
            if (context.getProperty("value") == null) {
                context.setProperty("value", context.getInput("value"));
            }
            if (context.getProperty("value") instanceof TypedValue stored) {
                FlowTiles.emit(context, "value", stored);
            }
        });
        nodes.put("data.sample-hold", context -> {
            if (context.getInput("value") != null) {
                context.setProperty("value", context.getInput("value"));
            }
            // A value and a signal in the same pass emit the newly held value.
            if (FlowTiles.isTrue(context.getInput("signal")) && context.getProperty("value") instanceof TypedValue stored) {
                FlowTiles.emit(context, "value", stored);
            }
            FlowTiles.acted(context);
        });
        // FIFO in node state "queue"; the engine runs the buffer while the queue holds items.
        nodes.put("data.buffer", context -> {
            // This tile creates the queue below as a list of TypedValue.
            @SuppressWarnings("unchecked")
            List<TypedValue> queue = (List<TypedValue>) context.getProperty("queue");
            if (queue == null) {
                queue = new ArrayList<>();
                context.setProperty("queue", queue);
            }
            if (context.getInput("value") != null) {
                queue.add(context.getInput("value"));
                FlowTiles.acted(context);
            }
            // The head is removed only when emit returns true; otherwise it stays at the head for
            // the next run, so order is kept.
            if (!queue.isEmpty() && FlowTiles.emit(context, "value", queue.get(0))) {
                queue.remove(0);
            }
        });
        // Sources run every pass and write again once the last value has been routed. Bounds given
        // once stay in node state, as editor values on the inputs are consumed.
        nodes.put("data.random-number", context -> {
            for (String bound : new String[]{"min", "max"}) {
                if (context.getInput(bound) != null) {
                    // Bounds are stored as long, so 2.9 becomes 2; a non-number fails the cast.
                    context.setProperty(bound, ((Number) context.getInput(bound).getValue()).longValue());
                }
            }
            long min = context.getProperty("min") instanceof Long value ? value : 0L;
            long max = context.getProperty("max") instanceof Long value ? value : 100L;
            // max + 1 makes max inclusive: min 1 and max 6 give 1 to 6. A min above max makes
            // nextLong throw.
            FlowTiles.emit(context, "number", new TypedValue(ValueType.NUMBER, ThreadLocalRandom.current().nextLong(min, max + 1)));
        });
        nodes.put("data.random-decimal", context -> FlowTiles.emit(context, "decimal",
                new TypedValue(ValueType.DECIMAL, BigDecimal.valueOf(ThreadLocalRandom.current().nextDouble()))));
        nodes.put("data.random-boolean", context -> FlowTiles.emit(context, "boolean",
                new TypedValue(ValueType.BOOLEAN, ThreadLocalRandom.current().nextBoolean())));
        nodes.put("data.counter", context -> {
            long count = context.getProperty("count") instanceof Long value ? value : 0L;
            // Reset zeroes the count before counting, so a reset and a value in one pass give 1.
            if (FlowTiles.isTrue(context.getInput("reset"))) {
                count = 0L;
            }
            if (context.getInput("value") != null) {
                count++;
                FlowTiles.emit(context, "value", context.getInput("value"));
            }
            context.setProperty("count", count);
            // The count is emitted on every run, with or without a value.
            FlowTiles.emit(context, "count", new TypedValue(ValueType.NUMBER, count));
            FlowTiles.acted(context);
        });
    }
}
