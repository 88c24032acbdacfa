/*
 * Registers the text tiles' behaviours as lambdas in the shared map, keyed by tile id. Each lambda
 * reads its inputs through text, whole and caseSensitive. It then computes a string, boolean,
 * number or list and writes it to an output port of the running tile through writeText,
 * writeBoolean or setOutput. A missing or null input read by text counts as empty text, so most
 * tiles still produce an output. No state is kept between runs.
 */
package de.elroren.dhub2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Behaviours of the tiles TileRegistry registers in its registerTextTiles.
 */
final class TextTiles {
    private TextTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        // Pattern.quote makes the separator literal, so "." or "|" split on that character. The
        // limit -1 keeps trailing empty parts, e.g. "a,b," with "," gives [a, b, ""].
        nodes.put("text.split", context -> {
            LinkedList<Object> parts = new LinkedList<>(List.of(
                    text(context, "text").split(Pattern.quote(text(context, "separator")), -1)));
            context.setOutput(context.getTile(), "list", new TypedValue(ValueType.LIST, parts));
        });
        // Without the separator the left part is the whole text and the right part is empty.
        nodes.put("text.left-split", context -> {
            String text = text(context, "text");
            // An empty separator is found at index 0, so the left part is then empty.
            int index = text.indexOf(text(context, "separator"));
            writeText(context, "left", index < 0 ? text : text.substring(0, index));
        });
        nodes.put("text.right-split", context -> {
            String text = text(context, "text");
            String separator = text(context, "separator");
            // The right part starts after the whole separator, e.g. "key=value" with "=" gives
            // "value".
            int index = text.indexOf(separator);
            writeText(context, "right", index < 0 ? "" : text.substring(index + separator.length()));
        });
        // Start and length are clamped to the text; decimals are truncated.
        nodes.put("text.substring", context -> {
            String text = text(context, "text");
            // Example: "Hello" with start 1.9 and length 3 gives start 1, end 4 and "ell". A
            // negative length puts end below start, and the max below turns that into empty text.
            int start = clamp(whole(context, "start"), text.length());
            int end = clamp(start + whole(context, "length"), text.length());
            writeText(context, "text", text.substring(start, Math.max(start, end)));
        });
        nodes.put("text.replace", context -> writeText(context, "text",
                text(context, "text").replace(text(context, "search"), text(context, "replacement"))));
        // Only the first occurrence is replaced, unlike text.replace, which replaces every one; no
        // match leaves the text unchanged.
        nodes.put("text.replace-first", context -> {
            String text = text(context, "text");
            String search = text(context, "search");
            writeText(context, "text", replaceAt(text, search, text(context, "replacement"), text.indexOf(search)));
        });
        nodes.put("text.replace-last", context -> {
            String text = text(context, "text");
            String search = text(context, "search");
            // Example: "a-b-c" with search "-" and replacement "+" gives "a-b+c".
            writeText(context, "text", replaceAt(text, search, text(context, "replacement"), text.lastIndexOf(search)));
        });
        nodes.put("text.join", context -> writeText(context, "text", text(context, "a") + text(context, "b")));
        // Pads with the first fill character (a space when none is given); longer text stays as it is.
        nodes.put("text.fill", context -> {
            String text = text(context, "text");
            String fill = text(context, "fill");
            // Example: "7" with length 3, fill "0" and leading gives "007". When missing is zero
            // or negative, the padding stays empty.
            long missing = whole(context, "length") - text.length();
            String padding = missing > 0 ? (fill.isEmpty() ? " " : fill.substring(0, 1)).repeat((int) missing) : "";
            // Only a Boolean TRUE pads in front; any other value pads after the text.
            boolean leading = Boolean.TRUE.equals(context.getInput("leading").getValue());
            writeText(context, "text", leading ? padding + text : text + padding);
        });
        nodes.put("text.format", context -> {
            List<Object> args = new ArrayList<>();
            // Items that are TypedValue are unwrapped to their raw values, so specifiers like %d
            // see the number itself; other items pass through as they are.
            for (Object item : (List<?>) context.getInput("args").getValue()) {
                args.add(item instanceof TypedValue typed ? typed.getValue() : item);
            }
            // String.format uses the default locale, so the decimal separator in %f follows the
            // system settings.
            writeText(context, "text", String.format(text(context, "text"), args.toArray()));
        });
        nodes.put("text.equals", context -> writeBoolean(context, "equal", caseSensitive(context)
                ? text(context, "a").equals(text(context, "b"))
                : text(context, "a").equalsIgnoreCase(text(context, "b"))));
        nodes.put("text.contains", context -> writeBoolean(context, "contains", caseSensitive(context)
                ? text(context, "text").contains(text(context, "search"))
                : lower(text(context, "text")).contains(lower(text(context, "search")))));
        nodes.put("text.starts-with", context -> {
            String prefix = text(context, "prefix");
            // regionMatches returns false when the prefix is longer than the text, so no length
            // check is needed. Its ignoreCase flag is the inverse of caseSensitive.
            writeBoolean(context, "matches", text(context, "text").regionMatches(!caseSensitive(context), 0, prefix, 0, prefix.length()));
        });
        nodes.put("text.ends-with", context -> {
            String text = text(context, "text");
            String suffix = text(context, "suffix");
            // The length check keeps the start offset non-negative; for a suffix longer than the
            // text it would be below zero.
            writeBoolean(context, "matches", text.length() >= suffix.length()
                    && text.regionMatches(!caseSensitive(context), text.length() - suffix.length(), suffix, 0, suffix.length()));
        });
        nodes.put("text.length", context -> context.setOutput(context.getTile(), "length",
                new TypedValue(ValueType.NUMBER, (long) text(context, "text").length())));
        // Character codes separated by spaces, e.g. "Hi" gives "72 105".
        nodes.put("text.to-ascii", context -> {
            StringBuilder codes = new StringBuilder();
            // A space goes before each code except the first.
            text(context, "text").codePoints().forEach(code -> codes.append(codes.length() == 0 ? "" : " ").append(code));
            writeText(context, "value", codes.toString());
        });
        // Codes may be separated by spaces, commas or semicolons.
        nodes.put("text.from-ascii", context -> {
            StringBuilder text = new StringBuilder();
            // Trimming and skipping empty pieces drop a leading separator, e.g. ",72 105" yields
            // "Hi". A non-numeric piece throws NumberFormatException.
            for (String code : text(context, "value").trim().split("[\\s,;]+")) {
                if (!code.isEmpty()) {
                    text.appendCodePoint(Integer.parseInt(code));
                }
            }
            writeText(context, "text", text.toString());
        });
        // StringBuilder.reverse keeps surrogate pairs in their order, so characters outside the
        // BMP survive reversal.
        nodes.put("text.reverse", context -> writeText(context, "text", new StringBuilder(text(context, "text")).reverse().toString()));
    }

    /**
     * Also used by WebTiles. A missing port or a null value reads as empty text; anything else
     * reads as String.valueOf of the value, so the number 3 reads as "3".
     */
    static String text(ExecutionContext context, String port) {
        TypedValue value = context.getInput(port);
        return value == null || value.getValue() == null ? "" : String.valueOf(value.getValue());
    }

    private static long whole(ExecutionContext context, String port) {
        // longValue truncates toward zero, e.g. 2.7 gives 2 and -2.7 gives -2. A value that is not
        // a BigDecimal is parsed from its string form.
        Object value = context.getInput(port).getValue();
        return (value instanceof BigDecimal decimal ? decimal : new BigDecimal(String.valueOf(value))).longValue();
    }

    private static int clamp(long index, int length) {
        // Limits the index to 0..length so substring cannot go out of range, e.g. index 9 on
        // length 5 gives 5.
        return (int) Math.max(0, Math.min(index, length));
    }

    private static boolean caseSensitive(ExecutionContext context) {
        // Case sensitivity is the default: only an explicit Boolean FALSE turns it off.
        TypedValue value = context.getInput("caseSensitive");
        return value == null || !Boolean.FALSE.equals(value.getValue());
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    private static String replaceAt(String text, String search, String replacement, int index) {
        // An index of -1 means no match and returns the text unchanged. Otherwise exactly
        // search.length() characters at index are swapped for the replacement.
        return index < 0 ? text : text.substring(0, index) + replacement + text.substring(index + search.length());
    }

    private static void writeText(ExecutionContext context, String port, String text) {
        // Writes to the named output port of the tile currently running; writeBoolean does the
        // same for booleans.
        context.setOutput(context.getTile(), port, new TypedValue(ValueType.STRING, text));
    }

    private static void writeBoolean(ExecutionContext context, String port, boolean value) {
        context.setOutput(context.getTile(), port, new TypedValue(ValueType.BOOLEAN, value));
    }
}
