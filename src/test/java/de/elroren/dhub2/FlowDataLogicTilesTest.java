/*
 * Drives the flow, data, misc, logic and gate tiles pass by pass and checks what arrives where and
 * when. Each test builds its graph on a fresh TileTestGraph, since JUnit makes a new instance per
 * test method. Tests advance with net.run(n) or graph.step(), push values into input ports mid-run
 * through the plan runner's setValue, and read results either from a downstream input port or from
 * the "value" storage slot a data.display tile keeps. A value needs passes to cross each link, so
 * the pass counts given to run are sized to cover the hops being checked. Helpers build the
 * recurring pieces: a latch-driven counter, an n-switch with its display, and a separate graph for
 * timing the delay.
 */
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

    @Test
    void flowSendsByChannelTriggersAndEnds() {
        Tile input = net.add("flow.input");
        // flow.input has no input port to feed, so its first output port is set directly on the
        // graph.
        graph.setValue(input, input.getDefinition().getOutputPorts().get(0), new TypedValue(ValueType.STRING, "hello"));
        Tile send = net.add("flow.send");
        // send and receive pair up by external id: the receive tagged c1 gets the value, the one
        // tagged c2 stays empty.
        graph.setExternalId(send, "c1");
        net.link(input, "value", send, "value");
        Tile receive = net.add("flow.receive");
        graph.setExternalId(receive, "c1");
        Tile otherReceive = net.add("flow.receive");
        graph.setExternalId(otherReceive, "c2");
        Tile trigger = net.add("flow.trigger");
        // The trigger puts true on its "trigger" port when a value arrives and passes the value
        // itself on to the end tile.
        net.link(receive, "value", trigger, "value");
        Tile fired = net.add("flow.output");
        net.link(trigger, "trigger", fired, "value");
        Tile otherOutput = net.add("flow.output");
        net.link(otherReceive, "value", otherOutput, "value");
        Tile end = net.add("flow.end");
        net.link(trigger, "value", end, "value");

        // The end tile must stop the run within 20 passes.
        assertTrue(runUntilStopped(20));

        assertEquals("End reached", graph.getLastResult().getStopReason());
        assertEquals(true, net.in(fired, "value").getValue());
        assertNull(net.in(otherOutput, "value"));
        // The end tile logs the value it reached with, "hello", as a SUCCESS message.
        assertTrue(net.hasMessage(end, Severity.SUCCESS, "hello"));
    }

    @Test
    void dataCounterCountsAndResets() {
        Tile counter = countingChain();
        Tile display = net.add("data.display");
        net.link(counter, "count", display, "value");

        // After 20 passes the counter stands at 3 or more.
        net.run(20);
        long before = (Long) shown(display).getValue();
        assertTrue(before >= 3, "counted " + before);

        // Reset is set straight on the counter's input port, with no link, and takes effect within
        // the next 4 passes.
        graph.getPlanRunner().setValue(graph, new PortKey(counter.getUid(), "reset", PortDirection.INPUT), new TypedValue(ValueType.BOOLEAN, true));
        net.run(4);
        assertTrue((Long) shown(display).getValue() < before);
        long afterReset = (Long) shown(display).getValue();
        // Counting resumes after the reset, so reset does not latch the counter at zero.
        net.run(6);
        assertTrue((Long) shown(display).getValue() > afterReset);
    }

    @Test
    void miscTilesReadTheSystemAndLogSteps() {
        // Added with no links and no assertions; it only runs alongside the other tiles.
        net.add("data.process-inspector");
        // The loopback address needs no network, and the tile echoes it on its "address" port.
        Tile ping = net.add("data.ping", "target", ValueType.STRING, "127.0.0.1");
        Tile reachable = net.add("flow.output");
        net.link(ping, "success", reachable, "value");
        Tile address = net.add("data.display");
        net.link(ping, "address", address, "value");

        // The parameter list mixes a TypedValue and a plain String; the joined output below shows
        // both become arguments.
        Tile shell = net.add("data.shell", "command", ValueType.STRING, "echo", "parameters", ValueType.LIST,
                new LinkedList<>(List.of(new TypedValue(ValueType.STRING, "hello"), "world")));
        Tile shellOutput = net.add("data.display");
        net.link(shell, "output", shellOutput, "value");
        Tile shellSuccess = net.add("flow.output");
        net.link(shell, "success", shellSuccess, "value");

        Tile systemValue = net.add("data.system-value", "name", ValueType.STRING, "java.version");
        Tile javaVersion = net.add("data.display");
        net.link(systemValue, "value", javaVersion, "value");
        Tile info = net.add("data.system-info");
        Tile infoDisplay = net.add("data.display");
        net.link(info, "output", infoDisplay, "value");

        // Every source here is one hop from its display, and 4 passes are enough for each to
        // arrive.
        net.run(4);

        assertEquals(true, net.in(reachable, "value").getValue());
        assertEquals("127.0.0.1", shown(address).getValue());
        // trim drops the line break that echo appends.
        assertEquals("hello world", ((String) shown(shellOutput).getValue()).trim());
        assertEquals(true, net.in(shellSuccess, "value").getValue());
        assertEquals(System.getProperty("java.version"), shown(javaVersion).getValue());
        // system-info's display keeps its text in the "text" storage slot rather than "value".
        assertTrue(((String) graph.getPlanRunner().getStorageValue(infoDisplay.getUid(), "text")).contains("processors"));
        // The shell tile logs an INFO line tagged with its uid in square brackets.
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
        // With both inputs constant, toggle-in alternates between them, so only "A" and "B" ever
        // appear, in that order.
        Tile bothSet = net.add("logic.toggle-in", "a", ValueType.STRING, "A", "b", ValueType.STRING, "B");
        Tile bothSetDisplay = net.add("data.display");
        net.link(bothSet, "value", bothSetDisplay, "value");

        List<Object> seen = new ArrayList<>();
        List<Object> bothSeen = new ArrayList<>();
        List<Object> viaA = new ArrayList<>();
        // Stepped by hand so every pass is sampled; each list keeps distinct values in first-seen
        // order.
        for (int pass = 0; pass < 30; pass++) {
            graph.step();
            TypedValue a = net.in(toggleIn, "a");
            // Values on toggle-in's "a" input are the counts that toggle-out routed through "a".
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
        // The merged stream must read 1, 2, 3, … with no gap or swap, so alternating routes keep
        // the order.
        for (int i = 0; i < seen.size(); i++) {
            assertEquals((long) i + 1, seen.get(i));
        }
        assertTrue(viaA.size() >= 2, "via a " + viaA);
        // Every count through "a" is odd, so toggle-out sends the first value, 1, to "a" and then
        // alternates.
        viaA.forEach(value -> assertEquals(1L, (Long) value % 2));
        assertEquals(List.of("A", "B"), bothSeen);
    }

    @Test
    void constantPassesCloneDelayBufferAndGateToTheOutput() {
        // Trace: clone copies true to a and b; a goes through a 3-step delay and the buffer into
        // and.a, while b goes through not (false) and xor with true (true) into and.b, so and
        // yields true.
        Tile clone = net.add("data.clone");
        net.feed(clone, "value", ValueType.BOOLEAN, true);
        Tile delay = net.add("flow.delay", "steps", ValueType.NUMBER, 3L);
        net.link(clone, "a", delay, "value");
        Tile buffer = net.add("data.buffer");
        net.link(delay, "value", buffer, "value");
        Tile and = net.add("logic.and");
        net.link(buffer, "value", and, "a");
        Tile not = net.add("gate.not");
        net.link(clone, "b", not, "in");
        Tile xor = net.add("gate.xor", "b", ValueType.BOOLEAN, true);
        net.link(not, "out", xor, "a");
        net.link(xor, "result", and, "b");
        Tile output = net.add("flow.output");
        // The external id "result" marks this tile as a graph output, read back below through
        // getOutputValue.
        graph.setExternalId(output, "result");
        net.link(and, "result", output, "value");

        // The delay alone takes 6 passes (see delayHoldsTheValueForItsSteps), and 20 leaves room
        // for the remaining hops.
        net.run(20);

        assertEquals(true, net.in(output, "value").getValue());
        assertEquals(true, graph.getOutputValue(output, TileTestGraph.port(output, "value", true)).getValue());
    }

    @Test
    void delayHoldsTheValueForItsSteps() {
        // Routed into the delay, written, routed out: three passes; each step adds one.
        assertEquals(3, passesThroughDelay(0));
        assertEquals(6, passesThroughDelay(3));
    }

    @Test
    void latchKeepsTheFirstValueUntilCleared() {
        // Trace: the latch takes "first", ignores "second" while holding, then takes "third" once
        // cleared.
        Tile latch = net.add("data.latch");
        net.feed(latch, "value", ValueType.STRING, "first");
        Tile display = net.add("data.display");
        net.link(latch, "value", display, "value");
        PortKey latchValue = new PortKey(latch.getUid(), "value", PortDirection.INPUT);

        net.run(4);
        // Overwrites the latch's input directly, with no link in between.
        graph.getPlanRunner().setValue(graph, latchValue, new TypedValue(ValueType.STRING, "second"));
        net.run(4);
        assertEquals("first", shown(display).getValue());
        // The held value lives in the "value" storage slot as a TypedValue.
        assertEquals("first", ((TypedValue) graph.getPlanRunner().getStorageValue(latch.getUid(), "value")).getValue());

        graph.getPlanRunner().setValue(graph, latchValue, new TypedValue(ValueType.STRING, "third"));
        // A new value and clear set in the same step: after 4 passes the latch holds and shows the
        // new value.
        graph.getPlanRunner().setValue(graph, new PortKey(latch.getUid(), "clear", PortDirection.INPUT), new TypedValue(ValueType.BOOLEAN, true));
        net.run(4);
        assertEquals("third", shown(display).getValue());
    }

    @Test
    void sampleHoldSendsTheLastValueOnlyOnASignal() {
        Tile sampleHold = net.add("data.sample-hold");
        Tile display = net.add("data.display");
        net.link(sampleHold, "value", display, "value");
        PortKey value = new PortKey(sampleHold.getUid(), "value", PortDirection.INPUT);
        PortKey signal = new PortKey(sampleHold.getUid(), "signal", PortDirection.INPUT);

        graph.getPlanRunner().execute(graph);
        graph.getPlanRunner().setValue(graph, value, new TypedValue(ValueType.STRING, "old"));
        net.run(2);
        graph.getPlanRunner().setValue(graph, value, new TypedValue(ValueType.STRING, "new"));
        // A false signal sends nothing, so after 3 passes neither "old" nor "new" has reached the
        // display.
        graph.getPlanRunner().setValue(graph, signal, new TypedValue(ValueType.BOOLEAN, false));
        net.run(3);
        assertNull(shown(display));

        // A true signal sends the latest value, "new", never the earlier "old".
        graph.getPlanRunner().setValue(graph, signal, new TypedValue(ValueType.BOOLEAN, true));
        net.run(3);
        assertEquals("new", shown(display).getValue());
    }

    @Test
    void branchesSelectorAndSwitchRouteByTheirConditions() {
        // A false condition routes the value to the "false" output only.
        Tile branch = net.add("logic.branch", "condition", ValueType.BOOLEAN, false, "value", ValueType.STRING, "branched");
        Tile whenTrue = net.add("data.display");
        net.link(branch, "true", whenTrue, "value");
        Tile whenFalse = net.add("data.display");
        net.link(branch, "false", whenFalse, "value");

        // With nothing set, the static branch sends to "a" and leaves "b" empty.
        Tile staticBranch = net.add("logic.static-branch", "value", ValueType.STRING, "fixed");
        Tile toA = net.add("data.display");
        net.link(staticBranch, "a", toA, "value");
        Tile toB = net.add("data.display");
        net.link(staticBranch, "b", toB, "value");

        // select false picks "b".
        Tile selector = net.add("logic.selector", "select", ValueType.BOOLEAN, false, "a", ValueType.STRING, "a",
                "b", ValueType.STRING, "b");
        Tile selected = net.add("data.display");
        net.link(selector, "value", selected, "value");

        // A disabled switch drops its value: nothing reaches the display and its own input is
        // cleared as well.
        Tile off = net.add("logic.switch", "enabled", ValueType.BOOLEAN, false, "value", ValueType.STRING, "dropped");
        Tile afterSwitch = net.add("data.display");
        net.link(off, "value", afterSwitch, "value");

        net.run(4);

        assertNull(shown(whenTrue));
        assertEquals("branched", shown(whenFalse).getValue());
        assertEquals("fixed", shown(toA).getValue());
        assertNull(shown(toB));
        assertEquals("b", shown(selected).getValue());
        assertNull(shown(afterSwitch));
        assertNull(net.in(off, "value"));
    }

    @Test
    void bufferQueuesInArrivalOrder() {
        Tile counter = countingChain();
        Tile buffer = net.add("data.buffer");
        // The output holds one value until it is cleared, so counts pile up in the buffer
        // meanwhile.
        net.link(counter, "count", buffer, "value");
        Tile output = net.add("flow.output");
        net.link(buffer, "value", output, "value");

        net.run(16);
        // After 16 passes the backlog sits in the "queue" storage slot with 3 or more entries.
        List<?> queue = (List<?>) graph.getPlanRunner().getStorageValue(buffer.getUid(), "queue");
        assertTrue(queue.size() >= 3, "queue " + queue);

        PortKey outputValue = new PortKey(output.getUid(), "value", PortDirection.INPUT);
        // Each clearValue frees the output and, 2 passes later, the next queued count arrives: 1,
        // 2, 3, 4 in order, none lost.
        for (long expected = 1; expected <= 4; expected++) {
            assertEquals(expected, net.in(output, "value").getValue());
            graph.getPlanRunner().clearValue(graph, outputValue);
            net.run(2);
        }
    }

    @Test
    void flagChainCarriesTheBooleanThroughEveryFlag() {
        Tile first = net.add("logic.flag");
        net.feed(first, "set", ValueType.BOOLEAN, true);
        Tile second = net.add("logic.flag");
        // The first flag's state drives the second's set, so true has to travel through both
        // flags.
        net.link(first, "state", second, "set");
        Tile display = net.add("data.display");
        net.link(second, "state", display, "value");
        // This flag's set is a constant, not a linked value.
        Tile preset = net.add("logic.flag", "set", ValueType.BOOLEAN, true);
        Tile presetDisplay = net.add("data.display");
        net.link(preset, "state", presetDisplay, "value");

        net.run(4);

        assertEquals(true, graph.getPlanRunner().getStorageValue(first.getUid(), "flagValue"));
        assertEquals(true, graph.getPlanRunner().getStorageValue(second.getUid(), "flagValue"));
        assertEquals(true, shown(display).getValue());
        assertEquals(true, graph.getPlanRunner().getStorageValue(preset.getUid(), "flagValue"));
        assertEquals(true, shown(presetDisplay).getValue());
    }

    @Test
    void nSwitchPicksByIndexAndReportsAnIndexOutOfRange() {
        Tile inRange = nSwitch(2);
        // Index 4 is past the three value ports, so nothing is shown and an ERROR message names
        // the index.
        Tile outOfRange = nSwitch(4);

        net.run(4);

        assertEquals("two", shown(inRange).getValue());
        assertNull(shown(outOfRange));
        assertTrue(graph.getMessages().stream().anyMatch(message -> message.severity() == Severity.ERROR
                && message.text().contains("Index 4")));
        // The out-of-range error is only a message: the run result carries no message and the run
        // goes on.
        assertNull(graph.getLastResult().getMessage());
    }

    @Test
    void errorTriggerStopsTheRunOnAnException() {
        // min 10 above max 1 makes the tile throw; the exception is logged but, without an error
        // trigger, the run continues.
        Tile random = net.add("data.random-number", "min", ValueType.NUMBER, 10L, "max", ValueType.NUMBER, 1L);
        Tile display = net.add("data.display");
        net.link(random, "number", display, "value");

        net.run(2);
        assertNull(graph.getLastResult().getMessage());
        assertTrue(graph.getMessages().stream().anyMatch(message -> message.severity() == Severity.EXCEPTION));

        // With an error trigger in the graph, the same exception stops the run, and its stop
        // reason starts with "Error trigger: ".
        net.add("data.error-trigger");
        assertTrue(runUntilStopped(2));
        assertTrue(graph.getLastResult().getStopReason().startsWith("Error trigger: "));
    }

    @Test
    void closedValveHoldsTheValueUntilOpened() {
        Tile valve = net.add("logic.valve");
        net.feed(valve, "value", ValueType.STRING, "water");
        // By the timing in delayHoldsTheValueForItsSteps, a 6-step delay passes its value on at
        // pass 9: still closed after 6 passes, open by pass 12.
        Tile opener = net.add("flow.delay", "steps", ValueType.NUMBER, 6L);
        net.feed(opener, "value", ValueType.BOOLEAN, true);
        net.link(opener, "value", valve, "open");
        Tile display = net.add("data.display");
        net.link(valve, "value", display, "value");

        net.run(6);
        assertNull(shown(display));
        assertEquals("water", net.in(valve, "value").getValue());

        // The open input arrives through its link while the closed valve holds the value.
        net.run(6);
        assertEquals("water", shown(display).getValue());
    }

    /**
     * Returns the display rather than the switch, since the test checks only what reached it.
     */
    private Tile nSwitch(long index) {
        Tile nSwitch = net.add("logic.n-switch-3", "value1", ValueType.STRING, "one", "value2", ValueType.STRING, "two",
                "index", ValueType.NUMBER, index);
        Tile display = net.add("data.display");
        net.link(nSwitch, "value", display, "value");
        return display;
    }

    /**
     * A separate graph, so the pass count starts at zero and does not depend on net.
     */
    private int passesThroughDelay(long steps) {
        TileTestGraph own = new TileTestGraph();
        Tile delay = own.add("flow.delay", "steps", ValueType.NUMBER, steps);
        own.feed(delay, "value", ValueType.STRING, "x");
        Tile output = own.add("flow.output");
        own.link(delay, "value", output, "value");
        // Returns the first pass at which the output's input holds a value, and gives up after 20.
        for (int pass = 1; pass <= 20; pass++) {
            own.graph.step();
            if (own.in(output, "value") != null) {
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

    /**
     * Reads a display's "value" storage slot, which is null until something has arrived.
     */
    private TypedValue shown(Tile display) {
        return (TypedValue) graph.getPlanRunner().getStorageValue(display.getUid(), "value");
    }

    /**
     * True as soon as the last result asks to stop, false if that never happens within the given
     * passes.
     */
    private boolean runUntilStopped(int passes) {
        for (int pass = 0; pass < passes; pass++) {
            graph.step();
            if (graph.getLastResult().shouldStop()) {
                return true;
            }
        }
        return false;
    }
}
