/*
 * Command-line entry point that loads a program through ServiceRuntime and, depending on the first
 * argument, prints its info, performs one step, runs it up to a step limit, re-runs it on a timer,
 * prints its outputs, or starts a configured daemon. dispatch chooses the command, and
 * parseOptions reads options starting right after the command for daemon or after the program path
 * for every other command. For program commands a runtime is loaded and the --input values are
 * applied before the command is even recognized, so info and get-output also see the supplied
 * inputs. serve then loads its own fresh runtime for each cycle. Any RuntimeException, including
 * malformed numbers in options, ends as a single stderr line and exit code 1.
 */
package de.elroren.dhub2;

import de.elroren.dhub2.serviceapi.ServiceProgramInfo;
import de.elroren.dhub2.serviceapi.ServiceRunResult;
import de.elroren.dhub2.serviceapi.ServiceStepResult;
import de.elroren.dhub2.serviceapi.ServiceValue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceMain {
    private ServiceMain() {
    }

    /**
     * NumberFormatException from the option parsing is an IllegalArgumentException, so it is
     * caught here as well.
     */
    public static void main(String[] args) {
        try {
            dispatch(args);
        } catch (RuntimeException exception) {
            System.err.println("ERROR: " + exception.getMessage());
            System.exit(1);
        }
    }

    private static void dispatch(String[] args) {
        // No arguments or --help prints usage and returns with a normal exit status.
        if (args.length == 0 || "--help".equals(args[0])) {
            printUsage();
            return;
        }
        String command = args[0];
        // daemon takes no program path, so its options begin at index 1 instead of 2.
        if ("daemon".equals(command)) {
            runDaemon(parseOptions(args, 1));
            return;
        }
        // Every other command needs a program path; without one, usage is printed instead of an
        // error.
        if (args.length < 2) {
            printUsage();
            return;
        }
        Path jar = Path.of(args[1]);
        CliOptions options = parseOptions(args, 2);
        // The program is loaded here even for an unknown command, which only fails further down
        // after loading has already succeeded.
        ServiceRuntime runtime = new ServiceRuntime();
        ServiceProgramInfo info = runtime.load(jar);
        // Inputs are applied in command-line order; a repeated id keeps only the value given last.
        for (Map.Entry<String, ServiceValue> entry : options.inputs.entrySet()) {
            runtime.setInput(entry.getKey(), entry.getValue());
        }
        if ("info".equals(command)) {
            printInfo(info);
            return;
        }
        if ("step".equals(command)) {
            ServiceStepResult result = runtime.step();
            System.out.println("Step executed: " + result.getExecutedSteps()
                    + " | actions: " + result.getActionCount()
                    + " | messages: " + result.getMessageCount()
                    + formatStopReason(result.getStopReason()));
            printOutputs(runtime.getOutputs());
            return;
        }
        if ("run".equals(command)) {
            // maxSteps is passed as given, and is 0 when --max-steps was not supplied.
            ServiceRunResult result = runtime.run(options.maxSteps);
            System.out.println("Run executed: " + result.getExecutedSteps() + "/" + result.getRequestedSteps()
                    + " | actions: " + result.getActionCount()
                    + " | messages: " + result.getMessageCount());
            if (!result.getStopReason().isBlank()) {
                System.out.println("Reason: " + result.getStopReason());
            }
            printOutputs(runtime.getOutputs());
            return;
        }
        if ("serve".equals(command)) {
            serve(jar, options);
            return;
        }
        if ("get-output".equals(command)) {
            // Without --output every output is listed; otherwise only the named one is printed.
            if (options.output.isBlank()) {
                printOutputs(runtime.getOutputs());
            } else {
                System.out.println(options.output + " = " + runtime.getOutput(options.output));
            }
            return;
        }
        throw new IllegalArgumentException("Unknown command: " + command);
    }

    /**
     * Each option may be written as "--name value" or "--name=value"; a value-taking flag in last
     * position matches neither form and is reported as unknown, e.g. a trailing "--port". Repeated
     * options overwrite earlier ones, except --input, which accumulates.
     */
    private static CliOptions parseOptions(String[] args, int start) {
        CliOptions options = new CliOptions();
        for (int index = start; index < args.length; index++) {
            String token = args[index];
            if ("--input".equals(token) && index + 1 < args.length) {
                addInput(options, args[++index]);
            } else if (token.startsWith("--input=")) {
                addInput(options, token.substring("--input=".length()));
            } else if ("--output".equals(token) && index + 1 < args.length) {
                options.output = args[++index].trim();
            } else if (token.startsWith("--output=")) {
                options.output = token.substring("--output=".length()).trim();
            } else if ("--max-steps".equals(token) && index + 1 < args.length) {
                options.maxSteps = Integer.parseInt(args[++index]);
            } else if (token.startsWith("--max-steps=")) {
                options.maxSteps = Integer.parseInt(token.substring("--max-steps=".length()));
            } else if ("--interval-ms".equals(token) && index + 1 < args.length) {
                options.intervalMs = Long.parseLong(args[++index]);
            } else if (token.startsWith("--interval-ms=")) {
                options.intervalMs = Long.parseLong(token.substring("--interval-ms=".length()));
            } else if ("--once".equals(token)) {
                options.once = true;
            } else if ("--config".equals(token) && index + 1 < args.length) {
                options.configPath = args[++index].trim();
            } else if (token.startsWith("--config=")) {
                options.configPath = token.substring("--config=".length()).trim();
            } else if ("--host".equals(token) && index + 1 < args.length) {
                options.host = args[++index].trim();
            } else if (token.startsWith("--host=")) {
                options.host = token.substring("--host=".length()).trim();
            } else if ("--port".equals(token) && index + 1 < args.length) {
                options.port = Integer.parseInt(args[++index]);
            } else if (token.startsWith("--port=")) {
                options.port = Integer.parseInt(token.substring("--port=".length()));
            } else {
                throw new IllegalArgumentException("Unknown option: " + token);
            }
        }
        return options;
    }

    /**
     * separator <= 0 rejects both a missing '=' and an empty id such as "=x"; for "name=NUMBER:42"
     * the id is "name" and "NUMBER:42" is decoded. Only the id is trimmed, not the value.
     */
    private static void addInput(CliOptions options, String input) {
        int separator = input.indexOf('=');
        if (separator <= 0) {
            throw new IllegalArgumentException("Input must use id=TYPE:value.");
        }
        String id = input.substring(0, separator).trim();
        ServiceValue value = parseInputValue(input.substring(separator + 1));
        options.inputs.put(id, value);
    }

    /**
     * Falls back to a STRING carrying the whole text when there is no colon, the colon is first,
     * or the prefix is no ValueType name; ":x" becomes STRING ":x". A valid prefix keeps its
     * original case, so "number:42" passes the check but is stored with type "number".
     */
    private static ServiceValue parseInputValue(String encoded) {
        int separator = encoded.indexOf(':');
        if (separator <= 0) {
            return new ServiceValue("STRING", encoded);
        }
        String type = encoded.substring(0, separator).trim();
        if (!isValueType(type)) {
            return new ServiceValue("STRING", encoded);
        }
        return new ServiceValue(type, encoded.substring(separator + 1));
    }

    /**
     * Upper-casing makes the match case-insensitive; valueOf throws IllegalArgumentException for
     * unknown names, which maps to false.
     */
    private static boolean isValueType(String value) {
        try {
            ValueType.valueOf(value.trim().toUpperCase());
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static void printInfo(ServiceProgramInfo info) {
        System.out.println("Project: " + info.getProjectName());
        System.out.println("Tiles: " + info.getTileCount());
        System.out.println("Connections: " + info.getConnectionCount());
        System.out.println("Inputs: " + joinEntries(info.getInputIds(), info.getInputTypes()));
        System.out.println("Outputs: " + joinEntries(info.getOutputIds(), info.getOutputTypes()));
    }

    private static String joinEntries(Iterable<String> ids, Map<String, String> types) {
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(id).append(": ").append(types.getOrDefault(id, "ANY"));
        }
        return builder.length() == 0 ? "<none>" : builder.toString();
    }

    private static void printOutputs(Map<String, ServiceValue> outputs) {
        if (outputs.isEmpty()) {
            System.out.println("Outputs: <none>");
            return;
        }
        System.out.println("Outputs:");
        for (Map.Entry<String, ServiceValue> entry : outputs.entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * A null or blank reason adds nothing, so the step line ends after the message count.
     */
    private static String formatStopReason(String reason) {
        return reason == null || reason.isBlank() ? "" : " | reason: " + reason;
    }

    /**
     * The shutdown hook only clears the running flag; the loop and sleepUnlessStopped poll it to
     * finish the current cycle and leave.
     */
    private static void serve(Path jar, CliOptions options) {
        AtomicBoolean running = new AtomicBoolean(true);
        Thread shutdown = new Thread(() -> {
            running.set(false);
            System.out.println("DHub service stopping.");
        }, "dhub-service-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdown);
        // The interval is clamped to at least one second, so --interval-ms 200 still waits 1000
        // ms.
        long interval = Math.max(1_000L, options.intervalMs);
        System.out.println("DHub service started.");
        System.out.println("Program: " + jar.toAbsolutePath());
        System.out.println("Interval: " + interval + " ms");
        do {
            long cycleStartedAt = System.currentTimeMillis();
            // A new runtime per cycle means no values or state carry over between runs.
            ServiceRuntime runtime = new ServiceRuntime();
            ServiceProgramInfo info = runtime.load(jar);
            for (Map.Entry<String, ServiceValue> entry : options.inputs.entrySet()) {
                runtime.setInput(entry.getKey(), entry.getValue());
            }
            ServiceRunResult result = runtime.run(options.maxSteps);
            System.out.println("Run completed: project=" + info.getProjectName() + " | steps="
                    + result.getExecutedSteps() + "/" + result.getRequestedSteps()
                    + " | actions=" + result.getActionCount()
                    + " | reason=" + result.getStopReason());
            printOutputs(runtime.getOutputs());
            // With --once, or after a stop request, the loop exits right after printing, without
            // waiting.
            if (options.once || !running.get()) {
                break;
            }
            // The cycle's own duration is subtracted: interval 60000 and a 2500 ms run give a
            // 57500 ms wait; a run longer than the interval gives 0, so the next starts
            // immediately.
            long waitMillis = Math.max(0L, interval - (System.currentTimeMillis() - cycleStartedAt));
            sleepUnlessStopped(waitMillis, running);
        } while (running.get());
        // Removing a hook throws IllegalStateException while the JVM is already shutting down,
        // which is the case when the hook caused the stop.
        try {
            Runtime.getRuntime().removeShutdownHook(shutdown);
        } catch (IllegalStateException ignored) {
        }
        System.out.println("DHub service stopped.");
    }

    private static void runDaemon(CliOptions options) {
        // CLI host and port override the stored config and are saved back before the daemon
        // starts, so the overrides persist; port counts only when above 0, host only when not
        // blank.
        Path configPath = options.configPath.isBlank() ? defaultConfigPath() : Path.of(options.configPath);
        ServiceConfigStore store = new ServiceConfigStore(configPath);
        ServiceConfig config = store.load();
        if (!options.host.isBlank()) {
            config.host = options.host;
        }
        if (options.port > 0) {
            config.port = options.port;
        }
        store.save(config);
        DhubDaemon daemon = new DhubDaemon(store);
        // The hook stops the daemon on JVM shutdown, which releases the awaitStopped call that
        // blocks the main thread below.
        Thread shutdown = new Thread(daemon::stop, "dhub-daemon-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdown);
        daemon.start();
        daemon.awaitStopped();
        try {
            Runtime.getRuntime().removeShutdownHook(shutdown);
        } catch (IllegalStateException ignored) {
        }
        daemon.stop();
    }

    /**
     * The ProgramData environment variable takes precedence; otherwise the file sits under the
     * user's home directory, or under the working directory when user.home is unset.
     */
    private static Path defaultConfigPath() {
        String programData = System.getenv("ProgramData");
        if (programData != null && !programData.isBlank()) {
            return Path.of(programData, "DHub", "Service", "service-config.json");
        }
        return Path.of(System.getProperty("user.home", "."), ".dhub2", "service-config.json");
    }

    /**
     * Sleeps in slices of at most 500 ms so a stop request is seen quickly; 1200 ms becomes 500,
     * 500 and 200. An interrupt restores the thread's flag and stops the service loop.
     */
    private static void sleepUnlessStopped(long millis, AtomicBoolean running) {
        long remaining = millis;
        while (running.get() && remaining > 0L) {
            long chunk = Math.min(remaining, 500L);
            try {
                Thread.sleep(chunk);
                remaining -= chunk;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                running.set(false);
                return;
            }
        }
    }

    private static void printUsage() {
        System.out.println("DHub Service");
        System.out.println("Usage:");
        System.out.println("  dhub-service info <program.jar|runtime.dhr>");
        System.out.println("  dhub-service step <program.jar|runtime.dhr> --input name=STRING:value");
        System.out.println("  dhub-service run <program.jar|runtime.dhr> --input name=NUMBER:42 --max-steps 100");
        System.out.println("  dhub-service serve <program.jar|runtime.dhr> --interval-ms 60000 --max-steps 100");
        System.out.println("  dhub-service daemon --config service-config.json --host 127.0.0.1 --port 8765");
        System.out.println("  dhub-service get-output <program.jar|runtime.dhr> --output result");
    }

    /**
     * Empty strings and zero mean not given: port 0 leaves the configured port, maxSteps defaults
     * to 0, and the interval defaults to one minute.
     */
    private static class CliOptions {
        private final Map<String, ServiceValue> inputs = new LinkedHashMap<>();
        private int maxSteps;
        private long intervalMs = 60_000L;
        private boolean once;
        private String output = "";
        private String configPath = "";
        private String host = "";
        private int port;
    }
}
