/*
 * Pairs a value with its ValueType and its creation time, and renders it as "TYPE: description" in
 * toString. describeValue picks a format by type: strings quoted and escaped, numbers and decimals
 * as plain digits, colors with a name and an RGBA tuple, lists and maps as counts. Other types,
 * and lists or maps whose value has a different class, fall back to String.valueOf.
 */
package de.elroren.dhub2;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public class TypedValue {
    private final ValueType type;
    private final Object value;
    private final LocalDateTime createdAt;

    public TypedValue(ValueType type, Object value) {
        this.type = type;
        this.value = value;
        // Stamped once at construction from the local clock; callers cannot set it.
        this.createdAt = LocalDateTime.now();
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        // Needs a non-null type, because name() is called on it.
        return type.name() + ": " + describeValue();
    }

    private String describeValue() {
        if (value == null) {
            return "<empty>";
        }
        if (type == ValueType.STRING) {
            return "\"" + escapeString(String.valueOf(value)) + "\"";
        }
        if (type == ValueType.DECIMAL) {
            return formatDecimal(value);
        }
        // NUMBER drops trailing zeros and DECIMAL keeps the scale: BigDecimal 2.50 shows as 2.5
        // for NUMBER and as 2.50 for DECIMAL.
        if (type == ValueType.NUMBER) {
            return formatNumber(value);
        }
        if (type == ValueType.COLOR) {
            return describeColor(String.valueOf(value));
        }
        if (type == ValueType.LIST && value instanceof List<?>) {
            return "(" + ((List<?>) value).size() + " items)";
        }
        if (type == ValueType.MAP && value instanceof Map<?, ?>) {
            return "(" + ((Map<?, ?>) value).size() + " entries)";
        }
        if (type == ValueType.SQL_CONNECTOR) {
            return "SQL connection";
        }
        return String.valueOf(value);
    }

    private String formatNumber(Object number) {
        if (number instanceof BigDecimal) {
            return ((BigDecimal) number).stripTrailingZeros().toPlainString();
        }
        if (number instanceof Double || number instanceof Float) {
            double raw = ((Number) number).doubleValue();
            // NaN and infinity have no BigDecimal form, so they keep their own text.
            if (Double.isNaN(raw) || Double.isInfinite(raw)) {
                return String.valueOf(number);
            }
            // BigDecimal.valueOf starts from the double's shortest text, so 1.0 gives 1, and 1e10
            // gives 10000000000 rather than exponent form.
            return BigDecimal.valueOf(raw).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(number);
    }

    private String formatDecimal(Object decimal) {
        if (decimal instanceof BigDecimal) {
            return ((BigDecimal) decimal).toPlainString();
        }
        if (decimal instanceof Double || decimal instanceof Float) {
            double raw = ((Number) decimal).doubleValue();
            if (Double.isNaN(raw) || Double.isInfinite(raw)) {
                return String.valueOf(decimal);
            }
            return BigDecimal.valueOf(raw).toPlainString();
        }
        if (decimal instanceof Number) {
            return decimal.toString();
        }
        // Any other object, such as text, is parsed: "3.10" stays 3.10, and text that is not a
        // number is shown as it is.
        try {
            return new BigDecimal(String.valueOf(decimal)).toPlainString();
        } catch (NumberFormatException exception) {
            return String.valueOf(decimal);
        }
    }

    private String escapeString(String value) {
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslash added for each quote. Example: a"b\ becomes a\"b\\.
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    private String describeColor(String value) {
        String name = Labels.colorName(value);
        String rgb = formatColorTuple(value);
        // The name from Labels goes in front only when it is not empty.
        return (name.isEmpty() ? "" : name + " ") + value + " " + rgb;
    }

    private String formatColorTuple(String value) {
        String color = value == null ? "" : value.trim();
        // Accepts only #RRGGBB or #RRGGBBAA, with alpha 255 when absent. Example: #FF8000 gives
        // (255, 128, 0, 255).
        if (!color.matches("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
            return "(?)";
        }
        int r = Integer.parseInt(color.substring(1, 3), 16);
        int g = Integer.parseInt(color.substring(3, 5), 16);
        int b = Integer.parseInt(color.substring(5, 7), 16);
        int a = color.length() == 9 ? Integer.parseInt(color.substring(7, 9), 16) : 255;
        return "(" + r + ", " + g + ", " + b + ", " + a + ")";
    }
}
