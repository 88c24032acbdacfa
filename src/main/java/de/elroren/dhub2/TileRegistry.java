/*
 * Builds a fixed catalogue of tile definitions once, at construction, and answers lookups against
 * it. The constructor calls a chain of category-specific register methods. Each method builds
 * definitions through createTile or one of its shape helpers and appends them with addTile to the
 * single tiles list. The order of those calls is the order callers see in getTiles, in the
 * category grouping and in getCategories. A final pass looks each expected id up through findTile
 * and marks the matches verified. For that reason the pass must come after every register call.
 */
package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state but the tiles list, which only the constructor fills, so after construction every
 * query method reads the same fixed contents.
 */
public class TileRegistry {
    /**
     * Registration order is kept here and drives all ordered results. Ids are not checked for
     * uniqueness on insert, so a repeated id would sit in the list twice, and findTile would only
     * ever reach the first one.
     */
    private final List<TileDefinition> tiles = new ArrayList<>();

    /**
     * Everything, including verification, happens inside this call, so a new registry is complete
     * as soon as it is constructed and needs no further set-up call.
     */
    public TileRegistry() {
        registerAllTiles();
    }

    /**
     * Returns a read-only view over the live list rather than a snapshot. Callers cannot add or
     * remove tiles through it, but the TileDefinition objects inside are the registry's own
     * instances, not copies.
     */
    public List<TileDefinition> getTiles() {
        return Collections.unmodifiableList(tiles);
    }

    /**
     * Delegates with an empty exclusion list, so the result holds every category that has at least
     * one tile, keyed in first-appearance order.
     */
    public Map<String, List<TileDefinition>> groupByCategory() {
        return groupByCategoryExcluding(Collections.emptyList());
    }

    /**
     * Builds a fresh category-to-tiles map on each call by walking the tiles once. Both keys and
     * tile order follow registration order, because LinkedHashMap keeps insertion order and each
     * tile is appended to its category's list as it is met. For example, excluding "Misc" yields a
     * map starting with "Flow" and "Data", then "Text", with no "Misc" key at all.
     */
    public Map<String, List<TileDefinition>> groupByCategoryExcluding(List<String> excludedCategories) {
        Map<String, List<TileDefinition>> grouped = new LinkedHashMap<>();
        // A null argument is treated the same as an empty list, so callers may pass null to mean
        // "exclude nothing" without a NullPointerException from contains.
        List<String> excluded = excludedCategories == null ? Collections.emptyList() : excludedCategories;

        for (TileDefinition tile : tiles) {
            // Matching uses List.contains, so it is an exact, case-sensitive comparison of the
            // category string: excluding "misc" would not remove the "Misc" tiles.
            if (excluded.contains(tile.getCategory())) {
                continue;
            }
            // The list for a category is created only when its first non-excluded tile arrives, so
            // a category whose tiles are all excluded never appears as a key with an empty list.
            grouped.computeIfAbsent(tile.getCategory(), category -> new ArrayList<>()).add(tile);
        }

        // The map and its lists are new, mutable objects owned by the caller; changing them does
        // not affect the registry, though the tile objects inside are shared.
        return grouped;
    }

    /**
     * Collects distinct category names in the order their first tile was registered. Given the
     * register call order, the result starts with Flow, Data, Misc, Text, Math, Date, Time,
     * because the date method registers the "Time" tiles right after its "Date" ones.
     */
    public List<String> getCategories() {
        List<String> categories = new ArrayList<>();
        for (TileDefinition tile : tiles) {
            // A linear contains check on the growing list keeps duplicates out; with only a few
            // dozen categories this quadratic scan stays small.
            if (!categories.contains(tile.getCategory())) {
                categories.add(tile.getCategory());
            }
        }
        // The list is built fresh on each call and then wrapped read-only, so callers cannot
        // modify it.
        return Collections.unmodifiableList(categories);
    }

    public TileDefinition findTile(String id) {
        // Alternative ids are mapped to the ids of the registered tiles
        if ("text.ascii".equals(id)) {
            // Example: a lookup for "text.ascii" is rewritten here and then returns the tile
            // registered as "text.to-ascii". Only these three exact strings are rewritten; any
            // other id, including null, is searched as given.
            id = "text.to-ascii";
        } else if ("text.date".equals(id)) {
            // Maps the short "text.date" form onto the registered "date.formatter" tile, even
            // though the target sits in the Date category rather than Text.
            id = "date.formatter";
        } else if ("fs.read".equals(id)) {
            // Maps "fs.read" onto "convert.file-to-list", a tile registered in the Conversion
            // category, so the alias crosses categories.
            id = "convert.file-to-list";
        }
        // Linear scan in registration order, so if two tiles ever shared an id the earlier
        // registered one would always be returned.
        for (TileDefinition tile : tiles) {
            if (tile.getId().equals(id)) {
                return tile;
            }
        }
        // A miss is signalled by null rather than an exception; verifyTiles relies on this to skip
        // unknown ids, and other callers must check for null before use.
        return null;
    }

    /**
     * Single point where tiles enter the list; it does no checks on ids, categories or duplicates,
     * so those depend entirely on the register methods.
     */
    private void addTile(TileDefinition tile) {
        tiles.add(tile);
    }

    /**
     * Builds the whole catalogue and then marks it. The order of the register calls sets the order
     * of getTiles, of the grouped map keys and of getCategories, so moving a call reorders what
     * callers see.
     */
    private void registerAllTiles() {
        // Flow tiles go first, which makes "Flow" the first category key in every grouping.
        registerFlowTiles();
        registerDataTiles();
        registerMiscTiles();
        registerTextTiles();
        registerMathTiles();
        // Registers both the "Date" and the "Time" categories, so "Time" appears in the category
        // order directly after "Date".
        registerDateTiles();
        registerLogicTiles();
        registerConversionTiles();
        registerCollectionTiles();
        registerFileSystemTiles();
        registerImageTiles();
        registerPdfTiles();
        registerOfficeTiles();
        registerSqlTiles();
        registerWebTiles();
        registerXInvoiceTiles();
        registerCryptTiles();
        // Gate tiles are registered last and use the category "Logic Gates", which is a separate
        // category from the "Logic" one filled earlier.
        registerGateTiles();
        // Must stay after all register calls: verifyTiles finds tiles through findTile, which only
        // sees tiles already in the list, so any tile added after this point would stay unmarked.
        verifyTileIds();
    }

    /**
     * Flow tiles control a run rather than transform data; several have only inputs and no outputs
     * at all, so they act as end points in a graph.
     */
    private void registerFlowTiles() {
        // Has a single ANY input and no output, so nothing can be wired downstream of it.
        addTile(createTile("flow.end", "End", "Flow", "Logs the final DTO and stops the run.")
                .input("value", "Value", ValueType.ANY));

        // Same port shape as "flow.end": one ANY input and no output.
        addTile(createTile("flow.stop", "Stop", "Flow", "Editor-only debug stop. Stops the current run when a value arrives.")
                .input("value", "Value", ValueType.ANY));

        // The only flow tile with two inputs: the value to forward and a NUMBER step count, and it
        // outputs the value with the same ANY type.
        addTile(createTile("flow.delay", "Delay", "Flow", "Forwards a value after a number of runtime steps.")
                .input("value", "Value", ValueType.ANY)
                .input("steps", "Steps", ValueType.NUMBER)
                .output("value", "Value", ValueType.ANY));

        // Declares a required BOOLEAN output and an optional ANY output, so a graph can use the
        // trigger signal alone without wiring the passed-through value.
        addTile(createTile("flow.trigger", "Trigger", "Flow", "Emits true when a value arrives and passes the value through.")
                .input("value", "Value", ValueType.ANY)
                .output("trigger", "Trigger", ValueType.BOOLEAN)
                .optionalOutput("value", "Value", ValueType.ANY));

        // Has an output but no input, so a graph starts from it.
        addTile(createTile("flow.input", "Input", "Flow", "Holds one external value and releases it once.")
                .output("value", "Value", ValueType.ANY));

        // The mirror of "flow.input": one input, no output.
        addTile(createTile("flow.output", "Output", "Flow", "Receives one external result value for service access.")
                .input("value", "Value", ValueType.ANY));

        // The label repeats the name "Clear", while the id says clear-delete; the id, not the
        // label, is what findTile and verification match on.
        addTile(createTile("flow.clear-delete", "Clear", "Flow", "Consumes and discards an incoming DTO.")
                .label("Clear")
                .input("value", "Value", ValueType.ANY));

        // Has only an input and no output port; its partner tiles are the Receive tiles, not a
        // wired output.
        addTile(createTile("flow.send", "Send", "Flow", "Sends an incoming DTO to every Receive tile with the same channel ID.")
                .input("value", "Value", ValueType.ANY));

        // Has no input port, so values reach it without a wire; its one output is optional.
        addTile(createTile("flow.receive", "Receive", "Flow", "Receives DTOs sent by Send tiles with the same channel ID.")
                .optionalOutput("value", "Value", ValueType.ANY));

        // The input port is named "message" but the optional output is named "value", so the two
        // sides use different port names.
        addTile(createTile("flow.console-out", "Console Out", "Flow", "Writes an incoming value to the console.")
                .input("message", "Message", ValueType.ANY)
                .optionalOutput("value", "Value", ValueType.ANY));
    }

    /**
     * Data tiles hold, copy, generate or count values. Each one is built with createTile, except
     * "data.buffer", which uses the createValueTile shape.
     */
    private void registerDataTiles() {
        // The only tile here using constantOutput, so its single port is a constant output rather
        // than a plain output.
        addTile(createTile("data.constant", "Constant", "Data", "Outputs a fixed DTO value set on its output node.")
                .constantOutput("value", "Value", ValueType.ANY));

        // Both outputs are optional, so either copy may be left unwired.
        addTile(createTile("data.clone", "Clone", "Data", "Copies an incoming DTO to two output nodes.")
                .input("value", "Value", ValueType.ANY)
                .optionalOutput("a", "A", ValueType.ANY)
                .optionalOutput("b", "B", ValueType.ANY));

        // Uses "value" as both an input and an output name; the optional BOOLEAN "clear" input is
        // the only other port.
        addTile(createTile("data.latch", "Latch", "Data", "Stores the first incoming DTO and outputs it permanently until cleared.")
                .input("value", "Value", ValueType.ANY)
                .optionalInput("clear", "Clear", ValueType.BOOLEAN)
                .output("value", "Value", ValueType.ANY));

        // Unlike the latch, both inputs are optional here while the output stays required.
        addTile(createTile("data.sample-hold", "Sample Hold", "Data", "Stores the last incoming DTO and outputs it when a signal arrives.")
                .optionalInput("value", "Value", ValueType.ANY)
                .optionalInput("signal", "Signal", ValueType.BOOLEAN)
                .output("value", "Value", ValueType.ANY));

        // createValueTile gives this tile one required ANY input and one optional ANY output, both
        // named "value".
        addTile(createValueTile("data.buffer", "Buffer", "Data", "Stores and forwards the last incoming DTO."));

        // Both bounds are optional inputs; the output is typed NUMBER only, not DECIMAL.
        addTile(createTile("data.random-number", "Random Number", "Data", "Outputs a random whole number.")
                .optionalInput("min", "Min", ValueType.NUMBER)
                .optionalInput("max", "Max", ValueType.NUMBER)
                .output("number", "Number", ValueType.NUMBER));

        addTile(createTile("data.random-decimal", "Random Decimal", "Data", "Outputs a random decimal value.")
                .output("decimal", "Decimal", ValueType.DECIMAL));

        addTile(createTile("data.random-boolean", "Random Boolean", "Data", "Outputs a random boolean value.")
                .output("boolean", "Boolean", ValueType.BOOLEAN));

        // Has two optional outputs, so a graph may wire only the count, only the passed value, or
        // both.
        addTile(createTile("data.counter", "Counter", "Data", "Passes values through and counts each processed value.")
                .input("value", "Value", ValueType.ANY)
                .optionalInput("reset", "Reset", ValueType.BOOLEAN)
                .optionalOutput("value", "Value", ValueType.ANY)
                .optionalOutput("count", "Count", ValueType.NUMBER));
    }

    /**
     * These tiles use ids with the "data." prefix but the category "Misc", so grouping by category
     * does not follow the id prefix.
     */
    private void registerMiscTiles() {
        // Same createValueTile port shape as "data.buffer" but filed under "Misc" rather than
        // "Data".
        addTile(createValueTile("data.display", "Display", "Misc", "Displays an incoming DTO on the tile surface."));
        // Built with no port calls at all, so this definition has only id, name, category and
        // description.
        addTile(createTile("data.note", "Note", "Misc", "A workspace note tile without runtime data ports."));
        addTile(createTile("data.system-info", "System Info", "Misc", "Outputs structured system information.")
                .output("output", "Output", ValueType.MAP));
        addTile(createTile("data.system-value", "System Value", "Misc", "Outputs a named system value.")
                .input("name", "Name", ValueType.STRING)
                .output("value", "Value", ValueType.ANY));
        // Also has no ports; it is meant to be placed in a workspace rather than wired.
        addTile(createTile("data.process-inspector", "Process Inspector", "Misc", "Logs detailed runtime step information while present in the workspace."));
        addTile(createTile("data.ping", "Ping", "Misc", "Pings a target and outputs success.")
                .input("target", "Target", ValueType.STRING)
                .output("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("address", "Address", ValueType.STRING));
        // A third portless tile, alongside the note and process-inspector tiles above.
        addTile(createTile("data.error-trigger", "Error Trigger", "Misc", "Stops the run when a runtime error or exception is logged."));
        // Takes a required STRING command and an optional LIST of parameters, and has two required
        // outputs for the result text and a BOOLEAN success flag.
        addTile(createTile("data.shell", "Shell", "Misc", "Runs a shell command and outputs the command result.")
                .input("command", "Command", ValueType.STRING)
                .optionalInput("parameters", "Parameters", ValueType.LIST)
                .output("output", "Output", ValueType.STRING)
                .output("success", "Success", ValueType.BOOLEAN));
    }

    /**
     * Text tiles work on STRING values. Their names share the "String " prefix, while each label
     * drops it, for example "String Split" becomes "Split". Unlike the date and time helpers, that
     * label is written out for each tile.
     */
    private void registerTextTiles() {
        // Returns a LIST, while the left and right split variants below return a single STRING
        // each.
        addTile(createTile("text.split", "String Split", "Text", "Splits text by a separator.")
                .label("Split")
                .input("text", "Text", ValueType.STRING)
                .input("separator", "Separator", ValueType.STRING)
                .output("list", "List", ValueType.LIST));

        addTile(createTile("text.left-split", "String Left Split", "Text", "Outputs the left part of a split operation.")
                .label("Left Split")
                .input("text", "Text", ValueType.STRING)
                .input("separator", "Separator", ValueType.STRING)
                .output("left", "Left", ValueType.STRING));

        addTile(createTile("text.right-split", "String Right Split", "Text", "Outputs the right part of a split operation.")
                .label("Right Split")
                .input("text", "Text", ValueType.STRING)
                .input("separator", "Separator", ValueType.STRING)
                .output("right", "Right", ValueType.STRING));

        // Start and length each list both NUMBER and DECIMAL as types, whereas "text.fill" below
        // takes its length as NUMBER only.
        addTile(createTile("text.substring", "String Substring", "Text", "Extracts part of a string.")
                .label("Substring")
                .input("text", "Text", ValueType.STRING)
                .input("start", "Start", ValueType.NUMBER, ValueType.DECIMAL)
                .input("length", "Length", ValueType.NUMBER, ValueType.DECIMAL)
                .output("text", "Text", ValueType.STRING));

        addTile(createTile("text.replace", "String Replace", "Text", "Replaces text fragments.")
                .label("Replace")
                .input("text", "Text", ValueType.STRING)
                .input("search", "Search", ValueType.STRING)
                .input("replacement", "Replacement", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));

        addTile(createTile("text.replace-first", "String Replace First", "Text", "Replaces the first matching text fragment.")
                .label("Replace First")
                .input("text", "Text", ValueType.STRING)
                .input("search", "Search", ValueType.STRING)
                .input("replacement", "Replacement", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));

        addTile(createTile("text.replace-last", "String Replace Last", "Text", "Replaces the last matching text fragment.")
                .label("Replace Last")
                .input("text", "Text", ValueType.STRING)
                .input("search", "Search", ValueType.STRING)
                .input("replacement", "Replacement", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));

        // The id says join while the name and label say Append; lookups must use the id
        // "text.join".
        addTile(createTile("text.join", "String Append", "Text", "Combines two string inputs into one text output.")
                .label("Append")
                .input("a", "A", ValueType.STRING)
                .input("b", "B", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));

        // Four required inputs; the BOOLEAN "leading" input is required too, not optional.
        addTile(createTile("text.fill", "String Fill", "Text", "Pads text to a target length.")
                .label("Fill")
                .input("text", "Text", ValueType.STRING)
                .input("length", "Length", ValueType.NUMBER)
                .input("fill", "Fill Character", ValueType.STRING)
                .input("leading", "Leading", ValueType.BOOLEAN)
                .output("text", "Text", ValueType.STRING));

        // Takes its arguments as one LIST input rather than as separate ports.
        addTile(createTile("text.format", "String Format", "Text", "Formats text using Java String.format with list arguments.")
                .label("Format")
                .input("text", "Text", ValueType.STRING)
                .input("args", "Arguments", ValueType.LIST)
                .output("text", "Text", ValueType.STRING));

        // The case-sensitivity flag is an optional input. The same pattern repeats in contains,
        // starts-with and ends-with.
        addTile(createTile("text.equals", "String Equals", "Text", "Compares two strings for equality.")
                .label("Equals")
                .input("a", "A", ValueType.STRING)
                .input("b", "B", ValueType.STRING)
                .optionalInput("caseSensitive", "Case Sensitive", ValueType.BOOLEAN)
                .output("equal", "Equal", ValueType.BOOLEAN));

        addTile(createTile("text.contains", "String Contains", "Text", "Checks whether text contains a search value.")
                .label("Contains")
                .input("text", "Text", ValueType.STRING)
                .input("search", "Search", ValueType.STRING)
                .optionalInput("caseSensitive", "Case Sensitive", ValueType.BOOLEAN)
                .output("contains", "Contains", ValueType.BOOLEAN));

        addTile(createTile("text.starts-with", "String Starts With", "Text", "Checks whether text starts with a prefix.")
                .label("Starts With")
                .input("text", "Text", ValueType.STRING)
                .input("prefix", "Prefix", ValueType.STRING)
                .optionalInput("caseSensitive", "Case Sensitive", ValueType.BOOLEAN)
                .output("matches", "Matches", ValueType.BOOLEAN));

        addTile(createTile("text.ends-with", "String Ends With", "Text", "Checks whether text ends with a suffix.")
                .label("Ends With")
                .input("text", "Text", ValueType.STRING)
                .input("suffix", "Suffix", ValueType.STRING)
                .optionalInput("caseSensitive", "Case Sensitive", ValueType.BOOLEAN)
                .output("matches", "Matches", ValueType.BOOLEAN));

        addTile(createTile("text.length", "String Length", "Text", "Outputs the length of a string.")
                .label("Length")
                .input("text", "Text", ValueType.STRING)
                .output("length", "Length", ValueType.NUMBER));

        // This is the target of the "text.ascii" alias in findTile. It has no label call, and its
        // output port is named "value" with the second string "ASCII".
        addTile(createTile("text.to-ascii", "To ASCII", "Text", "Converts text to ASCII code values.")
                .input("text", "Text", ValueType.STRING)
                .output("value", "ASCII", ValueType.STRING));

        addTile(createTile("text.from-ascii", "From ASCII", "Text", "Converts ASCII code values to text.")
                .input("value", "ASCII", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));

        addTile(createTile("text.reverse", "String Reverse", "Text", "Reverses a string.")
                .label("Reverse")
                .input("text", "Text", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));
    }

    /**
     * Most math inputs list both NUMBER and DECIMAL. The output types vary by operation: add, sub,
     * mult, mod, minimum and maximum keep both, while div and sqrt declare DECIMAL only, and
     * cross-sum and round declare NUMBER only.
     */
    private void registerMathTiles() {
        // The output lists NUMBER and DECIMAL, like the inputs, unlike the division tile below.
        addTile(createTile("math.add", "Math Add", "Math", "Adds two number inputs and outputs the sum.")
                .label("Add")
                .input("a", "A", ValueType.NUMBER, ValueType.DECIMAL)
                .input("b", "B", ValueType.NUMBER, ValueType.DECIMAL)
                .output("sum", "Sum", ValueType.NUMBER, ValueType.DECIMAL));

        addTile(createTile("math.sub", "Math Sub", "Math", "Subtracts B from A.")
                .label("Subtract")
                .input("a", "A", ValueType.NUMBER, ValueType.DECIMAL)
                .input("b", "B", ValueType.NUMBER, ValueType.DECIMAL)
                .output("result", "Result", ValueType.NUMBER, ValueType.DECIMAL));

        addTile(createTile("math.mult", "Math Mult", "Math", "Multiplies two numbers.")
                .label("Multiply")
                .input("a", "A", ValueType.NUMBER, ValueType.DECIMAL)
                .input("b", "B", ValueType.NUMBER, ValueType.DECIMAL)
                .output("result", "Result", ValueType.NUMBER, ValueType.DECIMAL));

        // The output is declared DECIMAL only, even when both inputs are whole NUMBER values.
        addTile(createTile("math.div", "Math Div", "Math", "Divides A by B.")
                .label("Divide")
                .input("a", "A", ValueType.NUMBER, ValueType.DECIMAL)
                .input("b", "B", ValueType.NUMBER, ValueType.DECIMAL)
                .output("result", "Result", ValueType.DECIMAL));

        addTile(createTile("math.mod", "Math Mod", "Math", "Calculates the remainder of A divided by B.")
                .label("Modulo")
                .input("a", "A", ValueType.NUMBER, ValueType.DECIMAL)
                .input("b", "B", ValueType.NUMBER, ValueType.DECIMAL)
                .output("result", "Result", ValueType.NUMBER, ValueType.DECIMAL));

        // The result is DECIMAL only, like the division output.
        addTile(createTile("math.sqrt", "Math Sqrt", "Math", "Calculates the square root of a number.")
                .label("Square Root")
                .input("value", "Value", ValueType.NUMBER, ValueType.DECIMAL)
                .output("result", "Result", ValueType.DECIMAL));

        // Accepts NUMBER or DECIMAL input but declares a NUMBER-only output.
        addTile(createTile("math.cross-sum", "Math Cross Sum", "Math", "Calculates the digit sum of a number.")
                .label("Cross Sum")
                .input("value", "Value", ValueType.NUMBER, ValueType.DECIMAL)
                .output("sum", "Sum", ValueType.NUMBER));

        addTile(createTile("math.prime", "Math Prime", "Math", "Checks whether a number is prime.")
                .label("Prime Check")
                .input("value", "Value", ValueType.NUMBER, ValueType.DECIMAL)
                .output("prime", "Prime", ValueType.BOOLEAN));

        addTile(createTile("math.minimum", "Math Minimum", "Math", "Outputs the smaller of two numbers.")
                .label("Minimum")
                .input("a", "A", ValueType.NUMBER, ValueType.DECIMAL)
                .input("b", "B", ValueType.NUMBER, ValueType.DECIMAL)
                .output("minimum", "Minimum", ValueType.NUMBER, ValueType.DECIMAL));

        addTile(createTile("math.maximum", "Math Maximum", "Math", "Outputs the greater of two numbers.")
                .label("Maximum")
                .input("a", "A", ValueType.NUMBER, ValueType.DECIMAL)
                .input("b", "B", ValueType.NUMBER, ValueType.DECIMAL)
                .output("maximum", "Maximum", ValueType.NUMBER, ValueType.DECIMAL));

        // The comparison tiles list DECIMAL before NUMBER in their type arguments, the reverse
        // order of the arithmetic tiles above.
        addTile(createTile("math.equals", "Math Equals", "Math", "Compares two numbers for equality.")
                .label("Equals")
                .input("a", "A", ValueType.DECIMAL, ValueType.NUMBER)
                .input("b", "B", ValueType.DECIMAL, ValueType.NUMBER)
                .output("equal", "Equal", ValueType.BOOLEAN));

        // The BOOLEAN "equals" input is required, not optional, so a caller must always wire it.
        // The greater-equals tile repeats this.
        addTile(createTile("math.smaller-equals", "Math Smaller Equals", "Math", "Checks whether A is smaller than B, optionally including equality.")
                .label("Smaller Equals")
                .input("a", "A", ValueType.DECIMAL, ValueType.NUMBER)
                .input("b", "B", ValueType.DECIMAL, ValueType.NUMBER)
                .input("equals", "Equals", ValueType.BOOLEAN)
                .output("result", "Result", ValueType.BOOLEAN));

        addTile(createTile("math.greater-equals", "Math Greater Equals", "Math", "Checks whether A is greater than B, optionally including equality.")
                .label("Greater Equals")
                .input("a", "A", ValueType.DECIMAL, ValueType.NUMBER)
                .input("b", "B", ValueType.DECIMAL, ValueType.NUMBER)
                .input("equals", "Equals", ValueType.BOOLEAN)
                .output("result", "Result", ValueType.BOOLEAN));

        // Has no label call, and its input accepts DECIMAL or NUMBER while its output is NUMBER
        // only.
        addTile(createTile("math.round", "Round Decimal", "Math", "Rounds a decimal input to a whole number.")
                .input("value", "Value", ValueType.DECIMAL, ValueType.NUMBER)
                .output("rounded", "Rounded", ValueType.NUMBER));
    }

    /**
     * Registers both calendar-date tiles (category "Date", DATE ports) and date-time tiles
     * (category "Time", DATETIME ports). The plus and minus variants come from createDateTile and
     * createTimeTile, which derive their labels from the name.
     */
    private void registerDateTiles() {
        addTile(createTile("date.today", "Date Today", "Date", "Outputs the current date.")
                .label("Today")
                .output("date", "Date", ValueType.DATE));
        // The input ports are "date" and "other", and the BOOLEAN output's name matches the check.
        addTile(createTile("date.before", "Date Before", "Date", "Checks whether one date is before another.")
                .label("Before")
                .input("date", "Date", ValueType.DATE)
                .input("other", "Other", ValueType.DATE)
                .output("before", "Before", ValueType.BOOLEAN));
        addTile(createTile("date.after", "Date After", "Date", "Checks whether one date is after another.")
                .label("After")
                .input("date", "Date", ValueType.DATE)
                .input("other", "Other", ValueType.DATE)
                .output("after", "After", ValueType.BOOLEAN));
        // Through createDateTile this becomes "Plus Days" as its label, with ports date and amount
        // in and date out.
        addTile(createDateTile("date.plus-days", "Date Plus Days", "Adds days to a date."));
        addTile(createDateTile("date.plus-months", "Date Plus Months", "Adds months to a date."));
        addTile(createDateTile("date.plus-years", "Date Plus Years", "Adds years to a date."));
        addTile(createDateTile("date.minus-days", "Date Minus Days", "Subtracts days from a date."));
        addTile(createDateTile("date.minus-months", "Date Minus Months", "Subtracts months from a date."));
        addTile(createDateTile("date.minus-years", "Date Minus Years", "Subtracts years from a date."));
        // This is the target of the "text.date" alias in findTile.
        addTile(createTile("date.formatter", "Date Formatter", "Date", "Formats a date value as text.")
                .label("Formatter")
                .input("date", "Date", ValueType.DATE)
                .input("format", "Format", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));
        // The id has the "date." prefix but the category is "Time" and the output is DATETIME. It
        // is the first tile in the "Time" category, so that category appears right after "Date".
        addTile(createTile("date.local-time", "Time Now", "Time", "Outputs the current local date-time.")
                .label("Now")
                .output("datetime", "DateTime", ValueType.DATETIME));
        // The only tile in this method with no required inputs. Server and timeout are optional,
        // the DATETIME output is required, and three optional outputs follow.
        addTile(createTile("time.sntp", "SNTP", "Time", "Queries an SNTP/NTP server and outputs network time.")
                .optionalInput("server", "Server", ValueType.STRING)
                .optionalInput("timeout", "Timeout ms", ValueType.NUMBER)
                .output("datetime", "DateTime", ValueType.DATETIME)
                .optionalOutput("offset", "Offset ms", ValueType.NUMBER)
                .optionalOutput("delay", "Delay ms", ValueType.NUMBER)
                .optionalOutput("success", "Success", ValueType.BOOLEAN));
        addTile(createTile("time.before", "Time Before", "Time", "Checks whether one date-time is before another.")
                .label("Before")
                .input("datetime", "DateTime", ValueType.DATETIME)
                .input("other", "Other", ValueType.DATETIME)
                .output("before", "Before", ValueType.BOOLEAN));
        addTile(createTile("time.after", "Time After", "Time", "Checks whether one date-time is after another.")
                .label("After")
                .input("datetime", "DateTime", ValueType.DATETIME)
                .input("other", "Other", ValueType.DATETIME)
                .output("after", "After", ValueType.BOOLEAN));
        // createTimeTile labels this "Plus Seconds" and gives it a datetime input, an amount input
        // and a datetime output.
        addTile(createTimeTile("time.plus-seconds", "Time Plus Seconds", "Adds seconds to a date-time."));
        addTile(createTimeTile("time.plus-minutes", "Time Plus Minutes", "Adds minutes to a date-time."));
        addTile(createTimeTile("time.plus-hours", "Time Plus Hours", "Adds hours to a date-time."));
        addTile(createTimeTile("time.plus-days", "Time Plus Days", "Adds days to a date-time."));
        addTile(createTimeTile("time.minus-seconds", "Time Minus Seconds", "Subtracts seconds from a date-time."));
        addTile(createTimeTile("time.minus-minutes", "Time Minus Minutes", "Subtracts minutes from a date-time."));
        addTile(createTimeTile("time.minus-hours", "Time Minus Hours", "Subtracts hours from a date-time."));
        addTile(createTimeTile("time.minus-days", "Time Minus Days", "Subtracts days from a date-time."));
        // Same shape as "date.formatter", but on DATETIME input and in the "Time" category.
        addTile(createTile("time.formatter", "Time Formatter", "Time", "Formats a date-time value as text.")
                .label("Formatter")
                .input("datetime", "DateTime", ValueType.DATETIME)
                .input("format", "Format", ValueType.STRING)
                .output("text", "Text", ValueType.STRING));
    }

    /**
     * Logic tiles route or choose between ANY values, mostly under BOOLEAN control. The n-switch
     * variants are generated by createNSwitchTile with 3, 6 and 9 constant inputs.
     */
    private void registerLogicTiles() {
        addTile(createTile("logic.compare-type", "Compare Type", "Logic", "Checks whether two DTOs have the same type.")
                .input("a", "A", ValueType.ANY)
                .input("b", "B", ValueType.ANY)
                .output("matches", "Matches", ValueType.BOOLEAN));

        // Both outputs are optional, so either route may be left unwired.
        addTile(createTile("logic.branch", "Branch", "Logic", "Routes a value depending on a boolean condition.")
                .input("condition", "Condition", ValueType.BOOLEAN)
                .input("value", "Value", ValueType.ANY)
                .optionalOutput("true", "True", ValueType.ANY)
                .optionalOutput("false", "False", ValueType.ANY));

        // Here the condition is optional and both outputs are required, the reverse of
        // "logic.branch" above.
        addTile(createTile("logic.static-branch", "Static Branch", "Logic", "Routes a value using a fixed branch setting.")
                .optionalInput("condition", "Condition", ValueType.BOOLEAN)
                .input("value", "Value", ValueType.ANY)
                .output("a", "A", ValueType.ANY)
                .output("b", "B", ValueType.ANY));

        addTile(createTile("logic.toggle-in", "Toggle In", "Logic", "Reads alternately from two inputs.")
                .input("a", "A", ValueType.ANY)
                .input("b", "B", ValueType.ANY)
                .output("value", "Value", ValueType.ANY));

        addTile(createTile("logic.toggle-out", "Toggle Out", "Logic", "Writes incoming values alternately to two outputs.")
                .input("value", "Value", ValueType.ANY)
                .output("a", "A", ValueType.ANY)
                .output("b", "B", ValueType.ANY));

        // The ports are named "set" and "state" while both carry the second string "Value".
        addTile(createTile("logic.flag", "Flag", "Logic", "Displays a boolean value and immediately forwards it.")
                .input("set", "Value", ValueType.BOOLEAN)
                .optionalOutput("state", "Value", ValueType.BOOLEAN));

        // Reuses the names "a" and "b" for both inputs and outputs.
        addTile(createTile("logic.synchronize", "Synchronize", "Logic", "Waits for two inputs and passes both values through.")
                .input("a", "A", ValueType.ANY)
                .input("b", "B", ValueType.ANY)
                .output("a", "A", ValueType.ANY)
                .output("b", "B", ValueType.ANY));

        addTile(createTile("logic.selector", "Selector", "Logic", "Selects between two values.")
                .input("select", "Select", ValueType.BOOLEAN)
                .input("a", "A", ValueType.ANY)
                .input("b", "B", ValueType.ANY)
                .output("value", "Value", ValueType.ANY));

        addTile(createTile("logic.valve", "Valve", "Logic", "Forwards a value only when the valve is open.")
                .optionalInput("open", "Open", ValueType.BOOLEAN)
                .input("value", "Value", ValueType.ANY)
                .output("value", "Value", ValueType.ANY));

        addTile(createTile("logic.switch", "Switch", "Logic", "Passes a value through while enabled.")
                .optionalInput("enabled", "Enabled", ValueType.BOOLEAN)
                .input("value", "Value", ValueType.ANY)
                .output("value", "Value", ValueType.ANY));

        // Example: with count 3 this gives an index input, constant inputs value1 to value3 and
        // one value output.
        addTile(createNSwitchTile("logic.n-switch-3", "N Switch 3", 3));
        addTile(createNSwitchTile("logic.n-switch-6", "N Switch 6", 6));
        addTile(createNSwitchTile("logic.n-switch-9", "N Switch 9", 9));
    }

    /**
     * Conversion tiles turn files into LIST or MAP values and back, plus a few type conversions.
     * "convert.file-to-list" is also reachable through the "fs.read" alias in findTile.
     */
    private void registerConversionTiles() {
        // This is the target of the "fs.read" alias, so a lookup of "fs.read" returns this
        // definition.
        addTile(createTile("convert.file-to-list", "File To List", "Conversion", "Reads a text file and outputs its lines as a list DTO.")
                .input("file", "File", ValueType.FILE)
                .output("list", "List", ValueType.LIST));

        addTile(createTile("convert.xml-to-map", "XML To Map", "Conversion", "Reads an XML file and converts it to a nested map DTO.")
                .input("file", "XML File", ValueType.FILE)
                .output("map", "Map", ValueType.MAP));

        addTile(createTile("convert.map-to-xml", "Map To XML", "Conversion", "Writes a generic map DTO to an XML file.")
                .input("map", "Map", ValueType.MAP)
                .input("file", "File", ValueType.FILE)
                .output("file", "File", ValueType.FILE));

        addTile(createTile("convert.json-to-map", "JSON To Map", "Conversion", "Reads a JSON file and converts it to a nested map DTO.")
                .input("file", "JSON File", ValueType.FILE)
                .output("map", "Map", ValueType.MAP));

        addTile(createTile("convert.map-to-json", "Map To JSON", "Conversion", "Writes a generic map DTO to a JSON file.")
                .input("map", "Map", ValueType.MAP)
                .input("file", "File", ValueType.FILE)
                .output("file", "File", ValueType.FILE));

        addTile(createTile("convert.csv-to-list", "CSV To List", "Conversion", "Reads a CSV file and outputs rows as a list DTO.")
                .input("file", "CSV File", ValueType.FILE)
                .optionalInput("separator", "Separator", ValueType.STRING)
                .output("list", "List", ValueType.LIST));

        addTile(createTile("convert.list-to-csv", "List To CSV", "Conversion", "Writes a list DTO to a CSV file.")
                .input("list", "List", ValueType.LIST)
                .input("file", "File", ValueType.FILE)
                .optionalInput("separator", "Separator", ValueType.STRING)
                .output("file", "File", ValueType.FILE));

        // Accepts NUMBER as well as DECIMAL input, so a NUMBER value can be wired in too.
        addTile(createTile("convert.decimal-to-number", "Decimal To Number", "Conversion", "Converts a decimal value to a number.")
                .input("decimal", "Decimal", ValueType.DECIMAL, ValueType.NUMBER)
                .output("number", "Number", ValueType.NUMBER));

        // The target type arrives on an ANY input named "type" rather than as a fixed setting.
        addTile(createTile("convert.cast", "Cast", "Conversion", "Casts a DTO to another compatible DTO type.")
                .input("value", "Value", ValueType.ANY)
                .input("type", "Type", ValueType.ANY)
                .output("value", "Value", ValueType.ANY));

        addTile(createTile("convert.to-string", "To String", "Conversion", "Converts any DTO value to text.")
                .input("value", "Value", ValueType.ANY)
                .output("text", "Text", ValueType.STRING));
    }

    /**
     * The category string here, "Lists and Maps", must match exactly the one used in
     * createCollectionTile, or grouping would split these tiles into two categories.
     */
    private void registerCollectionTiles() {
        addTile(createTile("collection.list-stream", "List Stream", "Lists and Maps", "Streams items from a generic list DTO.")
                .input("list", "List", ValueType.LIST)
                .optionalInput("filter", "Filter", ValueType.ANY)
                .optionalOutput("value", "Value", ValueType.ANY)
                .optionalOutput("empty", "Empty", ValueType.BOOLEAN));

        // The only use of createCollectionTile, with LIST as the collection type for both the
        // input and the output.
        addTile(createCollectionTile("collection.add-to-list", "Add To List", "Adds a DTO to a generic list DTO.", ValueType.LIST));

        // Outputs both the list and the extracted value; the BOOLEAN "remove" input is optional.
        addTile(createTile("collection.list-extract", "List Extract", "Lists and Maps", "Extracts an item from a generic list DTO.")
                .input("list", "List", ValueType.LIST)
                .input("index", "Index", ValueType.NUMBER)
                .optionalInput("remove", "Remove", ValueType.BOOLEAN)
                .output("list", "List", ValueType.LIST)
                .output("value", "Value", ValueType.ANY));

        addTile(createTile("collection.list-size", "List Size", "Lists and Maps", "Outputs the size of a generic list DTO.")
                .input("list", "List", ValueType.LIST)
                .output("size", "Size", ValueType.NUMBER));

        addTile(createTile("collection.map-stream", "Map Stream", "Lists and Maps", "Streams entries from a generic map DTO.")
                .input("map", "Map", ValueType.MAP)
                .optionalInput("filter", "Filter", ValueType.ANY)
                .optionalOutput("key", "Key", ValueType.STRING)
                .optionalOutput("value", "Value", ValueType.ANY)
                .optionalOutput("empty", "Empty", ValueType.BOOLEAN));

        addTile(createTile("collection.push-to-map", "Push To Map", "Lists and Maps", "Adds a key/value pair to a generic map DTO.")
                .input("map", "Map", ValueType.MAP)
                .input("key", "Key", ValueType.STRING)
                .input("value", "Value", ValueType.ANY)
                .output("map", "Map", ValueType.MAP)
                .optionalOutput("value", "Value", ValueType.ANY));

        // The input named "collection" is typed MAP, and the same name is reused for an optional
        // MAP output.
        addTile(createTile("collection.map-extract", "Map Extract", "Lists and Maps", "Extracts from a generic map DTO.")
                .input("collection", "Collection", ValueType.MAP)
                .input("value", "Value", ValueType.ANY)
                .optionalInput("remove", "Remove", ValueType.BOOLEAN)
                .output("value", "Value", ValueType.ANY)
                .optionalOutput("collection", "Collection", ValueType.MAP));

        // Besides the required size output, it has an optional one named "recursiveSize".
        addTile(createTile("collection.map-size", "Map Size", "Lists and Maps", "Outputs the size of a generic map DTO.")
                .input("map", "Map", ValueType.MAP)
                .output("size", "Size", ValueType.NUMBER)
                .optionalOutput("recursiveSize", "Recursive", ValueType.NUMBER));
    }

    /**
     * File system tiles take FILE or DIR inputs. Most labels drop the "File " prefix of the name.
     * "fs.move" is built with createFileSystemTile and then has its label chained on afterwards.
     */
    private void registerFileSystemTiles() {
        // Built by hand rather than through createFileSystemTile, because it adds an optional
        // filename input that the helper does not have.
        addTile(createTile("fs.copy", "File Copy", "File System", "Copies a file to a destination.")
                .label("Copy")
                .input("file", "File", ValueType.FILE)
                .input("target", "Target", ValueType.DIR)
                .optionalInput("filename", "Filename", ValueType.STRING)
                .output("file", "File", ValueType.FILE)
                .output("success", "Success", ValueType.BOOLEAN));

        // The helper returns the definition, so label can be chained onto it before addTile
        // receives the tile.
        addTile(createFileSystemTile("fs.move", "File Move", "Moves a file to a destination.").label("Move"));

        addTile(createTile("fs.file-to-dir", "File To Dir", "File System", "Outputs the parent directory of a file.")
                .label("To Dir")
                .input("file", "File", ValueType.FILE)
                .output("directory", "Directory", ValueType.DIR));

        // All three outputs are optional, so a graph may wire any subset of them.
        addTile(createTile("fs.file-name", "File Name", "File System", "Outputs the file name without extension and optionally the extension.")
                .label("Name")
                .input("file", "File", ValueType.FILE)
                .optionalOutput("fullname", "Fullname", ValueType.STRING)
                .optionalOutput("name", "Name", ValueType.STRING)
                .optionalOutput("extension", "Extension", ValueType.STRING));

        // The output is named "file" but carries the second string "Entries" and the type LIST.
        addTile(createTile("fs.list", "File List", "File System", "Outputs file and directory DTOs from a directory.")
                .label("List")
                .input("directory", "Directory", ValueType.DIR)
                .output("file", "Entries", ValueType.LIST));

        addTile(createTile("fs.delete", "File Delete", "File System", "Deletes a file and outputs success.")
                .label("Delete")
                .input("file", "File", ValueType.FILE)
                .output("success", "Success", ValueType.BOOLEAN));

        addTile(createTile("fs.open", "File Open", "File System", "Opens or selects a file DTO.")
                .label("Open")
                .input("file", "File", ValueType.FILE)
                .optionalOutput("file", "File", ValueType.FILE));

        // Has the most optional inputs among the file system tiles: five print settings plus a
        // pass-through "value" that also appears as an optional output.
        addTile(createTile("fs.print", "File Print", "File System", "Prints a file using the operating system print action.")
                .label("Print")
                .input("file", "File", ValueType.FILE)
                .optionalInput("printer", "Printer", ValueType.STRING)
                .optionalInput("orientation", "Orientation", ValueType.STRING)
                .optionalInput("color", "Color", ValueType.BOOLEAN)
                .optionalInput("copies", "Copies", ValueType.NUMBER)
                .optionalInput("value", "Value", ValueType.ANY)
                .output("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("value", "Value", ValueType.ANY));

        addTile(createTile("fs.write", "File Write", "File System", "Writes list entries as text lines to a file.")
                .label("Write")
                .input("file", "File", ValueType.FILE)
                .input("content", "Lines", ValueType.LIST)
                .optionalInput("append", "Append", ValueType.BOOLEAN)
                .output("success", "Success", ValueType.BOOLEAN));

        addTile(createTile("fs.create", "File Create", "File System", "Creates a file and outputs the created file.")
                .label("Create")
                .input("directory", "Directory", ValueType.DIR)
                .input("name", "Name", ValueType.STRING)
                .output("file", "File", ValueType.FILE));

        addTile(createTile("fs.modified", "File Modified", "File System", "Outputs the last modified date-time of a file.")
                .label("Modified")
                .input("file", "File", ValueType.FILE)
                .output("modified", "Modified", ValueType.DATETIME));

        addTile(createTile("fs.attributes", "File Attributes", "File System", "Outputs generic file attributes.")
                .label("Attributes")
                .input("file", "File", ValueType.FILE)
                .output("attributes", "Attributes", ValueType.MAP));

        addTile(createTile("fs.checksum", "File Checksum", "File System", "Calculates a checksum for a file.")
                .label("Checksum")
                .input("file", "File", ValueType.FILE)
                .optionalInput("algorithm", "Algorithm", ValueType.STRING)
                .output("checksum", "Checksum", ValueType.STRING));

        addTile(createTile("fs.verify-checksum", "File Verify Checksum", "File System", "Verifies a file against an expected checksum.")
                .label("Verify Checksum")
                .input("file", "File", ValueType.FILE)
                .input("checksum", "Expected", ValueType.STRING)
                .optionalInput("algorithm", "Algorithm", ValueType.STRING)
                .output("valid", "Valid", ValueType.BOOLEAN)
                .optionalOutput("checksum", "Actual", ValueType.STRING));
    }

    /**
     * Image tiles mostly share a shape: a required FILE source, an optional FILE target,
     * mode-specific inputs and a FILE image output. Only "image.combine" differs.
     */
    private void registerImageTiles() {
        addTile(createTile("image.compress", "Image Compress", "Images", "Compresses an image file.")
                .label("Compress")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .input("rate", "Compression Rate", ValueType.NUMBER, ValueType.DECIMAL)
                .output("image", "Image", ValueType.FILE));

        addTile(createTile("image.resize", "Image Resize", "Images", "Resizes an image file by percentage.")
                .label("Resize")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .input("scale", "Scale", ValueType.NUMBER, ValueType.DECIMAL)
                .output("image", "Image", ValueType.FILE));

        addTile(createTile("image.color-extract", "Image Color Extract", "Images", "Extracts pixels matching a color hue within tolerance.")
                .label("Color Extract")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .input("color", "Color", ValueType.COLOR)
                .input("tolerance", "Tolerance", ValueType.NUMBER, ValueType.DECIMAL)
                .output("image", "Image", ValueType.FILE));

        addTile(createTile("image.color-remove", "Image Color Remove", "Images", "Removes pixels matching a color hue within tolerance.")
                .label("Color Remove")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .input("color", "Color", ValueType.COLOR)
                .input("tolerance", "Tolerance", ValueType.NUMBER, ValueType.DECIMAL)
                .output("image", "Image", ValueType.FILE));

        addTile(createTile("image.filter", "Image Filter", "Images", "Applies a simple image filter.")
                .label("Filter")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .input("mode", "Mode", ValueType.STRING)
                .output("image", "Image", ValueType.FILE));

        addTile(createTile("image.effect", "Image Effect", "Images", "Applies a general image effect.")
                .label("Effect")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .input("mode", "Mode", ValueType.STRING)
                .output("image", "Image", ValueType.FILE));

        addTile(createTile("image.channel", "Image Channel", "Images", "Extracts a color channel.")
                .label("Channel")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .input("channel", "Channel", ValueType.COLOR)
                .output("image", "Image", ValueType.FILE));

        addTile(createTile("image.invert", "Image Invert", "Images", "Inverts image colors.")
                .label("Invert")
                .input("source", "Source", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .output("image", "Image", ValueType.FILE));

        // Unlike the other image tiles, here the target is required, and there are two image
        // inputs, base and overlay.
        addTile(createTile("image.combine", "Image Combine", "Images", "Combines two image files.")
                .label("Combine")
                .input("base", "Base", ValueType.FILE)
                .input("overlay", "Overlay", ValueType.FILE)
                .input("target", "Target", ValueType.FILE)
                .optionalInput("opacity", "Opacity", ValueType.NUMBER, ValueType.DECIMAL)
                .output("image", "Image", ValueType.FILE));
    }

    /**
     * PDF tiles read FILE inputs and output counts, maps, text or files. Page selection is passed
     * as STRING inputs.
     */
    private void registerPdfTiles() {
        addTile(createTile("pdf.page-count", "PDF Page Count", "PDF", "Outputs the number of pages in a PDF file.")
                .label("Page Count")
                .input("file", "File", ValueType.FILE)
                .output("pages", "Pages", ValueType.NUMBER));

        addTile(createTile("pdf.info", "PDF Info", "PDF", "Outputs metadata and basic file information for a PDF file.")
                .label("Info")
                .input("file", "File", ValueType.FILE)
                .output("info", "Info", ValueType.MAP));

        addTile(createTile("pdf.text-extract", "PDF Text Extract", "PDF", "Extracts text from a PDF file.")
                .label("Text Extract")
                .input("file", "File", ValueType.FILE)
                .optionalInput("pages", "Pages", ValueType.STRING)
                .output("text", "Text", ValueType.STRING)
                .optionalOutput("pages", "Pages", ValueType.LIST));

        // The "psm" input lists both NUMBER and STRING; all inputs except the file are optional.
        addTile(createTile("pdf.ocr", "OCR", "PDF", "Extracts text from an image or scanned PDF using Tesseract OCR.")
                .label("OCR")
                .input("file", "File", ValueType.FILE)
                .optionalInput("pages", "Pages", ValueType.STRING)
                .optionalInput("language", "Language", ValueType.STRING)
                .optionalInput("tesseract", "Tesseract", ValueType.FILE)
                .optionalInput("dpi", "DPI", ValueType.NUMBER)
                .optionalInput("psm", "PSM", ValueType.NUMBER, ValueType.STRING)
                .output("text", "Text", ValueType.STRING)
                .optionalOutput("pages", "Pages", ValueType.LIST)
                .optionalOutput("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("error", "Error", ValueType.STRING));

        addTile(createTile("pdf.merge", "PDF Merge", "PDF", "Merges a list of PDF files into one target PDF.")
                .label("Merge")
                .input("files", "Files", ValueType.LIST)
                .input("target", "Target", ValueType.FILE)
                .output("file", "File", ValueType.FILE));

        addTile(createTile("pdf.split", "PDF Split", "PDF", "Splits selected pages into separate PDF files.")
                .label("Split")
                .input("file", "File", ValueType.FILE)
                .input("target", "Target Dir", ValueType.DIR)
                .optionalInput("pages", "Pages", ValueType.STRING)
                .optionalInput("prefix", "Prefix", ValueType.STRING)
                .output("files", "Files", ValueType.LIST));
    }

    /**
     * Spreadsheet tiles come in two parallel sets of four, with the same ports in each set. Sheet
     * selectors that read data accept STRING or NUMBER, while the writing tiles take STRING only.
     */
    private void registerOfficeTiles() {
        addTile(createTile("office.excel-info", "Excel Info", "Office", "Outputs workbook metadata and sheet information for an Excel file.")
                .label("Excel Info")
                .input("file", "File", ValueType.FILE)
                .output("info", "Info", ValueType.MAP));

        // The sheet input lists STRING and NUMBER, while the list-to-sheet tiles take their sheet
        // as STRING only.
        addTile(createTile("office.excel-sheet-to-list", "Excel Sheet To List", "Office", "Reads one Excel sheet and outputs rows as a list DTO.")
                .label("Sheet To List")
                .input("file", "File", ValueType.FILE)
                .optionalInput("sheet", "Sheet", ValueType.STRING, ValueType.NUMBER)
                .optionalInput("header", "Header Row", ValueType.BOOLEAN)
                .output("rows", "Rows", ValueType.LIST));

        addTile(createTile("office.excel-cell", "Excel Cell", "Office", "Reads one Excel cell value.")
                .label("Cell")
                .input("file", "File", ValueType.FILE)
                .input("cell", "Cell", ValueType.STRING)
                .optionalInput("sheet", "Sheet", ValueType.STRING, ValueType.NUMBER)
                .output("value", "Value", ValueType.ANY));

        addTile(createTile("office.excel-list-to-sheet", "Excel List To Sheet", "Office", "Writes a list DTO into one Excel sheet.")
                .label("List To Sheet")
                .input("list", "List", ValueType.LIST)
                .input("target", "Target", ValueType.FILE)
                .optionalInput("sheet", "Sheet", ValueType.STRING)
                .output("file", "File", ValueType.FILE));

        addTile(createTile("office.ods-info", "ODS Info", "Office", "Outputs document metadata and sheet information for an OpenDocument spreadsheet.")
                .label("ODS Info")
                .input("file", "File", ValueType.FILE)
                .output("info", "Info", ValueType.MAP));

        addTile(createTile("office.ods-sheet-to-list", "ODS Sheet To List", "Office", "Reads one ODS sheet and outputs rows as a list DTO.")
                .label("ODS To List")
                .input("file", "File", ValueType.FILE)
                .optionalInput("sheet", "Sheet", ValueType.STRING, ValueType.NUMBER)
                .optionalInput("header", "Header Row", ValueType.BOOLEAN)
                .output("rows", "Rows", ValueType.LIST));

        addTile(createTile("office.ods-cell", "ODS Cell", "Office", "Reads one ODS cell value.")
                .label("ODS Cell")
                .input("file", "File", ValueType.FILE)
                .input("cell", "Cell", ValueType.STRING)
                .optionalInput("sheet", "Sheet", ValueType.STRING, ValueType.NUMBER)
                .output("value", "Value", ValueType.ANY));

        addTile(createTile("office.ods-list-to-sheet", "ODS List To Sheet", "Office", "Writes a list DTO into one ODS sheet.")
                .label("ODS List To Sheet")
                .input("list", "List", ValueType.LIST)
                .input("target", "Target", ValueType.FILE)
                .optionalInput("sheet", "Sheet", ValueType.STRING)
                .output("file", "File", ValueType.FILE));
    }

    /**
     * SQL tiles pass connections as SQL_CONNECTOR values, so connector outputs from
     * "sql.connector" or "sql.profile-url" feed the other tiles' "connector" inputs.
     */
    private void registerSqlTiles() {
        addTile(createTile("sql.connector", "SQL Connector", "SQL", "Creates a structured SQL connection DTO.")
                .label("Connector")
                .input("driver", "Driver ID", ValueType.STRING)
                .input("url", "URL", ValueType.STRING)
                .optionalInput("user", "User", ValueType.STRING)
                .optionalInput("password", "Password", ValueType.STRING)
                .output("connector", "Connector", ValueType.SQL_CONNECTOR));

        addTile(createTile("sql.test-connection", "SQL Test Connection", "SQL", "Tests a SQL connector.")
                .label("Test Connection")
                .input("connector", "Connector", ValueType.SQL_CONNECTOR)
                .output("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("info", "Info", ValueType.MAP));

        addTile(createTile("sql.driver-list", "SQL Drivers", "SQL", "Outputs detected SQL driver information.")
                .label("Drivers")
                .output("drivers", "Drivers", ValueType.MAP));

        // Has two outputs named "url" and "connector", and an optional input also named "url", so
        // one port name is used on both sides.
        addTile(createTile("sql.profile-url", "SQL Profile URL", "SQL", "Builds a SQL connector from an encrypted DB profile.")
                .label("Profile URL")
                .input("profile", "Profile ID", ValueType.STRING)
                .optionalInput("url", "URL Override", ValueType.STRING)
                .output("url", "URL", ValueType.STRING)
                .output("connector", "Connector", ValueType.SQL_CONNECTOR));

        addTile(createTile("sql.run-state", "SQL Execute", "SQL", "Runs SQL text and outputs success.")
                .label("Execute")
                .input("connector", "Connector", ValueType.SQL_CONNECTOR)
                .input("sql", "SQL", ValueType.STRING)
                .output("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("info", "Info", ValueType.MAP));

        // "values" accepts LIST or MAP, and the optional "where" input accepts STRING or MAP.
        addTile(createTile("sql.generator", "SQL Generator", "SQL", "Builds INSERT or UPDATE SQL text from map or list values.")
                .label("Generator")
                .input("connector", "Connector", ValueType.SQL_CONNECTOR)
                .input("statementType", "Statement Type", ValueType.STRING)
                .input("tableName", "Table Name", ValueType.STRING)
                .input("values", "Values", ValueType.LIST, ValueType.MAP)
                .optionalInput("where", "Where", ValueType.STRING, ValueType.MAP)
                .output("statement", "Statement", ValueType.STRING));

        addTile(createTile("sql.table-list", "SQL Table List", "SQL", "Outputs table metadata from a SQL connector.")
                .label("Table List")
                .input("connector", "Connector", ValueType.SQL_CONNECTOR)
                .output("result", "Tables", ValueType.LIST));

        addTile(createTile("sql.column-list", "SQL Column List", "SQL", "Outputs column metadata from a SQL connector.")
                .label("Column List")
                .input("connector", "Connector", ValueType.SQL_CONNECTOR)
                .optionalInput("table", "Table", ValueType.STRING)
                .output("result", "Columns", ValueType.LIST));

        addTile(createTile("sql.result-set", "SQL Result Set", "SQL", "Runs a SQL query and outputs rows as a list of maps.")
                .label("Result Set")
                .input("connector", "Connector", ValueType.SQL_CONNECTOR)
                .input("sql", "SQL", ValueType.STRING)
                .output("result", "Rows", ValueType.LIST));

        addTile(createTile("sql.row-set", "SQL Row Set", "SQL", "Runs a SQL query and outputs the first row as a map.")
                .label("Row Set")
                .input("connector", "Connector", ValueType.SQL_CONNECTOR)
                .input("sql", "SQL", ValueType.STRING)
                .output("result", "Row", ValueType.MAP));
    }

    /**
     * Web tiles reach network services; several take an optional "profileId" in place of explicit
     * connection settings.
     */
    private void registerWebTiles() {
        addTile(createTile("web.email", "Send Email", "Web", "Sends an email using configured SMTP settings.")
                .label("Send Email")
                .optionalInput("profileId", "Profile ID", ValueType.STRING)
                .input("recipient", "Recipient", ValueType.STRING)
                .input("subject", "Subject", ValueType.STRING)
                .input("text", "Text", ValueType.STRING)
                .optionalInput("attachments", "Attachments", ValueType.LIST)
                .output("success", "Success", ValueType.BOOLEAN));

        addTile(createTile("web.email-receive", "Receive Email", "Web", "Receives messages using configured IMAP or POP3 settings.")
                .label("Receive Email")
                .optionalInput("profileId", "Profile ID", ValueType.STRING)
                .optionalInput("folder", "Folder", ValueType.STRING)
                .optionalInput("count", "Count", ValueType.NUMBER)
                .optionalInput("unseenOnly", "Unseen Only", ValueType.BOOLEAN)
                .output("messages", "Messages", ValueType.LIST)
                .optionalOutput("success", "Success", ValueType.BOOLEAN));

        addTile(createTile("web.rss-reader", "RSS Reader", "Web", "Reads an RSS feed and outputs generic feed data.")
                .input("url", "URL", ValueType.STRING)
                .output("feed", "Feed", ValueType.MAP));

        addTile(createTile("web.site-reader", "Site Reader", "Web", "Reads a web page and outputs structured page data.")
                .input("url", "URL", ValueType.STRING)
                .output("content", "Page", ValueType.MAP));

        addTile(createTile("web.site-content", "Site Content", "Web", "Reads a web page and outputs the detected HTML content area.")
                .input("url", "URL", ValueType.STRING)
                .output("content", "Content", ValueType.MAP));

        // Only the OID is required; host, community, port, timeout and profile are all optional
        // inputs.
        addTile(createTile("web.snmp-get", "SNMP Get", "Web", "Reads one SNMP v2c value from a network device.")
                .optionalInput("profileId", "Profile ID", ValueType.STRING)
                .optionalInput("host", "Host", ValueType.STRING)
                .input("oid", "OID", ValueType.STRING)
                .optionalInput("community", "Community", ValueType.STRING)
                .optionalInput("port", "Port", ValueType.NUMBER)
                .optionalInput("timeout", "Timeout ms", ValueType.NUMBER)
                .output("result", "Result", ValueType.MAP)
                .optionalOutput("value", "Value", ValueType.ANY)
                .optionalOutput("type", "Type", ValueType.STRING)
                .optionalOutput("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("error", "Error", ValueType.STRING));

        addTile(createTile("web.snmp-walk", "SNMP Walk", "Web", "Walks an SNMP v2c subtree and outputs the returned values.")
                .optionalInput("profileId", "Profile ID", ValueType.STRING)
                .optionalInput("host", "Host", ValueType.STRING)
                .input("oid", "OID", ValueType.STRING)
                .optionalInput("community", "Community", ValueType.STRING)
                .optionalInput("port", "Port", ValueType.NUMBER)
                .optionalInput("timeout", "Timeout ms", ValueType.NUMBER)
                .optionalInput("maxEntries", "Max entries", ValueType.NUMBER)
                .output("entries", "Entries", ValueType.LIST)
                .optionalOutput("count", "Count", ValueType.NUMBER)
                .optionalOutput("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("error", "Error", ValueType.STRING));
    }

    /**
     * Both tiles take a required FILE input; apart from the validator's "valid" flag, all their
     * outputs are optional.
     */
    private void registerXInvoiceTiles() {
        addTile(createTile("xinvoice.validator", "X Invoice Validator", "X Invoice", "Validates an X Invoice file.")
                .label("Validator")
                .input("file", "File", ValueType.FILE)
                .optionalInput("scenario", "Scenario", ValueType.FILE)
                .optionalInput("timeout", "Timeout ms", ValueType.NUMBER)
                .output("valid", "Valid", ValueType.BOOLEAN)
                .optionalOutput("report", "Report", ValueType.MAP)
                .optionalOutput("issues", "Issues", ValueType.LIST)
                .optionalOutput("summary", "Summary", ValueType.STRING)
                .optionalOutput("reportFile", "Report File", ValueType.FILE)
                .optionalOutput("error", "Error", ValueType.STRING));

        addTile(createTile("xinvoice.visualizer", "X Invoice Visualizer", "X Invoice", "Creates a visualization output for an X Invoice file.")
                .label("Visualizer")
                .input("file", "File", ValueType.FILE)
                .optionalInput("target", "Target", ValueType.FILE)
                .optionalOutput("htmlFile", "HTML File", ValueType.FILE)
                .optionalOutput("pdfFile", "PDF File", ValueType.FILE)
                .optionalOutput("success", "Success", ValueType.BOOLEAN)
                .optionalOutput("error", "Error", ValueType.STRING));
    }

    /**
     * The two AES tiles share the createEncryptionTile shape: STRING value and key in, STRING
     * value out.
     */
    private void registerCryptTiles() {
        addTile(createEncryptionTile("crypt.aes256-encrypt", "AES256 Encrypt", "Encrypts a value with AES256."));
        addTile(createEncryptionTile("crypt.aes256-decrypt", "AES256 Decrypt", "Decrypts a value with AES256."));
        addTile(createTile("crypt.hash-sha256", "Hash SHA-256", "Encryption", "Creates a SHA-256 hash from text.")
                .input("value", "Value", ValueType.STRING)
                .output("hash", "Hash", ValueType.STRING));
        addTile(createTile("crypt.hmac-sha256", "HMAC SHA-256", "Encryption", "Creates a keyed SHA-256 HMAC from text.")
                .input("value", "Value", ValueType.STRING)
                .input("key", "Key", ValueType.STRING)
                .output("hash", "Hash", ValueType.STRING));
        addTile(createTile("crypt.random-key", "Random Key", "Encryption", "Generates a secure random Base64 key.")
                .output("key", "Key", ValueType.STRING));
    }

    /**
     * The NOT gate is built by hand with single in/out ports; the two-input gates come from
     * createLogicGateTile.
     */
    private void registerGateTiles() {
        addTile(createTile("gate.not", "NOT", "Logic Gates", "Inverts a boolean input.")
                .input("in", "In", ValueType.BOOLEAN)
                .output("out", "Out", ValueType.BOOLEAN));

        // Its id uses the "logic." prefix while the other gates use "gate.", yet it is filed under
        // "Logic Gates" with them.
        addTile(createLogicGateTile("logic.and", "AND", "Outputs true when both boolean inputs are true."));
        addTile(createLogicGateTile("gate.nand", "NAND", "Outputs false only when both inputs are true."));
        addTile(createLogicGateTile("gate.or", "OR", "Outputs true when at least one input is true."));
        addTile(createLogicGateTile("gate.nor", "NOR", "Outputs true only when both inputs are false."));
        addTile(createLogicGateTile("gate.xor", "XOR", "Outputs true when exactly one input is true."));
        addTile(createLogicGateTile("gate.xnor", "XNOR", "Outputs true when both inputs are equal."));
    }

    /**
     * The only place a TileDefinition is constructed. Every shape helper below starts from it, so
     * each definition gets its description before any port or label is added.
     */
    private TileDefinition createTile(String id, String name, String category, String description) {
        return new TileDefinition(id, name, category).description(description);
    }

    /**
     * Shape for single-value holders: one required ANY "value" input and one optional ANY "value"
     * output.
     */
    private TileDefinition createValueTile(String id, String name, String category, String description) {
        return createTile(id, name, category, description)
                .input("value", "Value", ValueType.ANY)
                .optionalOutput("value", "Value", ValueType.ANY);
    }

    /**
     * Derives the label by removing a leading "Date " prefix, which is five characters. Example:
     * "Date Minus Months" becomes "Minus Months", while a name without that prefix is kept as it
     * is.
     */
    private TileDefinition createDateTile(String id, String name, String description) {
        return createTile(id, name, "Date", description)
                .label(name.startsWith("Date ") ? name.substring(5) : name)
                .input("date", "Date", ValueType.DATE)
                .input("amount", "Amount", ValueType.NUMBER, ValueType.DECIMAL)
                .output("date", "Date", ValueType.DATE);
    }

    /**
     * The same label rule with the prefix "Time ". Example: "Time Plus Hours" becomes "Plus
     * Hours". The category is fixed to "Time" and the ports use DATETIME.
     */
    private TileDefinition createTimeTile(String id, String name, String description) {
        return createTile(id, name, "Time", description)
                .label(name.startsWith("Time ") ? name.substring(5) : name)
                .input("datetime", "DateTime", ValueType.DATETIME)
                .input("amount", "Amount", ValueType.NUMBER, ValueType.DECIMAL)
                .output("datetime", "DateTime", ValueType.DATETIME);
    }

    /**
     * The description embeds the count, for example "Selects one of 6 constant values by index."
     * for the six-way switch.
     */
    private TileDefinition createNSwitchTile(String id, String name, int count) {
        TileDefinition tile = createTile(id, name, "Logic", "Selects one of " + count + " constant values by index.")
                .input("index", "Index", ValueType.NUMBER, ValueType.DECIMAL);
        // Loop bounds are 1 to count inclusive, so the port names start at "value1" and there is
        // no "value0"; a count of zero or less would add no constant inputs.
        for (int index = 1; index <= count; index++) {
            tile.constantInput("value" + index, "Value " + index, ValueType.ANY);
        }
        // The output is added after the loop, so it comes after all constant inputs in the builder
        // call order.
        tile.output("value", "Value", ValueType.ANY);
        return tile;
    }

    /**
     * The collection type parameter sets both the collection input and output, so both sides
     * always carry the same type.
     */
    private TileDefinition createCollectionTile(String id, String name, String description, ValueType collectionType) {
        return createTile(id, name, "Lists and Maps", description)
                .input("collection", "Collection", collectionType)
                .input("value", "Value", ValueType.ANY)
                .output("collection", "Collection", collectionType)
                .optionalOutput("value", "Value", ValueType.ANY);
    }

    /**
     * Gives a required FILE and DIR target input with FILE and BOOLEAN success outputs; it has no
     * label call, so callers chain one on.
     */
    private TileDefinition createFileSystemTile(String id, String name, String description) {
        return createTile(id, name, "File System", description)
                .input("file", "File", ValueType.FILE)
                .input("target", "Target", ValueType.DIR)
                .output("file", "File", ValueType.FILE)
                .output("success", "Success", ValueType.BOOLEAN);
    }

    /**
     * Every tile built here has the category "Encryption" and only STRING ports.
     */
    private TileDefinition createEncryptionTile(String id, String name, String description) {
        return createTile(id, name, "Encryption", description)
                .input("value", "Value", ValueType.STRING)
                .input("key", "Key", ValueType.STRING)
                .output("value", "Value", ValueType.STRING);
    }

    /**
     * Two required BOOLEAN inputs "a" and "b" and one BOOLEAN "result" output, shared by all six
     * two-input gates.
     */
    private TileDefinition createLogicGateTile(String id, String name, String description) {
        return createTile(id, name, "Logic Gates", description)
                .input("a", "A", ValueType.BOOLEAN)
                .input("b", "B", ValueType.BOOLEAN)
                .output("result", "Result", ValueType.BOOLEAN);
    }

    private void verifyTileIds() {
        // The ids are grouped by prefix, in an order that differs from registration order; the
        // listing order has no effect, since each id is searched separately.
        verifyTiles(
                "flow.end", "flow.stop", "flow.delay", "flow.trigger", "flow.console-out", "flow.input", "flow.output", "flow.clear-delete", "flow.send", "flow.receive",
                "data.constant", "data.clone", "data.latch", "data.sample-hold", "data.buffer", "data.display", "data.note", "data.random-number", "data.random-decimal", "data.random-boolean", "data.counter", "data.system-info", "data.system-value", "data.process-inspector", "data.ping", "data.error-trigger", "data.shell",
                "math.add", "math.sub", "math.mult", "math.div", "math.mod", "math.sqrt", "math.cross-sum", "math.prime", "math.minimum", "math.maximum", "math.equals", "math.smaller-equals", "math.greater-equals", "math.round",
                "logic.and", "logic.compare-type", "logic.branch", "logic.static-branch", "logic.flag", "logic.toggle-in", "logic.toggle-out", "logic.synchronize", "logic.selector", "logic.valve", "logic.switch", "logic.n-switch-3", "logic.n-switch-6", "logic.n-switch-9",
                "gate.not", "gate.nand", "gate.or", "gate.nor", "gate.xor", "gate.xnor",
                "text.join", "text.split", "text.left-split", "text.right-split", "text.substring", "text.replace", "text.replace-first", "text.replace-last", "text.fill", "text.format", "text.equals", "text.contains", "text.starts-with", "text.ends-with", "text.length", "text.to-ascii", "text.from-ascii", "text.reverse",
                "date.today", "date.before", "date.after", "date.plus-days", "date.plus-months", "date.plus-years", "date.minus-days", "date.minus-months", "date.minus-years", "date.formatter", "date.local-time", "time.sntp", "time.before", "time.after", "time.plus-seconds", "time.plus-minutes", "time.plus-hours", "time.plus-days", "time.minus-seconds", "time.minus-minutes", "time.minus-hours", "time.minus-days", "time.formatter",
                "convert.decimal-to-number", "convert.to-string", "convert.cast", "convert.file-to-list", "convert.xml-to-map", "convert.map-to-xml", "convert.json-to-map", "convert.map-to-json", "convert.csv-to-list", "convert.list-to-csv",
                "collection.list-stream", "collection.add-to-list", "collection.list-extract", "collection.list-size", "collection.map-stream", "collection.push-to-map", "collection.map-extract", "collection.map-size",
                "fs.copy", "fs.move", "fs.file-to-dir", "fs.file-name", "fs.delete", "fs.open", "fs.print", "fs.write", "fs.create", "fs.modified", "fs.attributes", "fs.checksum", "fs.verify-checksum", "fs.list",
                "image.compress", "image.resize", "image.color-extract", "image.color-remove", "image.filter", "image.effect", "image.channel", "image.invert", "image.combine",
                "pdf.page-count", "pdf.info", "pdf.text-extract", "pdf.ocr", "pdf.merge", "pdf.split",
                "office.excel-info", "office.excel-sheet-to-list", "office.excel-cell", "office.excel-list-to-sheet", "office.ods-info", "office.ods-sheet-to-list", "office.ods-cell", "office.ods-list-to-sheet",
                "sql.connector", "sql.test-connection", "sql.driver-list", "sql.profile-url", "sql.run-state", "sql.generator", "sql.table-list", "sql.column-list", "sql.result-set", "sql.row-set",
                "crypt.aes256-encrypt", "crypt.aes256-decrypt", "crypt.hash-sha256", "crypt.hmac-sha256", "crypt.random-key",
                "web.email", "web.email-receive", "web.site-reader", "web.site-content", "web.rss-reader", "web.snmp-get", "web.snmp-walk",
                "xinvoice.validator", "xinvoice.visualizer"
        );
    }

    /**
     * Marks each listed tile that can be found and ignores ids with no match, so a misspelled or
     * missing id here fails silently rather than throwing.
     */
    private void verifyTiles(String... ids) {
        for (String id : ids) {
            // Goes through findTile, so the alias rewrites apply here as well; an alias in this
            // list would mark the tile it maps to.
            TileDefinition tile = findTile(id);
            // Null means no tile with that id was registered before this call; such ids are
            // skipped.
            if (tile != null) {
                tile.markVerified();
            }
        }
    }
}
