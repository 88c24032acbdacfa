/*
 * Gives one tile's executable code access to its input values, the graph's stored port values and
 * a shared property map, and collects the output values the tile writes. Writes go through
 * setOutput, which requires the port to be one of the tile's output ports, its type to be accepted
 * by PortTypes, a conditional port to be enabled, and no stored runtime value to hold the same
 * key. stepCount counts each distinct output written plus each explicit increment and stop call.
 * finished and stopReason are flags the caller reads after the tile has run. describeValue renders
 * structured values as an indented text tree that is capped in depth, entry count and string
 * length.
 */
package de.elroren.dhub2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionContext {
    /**
     * Nested maps or lists whose depth exceeds this print as "{...}" or "[...]". describeValue
     * starts at depth 1, so levels 1 to 4 are shown and level 5 is elided.
     */
    private static final int MAX_DEPTH = 4;
    /**
     * Each map or list prints at most this many entries, and the rest collapse into one line; for
     * example, a 45-item list gives 40 lines plus "... 5 more".
     */
    private static final int MAX_ENTRIES = 40;
    /**
     * Strings longer than this after newline escaping are cut to 180 characters, and "..." is
     * appended.
     */
    private static final int MAX_STRING_LENGTH = 180;
    private final FlowGraph project;
    private final Tile tile;
    /**
     * These three maps are stored as passed with no copy here, so setInput, removeInput,
     * removeOutput and setProperty change the caller's maps directly.
     */
    private final Map<PortKey, TypedValue> inputs;
    private final Map<PortKey, TypedValue> runtimeValues;
    private final Map<String, Object> properties;
    /**
     * Owned by this context and filled only by setOutput; getOutputs hands out this same map.
     */
    private final Map<PortKey, TypedValue> outputs = new HashMap<>();
    private int stepCount;
    private boolean finished;
    private String stopReason;

    public ExecutionContext(FlowGraph project,
                            Tile tile,
                            Map<PortKey, TypedValue> inputs,
                            Map<PortKey, TypedValue> runtimeValues,
                            Map<String, Object> properties) {
        this.project = project;
        this.tile = tile;
        this.inputs = inputs;
        this.runtimeValues = runtimeValues;
        this.properties = properties;
    }

    public Tile getTile() {
        return tile;
    }

    public FlowGraph getProject() {
        return project;
    }

    public TypedValue getInput(String portName) {
        // Looks up this tile's uid, the port name and INPUT direction; returns null when nothing
        // is stored under that key.
        return inputs.get(new PortKey(tile.getUid(), portName, PortDirection.INPUT));
    }

    /**
     * Reads the graph's stored port values, not the outputs written in this run, so a value just
     * accepted by setOutput is not returned here.
     */
    public TypedValue getOutput(String portName) {
        return project.getPortValues().get(new PortKey(tile.getUid(), portName, PortDirection.OUTPUT));
    }

    public boolean hasOutput(String portName) {
        PortKey key = new PortKey(tile.getUid(), portName, PortDirection.OUTPUT);
        // True if the key has either a stored runtime value or a value written during this run.
        return runtimeValues.containsKey(key) || outputs.containsKey(key);
    }

    public boolean isWritable(String portName) {
        // findPort only searches output ports, so an input port name always yields false.
        Port port = findPort(tile, portName);
        return port != null && project.isPortEnabled(tile, port);
    }

    public void setInput(String portName, TypedValue value) {
        inputs.put(new PortKey(tile.getUid(), portName, PortDirection.INPUT), value);
    }

    /**
     * Works on the tile passed in, which can differ from this context's tile, and returns true
     * only when the value is stored. Calls that fail are ignored quietly: a null value, an unknown
     * port, a rejected type, a disabled conditional port, or a key already in runtimeValues.
     */
    public boolean setOutput(Tile tile, String portName, TypedValue value) {
        if (value == null) {
            return false;
        }
        Port port = findPort(tile, portName);
        if (tile == null || port == null || !PortTypes.accepts(tile, port, value.getType())) {
            return false;
        }
        if (port.isConditional() && !project.isPortEnabled(tile, port)) {
            return false;
        }
        PortKey key = new PortKey(tile.getUid(), portName, PortDirection.OUTPUT);
        // A stored runtime value takes precedence and blocks the write until removeOutput drops
        // it.
        if (runtimeValues.containsKey(key)) {
            return false;
        }
        // Counts a step only on the first write of a key; writing "out" twice replaces the value
        // but raises stepCount once.
        if (!outputs.containsKey(key)) {
            stepCount++;
        }
        outputs.put(key, value);
        return true;
    }

    public Map<PortKey, TypedValue> getOutputs() {
        return outputs;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void incrementStepCount() {
        stepCount++;
    }

    public void markFinished() {
        this.finished = true;
    }

    public void removeInput(String portName) {
        PortKey key = new PortKey(tile.getUid(), portName, PortDirection.INPUT);
        // Also drops any stored runtime value under the same key, so getInput and hasOutput no
        // longer see it.
        runtimeValues.remove(key);
        inputs.remove(key);
    }

    public void removeOutput(String portName) {
        PortKey key = new PortKey(tile.getUid(), portName, PortDirection.OUTPUT);
        runtimeValues.remove(key);
        outputs.remove(key);
    }

    public boolean isFinished() {
        return finished;
    }

    public void stop(String reason) {
        // Counts as a step but leaves finished unchanged; isFinished turns true only through
        // markFinished. A null or blank reason becomes "Runtime stopped".
        incrementStepCount();
        this.stopReason = (reason == null || reason.isBlank()) ? "Runtime stopped" : reason;
    }

    public String getStopReason() {
        return stopReason;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        // A null value removes the key, so getProperty returns null both for a key that was never
        // set and for a cleared one.
        if (value == null) {
            properties.remove(key);
            return;
        }
        properties.put(key, value);
    }

    public void clearProperties() {
        properties.clear();
    }

    public void logMessage(Severity severity, String text) {
        project.addMessage(tile, severity, text);
    }

    public String describeValue(TypedValue value) {
        // Returns "<empty>" for a null TypedValue or a null payload. Structured types print their
        // type name, a newline, and then a tree indented from depth 1, which is two spaces. All
        // other values use the TypedValue's toString.
        if (value == null || value.getValue() == null) {
            return "<empty>";
        }
        if (value.getType().isStructured()) {
            return value.getType().name() + ":\n" + formatValue(value.getValue(), 1);
        }
        return value.toString();
    }

    public TypedValue findFirstInput() {
        // Walks the input ports in definition order and returns the first one that has a value;
        // returns null if none do.
        for (Port port : tile.getDefinition().getInputPorts()) {
            TypedValue value = getInput(port.getName());
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Linear search over the tile's output ports only; returns null for a null tile, a null name
     * or no match.
     */
    private Port findPort(Tile tile, String portName) {
        if (tile == null || portName == null) {
            return null;
        }
        for (Port port : tile.getDefinition().getOutputPorts()) {
            if (port.getName().equals(portName)) {
                return port;
            }
        }
        return null;
    }

    private String formatValue(Object value, int depth) {
        if (value instanceof Map<?, ?> map) {
            return formatMap(map, depth);
        }
        if (value instanceof List<?> list) {
            return formatList(list, depth);
        }
        return formatScalar(value);
    }

    private String formatMap(Map<?, ?> map, int depth) {
        // The empty check comes before the depth check, so an empty map past MAX_DEPTH still
        // prints "{}" rather than "{...}".
        if (map.isEmpty()) {
            return indent(depth) + "{}";
        }
        if (depth > MAX_DEPTH) {
            return indent(depth) + "{...}";
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        // Entries follow the map's own iteration order. A scalar prints as "key: value" on one
        // line; a nested collection prints "key:" and then a block one level deeper.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (index >= MAX_ENTRIES) {
                // With 50 entries, the loop breaks at index 40 and appends "... 10 more".
                builder.append('\n').append(indent(depth)).append("... ").append(map.size() - index).append(" more");
                break;
            }
            if (index > 0) {
                builder.append('\n');
            }
            builder.append(indent(depth)).append(entry.getKey()).append(":");
            Object child = entry.getValue();
            if (child instanceof Map<?, ?> || child instanceof List<?>) {
                builder.append('\n').append(formatValue(child, depth + 1));
            } else {
                builder.append(' ').append(formatScalar(child));
            }
            index++;
        }
        return builder.toString();
    }

    private String formatList(List<?> list, int depth) {
        if (list.isEmpty()) {
            return indent(depth) + "[]";
        }
        if (depth > MAX_DEPTH) {
            return indent(depth) + "[...]";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i >= MAX_ENTRIES) {
                builder.append('\n').append(indent(depth)).append("... ").append(list.size() - i).append(" more");
                break;
            }
            if (i > 0) {
                builder.append('\n');
            }
            Object child = list.get(i);
            // Each item starts with "- ". A nested map or list continues on the next line, one
            // indent deeper, and scalars stay on the same line.
            builder.append(indent(depth)).append("- ");
            if (child instanceof Map<?, ?> || child instanceof List<?>) {
                builder.append('\n').append(formatValue(child, depth + 1));
            } else {
                builder.append(formatScalar(child));
            }
        }
        return builder.toString();
    }

    private String formatScalar(Object value) {
        if (value == null) {
            return "<empty>";
        }
        if (value instanceof String stringValue) {
            // Carriage returns are dropped and line feeds become a literal backslash-n, so
            // "a\r\nb" prints as "a\nb" on one line. Truncation happens before quotes are escaped,
            // so the escaped text can exceed 180 characters.
            String normalized = stringValue.replace("\r", "").replace("\n", "\\n");
            if (normalized.length() > MAX_STRING_LENGTH) {
                normalized = normalized.substring(0, MAX_STRING_LENGTH) + "...";
            }
            return "\"" + normalized.replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }

    private String indent(int depth) {
        // Two spaces per depth level; a negative depth clamps to no indent.
        return "  ".repeat(Math.max(0, depth));
    }
}
