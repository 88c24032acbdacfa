package de.elroren.dhub2;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Flow, Data, Misc, Logic and Logic Gates tiles, run through FlowGraph.step() as the editor
 * runs them.
 */
class FlowDataLogicTilesTest {
    private final TileTestGraph net = new TileTestGraph();
    private final FlowGraph graph = net.graph;

    // ---- one test per category ----

    @Test
    void flowSendsByChannelTriggersAndEnds() {
        Tile input = net.add("flow.input");
        graph.setValue(input, input.getDefinition().getOutputPorts().get(0), text("hello"));
        Tile send = net.add("flow.send");
        graph.setExternalId(send, "c1");
        net.link(input, "value", send, "value");
        Tile receive = net.add("flow.receive");
        graph.setExternalId(receive, "c1");
        Tile otherReceive = net.add("flow.receive");
        graph.setExternalId(otherReceive, "c2");
        Tile trigger = net.add("flow.trigger");
        net.link(receive, "value", trigger, "value");
        Tile fired = net.add("flow.output");
        net.link(trigger, "trigger", fired, "value");
        Tile otherOutput = net.add("flow.output");
        net.link(otherReceive, "value", otherOutput, "value");
        Tile end = net.add("flow.end");
        net.link(trigger, "value", end, "value");

        assertTrue(runUntilStopped(20));

        assertEquals("End reached", graph.getLastResult().getStopReason());
        assertEquals(true, input(fired, "value").getValue());
        assertNull(input(otherOutput, "value"));
        assertTrue(net.hasMessage(end, Severity.SUCCESS, "hello"));
    }

    @Test
    void dataCounterCountsAndResets() {
        Tile counter = countingChain();
        Tile display = net.add("data.display");
        net.link(counter, "count", display, "value");

        run(20);
        long before = (Long) shown(display).getValue();
        assertTrue(before >= 3, "counted " + before);

        graph.getPlanRunner().setValue(graph, new PortKey(counter, inPort(counter, "reset")), bool(true));
        run(4);
        assertTrue((Long) shown(display).getValue() < before);
        long afterReset = (Long) shown(display).getValue();
        run(6);
        assertTrue((Long) shown(display).getValue() > afterReset);
    }

    @Test
    void miscTilesReadTheSystemAndLogSteps() {
        net.add("data.process-inspector");
        Tile ping = net.add("data.ping");
        graph.setValue(ping, inPort(ping, "target"), text("127.0.0.1"));
        Tile reachable = net.add("flow.output");
        net.link(ping, "success", reachable, "value");
        Tile address = net.add("data.display");
        net.link(ping, "address", address, "value");

        Tile shell = net.add("data.shell");
        graph.setValue(shell, inPort(shell, "command"), text("echo"));
        graph.setValue(shell, inPort(shell, "parameters"), new TypedValue(ValueType.LIST,
                new LinkedList<>(List.of(text("hello"), "world"))));
        Tile shellOutput = net.add("data.display");
        net.link(shell, "output", shellOutput, "value");
        Tile shellSuccess = net.add("flow.output");
        net.link(shell, "success", shellSuccess, "value");

        Tile systemValue = net.add("data.system-value");
        graph.setValue(systemValue, inPort(systemValue, "name"), text("java.version"));
        Tile javaVersion = net.add("data.display");
        net.link(systemValue, "value", javaVersion, "value");
        Tile info = net.add("data.system-info");
        Tile infoDisplay = net.add("data.display");
        net.link(info, "output", infoDisplay, "value");

        run(4);

        assertEquals(true, input(reachable, "value").getValue());
        assertEquals("127.0.0.1", shown(address).getValue());
        assertEquals("hello world", ((String) shown(shellOutput).getValue()).trim());
        assertEquals(true, input(shellSuccess, "value").getValue());
        assertEquals(System.getProperty("java.version"), shown(javaVersion).getValue());
        assertTrue(((String) graph.getPlanRunner().getStorageValue(infoDisplay.getUid(), "text")).contains("processors"));
        assertTrue(graph.getMessages().stream().anyMatch(message -> message.severity() == Severity.INFO
                && message.text().contains("[" + shell.getUid() + "] executed action(s)")));
    }

    @Test
    void logicTogglesAlternateAndKeepTheOrder() {
        Tile counter = countingChain();
        Tile toggleOut = net.add("logic.toggle-out");
        net.link(counter, "count", toggleOut, "value");
        Tile toggleIn = net.add("logic.toggle-in");
        net.link(toggleOut, "a", toggleIn, "a");
        net.link(toggleOut, "b", toggleIn, "b");
        Tile display = net.add("data.display");
        net.link(toggleIn, "value", display, "value");
        Tile bothSet = net.add("logic.toggle-in");
        graph.setValue(bothSet, inPort(bothSet, "a"), text("A"));
        graph.setValue(bothSet, inPort(bothSet, "b"), text("B"));
        Tile bothSetDisplay = net.add("data.display");
        net.link(bothSet, "value", bothSetDisplay, "value");

        List<Object> seen = new ArrayList<>();
        List<Object> bothSeen = new ArrayList<>();
        List<Object> viaA = new ArrayList<>();
        for (int pass = 0; pass < 30; pass++) {
            graph.step();
            TypedValue a = input(toggleIn, "a");
            if (a != null && !viaA.contains(a.getValue())) {
                viaA.add(a.getValue());
            }
            TypedValue shown = shown(display);
            if (shown != null && !seen.contains(shown.getValue())) {
                seen.add(shown.getValue());
            }
            if (shown(bothSetDisplay) != null && !bothSeen.contains(shown(bothSetDisplay).getValue())) {
                bothSeen.add(shown(bothSetDisplay).getValue());
            }
        }

        assertTrue(seen.size() >= 4, "seen " + seen);
        for (int i = 0; i < seen.size(); i++) {
            assertEquals((long) i + 1, seen.get(i));
        }
        assertTrue(viaA.size() >= 2, "via a " + viaA);
        viaA.forEach(value -> assertEquals(1L, (Long) value % 2));
        assertEquals(List.of("A", "B"), bothSeen);
    }

    @Test
    void constantPassesCloneDelayBufferAndGateToTheOutput() {
        Tile clone = net.add("data.clone");
        net.feed(clone, "value", ValueType.BOOLEAN, true);
        Tile delay = net.add("flow.delay");
        graph.setValue(delay, inPort(delay, "steps"), number(3));
        net.link(clone, "a", delay, "value");
        Tile buffer = net.add("data.buffer");
        net.link(delay, "value", buffer, "value");
        Tile and = net.add("logic.and");
        net.link(buffer, "value", and, "a");
        Tile not = net.add("gate.not");
        net.link(clone, "b", not, "in");
        Tile xor = net.add("gate.xor");
        net.link(not, "out", xor, "a");
        net.link(xor, "result", and, "b");
        graph.setValue(xor, inPort(xor, "b"), bool(true));
        Tile output = net.add("flow.output");
        graph.setExternalId(output, "result");
        net.link(and, "result", output, "value");

        run(20);

        assertEquals(true, input(output, "value").getValue());
        assertEquals(true, graph.getOutputValue(output, inPort(output, "value")).getValue());
    }

    // ---- the rules ----

    @Test
    void delayHoldsTheValueForItsSteps() {
        // Routed into the delay, written, routed out: three passes; each step adds one.
        assertEquals(3, passesThroughDelay(0));
        assertEquals(6, passesThroughDelay(3));
    }

    @Test
    void latchKeepsTheFirstValueUntilCleared() {
        Tile latch = net.add("data.latch");
        net.feed(latch, "value", ValueType.STRING, "first");
        Tile display = net.add("data.display");
        net.link(latch, "value", display, "value");
        PortKey latchValue = new PortKey(latch, inPort(latch, "value"));

        run(4);
        graph.getPlanRunner().setValue(graph, latchValue, text("second"));
        run(4);
        assertEquals("first", shown(display).getValue());
        assertEquals("first", ((TypedValue) graph.getPlanRunner().getStorageValue(latch.getUid(), "value")).getValue());

        graph.getPlanRunner().setValue(graph, latchValue, text("third"));
        graph.getPlanRunner().setValue(graph, new PortKey(latch, inPort(latch, "clear")), bool(true));
        run(4);
        assertEquals("third", shown(display).getValue());
    }

    @Test
    void sampleHoldSendsTheLastValueOnlyOnASignal() {
        Tile sampleHold = net.add("data.sample-hold");
        Tile display = net.add("data.display");
        net.link(sampleHold, "value", display, "value");
        PortKey value = new PortKey(sampleHold, inPort(sampleHold, "value"));
        PortKey signal = new PortKey(sampleHold, inPort(sampleHold, "signal"));

        graph.getPlanRunner().execute(graph);
        graph.getPlanRunner().setValue(graph, value, text("old"));
        run(2);
        graph.getPlanRunner().setValue(graph, value, text("new"));
        graph.getPlanRunner().setValue(graph, signal, bool(false));
        run(3);
        assertNull(shown(display));

        graph.getPlanRunner().setValue(graph, signal, bool(true));
        run(3);
        assertEquals("new", shown(display).getValue());
    }

    @Test
    void branchesSelectorAndSwitchRouteByTheirConditions() {
        Tile branch = net.add("logic.branch");
        graph.setValue(branch, inPort(branch, "condition"), bool(false));
        graph.setValue(branch, inPort(branch, "value"), text("branched"));
        Tile whenTrue = net.add("data.display");
        net.link(branch, "true", whenTrue, "value");
        Tile whenFalse = net.add("data.display");
        net.link(branch, "false", whenFalse, "value");

        Tile staticBranch = net.add("logic.static-branch");
        graph.setValue(staticBranch, inPort(staticBranch, "value"), text("fixed"));
        Tile toA = net.add("data.display");
        net.link(staticBranch, "a", toA, "value");
        Tile toB = net.add("data.display");
        net.link(staticBranch, "b", toB, "value");

        Tile selector = net.add("logic.selector");
        graph.setValue(selector, inPort(selector, "select"), bool(false));
        graph.setValue(selector, inPort(selector, "a"), text("a"));
        graph.setValue(selector, inPort(selector, "b"), text("b"));
        Tile selected = net.add("data.display");
        net.link(selector, "value", selected, "value");

        Tile off = net.add("logic.switch");
        graph.setValue(off, inPort(off, "enabled"), bool(false));
        graph.setValue(off, inPort(off, "value"), text("dropped"));
        Tile afterSwitch = net.add("data.display");
        net.link(off, "value", afterSwitch, "value");

        run(4);

        assertNull(shown(whenTrue));
        assertEquals("branched", shown(whenFalse).getValue());
        assertEquals("fixed", shown(toA).getValue());
        assertNull(shown(toB));
        assertEquals("b", shown(selected).getValue());
        assertNull(shown(afterSwitch));
        assertNull(input(off, "value"));
    }

    @Test
    void bufferQueuesInArrivalOrder() {
        Tile counter = countingChain();
        Tile buffer = net.add("data.buffer");
        net.link(counter, "count", buffer, "value");
        Tile output = net.add("flow.output");
        net.link(buffer, "value", output, "value");

        run(16);
        List<?> queue = (List<?>) graph.getPlanRunner().getStorageValue(buffer.getUid(), "queue");
        assertTrue(queue.size() >= 3, "queue " + queue);

        PortKey outputValue = new PortKey(output, inPort(output, "value"));
        for (long expected = 1; expected <= 4; expected++) {
            assertEquals(expected, graph.getPlanRunner().getValue(outputValue).getValue());
            graph.getPlanRunner().clearValue(outputValue);
            run(2);
        }
    }

    @Test
    void flagChainCarriesTheBooleanThroughEveryFlag() {
        Tile first = net.add("logic.flag");
        net.feed(first, "set", ValueType.BOOLEAN, true);
        Tile second = net.add("logic.flag");
        net.link(first, "state", second, "set");
        Tile display = net.add("data.display");
        net.link(second, "state", display, "value");
        Tile preset = net.add("logic.flag");
        graph.setValue(preset, inPort(preset, "set"), bool(true));
        Tile presetDisplay = net.add("data.display");
        net.link(preset, "state", presetDisplay, "value");

        run(4);

        assertEquals(true, graph.getPlanRunner().getStorageValue(first.getUid(), "flagValue"));
        assertEquals(true, graph.getPlanRunner().getStorageValue(second.getUid(), "flagValue"));
        assertEquals(true, shown(display).getValue());
        assertEquals(true, graph.getPlanRunner().getStorageValue(preset.getUid(), "flagValue"));
        assertEquals(true, shown(presetDisplay).getValue());
    }

    @Test
    void nSwitchPicksByIndexAndReportsAnIndexOutOfRange() {
        Tile inRange = nSwitch(2);
        Tile outOfRange = nSwitch(4);

        run(4);

        assertEquals("two", shown(inRange).getValue());
        assertNull(shown(outOfRange));
        assertTrue(graph.getMessages().stream().anyMatch(message -> message.severity() == Severity.ERROR
                && message.text().contains("Index 4")));
        assertNull(graph.getLastResult().getMessage());
    }

    @Test
    void errorTriggerStopsTheRunOnAnException() {
        Tile random = net.add("data.random-number");
        graph.setValue(random, inPort(random, "min"), number(10));
        graph.setValue(random, inPort(random, "max"), number(1));
        Tile display = net.add("data.display");
        net.link(random, "number", display, "value");

        run(2);
        assertNull(graph.getLastResult().getMessage());
        assertTrue(graph.getMessages().stream().anyMatch(message -> message.severity() == Severity.EXCEPTION));

        net.add("data.error-trigger");
        assertTrue(runUntilStopped(2));
        assertTrue(graph.getLastResult().getStopReason().startsWith("Error trigger: "));
    }

    @Test
    void closedValveHoldsTheValueUntilOpened() {
        Tile valve = net.add("logic.valve");
        net.feed(valve, "value", ValueType.STRING, "water");
        Tile display = net.add("data.display");
        net.link(valve, "value", display, "value");

        run(6);
        assertNull(shown(display));
        assertEquals("water", input(valve, "value").getValue());

        graph.getPlanRunner().setValue(graph, new PortKey(valve, inPort(valve, "open")), bool(true));
        run(3);
        assertEquals("water", shown(display).getValue());
    }

    // ---- helpers ----

    private Tile nSwitch(long index) {
        Tile nSwitch = net.add("logic.n-switch-3");
        graph.setValue(nSwitch, inPort(nSwitch, "value1"), text("one"));
        graph.setValue(nSwitch, inPort(nSwitch, "value2"), text("two"));
        graph.setValue(nSwitch, inPort(nSwitch, "index"), number(index));
        Tile display = net.add("data.display");
        net.link(nSwitch, "value", display, "value");
        return display;
    }

    private int passesThroughDelay(long steps) {
        TileTestGraph own = new TileTestGraph();
        Tile delay = own.add("flow.delay");
        own.feed(delay, "value", ValueType.STRING, "x");
        own.graph.setValue(delay, inPort(delay, "steps"), number(steps));
        Tile output = own.add("flow.output");
        own.link(delay, "value", output, "value");
        for (int pass = 1; pass <= 20; pass++) {
            own.graph.step();
            if (own.graph.getPlanRunner().getValue(new PortKey(output, inPort(output, "value"))) != null) {
                return pass;
            }
        }
        throw new AssertionError("the delay never passed the value on");
    }

    /**
     * A latch repeating a value into a counter: the count goes up every other pass.
     */
    private Tile countingChain() {
        Tile latch = net.add("data.latch");
        net.feed(latch, "value", ValueType.STRING, "tick");
        Tile counter = net.add("data.counter");
        net.link(latch, "value", counter, "value");
        return counter;
    }

    private static Port inPort(Tile tile, String id) {
        return tile.getDefinition().getInputPorts().stream().filter(port -> port.getId().equals(id)).findFirst().orElseThrow();
    }

    private TypedValue input(Tile tile, String id) {
        return graph.getPlanRunner().getValue(new PortKey(tile, inPort(tile, id)));
    }

    private TypedValue shown(Tile display) {
        return (TypedValue) graph.getPlanRunner().getStorageValue(display.getUid(), "value");
    }

    private void run(int passes) {
        for (int pass = 0; pass < passes; pass++) {
            graph.step();
        }
    }

    private boolean runUntilStopped(int passes) {
        for (int pass = 0; pass < passes; pass++) {
            graph.step();
            if (graph.getLastResult().shouldStop()) {
                return true;
            }
        }
        return false;
    }

    private static TypedValue text(String value) {
        return new TypedValue(ValueType.STRING, value);
    }

    private static TypedValue number(long value) {
        return new TypedValue(ValueType.NUMBER, value);
    }

    private static TypedValue bool(boolean value) {
        return new TypedValue(ValueType.BOOLEAN, value);
    }
}
