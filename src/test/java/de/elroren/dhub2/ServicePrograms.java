/*
 * Builds the demo flow in code and writes it with the runtime and service-jar exporters. The jar
 * exporter reads the .dhr file and the summary that the runtime export just produced, so export
 * always writes the descriptor first. The java method starts the JVM that runs the tests, with the
 * same class path, in a given working folder. It reads the merged output to the end, then waits up
 * to 60 seconds. serviceMain puts ServiceMain's class name ahead of the arguments, so the child
 * process runs that main method.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: builds the demo program (input "a" plus a constant 21 into math.add, sum to output
 * "result"), exports it with the project's own exporters, and runs java processes.
 */
final class ServicePrograms {
    /**
     * Static helpers only; no instances.
     */
    private ServicePrograms() {
    }

    /**
     * Ports are picked by index: input output 0 goes to add input 0, constant output 0 to add
     * input 1, and add output 0 to output input 0. The positions only place the tiles on the
     * canvas.
     */
    static FlowGraph demoGraph() {
        TileRegistry registry = new TileRegistry();
        FlowGraph graph = new FlowGraph();
        graph.setProjectInfo(graph.getProjectInfo().withName("Demo"));
        Tile input = graph.addTile(registry.findTile("flow.input"), 0, 0);
        Tile constant = graph.addTile(registry.findTile("data.constant"), 0, 120);
        Tile add = graph.addTile(registry.findTile("math.add"), 200, 0);
        Tile output = graph.addTile(registry.findTile("flow.output"), 400, 0);
        // The external ids make these two tiles the program's input "a" and output "result" in the
        // exported interface.
        graph.setExternalId(input, "a");
        graph.setExternalId(output, "result");
        // Types input "a" as NUMBER, so the service refuses values of other types.
        graph.setOptions(input, Map.of(PortTypes.TYPE_ATTRIBUTE, "NUMBER"));
        Port constantValue = constant.getDefinition().getOutputPorts().get(0);
        // The constant keeps 21 on its output port, so each result is the input plus 21.
        graph.setValue(constant, constantValue, new TypedValue(ValueType.NUMBER, 21L));
        graph.connect(input, input.getDefinition().getOutputPorts().get(0), add, add.getDefinition().getInputPorts().get(0));
        graph.connect(constant, constantValue, add, add.getDefinition().getInputPorts().get(1));
        graph.connect(add, add.getDefinition().getOutputPorts().get(0), output, output.getDefinition().getInputPorts().get(0));
        return graph;
    }

    /**
     * Writes name.dhr and name.jar into the folder and returns the .dhr path.
     */
    static Path export(FlowGraph graph, Path folder, String name) {
        FileHandle runtime = new FileHandle(folder.resolve(name + ".dhr").toFile());
        // The summary returned here is passed to the jar exporter, which packs the .dhr written
        // just before.
        RuntimeExporter.ExportSummary summary = new RuntimeExporter().exportRuntime(graph, runtime);
        new ServiceJarExporter().exportServiceJar(graph, runtime, new FileHandle(folder.resolve(name + ".jar").toFile()), summary);
        return runtime.file().toPath();
    }

    record Run(int exitCode, String output) {
    }

    /**
     * Runs java with the test class path and the given arguments; stdout and stderr are merged.
     */
    static Run java(Path workDir, String... args) throws IOException, InterruptedException {
        // Uses the running JVM's binary and class path, so the child process sees the same classes
        // as the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(args));
        // stderr is merged into stdout; the working folder is the base for relative paths such as
        // out/x.dhr.
        Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads until the process closes its output, so a full pipe cannot block the child before
        // waitFor.
        try (InputStream stream = process.getInputStream()) {
            stream.transferTo(output);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // The combined output is decoded as UTF-8.
        return new Run(process.exitValue(), output.toString(StandardCharsets.UTF_8));
    }

    static Run serviceMain(Path workDir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(ServiceMain.class.getName()));
        command.addAll(List.of(args));
        return java(workDir, command.toArray(new String[0]));
    }
}
