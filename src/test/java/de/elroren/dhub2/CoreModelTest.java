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

import static org.junit.jupiter.api.Assertions.*;

class CoreModelTest {
    private final TileRegistry registry = new TileRegistry();

    private static Port in(Tile tile, String id) {
        return tile.getDefinition().getInputPorts().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
    }

    private static Port out(Tile tile, String id) {
        return tile.getDefinition().getOutputPorts().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void projectSavesAndLoadsBack(@TempDir Path dir) {
        FlowGraph graph = new FlowGraph();
        graph.setProjectInfo(graph.getProjectInfo().withName("Demo"));
        Tile constant = graph.addTile(registry.findTile("data.constant"), 10, 20);
        Tile output = graph.addTile(registry.findTile("flow.output"), 300, 40);
        Tile note = graph.addTile(registry.findTile("data.note"), 50, 400);
        Tile nswitch = graph.addTile(registry.findTile("logic.n-switch-3"), 100, 200);
        Link link = graph.connect(constant, out(constant, "value"), output, in(output, "value"));
        link.addWaypoint(150, 60);
        assertTrue(graph.setExternalId(output, "result"));
        graph.setNote(note, "Remember", 300, 120);

        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("count", 2L);
        inner.put("typed", new TypedValue(ValueType.DATE, LocalDate.of(2026, 1, 31)));
        List<Object> list = new ArrayList<>(List.of("a", inner, List.of(1L, true)));
        graph.setValue(constant, out(constant, "value"), new TypedValue(ValueType.LIST, list));
        graph.setValue(nswitch, in(nswitch, "value1"), new TypedValue(ValueType.DECIMAL, new BigDecimal("2.50")));
        graph.setValue(nswitch, in(nswitch, "value2"), new TypedValue(ValueType.DATETIME, java.time.LocalDateTime.of(2026, 2, 1, 8, 30)));

        FileHandle file = new FileHandle(dir.resolve("Demo.dhp").toFile());
        new ProjectFileCodec().save(graph, file);
        FlowGraph loaded = new FlowGraph();
        new ProjectFileCodec().load(loaded, new TileRegistry(), file);

        assertEquals("Demo", loaded.getProjectInfo().getName());
        assertEquals(4, loaded.getTiles().size());
        assertEquals(1, loaded.getLinks().size());
        Link back = loaded.getLinks().get(0);
        assertEquals(constant.getUid(), back.getSource().getUid());
        assertEquals(150f, back.getWaypoint(0).x);
        assertEquals("result", loaded.findTile(output.getUid()).getExternalId());
        assertEquals("Remember", loaded.findTile(note.getUid()).getNoteText());
        Tile constantBack = loaded.findTile(constant.getUid());
        List<?> listBack = (List<?>) loaded.getPortValues().get(new PortKey(constantBack, out(constantBack, "value"))).getValue();
        assertEquals("a", listBack.get(0));
        Map<?, ?> innerBack = (Map<?, ?>) listBack.get(1);
        assertEquals(2L, innerBack.get("count"));
        assertEquals(LocalDate.of(2026, 1, 31), ((TypedValue) innerBack.get("typed")).getValue());
        assertEquals(List.of(1L, true), listBack.get(2));
        Tile switchBack = loaded.findTile(nswitch.getUid());
        assertEquals(new BigDecimal("2.50"), loaded.getPortValues().get(new PortKey(switchBack, in(switchBack, "value1"))).getValue());
        assertFalse(loaded.hasUnsavedChanges());
    }

    @Test
    void foreignFileIsRefused(@TempDir Path dir) throws Exception {
        File file = dir.resolve("other.dhp").toFile();
        Files.writeString(file.toPath(), "{\"format\":\"Something else\"}");
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> new ProjectFileCodec().load(new FlowGraph(), registry, new FileHandle(file)));
        assertEquals("Not a DHub project file.", error.getMessage());
    }

    @Test
    void compactKeysLoadLikeFullKeys(@TempDir Path dir) throws Exception {
        File file = dir.resolve("compact.dhp").toFile();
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
        FlowGraph graph = new FlowGraph();
        Tile constant = graph.addTile(registry.findTile("data.constant"), 0, 0);
        Tile output = graph.addTile(registry.findTile("flow.output"), 200, 0);
        graph.connect(constant, out(constant, "value"), output, in(output, "value"));
        graph.setValue(constant, out(constant, "value"), new TypedValue(ValueType.NUMBER, 5L));

        RunResult result = new PlanRunner().execute(graph);
        assertEquals(2, result.getNodeCount());
        assertEquals(1, result.getStepCount());
        assertFalse(result.shouldStop());
        assertTrue(result.getLog().get(0).contains("transferred 1"));

        graph.step();
        assertEquals(5L, graph.getPlanRunner().getValue(new PortKey(output, in(output, "value"))).getValue());
        assertEquals(constant, graph.getFocusTile());
        assertEquals(1, graph.getProjectInfo().getExecutedSteps());
        graph.resetRun();
        assertFalse(graph.getPlanRunner().hasPlan());
        assertEquals(0, graph.getProjectInfo().getExecutedSteps());
    }

    @Test
    void cycleIsReportedAndEmptyGraphStops() {
        FlowGraph graph = new FlowGraph();
        Tile a = graph.addTile(registry.findTile("flow.delay"), 0, 0);
        Tile b = graph.addTile(registry.findTile("flow.delay"), 100, 0);
        graph.connect(a, out(a, "value"), b, in(b, "value"));
        graph.connect(b, out(b, "value"), a, in(a, "value"));
        new PlanRunner().execute(graph);
        assertEquals(2, graph.getMessages().stream().filter(m -> m.severity() == Severity.EXCEPTION
                && m.text().equals("Cycle detected near tile.")).count());

        FlowGraph empty = new FlowGraph();
        empty.step();
        assertEquals("No executable steps", empty.getLastResult().getMessage());
        assertFalse(empty.isRunning());
    }

    @Test
    void linksAreCheckedAndCanBeUndone() {
        FlowGraph graph = new FlowGraph();
        Tile delay = graph.addTile(registry.findTile("flow.delay"), 0, 0);
        Tile add = graph.addTile(registry.findTile("math.add"), 0, 0);
        assertNull(graph.connect(delay, in(delay, "value"), add, in(add, "a")));
        assertNotNull(graph.connect(delay, out(delay, "value"), add, in(add, "a")));
        assertNull(graph.connect(delay, out(delay, "value"), add, in(add, "a")));
        graph.undo();
        assertTrue(graph.getLinks().isEmpty());
        graph.redo();
        assertEquals(1, graph.getLinks().size());
    }

    @Test
    void tileWithMissingRequiredInputIsSkipped() {
        FlowGraph graph = new FlowGraph();
        Tile delay = graph.addTile(registry.findTile("flow.delay"), 0, 0);
        int[] runs = {0};
        Map<PortKey, TypedValue> values = new HashMap<>();
        values.put(new PortKey(delay, in(delay, "value")), new TypedValue(ValueType.STRING, "x"));
        RuntimeEngine engine = new RuntimeEngine(List.of(new PlanNode(delay, context -> runs[0]++)), List.of(), values);
        engine.run(graph);
        assertEquals(0, runs[0]);
        engine.setValue(new PortKey(delay, in(delay, "steps")), new TypedValue(ValueType.NUMBER, 1L));
        engine.run(graph);
        assertEquals(1, runs[0]);
        assertNull(engine.getValue(new PortKey(delay, in(delay, "value"))));
    }
}
