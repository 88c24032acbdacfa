package de.elroren.dhub2;

import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerLogicTiles.
 */
final class LogicTiles {
    private LogicTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        // Only the value types are compared: NUMBER 1 and NUMBER 2 match, NUMBER 1 and DECIMAL 1
        // do not.
        nodes.put("logic.compare-type", context -> FlowTiles.emit(context, "matches", new TypedValue(ValueType.BOOLEAN,
                context.getInput("a").getType() == context.getInput("b").getType())));
        nodes.put("logic.branch", context -> {
            FlowTiles.emit(context, FlowTiles.isTrue(context.getInput("condition")) ? "true" : "false", context.getInput("value"));
            FlowTiles.acted(context);
        });
        // The branch setting is the condition last given (an editor value is consumed after one
        // run, so it stays in node state); true or none routes to a.
        nodes.put("logic.static-branch", context -> {
            if (context.getInput("condition") != null) {
                context.setProperty("condition", FlowTiles.isTrue(context.getInput("condition")));
            }
            FlowTiles.emit(context, Boolean.FALSE.equals(context.getProperty("condition")) ? "b" : "a", context.getInput("value"));
            FlowTiles.acted(context);
        });
        // Node state "readA" (none or true: a) is the engine's choice of input. Only that input is
        // consumed; the other one waits for its turn.
        nodes.put("logic.toggle-in", context -> {
            String selected = Boolean.FALSE.equals(context.getProperty("readA")) ? "b" : "a";
            FlowTiles.emit(context, "value", context.getInput(selected));
            // After a, readA becomes false so the next run reads b; after b it becomes true again.
            context.setProperty("readA", selected.equals("b"));
            context.removeInput(selected);
            context.markFinished();
            FlowTiles.acted(context);
        });
        nodes.put("logic.toggle-out", context -> {
            // Alternates outputs a and b per run, starting with a.
            String selected = Boolean.FALSE.equals(context.getProperty("writeA")) ? "b" : "a";
            FlowTiles.emit(context, selected, context.getInput("value"));
            context.setProperty("writeA", selected.equals("b"));
            FlowTiles.acted(context);
        });
        // The engine stores a routed Boolean in "flagValue" and forwards it itself; this runs for
        // a value set on the input in the editor.
        nodes.put("logic.flag", context -> {
            // Anything but a true set input clears the flag.
            boolean state = FlowTiles.isTrue(context.getInput("set"));
            context.setProperty("flagValue", state);
            FlowTiles.emit(context, "state", new TypedValue(ValueType.BOOLEAN, state));
            FlowTiles.acted(context);
        });
        nodes.put("logic.synchronize", context -> {
            FlowTiles.emit(context, "a", context.getInput("a"));
            FlowTiles.emit(context, "b", context.getInput("b"));
            FlowTiles.acted(context);
        });
        nodes.put("logic.selector", context -> {
            // Anything but a true select picks b.
            FlowTiles.emit(context, "value", context.getInput(FlowTiles.isTrue(context.getInput("select")) ? "a" : "b"));
            FlowTiles.acted(context);
        });
        // Closed until an open input says true; a closed valve holds the value (its open input is
        // consumed so the next one can arrive).
        nodes.put("logic.valve", context -> {
            if (context.getInput("open") != null) {
                context.setProperty("open", FlowTiles.isTrue(context.getInput("open")));
                context.removeInput("open");
            }
            // Only an explicit true opens it, so an unset state holds the value back.
            if (Boolean.TRUE.equals(context.getProperty("open"))) {
                FlowTiles.emit(context, "value", context.getInput("value"));
                FlowTiles.acted(context);
            } else {
                context.markFinished();
            }
        });
        // Enabled until an enabled input says false; a disabled switch drops the value.
        nodes.put("logic.switch", context -> {
            if (context.getInput("enabled") != null) {
                context.setProperty("enabled", FlowTiles.isTrue(context.getInput("enabled")));
            }
            // No enabled value given yet counts as enabled.
            if (!Boolean.FALSE.equals(context.getProperty("enabled"))) {
                FlowTiles.emit(context, "value", context.getInput("value"));
            }
            FlowTiles.acted(context);
        });
        // Registers logic.n-switch-3, -6 and -9; each lambda captures its own count.
        for (int count : new int[]{3, 6, 9}) {
            nodes.put("logic.n-switch-" + count, context -> {
                // longValue truncates, so an index of 2.7 selects value2.
                long index = ((Number) context.getInput("index").getValue()).longValue();
                // The index is 1-based; out of range or an unfilled port logs an error and emits
                // nothing, yet the tile still counts as acted.
                TypedValue selected = index >= 1 && index <= count ? context.getInput("value" + index) : null;
                if (selected == null) {
                    context.logMessage(Severity.ERROR, "Index " + index + " selects no value (1.." + count + ").");
                } else {
                    FlowTiles.emit(context, "value", selected);
                }
                FlowTiles.acted(context);
            });
        }
    }
}
