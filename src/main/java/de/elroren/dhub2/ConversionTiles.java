/*
 * Registers conversion tile behaviours that read or write files and change values between types.
 * The readers parse a file's UTF-8 text into a list or map. The writers serialize a value, write
 * it to the path on the file input and repeat that path on a FILE output. XML is mapped by
 * readElement and appendElement, CSV by parseCsv and csvField, and JSON by DtoJsonCodec. The text
 * helper gives the string form used by the writers, by to-string and by casts to STRING. Every
 * step that throws checked exceptions goes through call, so the lambdas need no try blocks.
 */
package de.elroren.dhub2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Behaviours of the tiles TileRegistry registers in its registerConversionTiles.
 * XML maps hold the root element under its name; an element with attributes or children becomes
 * a map with "@name" for attributes, "#text" for text and a list for repeated children, and an
 * element with text only becomes that text. CSV rows are lists of strings; fields holding the
 * separator, quotes or line breaks are quoted, and quotes inside are doubled.
 */
final class ConversionTiles {
    private static final String TEXT_KEY = "#text";

    private ConversionTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        // Each line of the file, without its line terminator, becomes a plain String item.
        nodes.put("convert.file-to-list", context -> write(context, "list", ValueType.LIST,
                new LinkedList<Object>(call(() -> Files.readAllLines(file(context), StandardCharsets.UTF_8)))));
        nodes.put("convert.xml-to-map", context -> {
            // The root's tag name becomes the single key: <order id="1"><item>a</item></order>
            // gives {order: {@id: "1", item: "a"}}.
            Element root = call(() -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file(context).toFile())).getDocumentElement();
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put(root.getTagName(), readElement(root));
            write(context, "map", ValueType.MAP, map);
        });
        // A map with one entry names the root element; any other map is written under <map>.
        nodes.put("convert.map-to-xml", context -> {
            Map<?, ?> map = (Map<?, ?>) context.getInput("map").getValue();
            Document document = call(() -> DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
            // A one-entry map names the root, as in {order: {...}}; {a: 1, b: 2} gives
            // <map><a>1</a><b>2</b></map>, and an empty map gives an empty <map/>.
            if (map.size() == 1) {
                Map.Entry<?, ?> root = map.entrySet().iterator().next();
                appendElement(document, document, String.valueOf(root.getKey()), root.getValue());
            } else {
                appendElement(document, document, "map", map);
            }
            StringWriter xml = new StringWriter();
            call(() -> {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // INDENT set to yes makes the transformer break lines between elements in the
                // written file.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(new DOMSource(document), new StreamResult(xml));
                return null;
            });
            writeFile(context, xml.toString());
        });
        nodes.put("convert.json-to-map", context -> write(context, "map", ValueType.MAP,
                DtoJsonCodec.parseValue(ValueType.MAP, call(() -> Files.readString(file(context), StandardCharsets.UTF_8)))));
        // text serializes the map input through DtoJsonCodec after unwrapping any nested
        // TypedValues.
        nodes.put("convert.map-to-json", context -> writeFile(context, text(context.getInput("map"))));
        nodes.put("convert.csv-to-list", context -> write(context, "list", ValueType.LIST,
                parseCsv(call(() -> Files.readString(file(context), StandardCharsets.UTF_8)), separator(context))));
        nodes.put("convert.list-to-csv", context -> {
            String separator = String.valueOf(separator(context));
            StringBuilder csv = new StringBuilder();
            for (Object row : (List<?>) context.getInput("list").getValue()) {
                // A row that is a list gives one field per item; any other row becomes a one-field
                // line of its text form.
                Object fields = FileSystemTiles.raw(row);
                StringJoiner line = new StringJoiner(separator);
                for (Object field : fields instanceof List<?> list ? list : List.of(text(fields))) {
                    line.add(csvField(text(field), separator));
                }
                // Every line ends with \n, the last one included, and no header row is added.
                csv.append(line).append('\n');
            }
            writeFile(context, csv.toString());
        });
        // Truncates towards zero: 2.9 gives 2 and -2.9 gives -2.
        nodes.put("convert.decimal-to-number", context -> write(context, "number", ValueType.NUMBER,
                MathTiles.decimal(context, "decimal").setScale(0, RoundingMode.DOWN).longValueExact()));
        nodes.put("convert.cast", context -> {
            TypedValue value = context.getInput("value");
            ValueType target = targetType(context.getInput("type"));
            Object result = cast(value, target);
            // A null result counts as a failure, so a value whose content is null also logs this
            // error when its type already matches the target, and nothing is sent.
            if (result == null) {
                context.logMessage(Severity.ERROR, "Cannot cast " + value.getType().getLabel() + " to " + target.getLabel() + ".");
                return;
            }
            write(context, "value", target, result);
        });
        nodes.put("convert.to-string", context -> write(context, "text", ValueType.STRING, text(context.getInput("value"))));
    }

    private interface IoCall<T> {
        T call() throws Exception;
    }

    /**
     * Runs file and XML work; its checked exceptions become unchecked, so the engine reports them on
     * the tile.
     */
    private static <T> T call(IoCall<T> work) {
        try {
            return work.call();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    private static Path file(ExecutionContext context) {
        // The file input is taken as text; a relative path resolves against the working directory
        // when the file is read or written.
        return Path.of(String.valueOf(context.getInput("file").getValue()));
    }

    private static void writeFile(ExecutionContext context, String text) {
        // With no open options, writeString creates the file or truncates an existing one before
        // writing.
        call(() -> Files.writeString(file(context), text, StandardCharsets.UTF_8));
        // This runs only after the write succeeded, and it sends the path text unchanged.
        write(context, "file", ValueType.FILE, String.valueOf(context.getInput("file").getValue()));
    }

    private static void write(ExecutionContext context, String port, ValueType type, Object value) {
        context.setOutput(context.getTile(), port, new TypedValue(type, value));
    }

    private static Object readElement(Element element) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        // Attributes become entries with an @ prefix, always as strings: id="7" becomes "@id" with
        // "7".
        for (int i = 0; i < attributes.getLength(); i++) {
            map.put("@" + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        // Text and CDATA pieces are joined in document order, across the children; comments and
        // other node types are skipped.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childElement) {
                Object value = readElement(childElement);
                Object existing = map.get(childElement.getTagName());
                // The first child with a name is stored directly; a second turns the entry into a
                // RepeatedElements list of both, and later ones are appended to it.
                if (existing == null) {
                    map.put(childElement.getTagName(), value);
                } else if (existing instanceof RepeatedElements repeated) {
                    repeated.add(value);
                } else {
                    RepeatedElements repeated = new RepeatedElements();
                    repeated.add(existing);
                    repeated.add(value);
                    map.put(childElement.getTagName(), repeated);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        // With no attributes and no child elements the element is its raw, untrimmed text, so <a>
        // x </a> gives " x " and <a/> gives "".
        if (map.isEmpty()) {
            return text.toString();
        }
        // Mixed content keeps its text under #text, trimmed, and only when it is not all
        // whitespace, so indentation between children is dropped.
        if (!text.toString().isBlank()) {
            map.put(TEXT_KEY, text.toString().trim());
        }
        return map;
    }

    /**
     * Marks lists made from repeated elements, so a child that is itself a list is not merged.
     */
    private static final class RepeatedElements extends LinkedList<Object> {
    }

    private static void appendElement(Document document, Node parent, String name, Object value) {
        // Typed values are unwrapped first, so the inner list, map or scalar decides the shape.
        value = FileSystemTiles.raw(value);
        // A list repeats the element under the same parent: {item: ["a", "b"]} gives
        // <item>a</item><item>b</item>, reversing the RepeatedElements merge.
        if (value instanceof List<?> list) {
            for (Object item : list) {
                appendElement(document, parent, name, item);
            }
            return;
        }
        Element element = document.createElement(name);
        parent.appendChild(element);
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // Keys starting with @ become attributes without the @, #text becomes a text node,
                // and every other key becomes a child element, in the map's iteration order.
                if (key.startsWith("@")) {
                    element.setAttribute(key.substring(1), text(entry.getValue()));
                } else if (key.equals(TEXT_KEY)) {
                    element.appendChild(document.createTextNode(text(entry.getValue())));
                } else {
                    appendElement(document, element, key, entry.getValue());
                }
            }
        } else if (value != null) {
            element.setTextContent(text(value));
        }
    }

    private static char separator(ExecutionContext context) {
        TypedValue value = context.getInput("separator");
        String text = value == null || value.getValue() == null ? "" : String.valueOf(value.getValue());
        // Only the first character counts: ";;" gives ';', and a missing, null or empty input
        // gives ','.
        return text.isEmpty() ? ',' : text.charAt(0);
    }

    private static LinkedList<Object> parseCsv(String csv, char separator) {
        LinkedList<Object> rows = new LinkedList<>();
        LinkedList<Object> row = new LinkedList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // A character-by-character state machine: while quoted is true, separators and line breaks
        // are kept as field text.
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote stands for one literal quote, so "a""b" gives a"b;
                // a single quote closes the quoted part.
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == separator) {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // \r\n counts as one line break, and a lone \r or \n also ends the row.
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                }
                // An empty line still makes a row with one empty field: "a\n\nb" gives [a], [""],
                // [b].
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new LinkedList<>();
            } else {
                field.append(c);
            }
        }
        // A last line without a line break still counts as a row.
        if (field.length() > 0 || !row.isEmpty()) {
            // For the input "a," this turns the pending [a] into [a, ""].
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    private static String csvField(String text, String separator) {
        // A field is quoted when it holds the separator, a quote or a line break: with ',' the
        // text say "hi", ok becomes "say ""hi"", ok".
        if (text.contains(separator) || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /**
     * Text form of a value: structured values as JSON of their plain values, decimals in plain
     * notation, dates in ISO form.
     */
    private static String text(Object value) {
        if (value instanceof TypedValue typed) {
            // Every typed value, scalar or not, goes to DtoJsonCodec.serializeValue under its own
            // type, so its text is what that codec writes for the type; null content gives "".
            return typed.getValue() == null ? "" : DtoJsonCodec.serializeValue(new TypedValue(typed.getType(), plain(typed.getValue())), null);
        }
        // Plain lists and maps are serialized as LIST or MAP respectively.
        if (value instanceof List<?> || value instanceof Map<?, ?>) {
            return DtoJsonCodec.serializeValue(new TypedValue(value instanceof List<?> ? ValueType.LIST : ValueType.MAP, plain(value)), null);
        }
        if (value instanceof BigDecimal decimal) {
            return decimal.toPlainString();
        }
        // Other plain values use String.valueOf, with null as an empty string.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The value with the typed values in it unwrapped, at any depth.
     */
    private static Object plain(Object value) {
        Object raw = FileSystemTiles.raw(value);
        if (raw instanceof List<?> list) {
            // toList gives an unmodifiable list; maps are rebuilt as LinkedHashMap so key order is
            // kept.
            return list.stream().map(ConversionTiles::plain).toList();
        }
        if (raw instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((key, item) -> result.put(key, plain(item)));
            return result;
        }
        return raw;
    }

    /**
     * The type input names the target type ("NUMBER" or its label "Number"); any other value
     * casts to its own type.
     */
    private static ValueType targetType(TypedValue type) {
        // Only a STRING with content is read as a type name, matched case-insensitively against
        // each enum name and label; text that matches neither falls back to STRING, so the value
        // is cast to text.
        if (type.getType() == ValueType.STRING && type.getValue() != null) {
            String name = String.valueOf(type.getValue()).trim();
            for (ValueType candidate : ValueType.values()) {
                if (candidate.name().equalsIgnoreCase(name) || candidate.getLabel().equalsIgnoreCase(name)) {
                    return candidate;
                }
            }
        }
        return type.getType();
    }

    /**
     * The converted value, or null when the value does not convert to the type.
     */
    private static Object cast(TypedValue value, ValueType target) {
        ValueType source = value.getType();
        Object raw = value.getValue();
        try {
            // Equal types and ANY return the raw value itself, without converting it.
            if (source == target || target == ValueType.ANY) {
                return raw;
            }
            // Any source type goes to STRING through text.
            if (target == ValueType.STRING) {
                return text(value);
            }
            // Text-like sources (STRING, FILE, DIR, COLOR) are parsed from their trimmed text.
            if (source == ValueType.STRING || source == ValueType.FILE || source == ValueType.DIR || source == ValueType.COLOR) {
                String textValue = String.valueOf(raw).trim();
                // BOOLEAN accepts only "true" or "false" in any case; "yes" or "1" give null.
                if (target == ValueType.BOOLEAN && !textValue.equalsIgnoreCase("true") && !textValue.equalsIgnoreCase("false")) {
                    return null;
                }
                if (target == ValueType.NUMBER || target == ValueType.DECIMAL) {
                    // Numbers go through BigDecimal, so " 2.9 " cast to NUMBER gives 2 and "1e3"
                    // gives 1000; text that is not a number throws and ends as null.
                    BigDecimal number = new BigDecimal(textValue);
                    return target == ValueType.NUMBER ? number.setScale(0, RoundingMode.DOWN).longValueExact() : number;
                }
                // Other targets are parsed by DtoJsonCodec, except SQL_CONNECTOR, which is
                // refused.
                return target == ValueType.SQL_CONNECTOR ? null : DtoJsonCodec.parseValue(target, textValue);
            }
            if (source == ValueType.NUMBER && target == ValueType.DECIMAL) {
                // NUMBER to DECIMAL keeps the value exactly: 42 becomes BigDecimal 42.
                return new BigDecimal(String.valueOf(raw));
            }
            if (source == ValueType.DECIMAL && target == ValueType.NUMBER) {
                // DECIMAL to NUMBER truncates towards zero as decimal-to-number does; a value
                // outside the long range throws ArithmeticException, which becomes null below.
                return new BigDecimal(String.valueOf(raw)).setScale(0, RoundingMode.DOWN).longValueExact();
            }
            if (source == ValueType.DATE && target == ValueType.DATETIME) {
                // DATE to DATETIME takes midnight at the start of that day; DATETIME to DATE drops
                // the time.
                return ((LocalDate) raw).atStartOfDay();
            }
            if (source == ValueType.DATETIME && target == ValueType.DATE) {
                return ((LocalDateTime) raw).toLocalDate();
            }
        } catch (RuntimeException notConvertible) {
            return null;
        }
        // Pairs with no branch above, such as BOOLEAN to NUMBER or LIST to MAP, have no
        // conversion.
        return null;
    }
}
