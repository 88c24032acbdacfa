/*
 * Exports the demo program into a per-test temp folder, then checks how it reads back. One path
 * loads the descriptor into a fresh FlowGraph and compares tiles, links and port values, flattened
 * to strings by the describe helpers. Another loads it into a ServiceRuntime, sets inputs, runs it
 * and reads the outputs. The last test checks the messages given for files that hold no runtime,
 * and for a jar export whose descriptor is absent.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import de.elroren.dhub2.serviceapi.ServiceValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Export round trip and the rules of ServiceRuntime on exported programs.
 */
class ServiceRuntimeTest {
    @TempDir
    Path folder;

    /**
     * Puts uid, definition id, external id, port uids, attributes and position into one string, so
     * a change to any of them after the reload fails the list comparison.
     */
    private static String describe(Tile tile) {
        return tile.getUid() + " " + tile.getDefinition().getId() + " " + tile.getExternalId() + " " + tile.getPortUids()
                + " " + tile.getAttributes() + " " + tile.getPosX() + "," + tile.getPosY();
    }

    /**
     * A link is written as source port uid, an arrow, then target port uid, which also fixes the
     * socket on each side.
     */
    private static String describe(Link link) {
        return link.getSource().getPortUid(link.getSourceSocket()) + "->" + link.getTarget().getPortUid(link.getTargetSocket());
    }

    @Test
    void exportedDescriptorLoadsBackWithTheSameTilesLinksAndValues() {
        FlowGraph graph = ServicePrograms.demoGraph();
        // A non-default step limit, so the comparison shows it survives the round trip.
        graph.setMaxSteps(77);
        Tile output = graph.getTiles().stream().filter(Tile::isFlowOutput).findFirst().orElseThrow();
        // Typing the output makes its interface entry read NUMBER instead of ANY.
        graph.setOptions(output, Map.of(PortTypes.TYPE_ATTRIBUTE, "NUMBER"));
        Path runtime = ServicePrograms.export(graph, folder, "Demo");
        JsonValue interfaces = new JsonReader().parse(new FileHandle(runtime.toFile())).get("interfaces");
        // The last entry of the descriptor's interfaces array is the output.
        JsonValue result = interfaces.get(interfaces.size - 1);
        assertEquals("OUTPUT result NUMBER", result.getString("kind") + " " + result.getString("id") + " " + result.getString("type"));
        FlowGraph loaded = new FlowGraph();
        // Loads into an empty graph with a fresh registry, so nothing carries over from the source
        // graph.
        new RuntimeDescriptorLoader().load(loaded, new TileRegistry(), new FileHandle(runtime.toFile()));
        assertEquals("Demo", loaded.getProjectInfo().getName());
        assertEquals(77, loaded.getMaxSteps());
        assertEquals(graph.getTiles().stream().map(ServiceRuntimeTest::describe).toList(),
                loaded.getTiles().stream().map(ServiceRuntimeTest::describe).toList());
        assertEquals(graph.getLinks().stream().map(ServiceRuntimeTest::describe).toList(),
                loaded.getLinks().stream().map(ServiceRuntimeTest::describe).toList());
        // Port values are compared through their string form.
        assertEquals(graph.getPortValues().toString(), loaded.getPortValues().toString());
    }

    @Test
    void aConstantWithAnIdIsAnInputAndLoadDropsEarlierInputs() {
        FlowGraph graph = ServicePrograms.demoGraph();
        Tile constant = graph.getTiles().stream().filter(Tile::isConstant).findFirst().orElseThrow();
        // Giving the constant the external id "b" turns it into a second program input, after "a".
        graph.setExternalId(constant, "b");
        Path runtime = ServicePrograms.export(graph, folder, "Demo");
        ServiceRuntime service = new ServiceRuntime();
        assertEquals(List.of("a", "b"), service.load(runtime).getInputIds());
        service.setInput("a", new ServiceValue("NUMBER", "1"));
        // The type name matches in lower case too; b = 100 replaces the constant's 21, so 1 + 100
        // = 101.
        service.setInput("b", new ServiceValue("number", "100"));
        service.run(0);
        assertEquals(101L, service.getOutput("result").getValue());

        service.load(runtime);
        service.setInput("b", new ServiceValue("NUMBER", "100"));
        service.run(0);
        // Input a was set before the reload and is gone, so the sum never forms.
        assertNull(service.getOutput("result"));
    }

    @Test
    void loadRefusesFilesThatHoldNoRuntime() throws Exception {
        // A valid jar with only a manifest and no runtime entry.
        Path jar = folder.resolve("Empty.jar");
        new JarOutputStream(new FileOutputStream(jar.toFile()), new Manifest()).close();
        ServiceRuntime service = new ServiceRuntime();
        assertEquals("Service JAR does not contain dhub2/runtime.dhr.",
                assertThrows(IllegalArgumentException.class, () -> service.load(jar)).getMessage());
        // JSON whose format is a project, not a runtime, is refused by its format field.
        Path notRuntime = Files.writeString(folder.resolve("Other.dhr"), "{\"format\":\"DHub Project\"}");
        assertEquals("Not a DHub runtime descriptor.",
                assertThrows(IllegalArgumentException.class, () -> service.load(notRuntime)).getMessage());
        FlowGraph graph = ServicePrograms.demoGraph();
        // The descriptor file does not exist and the summary is null; the jar export fails with an
        // IllegalArgumentException.
        FileHandle missing = new FileHandle(folder.resolve("Missing.dhr").toFile());
        assertEquals("Runtime export file is missing.", assertThrows(IllegalArgumentException.class,
                () -> new ServiceJarExporter().exportServiceJar(graph, missing, new FileHandle(folder.resolve("X.jar").toFile()), null)).getMessage());
    }
}
