/*
 * Checks the graph model around FlowGraph: project files written and read by ProjectFileCodec,
 * planning and stepping with PlanRunner, link rules with undo and redo, and how RuntimeEngine
 * treats a tile whose inputs are incomplete. Each test builds its graph through TileTestGraph,
 * then reads state back from the graph, the loaded copy or the run result.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.files.FileHandle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static de.elroren.dhub2.TileTestGraph.port;
import static org.junit.jupiter.api.Assertions.*;

class CoreModelTest {
    private final TileRegistry registry = new TileRegistry();

    @Test
    void projectSavesAndLoadsBack(@TempDir Path dir) {
        TileTestGraph net = new TileTestGraph();
        FlowGraph graph = net.graph;
        graph.setProjectInfo(graph.getProjectInfo().withName("Demo").withExecutedSteps(3));
        Tile constant = net.add("data.constant");
        Tile output = net.add("flow.output");
        Tile note = net.add("data.note");
        Tile nswitch = net.add("logic.n-switch-3");
        net.link(constant, "value", output, "value");
        graph.getLinks().get(0).addWaypoint(150, 60);
        assertTrue(graph.setExternalId(output, "result"));
        graph.setNote(note, "Remember", 300, 120);

        // The list value nests a map, a TypedValue carrying a date, and an inner list. The codec
        // must therefore keep maps and typed entries inside lists, not only top-level scalars.
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("count", 2L);
        inner.put("typed", new TypedValue(ValueType.DATE, LocalDate.of(2026, 1, 31)));
        List<Object> list = new ArrayList<>(List.of("a", inner, List.of(1L, true)));
        graph.setValue(constant, port(constant, "value", false), new TypedValue(ValueType.LIST, list));
        // Sets two inputs of the three-way switch in one call: a decimal with a trailing zero and
        // a date-time.
        net.set(nswitch, "value1", ValueType.DECIMAL, new BigDecimal("2.50"),
                "value2", ValueType.DATETIME, java.time.LocalDateTime.of(2026, 2, 1, 8, 30));

        FileHandle file = new FileHandle(dir.resolve("Demo.dhp").toFile());
        new ProjectFileCodec().save(graph, file);
        FlowGraph loaded = new FlowGraph();
        // Loading goes into an empty graph with a new registry, so every restored tile, link and
        // value must come from the file alone.
        new ProjectFileCodec().load(loaded, new TileRegistry(), file);

        assertEquals("Demo", loaded.getProjectInfo().getName());
        assertEquals(3, loaded.getProjectInfo().getExecutedSteps());
        assertEquals(4, loaded.getTiles().size());
        assertEquals(1, loaded.getLinks().size());
        Link back = loaded.getLinks().get(0);
        assertEquals(constant.getUid(), back.getSource().getUid());
        assertEquals(150f, back.getWaypoint(0).x);
        assertEquals("result", loaded.findTile(output.getUid()).getExternalId());
        assertEquals("Remember", loaded.findTile(note.getUid()).getNoteText());
        List<?> listBack = (List<?>) loaded.getPortValues().get(new PortKey(constant.getUid(), "value", PortDirection.OUTPUT)).getValue();
        assertEquals("a", listBack.get(0));
        Map<?, ?> innerBack = (Map<?, ?>) listBack.get(1);
        assertEquals(2L, innerBack.get("count"));
        assertEquals(LocalDate.of(2026, 1, 31), ((TypedValue) innerBack.get("typed")).getValue());
        assertEquals(List.of(1L, true), listBack.get(2));
        // BigDecimal.equals compares scale, so this passes only if 2.50 comes back with two
        // decimals and not as 2.5.
        assertEquals(new BigDecimal("2.50"), loaded.getPortValues().get(new PortKey(nswitch.getUid(), "value1", PortDirection.INPUT)).getValue());
        // A freshly loaded project must not count as modified.
        assertFalse(loaded.hasUnsavedChanges());
    }

    @Test
    void foreignFileIsRefused(@TempDir Path dir) throws Exception {
        File file = dir.resolve("other.dhp").toFile();
        // Valid JSON whose format marker is not a project's; load must refuse it with this exact
        // message instead of reading it.
        Files.writeString(file.toPath(), "{\"format\":\"Something else\"}");
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> new ProjectFileCodec().load(new FlowGraph(), registry, new FileHandle(file)));
        assertEquals("Not a DHub project file.", error.getMessage());
    }

    @Test
    void compactKeysLoadLikeFullKeys(@TempDir Path dir) throws Exception {
        File file = dir.resolve("compact.dhp").toFile();
        // A project written with short keys, plus one full-length portId key. The assertions tie
        // the short tile keys to the external id and the x position, and the link entry to one
        // waypoint. They also check that a NUMBER value stored as the text 7 loads as the Long 7.
        Files.writeString(file.toPath(), "{\"a\":\"DHub Project\",\"b\":1,\"c\":{\"a\":\"Old\"},"
                + "\"d\":[{\"a\":\"t1\",\"b\":\"data.constant\",\"c\":\"in1\",\"g\":5,\"h\":6},{\"a\":\"t2\",\"b\":\"flow.output\"}],"
                + "\"e\":[{\"c\":\"t1\",\"d\":\"value\",\"f\":\"t2\",\"g\":\"value\",\"i\":[{\"a\":1,\"b\":2}]}],"
                + "\"f\":[{\"b\":\"t1\",\"c\":\"OUTPUT\",\"d\":\"NUMBER\",\"e\":\"7\",\"portId\":\"value\"}]}");
        FlowGraph graph = new FlowGraph();
        new ProjectFileCodec().load(graph, registry, new FileHandle(file));
        assertEquals("Old", graph.getProjectInfo().getName());
        Tile constant = graph.findTile("t1");
        assertEquals("in1", constant.getExternalId());
        assertEquals(5f, constant.getPosX());
        assertEquals(1, graph.getLinks().get(0).getWaypointCount());
        assertEquals(7L, graph.getPortValues().get(new PortKey("t1", "value", PortDirection.OUTPUT)).getValue());
    }

    @Test
    void graphRunsInPlanOrderAndStepsAndResets() {
        TileTestGraph net = new TileTestGraph();
        FlowGraph graph = net.graph;
        Tile constant = net.add("data.constant");
        Tile output = net.add("flow.output");
        net.link(constant, "value", output, "value");
        graph.setValue(constant, port(constant, "value", false), new TypedValue(ValueType.NUMBER, 5L));

        // Two tiles and one link give a plan of two nodes and one step, and that step's log line
        // reports the one transferred value.
        RunResult result = new PlanRunner().execute(graph);
        assertEquals(2, result.getNodeCount());
        assertEquals(1, result.getStepCount());
        assertFalse(result.shouldStop());
        assertTrue(result.getLog().get(0).contains("transferred 1"));

        // Executing the one step moves the constant's 5 into the output tile, focuses the tile
        // whose step ran and counts one executed step. resetRun then drops the plan and sets the
        // count back to zero.
        graph.step();
        assertEquals(5L, net.in(output, "value").getValue());
        assertEquals(constant, graph.getFocusTile());
        assertEquals(1, graph.getProjectInfo().getExecutedSteps());
        graph.resetRun();
        assertFalse(graph.getPlanRunner().hasPlan());
        assertEquals(0, graph.getProjectInfo().getExecutedSteps());
    }

    @Test
    void cycleIsReportedAndEmptyGraphStops() {
        TileTestGraph net = new TileTestGraph();
        Tile a = net.add("flow.delay");
        Tile b = net.add("flow.delay");
        net.link(a, "value", b, "value");
        net.link(b, "value", a, "value");
        // The two delays feed each other, so no order exists; one exception message is expected
        // for each tile in the loop.
        new PlanRunner().execute(net.graph);
        assertEquals(2, net.graph.getMessages().stream().filter(m -> m.severity() == Severity.EXCEPTION
                && m.text().equals("Cycle detected near tile.")).count());

        FlowGraph empty = new FlowGraph();
        // Stepping a graph with no tiles ends at once with this message, and the graph is not left
        // running.
        empty.step();
        assertEquals("No executable steps", empty.getLastResult().getMessage());
        assertFalse(empty.isRunning());
    }

    @Test
    void linksAreCheckedAndCanBeUndone() {
        TileTestGraph net = new TileTestGraph();
        FlowGraph graph = net.graph;
        Tile delay = net.add("flow.delay");
        Tile add = net.add("math.add");
        // Connecting an input to an input is refused with null, and an output to an input gives a
        // link. The same connection a second time is refused as a duplicate, so undo has exactly
        // one link to remove.
        assertNull(graph.connect(delay, port(delay, "value", true), add, port(add, "a", true)));
        assertNotNull(graph.connect(delay, port(delay, "value", false), add, port(add, "a", true)));
        assertNull(graph.connect(delay, port(delay, "value", false), add, port(add, "a", true)));
        graph.undo();
        assertTrue(graph.getLinks().isEmpty());
        graph.redo();
        assertEquals(1, graph.getLinks().size());
    }

    @Test
    void tileWithMissingRequiredInputIsSkipped() {
        TileTestGraph net = new TileTestGraph();
        Tile delay = net.add("flow.delay");
        // A one-element array, so the lambda below can count runs while the variable stays
        // effectively final.
        int[] runs = {0};
        Map<PortKey, TypedValue> values = new HashMap<>();
        PortKey value = new PortKey(delay.getUid(), "value", PortDirection.INPUT);
        values.put(value, new TypedValue(ValueType.STRING, "x"));
        // Runs the engine directly on a hand-made plan of one node with no links. Only the value
        // input is set, so the steps input is missing and the node is not run.
        RuntimeEngine engine = new RuntimeEngine(List.of(new PlanNode(delay, context -> runs[0]++)), List.of(), values);
        engine.run(net.graph);
        assertEquals(0, runs[0]);
        engine.setValue(new PortKey(delay.getUid(), "steps", PortDirection.INPUT), new TypedValue(ValueType.NUMBER, 1L));
        engine.run(net.graph);
        assertEquals(1, runs[0]);
        // Once the node has run, the engine no longer holds its value input.
        assertNull(engine.getValue(value));
    }
}
