/*
 * Serializes a flow graph into a pretty-printed JSON runtime document and returns a count summary
 * of what was written. exportRuntime calls buildDocument, which fills in project metadata, runtime
 * settings and the executable plan from RuntimeExportBuilder. It then adds one record per tile
 * with its ports, interface records for flow input, flow output and constant tiles, connection
 * records, stored port values, and a step list in dependency order. The public nested classes are
 * plain field holders, and the libgdx Json instance turns their public fields into JSON keys. That
 * one Json instance, configured once in the constructor, writes the document and also encodes each
 * port value.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Stateless between calls apart from the shared Json and planner instances, so one exporter can be
 * reused for several exports.
 */
public class RuntimeExporter {

    private static final String FORMAT = "DHub Runtime";
    private static final int VERSION = 1;

    /**
     * Shared by exportRuntime for the whole document and by serializeValue for individual port
     * values, so both use the same output settings.
     */
    private final Json json = new Json();
    private final RuntimeExportBuilder executablePlanner = new RuntimeExportBuilder();

    public RuntimeExporter() {
        // Standard JSON output quotes every name and string, unlike the relaxed libgdx default, so
        // ordinary JSON parsers can read the file.
        json.setOutputType(JsonWriter.OutputType.json);
        // With prototypes off, fields equal to their default values are still written, so every
        // key appears in the output even when it is empty, zero or false.
        json.setUsePrototypes(false);
    }

    /**
     * Overwrites the target, since append is false, in UTF-8. The summary counts are read back
     * from the document that was just written, and the status and the last three counts come from
     * the executable plan built by RuntimeExportBuilder.
     */
    public ExportSummary exportRuntime(FlowGraph flowGraph, FileHandle target) {
        ExportDocument document = buildDocument(flowGraph);
        target.writeString(json.prettyPrint(document), false, "UTF-8");
        return new ExportSummary(
                document.tiles.size(),
                document.connections.size(),
                document.steps.size(),
                document.values.size(),
                document.cyclesDetected,
                document.executable.status,
                document.executable.requiredFeatures.size(),
                document.executable.unsupportedTiles.size(),
                document.executable.blockers.size()
        );
    }

    private ExportDocument buildDocument(FlowGraph flowGraph) {
        ExportDocument document = new ExportDocument();
        // Local date-time in ISO form without a zone offset.
        document.exportedAt = LocalDateTime.now().toString();
        document.project = buildProject(flowGraph.getProjectInfo());
        document.runtime.stepInterval = flowGraph.getStepInterval();
        document.runtime.maxSteps = flowGraph.getMaxSteps();
        // The plan is built from the graph itself and does not depend on the tile, connection or
        // step records built below.
        document.executable = executablePlanner.buildExport(flowGraph);

        // Tile records and interface records both follow the graph's tile order, because each
        // interface is added while its tile is visited.
        for (Tile tile : flowGraph.getTiles()) {
            document.tiles.add(buildTile(tile));
            addInterface(document, tile);
        }

        for (Link link : flowGraph.getLinks()) {
            document.connections.add(buildConnection(link));
        }

        // Values are gathered in a separate pass; for each tile, input port values come before
        // output port values.
        for (Tile tile : flowGraph.getTiles()) {
            addValues(document.values, flowGraph, tile, tile.getDefinition().getInputPorts());
            addValues(document.values, flowGraph, tile, tile.getDefinition().getOutputPorts());
        }

        // Step indices start at 0 and follow the computed order, not the tile list order.
        ExecutionOrder order = computeExecutionOrder(flowGraph);
        document.cyclesDetected = order.cyclesDetected;
        int index = 0;
        for (Tile tile : order.tiles) {
            StepRecord step = new StepRecord();
            step.index = index++;
            step.tileUid = tile.getUid();
            step.definitionId = tile.getDefinition().getId();
            step.implemented = tile.getDefinition().isImplemented();
            document.steps.add(step);
        }
        return document;
    }

    private ProjectMeta buildProject(ProjectInfo info) {
        ProjectMeta meta = new ProjectMeta();
        meta.name = info.getName();
        meta.user = info.getUser();
        // createdAt and changedAt must not be null, because they are converted without a check;
        // only lastGeneratedAt may be null and is then written as an empty string.
        meta.createdAt = info.getCreatedAt().toString();
        meta.changedAt = info.getChangedAt().toString();
        meta.lastGeneratedAt = info.getLastGeneratedAt() == null ? "" : info.getLastGeneratedAt().toString();
        return meta;
    }

    private TileRecord buildTile(Tile tile) {
        TileDefinition definition = tile.getDefinition();
        TileRecord record = new TileRecord();
        record.uid = tile.getUid();
        record.definitionId = definition.getId();
        record.name = definition.getName();
        record.externalId = tile.getExternalId();
        record.orientation = tile.getOrientation().name();
        record.x = tile.getPosX();
        record.y = tile.getPosY();
        record.width = tile.getWidth();
        record.height = tile.getHeight();
        record.noteText = tile.getNoteText();
        record.displaySize = tile.getDisplaySize().name();
        record.implemented = definition.isImplemented();
        // Copies the tile attributes into a LinkedHashMap, which keeps the iteration order of the
        // source map in the JSON.
        record.options.putAll(tile.getAttributes());
        addPorts(record.inputs, tile, definition.getInputPorts());
        addPorts(record.outputs, tile, definition.getOutputPorts());
        return record;
    }

    /**
     * Port uids are looked up per tile, and types are resolved per tile through PortTypes. A
     * generic port lists only the tile's current generic type as its accepted type instead of the
     * types the port declares.
     */
    private void addPorts(List<PortRecord> target, Tile tile, List<Port> ports) {
        for (Port port : ports) {
            PortRecord record = new PortRecord();
            record.uid = tile.getPortUid(port);
            record.id = port.getId();
            record.label = port.getLabel();
            record.direction = port.getDirection().name();
            record.type = PortTypes.resolveType(tile, port).name();
            if (PortTypes.isGeneric(tile, port)) {
                record.acceptedTypes.add(PortTypes.genericType(tile).name());
            } else {
                for (ValueType type : port.getAcceptedTypes()) {
                    record.acceptedTypes.add(type.name());
                }
            }
            record.optional = port.isOptional();
            record.constant = port.isConstant();
            target.add(record);
        }
    }

    private void addInterface(ExportDocument document, Tile tile) {
        // Only flow input, flow output and constant tiles produce an interface record; every other
        // tile is skipped.
        if (!tile.isFlowInput() && !tile.isFlowOutput() && !tile.isConstant()) {
            return;
        }
        InterfaceRecord record = new InterfaceRecord();
        record.tileUid = tile.getUid();
        // Flow output takes priority; a tile that is a flow input or a constant but not a flow
        // output is reported as INPUT.
        record.kind = tile.isFlowOutput() ? "OUTPUT" : "INPUT";
        record.id = tile.getExternalId();
        // Input interfaces expose their first output port, output interfaces their first input port.
        if ((tile.isFlowInput() || tile.isConstant()) && !tile.getDefinition().getOutputPorts().isEmpty()) {
            Port port = tile.getDefinition().getOutputPorts().get(0);
            record.portUid = tile.getPortUid(port);
            record.type = PortTypes.resolveType(tile, port).name();
        } else if (tile.isFlowOutput() && !tile.getDefinition().getInputPorts().isEmpty()) {
            Port port = tile.getDefinition().getInputPorts().get(0);
            record.portUid = tile.getPortUid(port);
            record.type = PortTypes.resolveType(tile, port).name();
        }
        document.interfaces.add(record);
    }

    /**
     * Each end is recorded both by its per-tile port uid and by the port id from the definition.
     */
    private ConnectionRecord buildConnection(Link link) {
        ConnectionRecord record = new ConnectionRecord();
        record.fromTileUid = link.getSource().getUid();
        record.fromPortUid = link.getSource().getPortUid(link.getSourceSocket());
        record.fromPortId = link.getSourceSocket().getId();
        record.toTileUid = link.getTarget().getUid();
        record.toPortUid = link.getTarget().getPortUid(link.getTargetSocket());
        record.toPortId = link.getTargetSocket().getId();
        return record;
    }

    /**
     * Ports without an entry in the graph's value map are skipped, so only ports that hold a value
     * appear. The lookup depends on PortKey equality for the same tile and port pair.
     */
    private void addValues(List<ValueRecord> target, FlowGraph flowGraph, Tile tile, List<Port> ports) {
        for (Port port : ports) {
            TypedValue value = flowGraph.getPortValues().get(new PortKey(tile, port));
            if (value == null) {
                continue;
            }
            ValueRecord record = new ValueRecord();
            record.tileUid = tile.getUid();
            record.portUid = tile.getPortUid(port);
            record.portId = port.getId();
            record.direction = port.getDirection().name();
            record.type = value.getType().name();
            record.value = serializeValue(value);
            target.add(record);
        }
    }

    // Topological order of the tiles; tiles left over because of cycles are appended in their original order.
    private ExecutionOrder computeExecutionOrder(FlowGraph flowGraph) {
        // A copy of the tile list, so the original order stays available for seeding the queue and
        // for appending leftovers.
        List<Tile> tiles = new ArrayList<>(flowGraph.getTiles());
        Map<String, Integer> indegree = new HashMap<>();
        Map<String, List<Tile>> outgoing = new HashMap<>();
        Map<String, Tile> lookup = new HashMap<>();

        for (Tile tile : tiles) {
            indegree.put(tile.getUid(), 0);
            lookup.put(tile.getUid(), tile);
        }
        for (Link link : flowGraph.getLinks()) {
            String fromTileUid = link.getSource().getUid();
            String toTileUid = link.getTarget().getUid();
            // Links whose source or target tile is not in the tile list are ignored and do not
            // affect the indegrees.
            if (!lookup.containsKey(fromTileUid) || !lookup.containsKey(toTileUid)) {
                continue;
            }
            // Each link counts on its own. Two links from A to B raise B's indegree by 2 and put B
            // twice in A's outgoing list, so B is decremented twice and still reaches 0.
            indegree.put(toTileUid, indegree.get(toTileUid) + 1);
            outgoing.computeIfAbsent(fromTileUid, key -> new ArrayList<>()).add(link.getTarget());
        }

        // Tiles without incoming links seed a FIFO queue in tile-list order, so independent tiles
        // keep their relative order (Kahn's algorithm).
        Queue<Tile> queue = new ArrayDeque<>();
        for (Tile tile : tiles) {
            if (indegree.get(tile.getUid()) == 0) {
                queue.add(tile);
            }
        }

        List<Tile> ordered = new ArrayList<>();
        Map<String, Boolean> visited = new HashMap<>();
        while (!queue.isEmpty()) {
            Tile tile = queue.remove();
            // Map.put returns the previous value, so a tile that was already ordered is skipped if
            // it is dequeued again.
            if (Boolean.TRUE.equals(visited.put(tile.getUid(), true))) {
                continue;
            }
            ordered.add(tile);
            for (Tile next : outgoing.getOrDefault(tile.getUid(), new ArrayList<>())) {
                int nextDegree = indegree.get(next.getUid()) - 1;
                indegree.put(next.getUid(), nextDegree);
                if (nextDegree == 0) {
                    queue.add(next);
                }
            }
        }

        // Example: with links A to B, B to C and C to B, the indegrees are A 0, B 2 and C 1. Only
        // A is dequeued, which lowers B to 1, so ordered is [A] and 1 < 3 sets the flag. B and C
        // are then appended, giving [A, B, C].
        boolean cyclesDetected = ordered.size() < tiles.size();
        for (Tile tile : tiles) {
            if (!Boolean.TRUE.equals(visited.get(tile.getUid()))) {
                visited.put(tile.getUid(), true);
                ordered.add(tile);
            }
        }
        return new ExecutionOrder(ordered, cyclesDetected);
    }

    /**
     * Delegates to DtoJsonCodec with this exporter's Json instance, so values use the same output
     * settings as the rest of the document.
     */
    private String serializeValue(TypedValue value) {
        return DtoJsonCodec.serializeValue(value, json);
    }

    /**
     * Immutable result of one export. It is built only by exportRuntime and holds counts read from
     * the finished document and its executable plan.
     */
    public static class ExportSummary {

        private final int tileCount;
        private final int connectionCount;
        private final int stepCount;
        private final int valueCount;
        private final boolean cyclesDetected;
        private final String executableStatus;
        private final int requiredFeatureCount;
        private final int unsupportedTileCount;
        private final int blockerCount;

        private ExportSummary(
                int tileCount,
                int connectionCount,
                int stepCount,
                int valueCount,
                boolean cyclesDetected,
                String executableStatus,
                int requiredFeatureCount,
                int unsupportedTileCount,
                int blockerCount
        ) {
            this.tileCount = tileCount;
            this.connectionCount = connectionCount;
            this.stepCount = stepCount;
            this.valueCount = valueCount;
            this.cyclesDetected = cyclesDetected;
            this.executableStatus = executableStatus;
            this.requiredFeatureCount = requiredFeatureCount;
            this.unsupportedTileCount = unsupportedTileCount;
            this.blockerCount = blockerCount;
        }

        public int getTileCount() { return tileCount; }
        public int getConnectionCount() { return connectionCount; }
        public int getStepCount() { return stepCount; }
        public int getValueCount() { return valueCount; }
        public boolean isCyclesDetected() { return cyclesDetected; }
        public String getExecutableStatus() { return executableStatus; }
        public int getRequiredFeatureCount() { return requiredFeatureCount; }
        public int getUnsupportedTileCount() { return unsupportedTileCount; }
        public int getBlockerCount() { return blockerCount; }
    }

    /**
     * Root of the JSON file. format and version default to the class constants, and each list
     * starts empty so a graph with no tiles still exports valid empty arrays.
     */
    public static class ExportDocument {
        public String format = FORMAT;
        public int version = VERSION;
        public String exportedAt = "";
        public ProjectMeta project = new ProjectMeta();
        public RuntimeSettings runtime = new RuntimeSettings();
        public ExecutablePlan executable = new ExecutablePlan();
        public ArrayList<TileRecord> tiles = new ArrayList<>();
        public ArrayList<ConnectionRecord> connections = new ArrayList<>();
        public ArrayList<StepRecord> steps = new ArrayList<>();
        public ArrayList<ValueRecord> values = new ArrayList<>();
        public ArrayList<InterfaceRecord> interfaces = new ArrayList<>();
        /**
         * True when at least one tile could not be placed in dependency order because of a cycle.
         */
        public boolean cyclesDetected;
    }

    public static class ProjectMeta {
        public String name = "";
        public String user = "";
        public String createdAt = "";
        public String changedAt = "";
        public String lastGeneratedAt = "";
    }

    public static class RuntimeSettings {
        public float stepInterval;
        public int maxSteps;
    }

    /**
     * These defaults apply only to a fresh instance; buildDocument replaces the whole plan with
     * the one returned by RuntimeExportBuilder.
     */
    public static class ExecutablePlan {
        public String format = "DHub Executable Plan";
        public int version = 1;
        public String strategy = "GENERATED_JAVA_RUNNABLE";
        public String status = "PREPARED_DESCRIPTOR_ONLY";
        public String secretsPolicy = "REFERENCES_ONLY";
        public ServiceContract serviceContract = new ServiceContract();
        public GeneratedSource generatedSource = new GeneratedSource();
        public ArrayList<String> requiredFeatures = new ArrayList<>();
        public ArrayList<String> requiredTileImplementations = new ArrayList<>();
        public ArrayList<RequiredProfile> requiredProfiles = new ArrayList<>();
        public ArrayList<Blocker> blockers = new ArrayList<>();
        public ArrayList<UnsupportedTile> unsupportedTiles = new ArrayList<>();
        public ArrayList<Artifact> artifacts = new ArrayList<>();
        public ArrayList<String> warnings = new ArrayList<>();
    }

    /**
     * The operation names are added in a fixed order in the constructor, so every instance lists
     * the same six operations.
     */
    public static class ServiceContract {
        public int version = 1;
        public ArrayList<String> operations = new ArrayList<>();

        public ServiceContract() {
            operations.add("load");
            operations.add("setInput");
            operations.add("step");
            operations.add("run");
            operations.add("getOutput");
            operations.add("events");
        }
    }

    public static class GeneratedSource {
        public String language = "java";
        public String packageName = "";
        public String className = "";
        public String mainClass = "";
        public String entryInterface = "";
    }

    public static class RequiredProfile {
        public String kind = "";
        public String id = "";
        public String tileUid = "";
    }

    public static class Blocker {
        public String code = "";
        public String message = "";
        public String tileUid = "";
    }

    public static class UnsupportedTile {
        public String tileUid = "";
        public String definitionId = "";
        public String name = "";
        public String reason = "";
    }

    public static class Artifact {
        public String kind = "";
        public String fileName = "";
    }

    public static class TileRecord {
        public String uid = "";
        public String definitionId = "";
        public String name = "";
        public String externalId = "";
        public String orientation = Orientation.HORIZONTAL.name();
        public float x;
        public float y;
        public float width;
        public float height;
        public String noteText = "";
        public String displaySize = NodeSize.MEDIUM.name();
        /**
         * A LinkedHashMap so the options appear in the JSON in the order in which they were
         * copied.
         */
        public LinkedHashMap<String, String> options = new LinkedHashMap<>();
        public boolean implemented;
        public ArrayList<PortRecord> inputs = new ArrayList<>();
        public ArrayList<PortRecord> outputs = new ArrayList<>();
    }

    public static class PortRecord {
        public String uid = "";
        public String id = "";
        public String label = "";
        public String direction = PortDirection.INPUT.name();
        public String type = ValueType.ANY.name();
        /**
         * Holds either the single generic type or the declared accepted types, filled by addPorts.
         */
        public ArrayList<String> acceptedTypes = new ArrayList<>();
        public boolean optional;
        public boolean constant;
    }

    public static class ConnectionRecord {
        public String fromTileUid = "";
        public String fromPortUid = "";
        public String fromPortId = "";
        public String toTileUid = "";
        public String toPortUid = "";
        public String toPortId = "";
    }

    public static class StepRecord {
        public int index;
        public String tileUid = "";
        public String definitionId = "";
        public boolean implemented;
    }

    public static class ValueRecord {
        public String tileUid = "";
        public String portUid = "";
        public String portId = "";
        public String direction = PortDirection.INPUT.name();
        public String type = ValueType.ANY.name();
        public String value = "";
    }

    public static class InterfaceRecord {
        public String kind = "";
        public String id = "";
        public String tileUid = "";
        public String portUid = "";
        public String type = ValueType.ANY.name();
    }

    /**
     * Internal result of computeExecutionOrder; its tiles hold cyclic leftovers after the sorted
     * part.
     */
    private static class ExecutionOrder {
        private final List<Tile> tiles;
        private final boolean cyclesDetected;

        private ExecutionOrder(List<Tile> tiles, boolean cyclesDetected) {
            this.tiles = tiles;
            this.cyclesDetected = cyclesDetected;
        }
    }
}
