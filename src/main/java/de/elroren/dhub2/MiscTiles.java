/*
 * Registers tile behaviours that keep displayed data for the editor, read JVM and environment
 * values, test whether a host is reachable, and run external commands. Results go out through
 * FlowTiles.emit, and completion is reported with FlowTiles.acted. The two system tiles share
 * systemValues, which builds a fresh map on each call. The ping and shell behaviours block the
 * running thread until the host answers or times out, or until the process ends.
 */
package de.elroren.dhub2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Behaviours of the tiles TileRegistry registers in its registerMiscTiles.
 */
final class MiscTiles {
    /**
     * Milliseconds that isReachable waits before the ping tile reports false.
     */
    private static final int PING_TIMEOUT_MILLIS = 3000;

    private MiscTiles() {
    }

    static void register(Map<String, TileNode> nodes) {
        // What the display shows stays in node state ("value", and "text" as describeValue gives
        // it) for the editor.
        nodes.put("data.display", context -> {
            TypedValue value = context.getInput("value");
            // Both properties are replaced on every run, so the editor sees only the latest value
            // and its rendering.
            context.setProperty("value", value);
            context.setProperty("text", context.describeValue(value));
            FlowTiles.emit(context, "value", value);
            FlowTiles.acted(context);
        });
        // Note, process inspector and error trigger act in the editor and in FlowGraph.
        nodes.put("data.note", context -> { });
        nodes.put("data.process-inspector", context -> { });
        nodes.put("data.error-trigger", context -> { });
        // The MAP is built at run time, so the memory figures and the time reflect the moment of
        // the run.
        nodes.put("data.system-info", context -> FlowTiles.emit(context, "output",
                new TypedValue(ValueType.MAP, systemValues())));
        // A name of System Info's map, else a system property, else an environment variable.
        nodes.put("data.system-value", context -> {
            // String.valueOf turns a null value into "null", which is then looked up like any
            // other name.
            String name = String.valueOf(context.getInput("name").getValue());
            TypedValue value = systemValues().get(name);
            // The environment variable is only the default for getProperty, so a system property
            // of the same name wins. Both are looked up even when the map already has the name.
            String text = System.getProperty(name, System.getenv(name));
            // A map entry takes precedence, because the text is used only when the map lookup gave
            // nothing.
            if (value == null && text != null) {
                value = new TypedValue(ValueType.STRING, text);
            }
            if (value == null) {
                // An unknown name still reaches acted below, so the tile counts as run but has no
                // output.
                context.logMessage(Severity.ERROR, "Unknown system value: " + name);
            } else {
                FlowTiles.emit(context, "value", value);
            }
            FlowTiles.acted(context);
        });
        nodes.put("data.ping", context -> {
            boolean success;
            String address = null;
            try {
                // getByName takes an IP literal as is and resolves any other text as a host name.
                // An unresolvable name lands in the first catch as a plain failure.
                InetAddress host = InetAddress.getByName(String.valueOf(context.getInput("target").getValue()));
                address = host.getHostAddress();
                success = host.isReachable(PING_TIMEOUT_MILLIS);
            } catch (UnknownHostException exception) {
                success = false;
            } catch (IOException exception) {
                // Other I/O failures abort the run as an unchecked exception instead of reporting
                // false.
                throw new IllegalStateException(exception);
            }
            FlowTiles.emit(context, "success", new TypedValue(ValueType.BOOLEAN, success));
            // address is set only after resolution succeeds, so an unknown host emits success
            // false and no address.
            if (address != null) {
                FlowTiles.emit(context, "address", new TypedValue(ValueType.STRING, address));
            }
            FlowTiles.acted(context);
        });
        // Output is stdout and stderr together; success is exit code 0. The command gets no input;
        // one that cannot be started gives its error text and false.
        nodes.put("data.shell", context -> {
            List<String> command = new ArrayList<>();
            // ProcessBuilder does no shell parsing, so "ls -l" given as one string names a program
            // of that whole name. Arguments belong in parameters.
            command.add(String.valueOf(context.getInput("command").getValue()));
            // Parameters are optional. Each list item, whether wrapped in a TypedValue or plain,
            // becomes one argument through String.valueOf.
            if (context.getInput("parameters") != null && context.getInput("parameters").getValue() instanceof List<?> parameters) {
                for (Object parameter : parameters) {
                    command.add(String.valueOf(parameter instanceof TypedValue typed ? typed.getValue() : parameter));
                }
            }
            String output;
            boolean success;
            try {
                // Merging stderr into stdout lets a single read drain both streams, so the process
                // cannot stall on a full pipe that nobody reads.
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // Closing stdin at once gives the process end-of-input, so a command that reads
                // input finishes instead of waiting.
                process.getOutputStream().close();
                try (InputStream stream = process.getInputStream()) {
                    // readAllBytes returns only when the process closes its output, and only then
                    // does waitFor collect the exit code.
                    output = new String(stream.readAllBytes(), Charset.defaultCharset());
                }
                success = process.waitFor() == 0;
            } catch (IOException exception) {
                output = exception.getMessage();
                success = false;
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before rethrowing, so callers up the thread can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(exception);
            }
            FlowTiles.emit(context, "output", new TypedValue(ValueType.STRING, output));
            FlowTiles.emit(context, "success", new TypedValue(ValueType.BOOLEAN, success));
            FlowTiles.acted(context);
        });
    }

    /**
     * Returns a new LinkedHashMap on each call, so keys keep the order below. The memory figures
     * are in bytes as Runtime reports them.
     */
    private static Map<String, TypedValue> systemValues() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, TypedValue> values = new LinkedHashMap<>();
        values.put("os", new TypedValue(ValueType.STRING, System.getProperty("os.name")));
        values.put("arch", new TypedValue(ValueType.STRING, System.getProperty("os.arch")));
        values.put("osVersion", new TypedValue(ValueType.STRING, System.getProperty("os.version")));
        values.put("javaVendor", new TypedValue(ValueType.STRING, System.getProperty("java.vendor")));
        values.put("javaVersion", new TypedValue(ValueType.STRING, System.getProperty("java.version")));
        values.put("user", new TypedValue(ValueType.STRING, System.getProperty("user.name")));
        values.put("home", new TypedValue(ValueType.STRING, System.getProperty("user.home")));
        // availableProcessors returns an int, which is widened so that this NUMBER holds a Long
        // like the memory figures.
        values.put("processors", new TypedValue(ValueType.NUMBER, (long) runtime.availableProcessors()));
        values.put("maxMemory", new TypedValue(ValueType.NUMBER, runtime.maxMemory()));
        values.put("freeMemory", new TypedValue(ValueType.NUMBER, runtime.freeMemory()));
        try {
            // getLocalHost may need a name lookup, so building the map can take longer on a
            // machine with slow resolution.
            values.put("host", new TypedValue(ValueType.STRING, InetAddress.getLocalHost().getHostName()));
        } catch (UnknownHostException exception) {
            // A machine whose own name does not resolve has no host entry.
        }
        // Local date-time without a zone, read from the system clock.
        values.put("time", new TypedValue(ValueType.DATETIME, LocalDateTime.now()));
        return values;
    }
}
