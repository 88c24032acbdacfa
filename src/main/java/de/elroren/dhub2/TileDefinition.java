/*
 * Holds a tile type's id, name, category, description, optional short label and ordered lists of
 * input and output ports. Callers chain description, label and the port methods, each of which
 * returns the same instance. All six port methods go through addPort, which rejects a second port
 * with the same id in the same direction. markVerified sets a flag that isImplemented reads back;
 * nothing here clears it.
 */
package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a tile type, built fluently by TileRegistry. Ports keep their declaration order.
 */
public class TileDefinition {
    private final String id;
    private final String name;
    private final String category;
    /**
     * Defaults to empty text and is never null, since description maps null to "".
     */
    private String description = "";
    /**
     * Null until label is called; getLabel then falls back to the name.
     */
    private String label;
    private final List<Port> inputPorts = new ArrayList<>();
    private final List<Port> outputPorts = new ArrayList<>();
    /**
     * False until markVerified; this is the value isImplemented reports.
     */
    private boolean verified;

    public TileDefinition(String id, String name, String category) {
        this.id = id;
        this.name = name;
        this.category = category;
    }

    public TileDefinition description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    public TileDefinition label(String text) {
        this.label = text;
        return this;
    }

    /**
     * The three input methods differ only in the flags they pass: input sets neither,
     * optionalInput sets optional, constantInput sets constant. The output methods mirror this.
     */
    public TileDefinition input(String portId, String portLabel, ValueType... types) {
        return addPort(inputPorts, portId, portLabel, PortDirection.INPUT, types, false, false);
    }

    public TileDefinition optionalInput(String portId, String portLabel, ValueType... types) {
        return addPort(inputPorts, portId, portLabel, PortDirection.INPUT, types, true, false);
    }

    public TileDefinition constantInput(String portId, String portLabel, ValueType... types) {
        return addPort(inputPorts, portId, portLabel, PortDirection.INPUT, types, false, true);
    }

    public TileDefinition output(String portId, String portLabel, ValueType... types) {
        return addPort(outputPorts, portId, portLabel, PortDirection.OUTPUT, types, false, false);
    }

    public TileDefinition optionalOutput(String portId, String portLabel, ValueType... types) {
        return addPort(outputPorts, portId, portLabel, PortDirection.OUTPUT, types, true, false);
    }

    public TileDefinition constantOutput(String portId, String portLabel, ValueType... types) {
        return addPort(outputPorts, portId, portLabel, PortDirection.OUTPUT, types, false, true);
    }

    private TileDefinition addPort(List<Port> ports, String portId, String portLabel, PortDirection direction,
                                   ValueType[] types, boolean optional, boolean constant) {
        // Duplicates are checked only within the given list, so the same id may appear once as an
        // input and once as an output. The message names the direction and the tile id.
        for (Port port : ports) {
            if (port.getId().equals(portId)) {
                throw new IllegalArgumentException("Duplicate " + direction + " port " + portId + " on " + id);
            }
        }
        // The varargs types are copied into a new list for each Port; passing no types gives an
        // empty list.
        ports.add(new Port(portId, portLabel, direction, new ArrayList<>(Arrays.asList(types)), optional, constant));
        return this;
    }

    public void markVerified() {
        verified = true;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The short label, or the name when none is set.
     */
    public String getLabel() {
        // A blank label also falls back to the name.
        return label == null || label.isBlank() ? name : label;
    }

    public List<Port> getInputPorts() {
        // A read-only view over the live list: ports added later show up in it, and callers cannot
        // add or remove ports through it.
        return Collections.unmodifiableList(inputPorts);
    }

    public List<Port> getOutputPorts() {
        return Collections.unmodifiableList(outputPorts);
    }

    /**
     * True for the tiles TileRegistry marks verified: those with a runtime behaviour.
     */
    public boolean isImplemented() {
        return verified;
    }
}
