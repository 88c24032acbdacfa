/*
 * Starts a DhubDaemon on a free local port before each test and stops it after; its config file
 * and the demo program, exported as Demo, live in the temp folder. Tests talk to it through
 * ServiceManagerClient, and through raw HttpClient requests where the HTTP method itself is under
 * test. Programs, triggers and program links are added over the API. Results are read back as
 * outputs or as event messages, and the events are polled because triggers fire in the background.
 * One test starts the daemon as a separate JVM instead.
 */
package de.elroren.dhub2;

import de.elroren.dhub2.servicemanager.ServiceManagerClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The daemon's HTTP API on 127.0.0.1 with two exported demo programs, driven through
 * ServiceManagerClient and plain HTTP.
 */
class DhubDaemonTest {
    @TempDir
    Path folder;

    private DhubDaemon daemon;
    private final ServiceManagerClient client = new ServiceManagerClient();
    private Path program;

    /**
     * Binds port 0 so the system picks an unused port, and returns that port after the socket is
     * closed.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void startDaemon() throws IOException {
        // Export writes the demo graph into the temp folder and returns its path; every
        // ProgramConfig built below points at this one file.
        program = ServicePrograms.export(ServicePrograms.demoGraph(), folder, "Demo");
        ServiceConfigStore store = new ServiceConfigStore(folder.resolve("service-config.json"));
        ServiceConfig config = new ServiceConfig();
        config.port = freePort();
        store.save(config);
        daemon = new DhubDaemon(store);
        daemon.start();
        client.setBaseUrl("http://127.0.0.1:" + config.port + "/");
    }

    @AfterEach
    void stopDaemon() {
        daemon.stop();
    }

    /**
     * Builds a program entry for the exported demo. Inputs come as pairs of input id and typed
     * value text, such as a and NUMBER:21, so their count must be even.
     */
    private ProgramConfig program(String id, String... inputs) {
        ProgramConfig config = new ProgramConfig();
        config.id = id;
        config.path = program.toString();
        for (int i = 0; i < inputs.length; i += 2) {
            config.inputs.put(inputs[i], inputs[i + 1]);
        }
        return config;
    }

    private static Trigger trigger(String id, String programId, String type) {
        Trigger trigger = new Trigger();
        trigger.id = id;
        trigger.programId = programId;
        trigger.type = type;
        // Every trigger built here fires on a one-second interval, which is why the tests sleep
        // 1.5 s to let at least one interval pass.
        trigger.intervalMillis = 1000;
        return trigger;
    }

    /**
     * Sends a request with no body through a plain HttpClient, so the tests can check status codes
     * for methods the client class does not send.
     */
    private HttpResponse<String> http(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(client.getBaseUrl() + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Polls the full event list every 200 ms for up to 15 s, because triggers fire on the daemon's
     * own schedule. On timeout, the failure lists every message seen.
     */
    private void awaitEvent(String message) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            if (client.getEventsSince(0).stream().anyMatch(event -> event.message.equals(message))) {
                return;
            }
            Thread.sleep(200);
        }
        fail("No event " + message + " in " + client.getEventsSince(0).stream().map(event -> event.message).toList());
    }

    private boolean hasEvent(String message) throws Exception {
        return client.getEventsSince(0).stream().anyMatch(event -> event.message.equals(message));
    }

    private static String error(IOException exception) {
        return exception.getMessage();
    }

    @Test
    void daemonCommandServesAndSavesItsConfigOnSigterm() throws Exception {
        int port = freePort();
        Path config = folder.resolve("new/service-config.json");
        // Launches ServiceMain in a new JVM with the current class path. The config path lies in a
        // folder the test never creates, so reading the saved file below also shows that the
        // folder was created.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ServiceMain.class.getName(),
                "daemon", "--config", config.toString(), "--host", "127.0.0.1", "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(folder.resolve("daemon.log").toFile()).start();
        try {
            ServiceManagerClient started = new ServiceManagerClient();
            started.setBaseUrl("http://127.0.0.1:" + port);
            String health = null;
            // Polls health up to 100 times, 100 ms apart, while the child JVM starts; an
            // IOException means it is not listening yet.
            for (int i = 0; i < 100 && health == null; i++) {
                try {
                    health = started.checkHealth();
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            assertEquals("{\"status\":\"running\"}", health);
            started.addProgram(program("p1", "a", "NUMBER:21"));
        } finally {
            // Process.destroy asks for normal termination, and the daemon must answer it by saving
            // its config and logging its stop line.
            process.destroy();
        }
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        String output = Files.readString(folder.resolve("daemon.log"));
        assertTrue(output.contains("DHub daemon stopped."), output);
        ServiceConfig saved = new ServiceConfigStore(config).load();
        assertEquals(port, saved.port);
        assertEquals("p1", saved.programs.get(0).id);
        assertEquals(Map.of("a", "NUMBER:21"), saved.programs.get(0).inputs);
    }

    @Test
    void programsAreAddedRunReadAndDeleted() throws Exception {
        assertEquals("{\"status\":\"running\"}", client.checkHealth());
        // Health answers GET only; a POST gets 405.
        assertEquals(405, http("POST", "/health").statusCode());
        ServiceConfig config = client.addProgram(program("p1", "a", "NUMBER:21"));
        assertEquals(1, config.programs.size());
        assertTrue(http("GET", "/programs").body().contains("\"inputs\":{\"a\":\"NUMBER:21\"}"));

        ServiceManagerClient.RunResult result = client.runProgram("p1");
        // The run asks for up to 100000 steps and stops early once a full runtime pass produces no
        // actions.
        assertEquals(100000, result.requestedSteps);
        assertEquals("No actions produced for one full runtime pass", result.reason);
        // Across these tests, input a and result pair up as 21 to 42, 1 to 22, 22 to 43 and 5 to
        // 26: each result is a plus 21.
        assertEquals("NUMBER: 42", result.outputs.get("result").describe());
        assertEquals(42L, ((Number) client.getOutputs("p1").get("result").value).longValue());
        // The event line repeats the project name, the executed and requested steps, the action
        // count, the number of outputs and the stop reason.
        assertTrue(hasEvent("Program run: p1 | project=Demo | steps=" + result.executedSteps + "/100000 | actions="
                + result.actions + " | outputs=1 | reason=No actions produced for one full runtime pass"));

        ProgramConfig noPath = program("p2");
        noPath.path = "";
        // Errors reach the client as an IOException whose message holds the status and the JSON
        // error body.
        assertEquals("HTTP 400: {\"error\":\"Program path is required.\"}", error(assertThrows(IOException.class, () -> client.addProgram(noPath))));
        assertEquals("HTTP 400: {\"error\":\"Program not found: nothing\"}", error(assertThrows(IOException.class, () -> client.runProgram("nothing"))));
        assertEquals(405, http("GET", "/run/p1").statusCode());
        // p3 is accepted when it is added. The STRING value given for a Number input is refused
        // only when the program runs.
        ProgramConfig badInput = program("p3", "a", "STRING:x");
        client.addProgram(badInput);
        assertEquals("HTTP 400: {\"error\":\"Input a expects Number but got String.\"}", error(assertThrows(IOException.class, () -> client.runProgram("p3"))));

        // An id with a space, a slash and a plus reaches the daemon as it is.
        client.addProgram(program("p 1/a+b", "a", "NUMBER:1"));
        assertEquals(22L, ((Number) client.runProgram("p 1/a+b").outputs.get("result").value).longValue());
        assertEquals(22L, ((Number) client.getOutputs("p 1/a+b").get("result").value).longValue());
        // Delete returns the remaining config, with p1 and p3 in the order they were added.
        assertEquals(List.of("p1", "p3"), client.deleteProgram("p 1/a+b").programs.stream().map(p -> p.id).toList());

        client.addTrigger(trigger("t1", "p1", "TIMER"));
        // Deleting p1 also removes trigger t1, which points at it, and clears p1's stored outputs.
        config = client.deleteProgram("p1");
        assertEquals(List.of("p3"), config.programs.stream().map(p -> p.id).toList());
        assertTrue(config.triggers.isEmpty());
        assertTrue(client.getOutputs("p1").isEmpty());
    }

    @Test
    void programLinkPassesAnOutputIntoTheSecondProgram() throws Exception {
        client.addProgram(program("first", "a", "NUMBER:1"));
        client.addProgram(program("second", "a", "NUMBER:0"));
        ServiceConfig config = client.getConfig();
        ProgramLink link = new ProgramLink();
        link.sourceProgramId = "first";
        link.sourceOutputId = "result";
        link.targetProgramId = "second";
        link.targetInputId = "a";
        config.programLinks.add(link);
        // Links are set by sending back the whole config, and the daemon's answer holds the one
        // new link.
        assertEquals(1, client.updateConfig(config).programLinks.size());

        // first runs with a=1 and gives 22. The link then puts 22 into second's input a, which
        // yields 43.
        assertEquals(22L, ((Number) client.runProgram("first").outputs.get("result").value).longValue());
        assertTrue(hasEvent("Program link fired: first -> second."));
        assertEquals(43L, ((Number) client.getOutputs("second").get("result").value).longValue());

        // A link back to the source would run it again: the chain stops with a warning.
        ProgramLink back = new ProgramLink();
        back.sourceProgramId = "second";
        back.sourceOutputId = "result";
        back.targetProgramId = "first";
        back.targetInputId = "a";
        config.programLinks.add(back);
        client.updateConfig(config);
        client.runProgram("first");
        assertTrue(hasEvent("Program link skipped: second -> first | cycle detected."));
    }

    @Test
    void afterExecutionTriggerFromTheClientRunsTheSecondProgram() throws Exception {
        client.addProgram(program("first", "a", "NUMBER:1"));
        client.addProgram(program("second", "a", "NUMBER:5"));
        Trigger after = trigger("after", "second", "after_execution");
        after.afterProgramId = "first";
        // The lowercase trigger type is stored in upper case.
        assertEquals("AFTER_EXECUTION", client.addTrigger(after).triggers.get(0).type);
        Trigger missing = trigger("broken", "second", "AFTER_EXECUTION");
        assertEquals("HTTP 400: {\"error\":\"After execution trigger requires afterProgramId.\"}",
                error(assertThrows(IOException.class, () -> client.addTrigger(missing))));
        assertEquals("HTTP 400: {\"error\":\"Trigger programId is required.\"}",
                error(assertThrows(IOException.class, () -> client.addTrigger(trigger("t", "", "TIMER")))));

        // Running first fires the after trigger, which runs second with its own input of 5, giving
        // 26.
        client.runProgram("first");
        assertTrue(hasEvent("Trigger fired: after -> second."));
        assertEquals(26L, ((Number) client.getOutputs("second").get("result").value).longValue());
        assertTrue(client.deleteTrigger("after").triggers.isEmpty());
    }

    @Test
    void timerAndHotfolderTriggersFire() throws Exception {
        client.addProgram(program("p1", "a", "NUMBER:1"));
        client.addTrigger(trigger("tick", "p1", "TIMER"));
        Path inbox = Files.createDirectories(folder.resolve("inbox"));
        // old.txt exists before the hotfolder trigger is added, so the created condition is
        // expected to fire only for the file written later.
        Files.writeString(inbox.resolve("old.txt"), "old");
        Trigger hotfolder = trigger("inbox", "p1", "HOTFOLDER");
        hotfolder.hotfolder = inbox.toString();
        hotfolder.condition = "created";
        client.addTrigger(hotfolder);
        Path empty = Files.createDirectories(folder.resolve("empty"));
        // A hotfolder trigger with no condition, on an empty folder; it is expected to fire once
        // the first file appears there.
        Trigger first = trigger("empty", "p1", "HOTFOLDER");
        first.hotfolder = empty.toString();
        client.addTrigger(first);
        awaitEvent("Trigger fired: tick -> p1.");
        client.deleteTrigger("tick");
        // Waits past the one-second interval, so at least one trigger interval passes before the
        // new files appear.
        Thread.sleep(1500);
        Files.writeString(inbox.resolve("new.txt"), "new");
        Files.writeString(empty.resolve("first.txt"), "first");
        awaitEvent("Trigger fired: inbox -> p1.");
        awaitEvent("Trigger fired: empty -> p1.");
        // tick was deleted; the two hotfolder triggers remain in the order they were added.
        assertEquals(List.of("inbox", "empty"), client.getConfig().triggers.stream().map(t -> t.id).toList());
    }

    @Test
    void triggerConditionsDecideWhetherTheProgramRuns() throws Exception {
        client.addProgram(program("p1", "a", "NUMBER:1"));
        String missing = folder.resolve("missing").toString();
        // The missing path never exists, so not-exists fires and exists is skipped. An unknown
        // condition text is reported as unsupported, and ALWAYS in capitals is accepted.
        Map<String, String> conditions = Map.of("exists", "exists:" + missing, "absent", "not-exists:" + missing,
                "odd", "sometimes", "always", "ALWAYS");
        for (Map.Entry<String, String> entry : conditions.entrySet()) {
            Trigger trigger = trigger(entry.getKey(), "p1", "TIMER");
            trigger.condition = entry.getValue();
            client.addTrigger(trigger);
        }
        Path inbox = Files.createDirectories(folder.resolve("inbox"));
        Files.writeString(inbox.resolve("old.txt"), "old");
        // This trigger watches for deletions, but only a new file is written, so it is expected to
        // be skipped.
        Trigger deleted = trigger("deleted", "p1", "HOTFOLDER");
        deleted.hotfolder = inbox.toString();
        deleted.condition = "deleted";
        client.addTrigger(deleted);
        Thread.sleep(1500);
        Files.writeString(inbox.resolve("new.txt"), "new");

        awaitEvent("Trigger fired: absent -> p1.");
        awaitEvent("Trigger fired: always -> p1.");
        awaitEvent("Trigger skipped: exists | condition not matched.");
        awaitEvent("Unsupported trigger condition: sometimes");
        awaitEvent("Trigger skipped: deleted | condition not matched.");
        // The skipped events awaited above show that both triggers were evaluated; these checks
        // make sure none of those evaluations ran the program.
        assertFalse(hasEvent("Trigger fired: exists -> p1."));
        assertFalse(hasEvent("Trigger fired: deleted -> p1."));
    }
}
