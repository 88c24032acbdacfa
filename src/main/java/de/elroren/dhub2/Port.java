package de.elroren.dhub2;

import java.util.Collections;
import java.util.List;

/**
 * A port of a tile definition. Instances are shared by every tile of the definition and compared
 * by identity.
 */
public class Port {
    private final String id;
    private final String label;
    private final PortDirection direction;
    private final List<ValueType> acceptedTypes;
    private final boolean optional;
    private final boolean constant;

    Port(String id, String label, PortDirection direction, List<ValueType> acceptedTypes, boolean optional, boolean constant) {
        this.id = id;
        this.label = label;
        this.direction = direction;
        // An empty list becomes [ANY], so getType always has a first element.
        this.acceptedTypes = Collections.unmodifiableList(acceptedTypes.isEmpty() ? List.of(ValueType.ANY) : acceptedTypes);
        this.optional = optional;
        this.constant = constant;
    }

    public String getId() {
        return id;
    }

    /**
     * The name tiles and the engine address the port by: its id.
     */
    public String getName() {
        // This is the same value as getId.
        return id;
    }

    public String getLabel() {
        return label;
    }

    public PortDirection getDirection() {
        return direction;
    }

    public ValueType getType() {
        // The first accepted type counts as the declared one. resolveType falls back to it for
        // non-generic ports.
        return acceptedTypes.get(0);
    }

    public List<ValueType> getAcceptedTypes() {
        return acceptedTypes;
    }

    public boolean accepts(ValueType type) {
        // Null is never accepted. ANY in the list accepts every type.
        return type != null && (acceptedTypes.contains(ValueType.ANY) || acceptedTypes.contains(type));
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isConstant() {
        return constant;
    }

    /**
     * Constant inputs are set once in the editor and survive an execution.
     */
    public boolean isRetained() {
        return constant && direction == PortDirection.INPUT;
    }

    /**
     * Optional outputs are written only while they are connected.
     */
    public boolean isConditional() {
        return optional && direction == PortDirection.OUTPUT;
    }
}
