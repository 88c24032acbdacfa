/*
 * Saves a FlowGraph to a JSON project file and rebuilds a graph from one. save copies the project
 * info, tiles, links with their waypoints, and set port values into the public DTO classes, then
 * pretty-prints them with full key names. load accepts either the full key name or a compact
 * single-letter key for each field. It adds tiles before connections and values, because those
 * later sections find their ports by searching the tiles already in the graph, and it ends with
 * finishLoading. Port ids go through a rename table before any lookup by name.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectFileCodec {
    /**
     * Load accepts either name, while save always writes FORMAT through ProjectFile.format.
     */
    private static final String FORMAT = "DHub Project";
    private static final String LEGACY_FORMAT = "DHub2 Project";
    /**
     * Load rejects files with a higher version; a missing version reads as 0 and is accepted.
     */
    private static final int VERSION = 1;
    /**
     * save uses this instance for pretty-printing, and it is also passed to DtoJsonCodec when
     * values are serialized.
     */
    private final Json json = new Json();

    /**
     * Plain JSON output quotes every name. With prototypes turned off, the writer emits fields
     * even when they equal their defaults, so every key appears in saved files.
     */
    public ProjectFileCodec() {
        json.setOutputType(JsonWriter.OutputType.json);
        json.setUsePrototypes(false);
    }

    /**
     * Builds the DTO tree in three passes over the graph (tiles, links, then port values) and
     * overwrites the file in UTF-8, since append is false. Only full key names are written;
     * compact keys appear only on the reading side.
     */
    public void save(FlowGraph graph, FileHandle file) {
        ProjectMetadata metadata = new ProjectMetadata();
        metadata.name = graph.getProjectInfo().getName();
        metadata.user = graph.getProjectInfo().getUser();
        metadata.createdAt = graph.getProjectInfo().getCreatedAt().toString();
        metadata.changedAt = graph.getProjectInfo().getChangedAt().toString();
        // A graph that was never generated stores an empty string, which parseDateTimeOrNull turns
        // back into null on load.
        metadata.lastGeneratedAt = graph.getProjectInfo().getLastGeneratedAt() == null ? "" : graph.getProjectInfo().getLastGeneratedAt().toString();
        metadata.executedSteps = graph.getProjectInfo().getExecutedSteps();
        metadata.stepInterval = graph.getStepInterval();

        ProjectFile data = new ProjectFile();
        data.project = metadata;
        for (Tile tile : graph.getTiles()) {
            TileData tileData = new TileData();
            tileData.uid = tile.getUid();
            tileData.definitionId = tile.getDefinition().getId();
            // All three id fields get the same value. Load reads externalId first and falls back
            // to channelId, then inputId, then name, only when a key is missing.
            tileData.externalId = tile.getExternalIdValue();
            tileData.inputId = tile.getExternalIdValue();
            tileData.channelId = tile.getExternalIdValue();
            tileData.orientation = tile.getOrientation().name();
            tileData.x = tile.getPosX();
            tileData.y = tile.getPosY();
            tileData.noteText = tile.getNoteText();
            tileData.width = tile.getStoredWidth();
            tileData.height = tile.getStoredHeight();
            tileData.displaySize = tile.getDisplaySize().name();
            // Saving each port's uid lets connections and values find the port by uid on load,
            // before falling back to the tile uid and port id.
            tileData.nodeUids.putAll(tile.getPortUids());
            tileData.options.putAll(tile.getAttributes());
            data.tiles.add(tileData);
        }
        graph.getLinks().forEach(link -> {
            ConnectionData connectionData = new ConnectionData();
            // Each end of a link is written two ways: by port uid, and by tile uid, port id and
            // direction. Load prefers the uid and uses the other fields when the uid is empty or
            // matches no port.
            connectionData.fromNodeUid = link.getSource().getPortUid(link.getSourceSocket());
            connectionData.toNodeUid = link.getTarget().getPortUid(link.getTargetSocket());
            connectionData.fromTileUid = link.getSource().getUid();
            connectionData.fromPortId = link.getSourceSocket().getId();
            connectionData.fromDirection = link.getSourceSocket().getDirection().name();
            connectionData.toTileUid = link.getTarget().getUid();
            connectionData.toPortId = link.getTargetSocket().getId();
            connectionData.toDirection = link.getTargetSocket().getDirection().name();
            for (Vector2 waypoint : link.getWaypoints()) {
                WaypointData waypointData = new WaypointData();
                waypointData.x = waypoint.x;
                waypointData.y = waypoint.y;
                connectionData.waypoints.add(waypointData);
            }
            data.connections.add(connectionData);
        });
        // Values are written in a separate pass after links, and only ports that actually hold a
        // value produce an entry.
        for (Tile tile : graph.getTiles()) {
            addPortValues(data.values, graph, tile, tile.getDefinition().getInputPorts());
            addPortValues(data.values, graph, tile, tile.getDefinition().getOutputPorts());
        }
        file.writeString(json.prettyPrint(data), false, "UTF-8");
    }

    /**
     * The whole file is parsed and the format and version are checked before the graph is touched,
     * so a rejected file leaves the graph as it was. After that the graph changes section by
     * section, and an unknown enum name part way through throws with earlier sections already
     * applied.
     */
    public void load(FlowGraph graph, TileRegistry registry, FileHandle file) {
        JsonValue root = new JsonReader().parse(file.readString("UTF-8"));
        if (!isDHubFormat(root)) {
            throw new IllegalArgumentException("Not a DHub project file.");
        }
        // Example: version 1 or an absent version loads; version 2 throws.
        int version = getIntOr(root, "version", "b", 0);
        if (version > VERSION) {
            throw new IllegalArgumentException("Unsupported DHub project version.");
        }

        JsonValue project = getChildValue(root, "project", "c");
        // changedAt falls back to createdAt and then to the current time. Unparsable dates become
        // the current time, while lastGeneratedAt becomes null when blank or unparsable. The user
        // defaults to the user.name system property.
        graph.setProjectInfo(new ProjectInfo(
                readProjectName(project, file),
                getStringOr(project, "user", "b", System.getProperty("user.name", "User")),
                parseDateTime(getStringOr(project, "createdAt", "c", LocalDateTime.now().toString())),
                parseDateTime(getStringOr(project, "changedAt", "d", getStringOr(project, "createdAt", "c", LocalDateTime.now().toString()))),
                parseDateTimeOrNull(getStringOr(project, "lastGeneratedAt", "e", "")),
                getIntOr(project, "executedSteps", "f", 0)
        ));
        // A missing stepInterval keeps the graph's current value rather than a fixed default.
        graph.setStepInterval(getFloatOr(project, "stepInterval", "g", graph.getStepInterval()));

        // Tiles must be added before connections and values, since resolvePort searches
        // graph.getTiles().
        JsonValue tiles = getChildValue(root, "tiles", "d");
        if (tiles != null) {
            for (JsonValue value = tiles.child; value != null; value = value.next) {
                readTile(graph, registry, value);
            }
        }

        JsonValue connections = getChildValue(root, "connections", "e");
        if (connections != null) {
            for (JsonValue value = connections.child; value != null; value = value.next) {
                readConnection(graph, value);
            }
        }

        JsonValue values = getChildValue(root, "values", "f");
        if (values != null) {
            for (JsonValue value = values.child; value != null; value = value.next) {
                readValue(graph, value);
            }
        }
        // Called only once tiles, connections and values have all been applied.
        graph.finishLoading();
    }

    // Accepts both the full key names and the compact single-letter keys.
    private boolean isDHubFormat(JsonValue root) {
        // A non-empty format value decides on its own: {"format":"Other"} is rejected even if all
        // four sections exist.
        String format = root.getString("format", "");
        if (!format.isEmpty()) {
            return FORMAT.equals(format) || LEGACY_FORMAT.equals(format);
        }
        String compactFormat = root.getString("a", "");
        if (!compactFormat.isEmpty()) {
            return FORMAT.equals(compactFormat) || LEGACY_FORMAT.equals(compactFormat);
        }
        // With no format field at all, the file passes only when all four sections are present
        // under either key name.
        return (root.has("project") || root.has("c"))
                && (root.has("tiles") || root.has("d"))
                && (root.has("connections") || root.has("e"))
                && (root.has("values") || root.has("f"));
    }

    /**
     * Takes the first of these that is not blank: the stored name, then the file name without
     * extension, then a fixed default. Example: an empty name in demo.json yields demo.
     */
    private String readProjectName(JsonValue project, FileHandle file) {
        String storedName = getStringOr(project, "name", "a", "");
        if (storedName != null && !storedName.trim().isEmpty()) {
            return storedName;
        }
        String baseName = file == null ? "" : file.nameWithoutExtension();
        if (baseName != null && !baseName.trim().isEmpty()) {
            return baseName;
        }
        return "Untitled DHub Project";
    }

    /**
     * Each port is looked up by PortKey(tile, port) in the graph's value map. A port without a
     * value is skipped, so it produces no entry rather than an empty one.
     */
    private void addPortValues(List<PortValueData> target, FlowGraph graph, Tile tile, List<Port> ports) {
        for (Port port : ports) {
            TypedValue value = graph.getPortValues().get(new PortKey(tile, port));
            if (value == null) {
                continue;
            }
            PortValueData data = new PortValueData();
            data.portUid = tile.getPortUid(port);
            data.tileUid = tile.getUid();
            data.direction = port.getDirection().name();
            data.type = value.getType().name();
            data.value = serializeValue(value);
            target.add(data);
        }
    }

    /**
     * An unknown definition id is logged and the tile skipped. Later connections and values that
     * name it then cannot find its ports among the graph's tiles.
     */
    private void readTile(FlowGraph graph, TileRegistry registry, JsonValue data) {
        String definitionId = getStringOr(data, "definitionId", "b", "");
        TileDefinition definition = registry.findTile(definitionId);
        if (definition == null) {
            graph.log(Severity.WARNING, "Skipped unknown tile definition: " + definitionId + ".");
            return;
        }
        Map<String, String> portUids = new LinkedHashMap<>();
        JsonValue nodeUids = getChildValue(data, "nodeUids", "m");
        if (nodeUids != null) {
            // Keys are taken exactly as written and values are read as strings, in file order.
            for (JsonValue uid = nodeUids.child; uid != null; uid = uid.next) {
                portUids.put(uid.name, uid.asString());
            }
        }
        // Orientation.valueOf throws on a name it does not know, which aborts the rest of the
        // load.
        Tile tile = graph.addTile(
                getStringOr(data, "uid", "a", ""),
                definition,
                portUids,
                Orientation.valueOf(getStringOr(data, "orientation", "f", Orientation.HORIZONTAL.name())),
                getFloatOr(data, "x", "g", 0.0f),
                getFloatOr(data, "y", "h", 0.0f)
        );
        // Fallback chain for the external id: externalId (or c), then channelId (or e), then
        // inputId (or d), then name, then an empty string.
        graph.setExternalId(tile, getStringOr(data, "externalId", "c", getStringOr(data, "channelId", "e", getStringOr(data, "inputId", "d", data.getString("name", "")))));
        graph.setOptions(tile, readStringMap(getChildValue(data, "options", "n")));
        // A tile without note fields gets the text Note and Tile's default note size.
        graph.setNote(tile, getStringOr(data, "noteText", "i", "Note"), getFloatOr(data, "width", "j", Tile.NOTE_WIDTH), getFloatOr(data, "height", "k", Tile.NOTE_HEIGHT));
        graph.setDisplaySize(tile, NodeSize.fromName(getStringOr(data, "displaySize", "l", NodeSize.MEDIUM.name())));
    }

    /**
     * When a direction is missing, the source defaults to OUTPUT and the target to INPUT.
     * Directions matter only on the name-based fallback in resolvePort.
     */
    private void readConnection(FlowGraph graph, JsonValue data) {
        PortRef from = resolvePort(graph,
                getStringOr(data, "fromNodeUid", "a", ""),
                getStringOr(data, "fromTileUid", "c", ""),
                getStringOr(data, "fromPortId", "d", ""),
                PortDirection.valueOf(getStringOr(data, "fromDirection", "e", PortDirection.OUTPUT.name())));
        PortRef to = resolvePort(graph,
                getStringOr(data, "toNodeUid", "b", ""),
                getStringOr(data, "toTileUid", "f", ""),
                getStringOr(data, "toPortId", "g", ""),
                PortDirection.valueOf(getStringOr(data, "toDirection", "h", PortDirection.INPUT.name())));
        Link link = graph.connect(from.tile, from.port, to.tile, to.port);
        // When connect returns null, the saved waypoints for that link are dropped.
        if (link == null) {
            return;
        }
        JsonValue waypoints = getChildValue(data, "waypoints", "i");
        if (waypoints == null) {
            return;
        }
        // Waypoints are added in file order, and a missing coordinate becomes 0.
        for (JsonValue waypoint = waypoints.child; waypoint != null; waypoint = waypoint.next) {
            link.addWaypoint(
                    getFloatOr(waypoint, "x", "a", 0.0f),
                    getFloatOr(waypoint, "y", "b", 0.0f)
            );
        }
    }

    /**
     * The port uid is read through readPortUid, which also accepts nodeUid. portId has no compact
     * key and is read only by its full name.
     */
    private void readValue(FlowGraph graph, JsonValue data) {
        PortDirection direction = PortDirection.valueOf(getStringOr(data, "direction", "c", PortDirection.INPUT.name()));
        PortRef ref = resolvePort(graph,
                readPortUid(data),
                getStringOr(data, "tileUid", "b", ""),
                data.getString("portId", ""),
                direction);
        ValueType type = ValueType.valueOf(getStringOr(data, "type", "d", ValueType.ANY.name()));
        // The raw string is parsed according to the stored type, which defaults to ANY; an unknown
        // type name makes valueOf throw.
        graph.setValue(ref.tile, ref.port, new TypedValue(type, parseValue(type, getStringOr(data, "value", "e", ""))));
    }

    /**
     * Example: with portUid absent and nodeUid p1, the result is p1. With both absent the result
     * is an empty string, which makes resolvePort fall back to the tile uid and port id.
     */
    private String readPortUid(JsonValue data) {
        String portUid = getStringOr(data, "portUid", "a", "");
        return portUid.isEmpty() ? data.getString("nodeUid", "") : portUid;
    }

    /**
     * A non-empty port uid is searched across every tile, and the first tile owning a port with
     * that uid wins, whatever direction was given. Otherwise the tile is found by uid and the port
     * by its mapped name within the given direction; the port is null when no name matches.
     */
    private PortRef resolvePort(FlowGraph graph, String portUid, String tileUid, String portId, PortDirection direction) {
        if (portUid != null && !portUid.isEmpty()) {
            for (Tile candidate : graph.getTiles()) {
                Port port = findPortByUid(candidate, portUid);
                if (port != null) {
                    return new PortRef(candidate, port);
                }
            }
        }
        Tile tile = graph.findTile(tileUid);
        return new PortRef(tile, findPortByName(tile, portId, direction));
    }

    /**
     * Inputs are checked before outputs, so when an input and an output share a uid, the input is
     * returned.
     */
    private Port findPortByUid(Tile tile, String portUid) {
        for (Port port : tile.getDefinition().getInputPorts()) {
            if (portUid.equals(tile.getPortUid(port))) {
                return port;
            }
        }
        for (Port port : tile.getDefinition().getOutputPorts()) {
            if (portUid.equals(tile.getPortUid(port))) {
                return port;
            }
        }
        return null;
    }

    /**
     * Any direction other than INPUT searches the output ports. The legacy rename is applied
     * before ids are compared.
     */
    private Port findPortByName(Tile tile, String portId, PortDirection direction) {
        if (tile == null) {
            return null;
        }
        String mappedPortId = mapLegacyPortName(tile, portId, direction);
        for (Port port : direction == PortDirection.INPUT ? tile.getDefinition().getInputPorts() : tile.getDefinition().getOutputPorts()) {
            if (port.getId().equals(mappedPortId)) {
                return port;
            }
        }
        return null;
    }

    // Maps port ids used by older tile definitions to their current names.
    private String mapLegacyPortName(Tile tile, String portId, PortDirection direction) {
        // Each rule must match the tile's definition id, the port direction and the old id, and
        // the first matching rule wins. Example: on a text.fill tile, input count becomes length.
        if (tile != null && "data.system-info".equals(tile.getDefinition().getId()) && direction == PortDirection.OUTPUT && "info".equals(portId)) {
            return "output";
        }
        if (tile != null && "text.fill".equals(tile.getDefinition().getId()) && direction == PortDirection.INPUT && "count".equals(portId)) {
            return "length";
        }
        if (tile != null && "date.formatter".equals(tile.getDefinition().getId()) && direction == PortDirection.INPUT && "value".equals(portId)) {
            return "date";
        }
        if (tile != null && "date.formatter".equals(tile.getDefinition().getId()) && direction == PortDirection.INPUT && "pattern".equals(portId)) {
            return "format";
        }
        if (tile != null && "logic.compare-type".equals(tile.getDefinition().getId()) && direction == PortDirection.INPUT && "value".equals(portId)) {
            return "a";
        }
        if (tile != null && "logic.toggle-in".equals(tile.getDefinition().getId()) && direction == PortDirection.INPUT && "trigger".equals(portId)) {
            return "a";
        }
        if (tile != null && "logic.toggle-in".equals(tile.getDefinition().getId()) && direction == PortDirection.OUTPUT && "state".equals(portId)) {
            return "value";
        }
        if (tile != null && "logic.toggle-out".equals(tile.getDefinition().getId()) && direction == PortDirection.INPUT && "state".equals(portId)) {
            return "value";
        }
        if (tile != null && "logic.toggle-out".equals(tile.getDefinition().getId()) && direction == PortDirection.OUTPUT && "trigger".equals(portId)) {
            return "a";
        }
        if (tile != null && "logic.synchronize".equals(tile.getDefinition().getId()) && direction == PortDirection.OUTPUT && "value".equals(portId)) {
            return "a";
        }
        if (tile != null && "convert.file-to-list".equals(tile.getDefinition().getId()) && direction == PortDirection.OUTPUT && "content".equals(portId)) {
            return "list";
        }
        if (tile != null && "convert.xml-to-map".equals(tile.getDefinition().getId()) && direction == PortDirection.INPUT && "xml".equals(portId)) {
            return "file";
        }
        if (tile != null && "convert.map-to-xml".equals(tile.getDefinition().getId()) && direction == PortDirection.OUTPUT && "xml".equals(portId)) {
            return "file";
        }
        // The collection rules ignore direction, so both inputs and outputs named collection are
        // renamed.
        if (tile != null && ("collection.list-stream".equals(tile.getDefinition().getId()) || "collection.list-extract".equals(tile.getDefinition().getId())) && "collection".equals(portId)) {
            return "list";
        }
        if (tile != null && ("collection.map-stream".equals(tile.getDefinition().getId()) || "collection.push-to-map".equals(tile.getDefinition().getId())) && "collection".equals(portId)) {
            return "map";
        }
        if (tile != null && "collection.push-to-map".equals(tile.getDefinition().getId()) && direction == PortDirection.OUTPUT && "collection".equals(portId)) {
            return "map";
        }
        // On any definition id starting with logic.n-switch-, input value maps to value1, and
        // every output starting with out, such as out2, maps to value.
        if (tile != null && tile.getDefinition().getId().startsWith("logic.n-switch-") && direction == PortDirection.INPUT && "value".equals(portId)) {
            return "value1";
        }
        if (tile != null && tile.getDefinition().getId().startsWith("logic.n-switch-") && direction == PortDirection.OUTPUT && portId != null && portId.startsWith("out")) {
            return "value";
        }
        // An id that matches no rule passes through unchanged.
        return portId;
    }

    /**
     * Both value conversions delegate to DtoJsonCodec; writing also passes this codec's Json
     * instance.
     */
    private String serializeValue(TypedValue value) {
        return DtoJsonCodec.serializeValue(value, json);
    }

    private Object parseValue(ValueType type, String raw) {
        return DtoJsonCodec.parseValue(type, raw);
    }

    /**
     * A null object gives an empty map. Entries keep file order, and a repeated key keeps its last
     * value.
     */
    private Map<String, String> readStringMap(JsonValue data) {
        Map<String, String> values = new LinkedHashMap<>();
        if (data == null) {
            return values;
        }
        for (JsonValue value = data.child; value != null; value = value.next) {
            values.put(value.name, value.asString());
        }
        return values;
    }

    /**
     * The full key wins when both are present; the compact key is read only when the full one is
     * missing.
     */
    private JsonValue getChildValue(JsonValue root, String key, String compactKey) {
        if (root == null) {
            return null;
        }
        JsonValue value = root.get(key);
        return value == null ? root.get(compactKey) : value;
    }

    /**
     * has(key) decides which key is read. A full key that is present therefore hides the compact
     * one even when its value is not a plain value, and in that case the fallback is returned.
     */
    private String getStringOr(JsonValue value, String key, String compactKey, String fallback) {
        if (value == null) {
            return fallback;
        }
        if (value.has(key)) {
            return value.getString(key, fallback);
        }
        return value.getString(compactKey, fallback);
    }

    /**
     * Same lookup order as getStringOr, for ints.
     */
    private int getIntOr(JsonValue value, String key, String compactKey, int fallback) {
        if (value == null) {
            return fallback;
        }
        if (value.has(key)) {
            return value.getInt(key, fallback);
        }
        return value.getInt(compactKey, fallback);
    }

    /**
     * Same lookup order as getStringOr, for floats.
     */
    private float getFloatOr(JsonValue value, String key, String compactKey, float fallback) {
        if (value == null) {
            return fallback;
        }
        if (value.has(key)) {
            return value.getFloat(key, fallback);
        }
        return value.getFloat(compactKey, fallback);
    }

    /**
     * Unparsable text yields the current time instead of throwing, so a bad date cannot abort a
     * load.
     */
    private LocalDateTime parseDateTime(String value) {
        try {
            return LocalDateTime.parse(value);
        } catch (DateTimeParseException ex) {
            return LocalDateTime.now();
        }
    }

    /**
     * Blank or unparsable text yields null, which matches the empty string save writes when
     * lastGeneratedAt is unset.
     */
    private LocalDateTime parseDateTimeOrNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDateTime.parse(value);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Root DTO written by save, whose field names become the full JSON keys. format and version
     * start at their constants, so each saved file carries the current format name and version.
     */
    public static class ProjectFile {
        public String format = FORMAT;
        public int version = VERSION;
        public ProjectMetadata project = new ProjectMetadata();
        public ArrayList<TileData> tiles = new ArrayList<>();
        public ArrayList<ConnectionData> connections = new ArrayList<>();
        public ArrayList<PortValueData> values = new ArrayList<>();
    }

    /**
     * Dates are ISO strings from LocalDateTime.toString, and lastGeneratedAt is empty when unset.
     */
    public static class ProjectMetadata {
        public String name = "";
        public String user = "";
        public String createdAt = "";
        public String changedAt = "";
        public String lastGeneratedAt = "";
        public int executedSteps = 0;
        public float stepInterval = FlowGraph.DEFAULT_STEP_INTERVAL;
    }

    /**
     * nodeUids maps the tile's port keys to port uids, and options holds the tile's attributes as
     * strings. width and height are the stored note size.
     */
    public static class TileData {
        public String uid = "";
        public String definitionId = "";
        public String externalId = "";
        public String inputId = "";
        public String channelId = "";
        public String orientation = Orientation.HORIZONTAL.name();
        public float x = 0f;
        public float y = 0f;
        public String noteText = "";
        public float width = 0f;
        public float height = 0f;
        public String displaySize = NodeSize.MEDIUM.name();
        public LinkedHashMap<String, String> nodeUids = new LinkedHashMap<>();
        public LinkedHashMap<String, String> options = new LinkedHashMap<>();
    }

    /**
     * Identifies each end of the link two ways: by port uid, and by tile uid together with port id
     * and direction.
     */
    public static class ConnectionData {
        public String fromNodeUid = "";
        public String toNodeUid = "";
        public String fromTileUid = "";
        public String fromPortId = "";
        public String fromDirection = PortDirection.OUTPUT.name();
        public String toTileUid = "";
        public String toPortId = "";
        public String toDirection = PortDirection.INPUT.name();
        public ArrayList<WaypointData> waypoints = new ArrayList<>();
    }

    public static class WaypointData {
        public float x = 0f;
        public float y = 0f;
    }

    /**
     * value holds the form produced by DtoJsonCodec, and load parses it back using type.
     */
    public static class PortValueData {
        public String portUid = "";
        public String tileUid = "";
        public String direction = PortDirection.INPUT.name();
        public String type = ValueType.ANY.name();
        public String value = "";
    }

    /**
     * Pairs a tile with one of its ports; the port is null when no match was found.
     */
    private static class PortRef {
        private final Tile tile;
        private final Port port;

        private PortRef(Tile tile, Port port) {
            this.tile = tile;
            this.port = port;
        }
    }
}
