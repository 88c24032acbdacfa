/*
 * Converts typed values to and from text. Scalars become plain strings, with decimals and numbers
 * normalized. Lists, maps and connector values become JSON: encodeValue builds a tree of maps,
 * lists and scalars, and writeJson prints it. Reading reverses this: parseValue picks a parser by
 * ValueType, and structured text is parsed with libGDX's JsonReader and rebuilt by readJsonValue
 * into LinkedLists, LinkedHashMaps and TypedValues. Nested TypedValues survive the round trip
 * because encodeValue wraps each one in a marker object that readDtoWrapper recognizes, and
 * readTypedValue then reparses the wrapped string with the recorded type.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class DtoJsonCodec {
    /**
     * A wrapper object counts as a nested TypedValue only when this key holds true. DTO_TYPE and
     * DTO_VALUE name its other two keys, and the same names are read from reflectively written
     * objects.
     */
    private static final String DTO_MARKER = "__dhubDto";
    private static final String DTO_TYPE = "type";
    private static final String DTO_VALUE = "value";

    private DtoJsonCodec() {
    }

    /**
     * Output must be readable by parseValue with the same type. Structured types take the JSON
     * path; everything else becomes a single string.
     */
    static String serializeValue(TypedValue value, Json json) {
        if (value.getType().isStructured()) {
            // Structured values go out as plain JSON, nested TypedValues wrapped with marker, type
            // and value, so parseValue reads back nested lists, maps and typed values.
            StringBuilder out = new StringBuilder();
            writeJson(out, encodeValue(value.getValue()));
            return out.toString();
        }
        // Decimals keep their scale but never use exponent notation, so new BigDecimal in
        // parseValue reads them back; e.g. a BigDecimal of 1E+3 becomes "1000".
        if (value.getType() == ValueType.DECIMAL) {
            return formatDecimal(value.getValue());
        }
        // Numbers drop trailing zeros instead, e.g. a Double 2.0 becomes "2", which Long.parseLong
        // accepts on the way back.
        if (value.getType() == ValueType.NUMBER) {
            return formatCanonicalNumber(value.getValue());
        }
        return String.valueOf(value.getValue());
    }

    /**
     * Chooses a parser by type. Malformed text throws the parser's runtime exception:
     * readTypedValue catches it, but direct callers receive it. MAP and SQL_CONNECTOR both expect
     * a JSON object, and types without a case return the raw string unchanged.
     */
    static Object parseValue(ValueType type, String raw) {
        return switch (type) {
            case NUMBER -> Long.parseLong(raw);
            case DECIMAL -> new BigDecimal(raw);
            case BOOLEAN -> Boolean.parseBoolean(raw);
            case DATE -> LocalDate.parse(raw);
            case DATETIME -> LocalDateTime.parse(raw);
            case LIST -> parseJsonArray(raw);
            case MAP, SQL_CONNECTOR -> parseJsonObject(raw);
            default -> raw;
        };
    }

    /**
     * Example: a TypedValue of type NUMBER holding 5 becomes
     * {"__dhubDto":true,"type":"NUMBER","value":5}. Map keys are stringified, so non-string keys
     * read back as strings.
     */
    private static Object encodeValue(Object value) {
        if (value instanceof TypedValue typedValue) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put(DTO_MARKER, true);
            result.put(DTO_TYPE, typedValue.getType().name());
            result.put(DTO_VALUE, encodeValue(typedValue.getValue()));
            return result;
        }
        if (value instanceof List<?> list) {
            LinkedList<Object> encoded = new LinkedList<>();
            for (Object item : list) {
                encoded.add(encodeValue(item));
            }
            return encoded;
        }
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> encoded = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                encoded.put(String.valueOf(entry.getKey()), encodeValue(entry.getValue()));
            }
            return encoded;
        }
        // BigDecimal and date values are written as strings. Only a surrounding TypedValue wrapper
        // lets readTypedValue turn them back into their types; otherwise they come back as plain
        // strings.
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        if (value instanceof LocalDate || value instanceof LocalDateTime) {
            return value.toString();
        }
        return value;
    }

    /**
     * Prints the encodeValue tree as compact JSON in map insertion order. Keys go through
     * quoteName and scalars through quoteValue of libGDX's json output type.
     */
    private static void writeJson(StringBuilder out, Object value) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator).append(JsonWriter.OutputType.json.quoteName(String.valueOf(entry.getKey()))).append(':');
                writeJson(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                out.append(i == 0 ? "" : ",");
                writeJson(out, list.get(i));
            }
            out.append(']');
        } else {
            out.append(JsonWriter.OutputType.json.quoteValue(value));
        }
    }

    /**
     * Collects the direct children of the parsed root in order; readJsonValue converts each one
     * and recurses into nested arrays and objects.
     */
    private static LinkedList<Object> parseJsonArray(String raw) {
        LinkedList<Object> items = new LinkedList<>();
        JsonReader reader = new JsonReader();
        JsonValue root = reader.parse(raw);
        for (JsonValue child = root.child; child != null; child = child.next) {
            items.add(readJsonValue(child));
        }
        return items;
    }

    /**
     * Keeps each child's name as the key; a repeated key keeps the later value because put
     * overwrites.
     */
    private static LinkedHashMap<String, Object> parseJsonObject(String raw) {
        LinkedHashMap<String, Object> items = new LinkedHashMap<>();
        JsonReader reader = new JsonReader();
        JsonValue root = reader.parse(raw);
        for (JsonValue child = root.child; child != null; child = child.next) {
            items.put(child.name, readJsonValue(child));
        }
        return items;
    }

    /**
     * A missing node, JSON null or any unhandled node type yields null.
     */
    private static Object readJsonValue(JsonValue value) {
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isString()) {
            return value.asString();
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        // Integral JSON numbers come back as Long and fractional ones as Double, so a number
        // written as 5 reads back as 5L.
        if (value.isLong()) {
            return value.asLong();
        }
        if (value.isDouble()) {
            return value.asDouble();
        }
        if (value.isArray()) {
            LinkedList<Object> items = new LinkedList<>();
            for (JsonValue child = value.child; child != null; child = child.next) {
                items.add(readJsonValue(child));
            }
            return items;
        }
        if (value.isObject()) {
            // Wrappers are checked before the generic map branch, which would otherwise treat
            // their keys as data.
            TypedValue dtoValue = readDtoWrapper(value);
            if (dtoValue != null) {
                return dtoValue;
            }
            // A class-plus-value object with at most two entries is unwrapped to its value alone,
            // and the class name is dropped.
            if (isTypedWrapper(value)) {
                return readJsonValue(value.get(DTO_VALUE));
            }
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            for (JsonValue child = value.child; child != null; child = child.next) {
                result.put(child.name, readJsonValue(child));
            }
            return result;
        }
        return null;
    }

    // Accepts both the marker format and reflectively serialized TypedValue objects.
    private static TypedValue readDtoWrapper(JsonValue value) {
        // Marker format from encodeValue; a missing type name yields ANY.
        if (value.getBoolean(DTO_MARKER, false)) {
            ValueType type = parseValueType(value.getString(DTO_TYPE, ValueType.ANY.name()));
            return new TypedValue(type, readTypedValue(type, value.get(DTO_VALUE)));
        }
        // Reflective format: all four fields must be present and the class name must equal the
        // exact string isDtoClassName checks; otherwise the object is read as a plain map.
        if (value.has("createdAt") && value.has("class") && value.has(DTO_TYPE) && value.has(DTO_VALUE)
                && isDtoClassName(readTypeName(value.get("class")))) {
            ValueType type = parseValueType(readTypeName(value.get(DTO_TYPE)));
            return new TypedValue(type, readTypedValue(type, value.get(DTO_VALUE)));
        }
        return null;
    }

    /**
     * Strings are reparsed with the recorded type, e.g. NUMBER with "42" gives 42L. If parsing
     * fails, the string itself is kept, so bad data never throws here. A nested TypedValue is
     * flattened to its inner value.
     */
    private static Object readTypedValue(ValueType type, JsonValue value) {
        Object parsed = readJsonValue(value);
        if (parsed == null) {
            return null;
        }
        if (parsed instanceof String raw) {
            try {
                return parseValue(type, raw);
            } catch (RuntimeException ignored) {
                return raw;
            }
        }
        return parsed instanceof TypedValue nested ? nested.getValue() : parsed;
    }

    private static boolean isTypedWrapper(JsonValue value) {
        return value.has("class") && value.has(DTO_VALUE) && value.size <= 2
                && looksLikeClassName(readTypeName(value.get("class")));
    }

    private static boolean isDtoClassName(String value) {
        return "de.elroren.dhub2.i".equals(value);
    }

    /**
     * Accepts any non-blank string with a dot after its first character: "a.b" passes, while ".ab"
     * and "ab" do not.
     */
    private static boolean looksLikeClassName(String value) {
        return value != null && !value.isBlank()
                && (value.startsWith("java.") || value.startsWith("de.elroren.") || value.indexOf('.') > 0);
    }

    /**
     * Type and class fields may be a bare string or a class-plus-value object; the latter resolves
     * to its value's string form. A null node or null inner value gives ANY's name.
     */
    private static String readTypeName(JsonValue value) {
        if (value == null) {
            return ValueType.ANY.name();
        }
        if (value.isString()) {
            return value.asString();
        }
        if (value.isObject() && value.has(DTO_VALUE)) {
            Object nested = readJsonValue(value.get(DTO_VALUE));
            return nested == null ? ValueType.ANY.name() : String.valueOf(nested);
        }
        return value.asString();
    }

    /**
     * Unknown or null names map to ANY instead of throwing, so unreadable type info still yields a
     * TypedValue.
     */
    private static ValueType parseValueType(String value) {
        try {
            return ValueType.valueOf(value == null ? ValueType.ANY.name() : value);
        } catch (IllegalArgumentException ignored) {
            return ValueType.ANY;
        }
    }

    /**
     * Examples: a BigDecimal 1.500 gives "1.5" and a Float 3.0 gives "3". Long and Integer values
     * fall through to String.valueOf.
     */
    private static String formatCanonicalNumber(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * Unlike formatCanonicalNumber, this keeps trailing zeros: a Double 2.0 gives "2.0" and a
     * BigDecimal 1.50 gives "1.50".
     */
    private static String formatDecimal(Object value) {
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).toPlainString();
        }
        return String.valueOf(value);
    }
}
