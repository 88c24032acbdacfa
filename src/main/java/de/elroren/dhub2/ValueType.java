package de.elroren.dhub2;

/**
 * Type of a value on a port. The names are written to project files and must not change.
 */
public enum ValueType {
    ANY("Any"),
    STRING("String"),
    NUMBER("Number"),
    DECIMAL("Decimal"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    DATETIME("DateTime"),
    FILE("File"),
    DIR("Directory"),
    LIST("List"),
    MAP("Map"),
    COLOR("Color"),
    SQL_CONNECTOR("SQL Connector");

    private final String label;

    ValueType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Structured values are written as JSON.
     */
    public boolean isStructured() {
        return this == LIST || this == MAP || this == SQL_CONNECTOR;
    }
}
