/*
 * Runs one loaded flow program behind the DHubService interface. load reads a runtime descriptor,
 * either a .dhr file or the dhub2/runtime.dhr entry of a JAR, and builds a fresh FlowGraph from it
 * with the shared RuntimeDescriptorLoader and TileRegistry. It then reports the program's named
 * inputs and outputs. setInput converts a ServiceValue into a TypedValue and places it on the
 * first output port of a flow-input or data.constant tile. step and run advance the graph and
 * report counter deltas, and getOutput and getOutputs read flow-output tiles back by external id.
 * Every method works on the graph of the latest load, so values set before a load are lost with
 * the graph it replaces.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import de.elroren.dhub2.serviceapi.DHubService;
import de.elroren.dhub2.serviceapi.ServiceProgramInfo;
import de.elroren.dhub2.serviceapi.ServiceRunResult;
import de.elroren.dhub2.serviceapi.ServiceStepResult;
import de.elroren.dhub2.serviceapi.ServiceValue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ServiceRuntime implements DHubService {
    /**
     * Path of the descriptor entry read from a service JAR.
     */
    private static final String RUNTIME_DESCRIPTOR_PATH = "dhub2/runtime.dhr";

    /**
     * The registry and loader are created once and reused by every load; only the graph is
     * replaced.
     */
    private final TileRegistry registry;
    private final RuntimeDescriptorLoader loader;
    /**
     * Replaced by each load; every other method reads this field at call time.
     */
    private FlowGraph graph;

    public ServiceRuntime() {
        this.registry = new TileRegistry();
        this.loader = new RuntimeDescriptorLoader();
        this.graph = new FlowGraph();
    }

    /**
     * Reads the descriptor before replacing the graph, so a file that cannot be read throws and
     * leaves the previously loaded program in place. A null path is rejected up front because the
     * path is dereferenced right after.
     */
    @Override
    public ServiceProgramInfo load(Path serviceFile) {
        if (serviceFile == null) {
            throw new IllegalArgumentException("Service file is required.");
        }
        String descriptor = readDescriptor(serviceFile);
        this.graph = new FlowGraph();
        this.loader.loadFromString(this.graph, this.registry, descriptor, serviceFile.getFileName().toString());
        return buildProgramInfo();
    }

    /**
     * Looks the id up, trimmed, among flow-input and data.constant tiles, then converts the value
     * and checks its type. The graph is written only at the end, so any exception along the way
     * leaves it unchanged.
     */
    @Override
    public void setInput(String externalId, ServiceValue value) {
        Tile tile = findVariable(externalId, true);
        Port port = firstOutputPort(tile);
        // Checked after both lookups because firstOutputPort returns null for a null tile; an
        // unknown id and a tile without output ports both end up here.
        if (tile == null || port == null) {
            throw new IllegalArgumentException("Input not found: " + externalId);
        }
        TypedValue typedValue = toTypedValue(value);
        // The type is checked against the tile's first output port only; a value of the wrong type
        // is rejected before the graph sees it.
        if (!PortTypes.accepts(tile, port, typedValue.getType())) {
            throw new IllegalArgumentException("Input " + externalId + " expects "
                    + PortTypes.describe(tile, port) + " but got " + typedValue.getType().getLabel() + ".");
        }
        this.graph.setValue(tile, port, typedValue);
    }

    /**
     * Runs exactly one graph.step and reports how far the executed-step counter and the message
     * list grew around it. For example, 3 messages before and 5 after gives 2. These deltas come
     * with the step count, stop flag and stop reason of the graph's last result.
     */
    @Override
    public ServiceStepResult step() {
        int messagesBefore = this.graph.getMessages().size();
        int tickBefore = this.graph.getProjectInfo().getExecutedSteps();
        this.graph.step();
        RunResult result = this.graph.getLastResult();
        return new ServiceStepResult(
                this.graph.getProjectInfo().getExecutedSteps() - tickBefore,
                result.getStepCount(),
                result.shouldStop(),
                this.graph.getMessages().size() - messagesBefore,
                result.getStopReason());
    }

    /**
     * Calls step repeatedly and sums each step's action count. A step that reports stop supplies
     * the stop reason.
     */
    @Override
    public ServiceRunResult run(int maxSteps) {
        // Zero or a negative limit means the graph's own limit, so run(0) on a graph whose
        // getMaxSteps is 500 allows up to 500 passes.
        int effectiveMaxSteps = maxSteps > 0 ? maxSteps : this.graph.getMaxSteps();
        int messagesBefore = this.graph.getMessages().size();
        int startTick = this.graph.getProjectInfo().getExecutedSteps();
        int actions = 0;
        String stopReason = "";
        for (int step = 0; step < effectiveMaxSteps; step++) {
            ServiceStepResult stepResult = step();
            actions += stepResult.getActionCount();
            if (stepResult.shouldStop()) {
                stopReason = stepResult.getStopReason();
                break;
            }
            // A pass in which no tile executed or transferred a value ends the run.
            if (stepResult.getActionCount() == 0) {
                stopReason = "No actions produced for one full runtime pass";
                break;
            }
        }
        // This message depends on how far the executed-step counter moved since the run began, not
        // on how many passes the loop made. With limit 10 and the counter going from 40 to 50, the
        // reason is Max steps reached. A loop that finishes all passes with a smaller counter rise
        // returns an empty reason. A reason from a stop or an idle pass is never overwritten.
        if (stopReason.isBlank() && (this.graph.getProjectInfo().getExecutedSteps() - startTick) >= effectiveMaxSteps) {
            stopReason = "Max steps reached";
        }
        // Elapsed steps and message count are both deltas from the start of this run, not totals
        // for the graph.
        return new ServiceRunResult(
                effectiveMaxSteps,
                this.graph.getProjectInfo().getExecutedSteps() - startTick,
                actions,
                this.graph.getMessages().size() - messagesBefore,
                stopReason);
    }

    /**
     * Matches a flow-output tile by trimmed external id and reads the value on its first input
     * port.
     */
    @Override
    public ServiceValue getOutput(String externalId) {
        Tile tile = findVariable(externalId, false);
        Port port = firstInputPort(tile);
        if (tile == null || port == null) {
            throw new IllegalArgumentException("Output not found: " + externalId);
        }
        TypedValue value = this.graph.getOutputValue(tile, port);
        // With no value on the output tile's port, the value kept in the tile's node state is tried
        // instead; a null from both yields a null ServiceValue, not an exception.
        if (value == null) {
            value = storedOutput(tile);
        }
        return toServiceValue(value);
    }

    /**
     * Key order follows the graph's tile order, and tiles with null or blank ids are skipped. If
     * two output tiles share an id, getOutput returns the first tile's value for both, so the key
     * holds that value.
     */
    @Override
    public Map<String, ServiceValue> getOutputs() {
        Map<String, ServiceValue> outputs = new LinkedHashMap<String, ServiceValue>();
        for (Tile tile : this.graph.getTiles()) {
            if (!tile.isFlowOutput() || tile.getExternalIdValue() == null || tile.getExternalIdValue().isBlank()) {
                continue;
            }
            outputs.put(tile.getExternalIdValue(), getOutput(tile.getExternalIdValue()));
        }
        return outputs;
    }

    /**
     * Flow-input and data.constant tiles with an id count as inputs and are typed by their first
     * output port; flow-output tiles are typed by their first input port. The else-if puts a tile
     * that passes both tests on the input side only. A repeated id appears twice in a list but
     * once in its type map.
     */
    private ServiceProgramInfo buildProgramInfo() {
        List<String> inputs = new ArrayList<String>();
        List<String> outputs = new ArrayList<String>();
        Map<String, String> inputTypes = new LinkedHashMap<String, String>();
        Map<String, String> outputTypes = new LinkedHashMap<String, String>();
        for (Tile tile : this.graph.getTiles()) {
            if ((tile.isFlowInput() || isDataConstant(tile)) && !tile.getExternalIdValue().isBlank()) {
                inputs.add(tile.getExternalIdValue());
                inputTypes.put(tile.getExternalIdValue(), describeType(tile, firstOutputPort(tile)));
            } else if (tile.isFlowOutput() && !tile.getExternalIdValue().isBlank()) {
                outputs.add(tile.getExternalIdValue());
                outputTypes.put(tile.getExternalIdValue(), describeType(tile, firstInputPort(tile)));
            }
        }
        return new ServiceProgramInfo(
                this.graph.getProjectInfo().getName(),
                this.graph.getTiles().size(),
                this.graph.getLinks().size(),
                inputs,
                outputs,
                inputTypes,
                outputTypes);
    }

    /**
     * A tile without that port is described as ANY; otherwise PortTypes resolves the port's type
     * for this tile.
     */
    private String describeType(Tile tile, Port port) {
        return port == null ? ValueType.ANY.name() : PortTypes.resolveType(tile, port).name();
    }

    /**
     * A name ending in .dhr, in any case such as FLOW.DHR, is read as UTF-8 text. Any other file
     * is opened as a JAR and its descriptor entry is read.
     */
    private String readDescriptor(Path path) {
        Path resolved = path.toAbsolutePath();
        if (resolved.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".dhr")) {
            try {
                return Files.readString(resolved, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException("Runtime descriptor could not be read: " + resolved, e);
            }
        }
        // try-with-resources closes the JAR on every path. The missing-entry
        // IllegalArgumentException is not an IOException, so it escapes unwrapped. A file that is
        // not a valid ZIP fails inside JarFile with a ZipException, which is an IOException, and
        // is wrapped.
        try (JarFile jarFile = new JarFile(resolved.toFile())) {
            ZipEntry entry = jarFile.getEntry(RUNTIME_DESCRIPTOR_PATH);
            if (entry == null) {
                throw new IllegalArgumentException("Service JAR does not contain " + RUNTIME_DESCRIPTOR_PATH + ".");
            }
            try (InputStream stream = jarFile.getInputStream(entry)) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException("Service JAR could not be read: " + resolved, e);
        }
    }

    /**
     * Only the given id is trimmed, and a null id is treated as an empty one. So " total " finds
     * the tile whose id is total, while tile ids are compared as stored. The first matching tile
     * in graph order wins.
     */
    private Tile findVariable(String externalId, boolean input) {
        String normalizedId = externalId == null ? "" : externalId.trim();
        for (Tile tile : this.graph.getTiles()) {
            // The input side also accepts data.constant tiles, matching the inputs listed by
            // buildProgramInfo, so a constant can be set from outside like a flow input.
            if ((input ? (tile.isFlowInput() || isDataConstant(tile)) : tile.isFlowOutput())
                    && normalizedId.equals(tile.getExternalIdValue())) {
                return tile;
            }
        }
        return null;
    }

    private boolean isDataConstant(Tile tile) {
        return tile != null
                && tile.getDefinition() != null
                && "data.constant".equals(tile.getDefinition().getId());
    }

    /**
     * Returns null for a null tile or for one whose definition has no input ports, so callers need
     * only one null check.
     */
    private Port firstInputPort(Tile tile) {
        return tile == null || tile.getDefinition().getInputPorts().isEmpty()
                ? null
                : tile.getDefinition().getInputPorts().get(0);
    }

    private Port firstOutputPort(Tile tile) {
        return tile == null || tile.getDefinition().getOutputPorts().isEmpty()
                ? null
                : tile.getDefinition().getOutputPorts().get(0);
    }

    /**
     * The type string must be a ValueType constant name exactly, otherwise valueOf throws. A raw
     * value already of the matching Java type is kept as is; anything else is parsed from its
     * String.valueOf text. So a null raw value for NUMBER becomes the text null and fails to
     * parse, while the default branch turns null into an empty string.
     */
    private TypedValue toTypedValue(ServiceValue value) {
        if (value == null) {
            throw new IllegalArgumentException("Value is required.");
        }
        ValueType type = ValueType.valueOf(value.getType());
        Object raw = value.getValue();
        Object converted;
        switch (type) {
            case NUMBER:
                // Numbers are truncated to long: a Double 3.9 becomes 3, while the text 3.9 throws
                // NumberFormatException.
                converted = raw instanceof Number ? ((Number) raw).longValue() : Long.parseLong(String.valueOf(raw));
                break;
            case DECIMAL:
                converted = raw instanceof BigDecimal ? raw : new BigDecimal(String.valueOf(raw));
                break;
            case BOOLEAN:
                // Boolean.parseBoolean gives true only for true in any letter case; yes or 1 give
                // false rather than an error.
                converted = raw instanceof Boolean ? raw : Boolean.parseBoolean(String.valueOf(raw));
                break;
            case DATE:
                // Text must be in the ISO-8601 form that LocalDate.parse and LocalDateTime.parse
                // expect by default.
                converted = raw instanceof LocalDate ? raw : LocalDate.parse(String.valueOf(raw));
                break;
            case DATETIME:
                converted = raw instanceof LocalDateTime ? raw : LocalDateTime.parse(String.valueOf(raw));
                break;
            case LIST:
                // A List or Map is kept as the same object; otherwise its text is read as JSON.
                converted = raw instanceof List ? raw : parseJsonList(String.valueOf(raw));
                break;
            case MAP:
                converted = raw instanceof Map ? raw : parseJsonMap(String.valueOf(raw));
                break;
            default:
                converted = raw == null ? "" : String.valueOf(raw);
                break;
        }
        return new TypedValue(type, converted);
    }

    /**
     * Blank text stands for an empty array, and anything that parses but is not an array is
     * rejected.
     */
    private LinkedList<Object> parseJsonList(String json) {
        JsonValue value = new JsonReader().parse(json == null || json.isBlank() ? "[]" : json);
        if (!value.isArray()) {
            throw new IllegalArgumentException("LIST input expects a JSON array.");
        }
        LinkedList<Object> values = new LinkedList<Object>();
        for (JsonValue child = value.child; child != null; child = child.next) {
            values.add(jsonToJava(child));
        }
        return values;
    }

    private LinkedHashMap<String, Object> parseJsonMap(String json) {
        JsonValue value = new JsonReader().parse(json == null || json.isBlank() ? "{}" : json);
        if (!value.isObject()) {
            throw new IllegalArgumentException("MAP input expects a JSON object.");
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
        for (JsonValue child = value.child; child != null; child = child.next) {
            values.put(child.name, jsonToJava(child));
        }
        return values;
    }

    /**
     * Integers become Long and fractional numbers BigDecimal, matching the NUMBER and DECIMAL
     * conversions above. Arrays and objects recurse into LinkedList and LinkedHashMap, keeping
     * their order.
     */
    private Object jsonToJava(JsonValue value) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isString()) {
            return value.asString();
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        // Checked before isDouble so whole numbers stay exact longs.
        if (value.isLong()) {
            return value.asLong();
        }
        if (value.isDouble()) {
            // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than the
            // long binary expansion that new BigDecimal(0.1) would give.
            return BigDecimal.valueOf(value.asDouble());
        }
        if (value.isArray()) {
            LinkedList<Object> values = new LinkedList<Object>();
            for (JsonValue child = value.child; child != null; child = child.next) {
                values.add(jsonToJava(child));
            }
            return values;
        }
        if (value.isObject()) {
            LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
            for (JsonValue child = value.child; child != null; child = child.next) {
                values.put(child.name, jsonToJava(child));
            }
            return values;
        }
        return null;
    }

    /**
     * The type is sent by its enum name, the same form toTypedValue reads back with valueOf.
     */
    private ServiceValue toServiceValue(TypedValue value) {
        if (value == null) {
            return null;
        }
        return new ServiceValue(value.getType().name(), value.getValue());
    }

    /**
     * The value the output tile keeps in its node state; anything other than a TypedValue is null.
     */
    private TypedValue storedOutput(Tile tile) {
        Object value = this.graph.getPlanRunner().getStorageValue(tile.getUid(), "value");
        return value instanceof TypedValue ? (TypedValue) value : null;
    }
}
