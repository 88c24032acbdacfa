package de.elroren.dhub2;

/**
 * Port typing per tile. A tile may fix the type of its generic ports (those that take ANY, or
 * more than one type) with its "type" attribute; other ports keep their declared types.
 */
public final class PortTypes {
    public static final String TYPE_ATTRIBUTE = "type";

    private PortTypes() {
    }

    public static ValueType genericType(Tile tile) {
        try {
            // A missing attribute means ANY. Unknown or wrongly cased names also fall back to ANY,
            // since valueOf is case-sensitive.
            return ValueType.valueOf(tile.getAttribute(TYPE_ATTRIBUTE, ValueType.ANY.name()));
        } catch (IllegalArgumentException exception) {
            return ValueType.ANY;
        }
    }

    public static boolean isGeneric(Tile tile, Port port) {
        if (tile == null || port == null) {
            return false;
        }
        ValueType type = genericType(tile);
        boolean multiType = port.getAcceptedTypes().contains(ValueType.ANY) || port.getAcceptedTypes().size() > 1;
        // The fixed type applies only if the port accepts it. A port taking NUMBER or STRING on a
        // tile typed BOOLEAN keeps both.
        return multiType && type != ValueType.ANY && port.accepts(type);
    }

    public static ValueType resolveType(Tile tile, Port port) {
        if (port == null) {
            return ValueType.ANY;
        }
        // A null port resolves to ANY.
        return isGeneric(tile, port) ? genericType(tile) : port.getType();
    }

    public static boolean accepts(Tile tile, Port port, ValueType type) {
        if (tile == null || port == null || type == null) {
            return false;
        }
        // Once fixed, only that exact type matches, and ANY itself is then refused.
        return isGeneric(tile, port) ? type == genericType(tile) : port.accepts(type);
    }

    /**
     * The accepted types as text, e.g. "Number or Decimal".
     */
    public static String describe(Tile tile, Port port) {
        if (isGeneric(tile, port)) {
            return genericType(tile).getLabel();
        }
        StringBuilder text = new StringBuilder();
        for (ValueType type : port.getAcceptedTypes()) {
            text.append(text.length() == 0 ? "" : " or ").append(type.getLabel());
        }
        return text.toString();
    }
}
