package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerFlowTiles.
 */
final class FlowTiles {
    private FlowTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        nodes.put("flow.end", context -> {
            context.logMessage(Severity.SUCCESS, context.describeValue(context.getInput("value")));
            context.stop("End reached");
        });
        nodes.put("flow.stop", context -> context.stop("Stop tile reached"));
        // The inputs stay (markFinished) while the value waits, one counted pass per step; the
        // engine routes the output only while the steps input is live and then clears the delay's
        // inputs and output itself.
        nodes.put("flow.delay", context -> {
            context.markFinished();
            // The count lives in node state between passes; absent means nothing waited yet.
            long waited = context.getProperty("count") instanceof Long count ? count : 0L;
            // With steps 3 the passes with count 0, 1 and 2 only count; the fourth emits.
            if (waited < ((Number) context.getInput("steps").getValue()).longValue()) {
                context.setProperty("count", waited + 1);
                context.incrementStepCount();
            } else if (emit(context, "value", context.getInput("value"))) {
                // The count is cleared only when the value went out; a refused emit is retried
                // with the same count on the next pass.
                context.setProperty("count", null);
            }
        });
        nodes.put("flow.trigger", context -> {
            emit(context, "trigger", new TypedValue(ValueType.BOOLEAN, true));
            emit(context, "value", context.getInput("value"));
            acted(context);
        });
        // Its stored value is seeded into the engine, routed once and then dropped.
        nodes.put("flow.input", context -> { });
        // Keeps the one result on its input, where getOutputValue reads it, and in node state.
        nodes.put("flow.output", context -> {
            context.markFinished();
            TypedValue value = context.getInput("value");
            // Compared by identity, so only a new value object counts as an action.
            if (value != context.getProperty("value")) {
                context.setProperty("value", value);
                acted(context);
            }
        });
        nodes.put("flow.clear-delete", ExecutionContext::incrementStepCount);
        nodes.put("flow.send", context -> {
            String channel = context.getTile().getExternalIdValue();
            for (Tile tile : context.getProject().getTiles()) {
                // Every receive tile whose id equals the channel gets the value, so one send can
                // feed several receivers.
                if (tile.isFlowReceive() && channel.equals(tile.getExternalIdValue())) {
                    context.setOutput(tile, "value", context.getInput("value"));
                }
            }
            acted(context);
        });
        // Send tiles fill its output; the engine routes it.
        nodes.put("flow.receive", context -> { });
        nodes.put("flow.console-out", context -> {
            TypedValue message = context.getInput("message");
            // Writes the raw value to standard output besides logging it.
            System.out.println(message.getValue());
            context.logMessage(Severity.INFO, context.describeValue(message));
            emit(context, "value", message);
            acted(context);
        });
    }

    /**
     * Writes an output only where the engine can route it: an output no link takes would block
     * the tile.
     */
    static boolean emit(ExecutionContext context, String port, TypedValue value) {
        // setOutput is not called at all when the port is not writable.
        return context.isWritable(port) && context.setOutput(context.getTile(), port, value);
    }

    /**
     * Counts the execution as an action when it wrote nothing, so a consumed value shows in the
     * run log.
     */
    static void acted(ExecutionContext context) {
        // An execution that already counted a step is not counted twice.
        if (context.getStepCount() == 0) {
            context.incrementStepCount();
        }
    }

    static boolean isTrue(TypedValue value) {
        return value != null && Boolean.TRUE.equals(value.getValue());
    }
}
