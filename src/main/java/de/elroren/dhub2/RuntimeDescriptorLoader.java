/*
 * Builds a FlowGraph from a runtime descriptor, given either as a file or as a JSON string,
 * reading full key names only. parseDescriptor checks the format name, sets project info and
 * runtime limits, then adds tiles, connections and values in that order and calls finishLoading.
 * Connections and values must come after tiles because their ports are found among the graph's
 * tiles. Unlike ProjectFileCodec, it applies no port renames, restores no waypoints and resets the
 * executed step count to 0.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

public class RuntimeDescriptorLoader {
    /**
     * The format field must equal one of these two names exactly. There is no structural fallback,
     * so a descriptor without a format is rejected.
     */
    private static final String FORMAT = "DHub Runtime";
    private static final String LEGACY_FORMAT = "DHub2 Runtime";

    /**
     * The file name without extension becomes the fallback project name; for example, billing.json
     * gives billing.
     */
    public void load(FlowGraph graph, TileRegistry registry, FileHandle file) {
        parseDescriptor(graph, registry, new JsonReader().parse(file.readString("UTF-8")), file.nameWithoutExtension());
    }

    /**
     * serviceName takes the place of the file name as the fallback project name.
     */
    public void loadFromString(FlowGraph graph, TileRegistry registry, String descriptorJson, String serviceName) {
        parseDescriptor(graph, registry, new JsonReader().parse(descriptorJson), serviceName);
    }

    private void parseDescriptor(FlowGraph graph, TileRegistry registry, JsonValue root, String fallbackName) {
        if (!isDHubRuntimeFormat(root.getString("format", ""))) {
            throw new IllegalArgumentException("Not a DHub runtime descriptor.");
        }

        // Without a project object the user comes from the user.name system property, but a
        // project object with no user key gives Service. createdAt and changedAt each default to
        // the current time on their own.
        JsonValue project = root.get("project");
        graph.setProjectInfo(new ProjectInfo(
                project == null ? defaultProjectName(fallbackName) : project.getString("name", defaultProjectName(fallbackName)),
                project == null ? System.getProperty("user.name", "Service") : project.getString("user", "Service"),
                parseDateTime(project == null ? LocalDateTime.now().toString() : project.getString("createdAt", LocalDateTime.now().toString())),
                parseDateTime(project == null ? LocalDateTime.now().toString() : project.getString("changedAt", LocalDateTime.now().toString())),
                parseDateTimeOrNull(project == null ? "" : project.getString("lastGeneratedAt", "")),
                0
        ));

        // Each runtime setting missing from the object keeps the graph's current value, and
        // without a runtime object neither setting changes.
        JsonValue runtime = root.get("runtime");
        if (runtime != null) {
            graph.setStepInterval(runtime.getFloat("stepInterval", graph.getStepInterval()));
            graph.setMaxSteps(runtime.getInt("maxSteps", graph.getMaxSteps()));
        }

        readTiles(graph, registry, root.get("tiles"));
        readConnections(graph, root.get("connections"));
        readValues(graph, root.get("values"));
        graph.finishLoading();
    }

    private void readTiles(FlowGraph graph, TileRegistry registry, JsonValue tiles) {
        if (tiles == null) {
            return;
        }
        for (JsonValue tileValue = tiles.child; tileValue != null; tileValue = tileValue.next) {
            // Unknown definitions are logged and skipped, and their connections and values then
            // find no ports among the graph's tiles.
            TileDefinition definition = registry.findTile(tileValue.getString("definitionId", ""));
            if (definition == null) {
                graph.log(Severity.WARNING, "Skipped unknown tile definition: " + tileValue.getString("definitionId", "") + ".");
                continue;
            }

            Map<String, String> portUids = new LinkedHashMap<>();
            // Inputs and outputs share one map, keyed like Tile.portKey ("INPUT:id"), so an input
            // and an output with the same id keep their own uids.
            readPortMap(portUids, tileValue.get("inputs"), PortDirection.INPUT);
            readPortMap(portUids, tileValue.get("outputs"), PortDirection.OUTPUT);

            Tile tile = graph.addTile(
                    tileValue.getString("uid", ""),
                    definition,
                    portUids,
                    Orientation.valueOf(tileValue.getString("orientation", Orientation.HORIZONTAL.name())),
                    tileValue.getFloat("x", 0f),
                    tileValue.getFloat("y", 0f)
            );
            // Only externalId is read here, defaulting to an empty string.
            graph.setExternalId(tile, tileValue.getString("externalId", ""));
            graph.setOptions(tile, readStringMap(tileValue.get("options")));
            // The note size defaults come from TileLayout.
            graph.setNote(tile, tileValue.getString("noteText", "Note"), tileValue.getFloat("width", TileLayout.NOTE_WIDTH), tileValue.getFloat("height", TileLayout.NOTE_HEIGHT));
            graph.setDisplaySize(tile, NodeSize.fromName(tileValue.getString("displaySize", NodeSize.MEDIUM.name())));
        }
    }

    /**
     * Entries with a blank id or uid are skipped, and a repeated key keeps its last uid.
     */
    private void readPortMap(Map<String, String> target, JsonValue ports, PortDirection direction) {
        if (ports == null) {
            return;
        }
        for (JsonValue port = ports.child; port != null; port = port.next) {
            String portId = port.getString("id", "");
            String uid = port.getString("uid", "");
            if (!portId.isBlank() && !uid.isBlank()) {
                target.put(direction.name() + ":" + portId, uid);
            }
        }
    }

    /**
     * Directions are fixed: the source is looked up among outputs and the target among inputs. The
     * link returned by connect is not used, so no waypoints are set.
     */
    private void readConnections(FlowGraph graph, JsonValue connections) {
        if (connections == null) {
            return;
        }
        for (JsonValue connection = connections.child; connection != null; connection = connection.next) {
            PortRef from = resolvePort(graph,
                    connection.getString("fromPortUid", ""),
                    connection.getString("fromTileUid", ""),
                    connection.getString("fromPortId", ""),
                    PortDirection.OUTPUT);
            PortRef to = resolvePort(graph,
                    connection.getString("toPortUid", ""),
                    connection.getString("toTileUid", ""),
                    connection.getString("toPortId", ""),
                    PortDirection.INPUT);
            graph.connect(from.tile, from.port, to.tile, to.port);
        }
    }

    private void readValues(FlowGraph graph, JsonValue values) {
        if (values == null) {
            return;
        }
        for (JsonValue value = values.child; value != null; value = value.next) {
            // PortDirection.valueOf and ValueType.valueOf throw on names they do not know, which
            // aborts the load.
            PortDirection direction = PortDirection.valueOf(value.getString("direction", PortDirection.INPUT.name()));
            PortRef ref = resolvePort(graph,
                    value.getString("portUid", ""),
                    value.getString("tileUid", ""),
                    value.getString("portId", ""),
                    direction);
            ValueType type = ValueType.valueOf(value.getString("type", ValueType.ANY.name()));
            graph.setValue(ref.tile, ref.port, new TypedValue(type, parseValue(type, value.getString("value", ""))));
        }
    }

    /**
     * Because of isBlank, a uid made only of whitespace also falls back to the tile uid and port
     * id. The first tile that owns a port with the uid wins.
     */
    private PortRef resolvePort(FlowGraph graph, String portUid, String tileUid, String portId, PortDirection direction) {
        if (portUid != null && !portUid.isBlank()) {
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
     * Matches the port id exactly, with no rename table, within the input or output list that the
     * direction selects.
     */
    private Port findPortByName(Tile tile, String portId, PortDirection direction) {
        if (tile == null) {
            return null;
        }
        for (Port port : direction == PortDirection.INPUT ? tile.getDefinition().getInputPorts() : tile.getDefinition().getOutputPorts()) {
            if (port.getId().equals(portId)) {
                return port;
            }
        }
        return null;
    }

    private Object parseValue(ValueType type, String raw) {
        return DtoJsonCodec.parseValue(type, raw);
    }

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
     * Unparsable text yields the current time.
     */
    private LocalDateTime parseDateTime(String value) {
        try {
            return LocalDateTime.parse(value);
        } catch (DateTimeParseException ex) {
            return LocalDateTime.now();
        }
    }

    /**
     * Blank or unparsable text yields null.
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
     * A null or blank fallback gives the fixed untitled name.
     */
    private String defaultProjectName(String fallback) {
        return fallback == null || fallback.isBlank() ? "Untitled DHub Project" : fallback;
    }

    /**
     * A missing format reads as an empty string, which matches neither name.
     */
    private boolean isDHubRuntimeFormat(String format) {
        return FORMAT.equals(format) || LEGACY_FORMAT.equals(format);
    }

    /**
     * Pairs a tile with one of its ports; the port is null when no name matches.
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
