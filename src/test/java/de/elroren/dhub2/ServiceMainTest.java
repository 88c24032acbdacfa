/*
 * Drives ServiceMain as a separate java process, always with the shared static temp folder as
 * working directory. A single @BeforeAll export writes Demo.dhr and Demo.jar before any test runs.
 * The helper ok expects exit code 0, and fails expects exit code 1 plus an "ERROR: " line with the
 * given text. Both pass the process output as the assertion message. The tests cover the info,
 * run, step, serve and get-output commands, the service jar's own options, and the parsing of
 * --input.
 */
package de.elroren.dhub2;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dhub-service command line on the demo program exported to Demo.dhr and Demo.jar.
 */
class ServiceMainTest {
    @TempDir
    static Path folder;

    /**
     * Exports once per class. The only test that writes into the folder afterwards is the extract
     * test, which writes out/x.dhr.
     */
    @BeforeAll
    static void exportDemo() {
        ServicePrograms.export(ServicePrograms.demoGraph(), folder, "Demo");
    }

    private static ServicePrograms.Run ok(String... args) throws Exception {
        ServicePrograms.Run run = ServicePrograms.serviceMain(folder, args);
        assertEquals(0, run.exitCode(), run.output());
        return run;
    }

    private static void fails(String message, String... args) throws Exception {
        ServicePrograms.Run run = ServicePrograms.serviceMain(folder, args);
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("ERROR: " + message), run.output());
    }

    @Test
    void infoListsInputsAndOutputsWithTypes() throws Exception {
        // The demo holds four tiles (input, constant, add, output) joined by three links. Only the
        // input tile has a type option, so the output is listed as ANY.
        String output = ok("info", "Demo.dhr").output();
        assertTrue(output.contains("Project: Demo"), output);
        assertTrue(output.contains("Tiles: 4"), output);
        assertTrue(output.contains("Connections: 3"), output);
        assertTrue(output.contains("Inputs: a: NUMBER"), output);
        assertTrue(output.contains("Outputs: result: ANY"), output);
    }

    @Test
    void runComputesTheResultFromDescriptorAndServiceJar() throws Exception {
        // The descriptor and the service jar must both give 21 + 21 = 42.
        for (String program : new String[]{"Demo.dhr", "Demo.jar"}) {
            String output = ok("run", program, "--input", "a=NUMBER:21").output();
            assertTrue(output.contains("Reason: No actions produced for one full runtime pass"), output);
            assertTrue(output.contains("  result = 42"), output);
        }
        // The --name=value form is accepted too; with --max-steps=1 the run stops after one step
        // and reports why.
        String limited = ok("run", "Demo.dhr", "--input=a=NUMBER:1", "--max-steps=1").output();
        assertTrue(limited.contains("Run executed: 1/1"), limited);
        assertTrue(limited.contains("Reason: Max steps reached"), limited);
    }

    @Test
    void stepExecutesOneStep() throws Exception {
        // After a single step two actions have run, but the sum has not yet reached the output, so
        // result is still null.
        String output = ok("step", "Demo.jar", "--input", "a=NUMBER:2").output();
        assertTrue(output.startsWith("Step executed: 1 | actions: 2 | messages: 0"), output);
        assertTrue(output.contains("  result = null"), output);
    }

    @Test
    void serveOnceRunsOneCycle() throws Exception {
        // Runs one serve cycle; as asserted, the printed interval is 1000 ms although 10 is
        // passed, and 1 + 21 gives 22.
        String output = ok("serve", "Demo.dhr", "--once", "--interval-ms", "10", "--input", "a=NUMBER:1").output();
        assertTrue(output.contains("Interval: 1000 ms"), output);
        assertTrue(output.contains("Run completed: project=Demo | steps="), output);
        assertTrue(output.contains("  result = 22"), output);
        assertTrue(output.contains("DHub service stopped."), output);
    }

    @Test
    void getOutputNamesTheOutput() throws Exception {
        // With no inputs the output still prints as "result = "; an unknown output id exits with
        // 1.
        assertTrue(ok("get-output", "Demo.jar", "--output", "result").output().startsWith("result = "));
        fails("Output not found: nothing", "get-output", "Demo.dhr", "--output", "nothing");
    }

    @Test
    void serviceJarPrintsItsManifestAndExtractsItsRuntime() throws Exception {
        // Runs the jar itself, so its manifest's Main-Class handles the arguments rather than
        // ServiceMain.
        ServicePrograms.Run manifest = ServicePrograms.java(folder, "-jar", "Demo.jar", "--print-manifest");
        assertEquals(0, manifest.exitCode(), manifest.output());
        assertTrue(manifest.output().contains("Main-Class: de.elroren.dhub2.service.ServiceJarMain"), manifest.output());
        assertTrue(manifest.output().contains("\"format\": \"DHub Service JAR\""), manifest.output());
        // The target path is relative to the working folder; the byte-for-byte comparison shows
        // that the jar carries the exact exported descriptor.
        ServicePrograms.Run extract = ServicePrograms.java(folder, "-jar", "Demo.jar", "--extract-runtime", "out/x.dhr");
        assertEquals(0, extract.exitCode(), extract.output());
        assertArrayEquals(Files.readAllBytes(folder.resolve("Demo.dhr")), Files.readAllBytes(folder.resolve("out/x.dhr")));
        // With no arguments the jar prints a text that begins with "DHub Service JAR".
        assertTrue(ServicePrograms.java(folder, "-jar", "Demo.jar").output().startsWith("DHub Service JAR"));
    }

    @Test
    void inputParsingRules() throws Exception {
        // An input with no "=", or with an empty id, is rejected before any type is checked.
        fails("Input must use id=TYPE:value.", "run", "Demo.dhr", "--input", "abc");
        fails("Input must use id=TYPE:value.", "run", "Demo.dhr", "--input", "=NUMBER:1");
        // The type is matched ignoring case; a later --input for the same id replaces the earlier.
        assertTrue(ok("run", "Demo.dhr", "--input", "a=STRING:x", "--input", "a=number:4").output().contains("result = 25"));
        // An unknown type prefix keeps the whole text as a STRING, which the NUMBER input refuses.
        fails("Input a expects Number but got String.", "run", "Demo.dhr", "--input", "a=http:x");
        // Only ids the program declares as inputs are accepted; the demo has only "a".
        fails("Input not found: b", "run", "Demo.dhr", "--input", "b=NUMBER:1");
        // An option given without its value is reported as unknown.
        fails("Unknown option: --max-steps", "run", "Demo.dhr", "--max-steps");
        fails("Unknown command: start", "start", "Demo.dhr");
    }
}
