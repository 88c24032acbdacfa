/*
 * Reads and writes a ServiceConfig as JSON at one file path. load reads the file as UTF-8 and
 * hands the text to parse, which walks the tree built by libGDX's JsonReader and falls back to
 * each field's default for a missing key. save creates the parent directories and writes what
 * toJson builds. toJson assembles the JSON by hand with a StringBuilder, in a fixed key order with
 * two-space indents. It writes every field that parse reads, so a saved config loads back with the
 * same values, except that null strings come back as empty ones; Trigger's transient fields are
 * neither written nor read.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceConfigStore {
    /**
     * May be null: load then returns a default config and save writes nothing.
     */
    private final Path configPath;

    public ServiceConfigStore(Path configPath) {
        this.configPath = configPath;
    }

    public Path getConfigPath() {
        return configPath;
    }

    /**
     * A missing file is not an error and gives the same defaults as an empty file. Only an
     * IOException from reading is wrapped; whatever parse throws for malformed JSON passes through
     * unchanged.
     */
    public ServiceConfig load() {
        if (configPath == null || !Files.exists(configPath)) {
            return new ServiceConfig();
        }
        try {
            return parse(Files.readString(configPath, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Service config could not be read: " + configPath, e);
        }
    }

    public void save(ServiceConfig config) {
        if (configPath == null) {
            return;
        }
        try {
            // Made absolute first because a bare relative name such as service.json has no parent
            // of its own. Its absolute form has the working directory as parent, which already
            // exists or is created here.
            Path parent = configPath.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // With no open options, Files.writeString creates the file or truncates and replaces
            // an existing one, so each save rewrites the whole config.
            Files.writeString(configPath, toJson(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Service config could not be written: " + configPath, e);
        }
    }

    public ServiceConfig parse(String json) {
        ServiceConfig config = new ServiceConfig();
        if (json == null || json.isBlank()) {
            return config;
        }
        JsonValue root = new JsonReader().parse(json);
        config.host = root.getString("host", config.host);
        config.port = root.getInt("port", config.port);
        JsonValue programs = root.get("programs");
        if (programs != null) {
            // libGDX keeps the elements of a JSON array as a chain from child through next, so
            // this visits them in document order and adds one ProgramConfig per element.
            for (JsonValue programValue = programs.child; programValue != null; programValue = programValue.next) {
                config.programs.add(parseProgram(programValue));
            }
        }
        JsonValue triggers = root.get("triggers");
        if (triggers != null) {
            for (JsonValue triggerValue = triggers.child; triggerValue != null; triggerValue = triggerValue.next) {
                config.triggers.add(parseTrigger(triggerValue));
            }
        }
        JsonValue programLinks = root.get("programLinks");
        if (programLinks != null) {
            for (JsonValue linkValue = programLinks.child; linkValue != null; linkValue = linkValue.next) {
                config.programLinks.add(parseProgramLink(linkValue));
            }
        }
        return config;
    }

    /**
     * A null config is written as a default one. Each string passes through escapeJson, while
     * numbers and booleans are appended bare. StringBuilder prints a float such as uiX = -1f as
     * -1.0, which getFloat reads back as -1.0.
     */
    public String toJson(ServiceConfig config) {
        ServiceConfig safeConfig = config == null ? new ServiceConfig() : config;
        StringBuilder builder = new StringBuilder();
        builder.append("{\n")
                .append("  \"host\": \"").append(escapeJson(safeConfig.host)).append("\",\n")
                .append("  \"port\": ").append(safeConfig.port).append(",\n")
                .append("  \"programs\": [");
        for (int i = 0; i < safeConfig.programs.size(); i++) {
            ProgramConfig program = safeConfig.programs.get(i);
            // The comma goes before every element except the first, so the array never ends with a
            // trailing comma.
            if (i > 0) {
                builder.append(',');
            }
            builder.append("\n    {\n")
                    .append("      \"id\": \"").append(escapeJson(program.id)).append("\",\n")
                    .append("      \"path\": \"").append(escapeJson(program.path)).append("\",\n")
                    .append("      \"enabled\": ").append(program.enabled).append(",\n")
                    .append("      \"maxSteps\": ").append(program.maxSteps).append(",\n")
                    .append("      \"uiX\": ").append(program.uiX).append(",\n")
                    .append("      \"uiY\": ").append(program.uiY).append(",\n")
                    .append("      \"uiCanvasW\": ").append(program.uiCanvasW).append(",\n")
                    .append("      \"uiCanvasH\": ").append(program.uiCanvasH).append(",\n")
                    .append("      \"inputs\": {");
            // Post-increment: the first entry compares 0 and gets no comma, and every later one
            // compares 1 or more and gets one.
            int inputIndex = 0;
            // Entries are written in the order program.inputs iterates them. Keys and values go
            // through escapeJson, so a null value is saved as an empty string.
            for (Map.Entry<String, String> input : program.inputs.entrySet()) {
                if (inputIndex++ > 0) {
                    builder.append(',');
                }
                builder.append("\n        \"").append(escapeJson(input.getKey())).append("\": \"")
                        .append(escapeJson(input.getValue())).append("\"");
            }
            // The closing newline and indent are added only when an entry was written, so an empty
            // map prints as {} with no blank line inside.
            if (!program.inputs.isEmpty()) {
                builder.append('\n').append("      ");
            }
            builder.append("}\n    }");
        }
        // The same rule applies to the array: a config with no programs gives "programs": [] on
        // one line.
        if (!safeConfig.programs.isEmpty()) {
            builder.append('\n').append("  ");
        }
        builder.append("],\n")
                .append("  \"triggers\": [");
        // Only the persisted Trigger fields are written; nextDueMillis, both snapshots,
        // pendingSinceMillis and changeKinds are left out.
        for (int i = 0; i < safeConfig.triggers.size(); i++) {
            Trigger trigger = safeConfig.triggers.get(i);
            if (i > 0) {
                builder.append(',');
            }
            // uiCanvasH is the last key and ends with a plain newline instead of a comma, which
            // keeps the object valid JSON. Null string fields are written as empty strings.
            builder.append("\n    {\n")
                    .append("      \"id\": \"").append(escapeJson(trigger.id)).append("\",\n")
                    .append("      \"programId\": \"").append(escapeJson(trigger.programId)).append("\",\n")
                    .append("      \"type\": \"").append(escapeJson(trigger.type)).append("\",\n")
                    .append("      \"enabled\": ").append(trigger.enabled).append(",\n")
                    .append("      \"intervalMillis\": ").append(trigger.intervalMillis).append(",\n")
                    .append("      \"timerMode\": \"").append(escapeJson(trigger.timerMode)).append("\",\n")
                    .append("      \"timerTime\": \"").append(escapeJson(trigger.timerTime)).append("\",\n")
                    .append("      \"timerDaysOfWeek\": \"").append(escapeJson(trigger.timerDaysOfWeek)).append("\",\n")
                    .append("      \"timerDayOfMonth\": ").append(trigger.timerDayOfMonth).append(",\n")
                    .append("      \"timerMonth\": ").append(trigger.timerMonth).append(",\n")
                    .append("      \"timerWeekOfMonth\": ").append(trigger.timerWeekOfMonth).append(",\n")
                    .append("      \"timerDayOfWeek\": \"").append(escapeJson(trigger.timerDayOfWeek)).append("\",\n")
                    .append("      \"afterProgramId\": \"").append(escapeJson(trigger.afterProgramId)).append("\",\n")
                    .append("      \"hotfolder\": \"").append(escapeJson(trigger.hotfolder)).append("\",\n")
                    .append("      \"hotfolderIncludeSubdirectories\": ").append(trigger.hotfolderIncludeSubdirectories).append(",\n")
                    .append("      \"condition\": \"").append(escapeJson(trigger.condition)).append("\",\n")
                    .append("      \"uiX\": ").append(trigger.uiX).append(",\n")
                    .append("      \"uiY\": ").append(trigger.uiY).append(",\n")
                    .append("      \"uiCanvasW\": ").append(trigger.uiCanvasW).append(",\n")
                    .append("      \"uiCanvasH\": ").append(trigger.uiCanvasH).append("\n")
                    .append("    }");
        }
        if (!safeConfig.triggers.isEmpty()) {
            builder.append('\n').append("  ");
        }
        builder.append("],\n")
                .append("  \"programLinks\": [");
        // All four link fields are escaped strings, so a link whose ids are null saves as four
        // empty strings.
        for (int i = 0; i < safeConfig.programLinks.size(); i++) {
            ProgramLink link = safeConfig.programLinks.get(i);
            if (i > 0) {
                builder.append(',');
            }
            builder.append("\n    {\n")
                    .append("      \"sourceProgramId\": \"").append(escapeJson(link.sourceProgramId)).append("\",\n")
                    .append("      \"sourceOutputId\": \"").append(escapeJson(link.sourceOutputId)).append("\",\n")
                    .append("      \"targetProgramId\": \"").append(escapeJson(link.targetProgramId)).append("\",\n")
                    .append("      \"targetInputId\": \"").append(escapeJson(link.targetInputId)).append("\"\n")
                    .append("    }");
        }
        if (!safeConfig.programLinks.isEmpty()) {
            builder.append('\n').append("  ");
        }
        // programLinks is the last top-level key, so its array closes without a comma before the
        // final brace.
        builder.append("]\n}");
        return builder.toString();
    }

    /**
     * Missing keys fall back to enabled true, maxSteps FlowGraph.DEFAULT_MAX_STEPS and -1 for each
     * of the four ui values; id and path default to empty strings.
     */
    private ProgramConfig parseProgram(JsonValue value) {
        ProgramConfig config = new ProgramConfig();
        config.id = value.getString("id", "");
        config.path = value.getString("path", "");
        config.enabled = value.getBoolean("enabled", true);
        config.maxSteps = value.getInt("maxSteps", FlowGraph.DEFAULT_MAX_STEPS);
        config.uiX = value.getFloat("uiX", -1f);
        config.uiY = value.getFloat("uiY", -1f);
        config.uiCanvasW = value.getFloat("uiCanvasW", -1f);
        config.uiCanvasH = value.getFloat("uiCanvasH", -1f);
        JsonValue inputs = value.get("inputs");
        if (inputs != null) {
            for (JsonValue inputValue = inputs.child; inputValue != null; inputValue = inputValue.next) {
                // Each member of the inputs object becomes one entry keyed by its name, with the
                // value taken as a string. A repeated name replaces the earlier value.
                config.inputs.put(inputValue.name, inputValue.asString());
            }
        }
        return config;
    }

    /**
     * The fallbacks mirror the initial values of Trigger's fields. For example, an entry without
     * intervalMillis gets 60000, and one without type or timerMode gets TIMER and INTERVAL.
     */
    private Trigger parseTrigger(JsonValue value) {
        Trigger trigger = new Trigger();
        trigger.id = value.getString("id", "");
        trigger.programId = value.getString("programId", "");
        trigger.type = value.getString("type", "TIMER");
        trigger.enabled = value.getBoolean("enabled", true);
        trigger.intervalMillis = value.getLong("intervalMillis", 60000L);
        trigger.timerMode = value.getString("timerMode", "INTERVAL");
        trigger.timerTime = value.getString("timerTime", "");
        trigger.timerDaysOfWeek = value.getString("timerDaysOfWeek", "");
        trigger.timerDayOfMonth = value.getInt("timerDayOfMonth", 1);
        trigger.timerMonth = value.getInt("timerMonth", 1);
        trigger.timerWeekOfMonth = value.getInt("timerWeekOfMonth", 1);
        trigger.timerDayOfWeek = value.getString("timerDayOfWeek", "MONDAY");
        trigger.afterProgramId = value.getString("afterProgramId", "");
        trigger.hotfolder = value.getString("hotfolder", "");
        trigger.hotfolderIncludeSubdirectories = value.getBoolean("hotfolderIncludeSubdirectories", true);
        trigger.condition = value.getString("condition", "");
        trigger.uiX = value.getFloat("uiX", -1f);
        trigger.uiY = value.getFloat("uiY", -1f);
        trigger.uiCanvasW = value.getFloat("uiCanvasW", -1f);
        trigger.uiCanvasH = value.getFloat("uiCanvasH", -1f);
        return trigger;
    }

    /**
     * Any missing id becomes an empty string, the same value ProgramLink starts with.
     */
    private ProgramLink parseProgramLink(JsonValue value) {
        ProgramLink link = new ProgramLink();
        link.sourceProgramId = value.getString("sourceProgramId", "");
        link.sourceOutputId = value.getString("sourceOutputId", "");
        link.targetProgramId = value.getString("targetProgramId", "");
        link.targetInputId = value.getString("targetInputId", "");
        return link;
    }

    /**
     * Reads members one by one, as parseProgram does for inputs, into a LinkedHashMap that keeps
     * document order. A null value gives an empty map rather than an exception.
     */
    public Map<String, String> parseInputs(JsonValue value) {
        Map<String, String> inputs = new LinkedHashMap<String, String>();
        if (value == null) {
            return inputs;
        }
        for (JsonValue inputValue = value.child; inputValue != null; inputValue = inputValue.next) {
            inputs.put(inputValue.name, inputValue.asString());
        }
        return inputs;
    }

    /**
     * Backslashes are doubled before the other replacements, so the text a"b becomes a\"b. In the
     * other order, the backslash added for the quote would itself be doubled, giving a\\"b, where
     * the quote ends the JSON string early. Null text becomes an empty string.
     */
    private String escapeJson(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
    }
}
