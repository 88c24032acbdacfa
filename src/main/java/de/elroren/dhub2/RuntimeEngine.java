package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Represents the execution engine for a flow graph in the runtime system.
// Handles the execution of nodes, transferring values between nodes, and managing the execution state.
public class RuntimeEngine {
    private final List<PlanNode> planNodes;
    private final List<Link> connections;
    private final Map<PortKey, TypedValue> committed;
    private final Map<PortKey, TypedValue> values = new HashMap<>();
    private final Map<String, Map<String, Object>> nodeState = new HashMap<>();

    public RuntimeEngine(List<PlanNode> planNodes, List<Link> connections, Map<PortKey, TypedValue> initial) {
        this.planNodes = planNodes; // Store the ordered list of nodes
        this.connections = connections; // Store the connections between nodes
        // Cache the initial port values and seed the working value store
        committed = new HashMap<>(initial);
        values.putAll(initial);
    }

    public int getStepCount() { return planNodes.size(); } // Return the number of step nodes

    public TypedValue getValue(PortKey key) { return values.get(key); } // Return the current working value at the given port

    public void setValue(PortKey key, TypedValue value) {
        if (key != null && value != null) { // Only accept valid port/value combinations
            values.put(key, value); // Update the working value store
            committed.put(key, value); // Update the cached committed value
        }
    }

    public void removeValue(PortKey key) {
        values.remove(key); // Remove the port value from the working store
        committed.remove(key); // Remove the port value from the cached committed store
    }

    public void clearNodeState(String nodeId) { nodeState.remove(nodeId); } // Remove the block-internal state of the node

    public Object getStateEntry(String nodeId, String key) {
        Map<String, Object> entries = nodeState.get(nodeId); // Load block-internal state
        return entries == null ? null : entries.get(key); // Missing state yields no entry
    }

    public RunResult run(FlowGraph graph) {
        if (planNodes.isEmpty()) { // Report an error when the runtime has no executable steps
            graph.addMessage(Severity.ERROR, "Runtime has no executable steps.");
            return new RunResult(null, 0, 0, "No executable steps");
        }

        PlanNode executedStep = null; // Track the last node that executed actions
        int executedStepCount = 0; // Track how many nodes executed actions
        String stopReason = null; // Capture the first stop reason
        List<String> steps = new ArrayList<>();
        // Use a snapshot of the values taken before this pass for transfers and input collection.
        // Live runtime values keep updating immediately, but one tick must not chew through an entire loop-back chain.
        Map<PortKey, TypedValue> transferSource = new HashMap<>(values);

        // Nodes run in plan order, and each one sees only the snapshot taken before the pass. A
        // value produced by a later node in this pass therefore reaches an earlier node no sooner
        // than the next call to run.
        for (PlanNode node : planNodes) {
            // Let an upstream block hand off its data first so downstream receivers can see it in the same tick as the sender
            Map<PortKey, TypedValue> producedNow = gatherOutputs(node, transferSource); // Collect local outputs that may need immediate transport

            if (!producedNow.isEmpty()) {
                // Handle the outbound connections originating from this node before it examines its inputs inside the current tick
                int transferred = transferValues(producedNow, graph); // Transfer new outputs through the connection graph

                String graphStopReason = graph.getStopReason();
                if (graphStopReason != null) { // Stop once the graph reports a stop reason
                    stopReason = graphStopReason; // Remember the reason for the graph-level stop
                    break;
                }

                if (transferred > 0) {
                    executedStepCount++; // Count the internal connection hand-off as a runtime step
                    executedStep = node; // Treat the producing node as the current focus node
                    graph.setFocusTile(node.getTile()); // Mark the sender as currently executing while its outputs already become visible downstream
                    steps.add(node.getTile().getDisplayLabel() + " [" + node.getTile().getUid() + "] transferred " + transferred + " DTO(s)"); // Add transfer info to the run summary
                }

                // A regular node that just routed outputs skips its own execution for this pass. A
                // buffer node routes and then still runs, so it can emit its next queued item.
                if (!isBufferBlock(node)) { // Regular blocks wait until the new outputs have been routed
                    // Buffer blocks instead continue immediately in the same tick.
                    continue;
                }
            }

            // Inputs are read from the pre-pass snapshot. A value that an upstream node routed
            // earlier in this same pass is not visible here until the next run.
            Map<PortKey, TypedValue> inputValues = gatherInputs(node, transferSource); // Collect the values at the logical input ports
            if (shouldSkipStep(node, inputValues)) // A block whose required inputs have no value yet is not executed
                continue;

            // Create the execution context for this node and hand over the input values
            ExecutionContext context = new ExecutionContext(graph, node.getTile(), inputValues, values, nodeState.computeIfAbsent(node.getTile().getUid(), ignored -> new HashMap<>()));
            try {
                node.execute(context); // Execute the node and receive the actions it emitted
                // Non-retained inputs are consumed after a normal execution so the same value does
                // not trigger the node again. A finished context leaves its inputs in place.
                if (!context.isFinished()) clearStalePorts(node, inputValues); // Consume the inputs unless the context reports finished

                Map<PortKey, TypedValue> outputs = context.getOutputs(); // Read the node's emitted output values
                // Outputs go only into the working store, not into committed, so they can be
                // routed by a later pass.
                values.putAll(outputs); // Store the outputs in the central runtime store

                // Check whether the node executed at least one action
                if (context.getStepCount() > 0) {
                    executedStepCount++; // Count the node as having executed actions
                    executedStep = node; // Store the node as the most recently executed step
                    graph.setFocusTile(node.getTile()); // Mark the focus tile
                    steps.add(node.getTile().getDisplayLabel() + " [" + node.getTile().getUid() + "] executed action(s): " + context.getStepCount() + " | inputs: " + inputValues.size() + " | outputs: " + outputs.size()); // Add execution info to the run summary
                }

                if (context.getStopReason() != null) { // Keep the explicit stop reason provided by the node itself
                    stopReason = context.getStopReason(); // Store the concrete stop reason returned by the node
                    break;
                }
                String graphStopReason = graph.getStopReason();
                if (graphStopReason != null) { // Also record a graph-level stop reason
                    stopReason = graphStopReason; // Keep the graph reason for the step summary
                    break;
                }
            } catch (RuntimeException exception) { // A failing node must not silently terminate runtime processing.
                // Mark the failing node and report the formatted exception for it.
                executedStep = node; // Remember the failing node as the current execution focus
                executedStepCount++; // Count the failed attempt as an executed step for UI/summary purposes
                graph.setFocusTile(node.getTile()); // Mark the failing tile as focus
                steps.add(node.getTile().getDisplayLabel() + " [" + node.getTile().getUid() + "] threw exception"); // Add a concise failure line to the run summary
                graph.addTileMessage(node.getTile(), Severity.EXCEPTION, ExceptionFormatter.formatException("Runtime step", exception)); // Report the formatted exception for the failing tile
                String graphStopReason = graph.getStopReason();
                if (graphStopReason != null) { // Stop when the graph reports a stop reason
                    stopReason = graphStopReason; // Store the concrete stop reason for the step summary
                    break;
                }
            }
        }

        // The requested step count is fixed at 1 because one call covers a single tick. The
        // elapsed time is always reported as 0.
        return new RunResult(executedStep, 1, executedStepCount, planNodes.size(), stopReason, 0L, steps); // Bundle the final run data into a RunResult
    }

    private Map<PortKey, TypedValue> gatherInputs(PlanNode node, Map<PortKey, TypedValue> source) {
        Map<PortKey, TypedValue> result = new HashMap<>();

        for (Port port : node.getTile().getDefinition().getInputPorts()) { // Iterate over all declared input ports on the node
            PortKey key = new PortKey(node.getTile(), port); // Build the lookup key for this input port
            TypedValue value = source.get(key); // Fetch the current input value from the given store

            if (value != null)
                result.put(key, value); // Only add the port to the result map when a value exists
        }

        return result; // Return the collected inputs for this node
    }

    /**
     * The type-specific checks run in a fixed order, and the first one that matches decides the
     * outcome. A buffer with an empty queue, or a latch with no input, falls through to the
     * generic rule for required ports.
     */
    private boolean shouldSkipStep(PlanNode node, Map<PortKey, TypedValue> inputValues) {
        // Special blocks decide by their own inputs or state. Regular blocks keep the default rule:
        // if they declare inputs, every non-optional input must have produced data before the step starts.
        if (isCounterBlock(node))
            return !inputValues.containsKey(new PortKey(node.getTile().getUid(), "value", PortDirection.INPUT))
                    && !inputValues.containsKey(new PortKey(node.getTile().getUid(), "reset", PortDirection.INPUT));
        if (isBufferBlock(node) && hasQueuedItems(node))
            return false;
        if (isStreamBlock(node) && hasPendingItems(node))
            return false;
        if (isLatchBlock(node) && hasLatchInput(node, inputValues))
            return false;
        if (isSampleHoldBlock(node) && hasValueOrSignal(node, inputValues))
            return false;
        if (isToggleBlock(node))
            return !inputValues.containsKey(new PortKey(node.getTile().getUid(), selectedPort(node), PortDirection.INPUT));
        // N switches only run when their index input is present.
        if (isNSwitchBlock(node))
            return !inputValues.containsKey(new PortKey(node.getTile().getUid(), "index", PortDirection.INPUT));

        List<Port> inputPorts = node.getTile().getDefinition().getInputPorts();
        // Nodes with no declared inputs are sources and run on every pass.
        if (inputPorts.isEmpty())
            return false;

        for (Port port : inputPorts) {
            if (port.isOptional()) // Optional ports need no value
                continue;
            if (!inputValues.containsKey(new PortKey(node.getTile(), port)))
                return true;
        }

        return false;
    }

    private boolean hasQueuedItems(PlanNode node) {
        Map<String, Object> entries = nodeState.get(node.getTile().getUid()); // Load the buffer's internal queue state
        if (entries == null)
            return false; // A missing state means the queue has not been initialized yet

        Object queueObject = entries.get("queue"); // Read the raw queue entry from the node state
        return queueObject instanceof List<?> queue && !queue.isEmpty(); // Only non-empty queues are treated as runnable buffers
    }

    private boolean hasPendingItems(PlanNode node) {
        Map<String, Object> entries = nodeState.get(node.getTile().getUid());
        if (entries == null)
            return false;
        // Once either key exists, even with an empty list, pending is decided only by the
        // emptySent flag. This lets a stream send one final empty signal.
        if (entries.containsKey("items") || entries.containsKey("entries"))
            return !Boolean.TRUE.equals(entries.get("emptySent"));
        // This line is reached only when neither key is present, so both lookups yield null here
        // and the method returns false.
        Object items = entries.get("items");
        Object mapEntries = entries.get("entries");
        // Fall back to the list contents when neither stream has been initialized yet
        return items instanceof List<?> itemList && !itemList.isEmpty() || mapEntries instanceof List<?> entryList && !entryList.isEmpty();
    }

    private boolean hasLatchInput(PlanNode node, Map<PortKey, TypedValue> inputValues) {
        if (inputValues.containsKey(new PortKey(node.getTile().getUid(), "clear", PortDirection.INPUT)))
            return true;
        Map<String, Object> entries = nodeState.get(node.getTile().getUid());
        // A latch holding a stored TypedValue keeps running so it can re-emit that value without
        // new input.
        return entries != null && entries.get("value") instanceof TypedValue;
    }

    private boolean hasValueOrSignal(PlanNode node, Map<PortKey, TypedValue> inputValues) {
        return inputValues.containsKey(new PortKey(node.getTile().getUid(), "value", PortDirection.INPUT))
                || inputValues.containsKey(new PortKey(node.getTile().getUid(), "signal", PortDirection.INPUT));
    }

    private Map<PortKey, TypedValue> gatherOutputs(PlanNode node, Map<PortKey, TypedValue> source) {
        Map<PortKey, TypedValue> result = new HashMap<>();    // Map to hold output values
        for (Port port : node.getTile().getDefinition().getOutputPorts()) { // Iterate over output ports
            PortKey key = new PortKey(node.getTile(), port);    // Create key for the port
            TypedValue value = source.get(key);    // Retrieve value for the port
            if (value != null) result.put(key, value);
        }
        return result;
    }

    private int transferValues(Map<PortKey, TypedValue> sourceValues, FlowGraph graph) {
        Set<PortKey> transferredSources = new HashSet<>();
        Set<String> forwardedDelays = new HashSet<>();
        int transferredCount = 0; // Counter for successfully transferred values.

        // Links are tried in list order. A source with several links fans out, but a target
        // already holding a value refuses later arrivals in the same pass.
        for (Link link : connections) {
            PortKey sourcePort = new PortKey(link.getSource(), link.getSourceSocket());
            TypedValue sourceValue = sourceValues.get(sourcePort);
            // A delay block's value output is routed only while its steps input still holds a
            // value in the live store.
            if (sourceValue != null && (!isDelayOutput(link) || values.containsKey(new PortKey(link.getSource().getUid(), "steps", PortDirection.INPUT)))) {
                // Transfer the source value to the destination.
                int transferred = routeValue(link, sourceValue, graph, transferredSources, new HashSet<>());
                if (transferred > 0) {
                    transferredSources.add(sourcePort);    // Mark the source port as transferred.
                    if (isDelayOutput(link)) forwardedDelays.add(link.getSource().getUid());
                    transferredCount += transferred; // Increment the counter if successful.
                }
            }
        }

        // Source outputs that were delivered are cleared so they are not sent again on the next
        // pass. Outputs that no link accepted stay in place and are retried on later passes.
        for (PortKey sourcePort : transferredSources) { // Remove transferred values from both the working and cached value stores
            values.remove(sourcePort);
            committed.remove(sourcePort);
        }

        // Delay blocks whose value was passed on are reset.
        for (String delayId : forwardedDelays) {
            removeValue(new PortKey(delayId, "value", PortDirection.INPUT));
            removeValue(new PortKey(delayId, "steps", PortDirection.INPUT));
            removeValue(new PortKey(delayId, "value", PortDirection.OUTPUT));
        }
        return transferredCount; // Return the total transferred values.
    }

    private int routeValue(Link link, TypedValue value, FlowGraph graph, Set<PortKey> moved, Set<String> activeFlags) {
        if (!link.getTargetSocket().accepts(value.getType())) { // Reject values the target port does not accept.
            graph.addTileMessage(link.getTarget(), Severity.ERROR, "Rejected " + value.getType().getLabel() + " from "
                    + link.getSource().getDisplayLabel() + "." + link.getSourceSocket().getName() + ".");
            return 0;
        }
        if (isFlagSetter(link))
            return routeBoolean(link, value, graph, moved, new HashSet<>()); // A reached Flag-Set consumes the Boolean for the connected tile.

        // The first value to reach a port wins. Later values stay at their source until the port
        // is consumed.
        PortKey targetPort = new PortKey(link.getTarget(), link.getTargetSocket()); // Regular ports never overwrite an existing value in the same runtime pass.
        if (values.containsKey(targetPort)) return 0;
        values.put(targetPort, value); graph.markTransferred(link); return 1;
    }

    private int routeBoolean(Link link, TypedValue value, FlowGraph graph, Set<PortKey> moved, Set<String> activeFlags) {
        if (value == null || value.getType() != ValueType.BOOLEAN) return 0;
        // activeFlags is scoped to one chain from routeValue, so the same flag link is followed at
        // most once per chain, and a Set/Get loop ends here.
        if (!activeFlags.add(connectionKey(link))) return 0; // Cycles of Flag-Set/Flag-Get blocks stop here.
        // Non-Boolean raw values are read as text. For example, "1" and "true" become true, and
        // anything else becomes false.
        boolean state = toBoolean(value); nodeState.computeIfAbsent(link.getTarget().getUid(), ignored -> new HashMap<>()).put("flagValue", state); graph.markTransferred(link);
        Port statePort = findPort(link.getTarget(), "state"); if (statePort == null) return 1;
        // An optional state port that is not connected stops the chain after the flag is stored.
        // It still counts as one transfer.
        if (statePort.isOptional() && !graph.isConnected(link.getTarget(), statePort)) return 1;
        PortKey sourcePort = new PortKey(link.getTarget(), statePort); values.put(sourcePort, new TypedValue(ValueType.BOOLEAN, state));
        int transferred = 1, delivered = 0;
        for (Link next : connections) {
            if (next.getSource() != link.getTarget() || next.getSourceSocket() != statePort) continue;
            if (!next.getTargetSocket().accepts(ValueType.BOOLEAN)) { graph.addTileMessage(next.getTarget(), Severity.ERROR, "Rejected Boolean from " + next.getSource().getDisplayLabel() + "." + next.getSourceSocket().getName() + "."); continue; }
            if (isFlagSetter(next)) { int child = routeBoolean(next, value, graph, moved, activeFlags); if (child > 0) { transferred += child; delivered = 1; } continue; }
            PortKey target = new PortKey(next.getTarget(), next.getTargetSocket()); if (values.containsKey(target)) continue;
            values.put(target, value); graph.markTransferred(next); transferred++; delivered = 1;
        }
        // The flag's state output is queued for removal only when at least one downstream receiver
        // took the value.
        if (delivered != 0) moved.add(sourcePort); return transferred;
    }

    private boolean isFlagSetter(Link link) { return "logic.flag".equals(link.getTarget().getDefinition().getId()) && "set".equals(link.getTargetSocket().getId()); }

    private Port findPort(Tile tile, String identifier) { for (Port port : tile.getDefinition().getOutputPorts()) if (port.getId().equals(identifier)) return port; return null; }
    private String connectionKey(Link link) { return link.getSource().getUid() + ":" + link.getSourceSocket().getId() + "->" + link.getTarget().getUid() + ":" + link.getTargetSocket().getId(); }
    /**
     * A null value or null payload is treated as false.
     */
    private boolean toBoolean(TypedValue value) { if (value == null || value.getValue() == null) return false; Object raw = value.getValue(); if (raw instanceof Boolean b) return b; String text = String.valueOf(raw).trim(); return "1".equals(text) || Boolean.parseBoolean(text); }

    private boolean isDelayOutput(Link link) {
        return "flow.delay".equals(link.getSource().getDefinition().getId()) // Detect links leaving a delay block's value port
                && "value".equals(link.getSourceSocket().getId());
    }

    private boolean isBufferBlock(PlanNode node) {
        return "data.buffer".equals(node.getTile().getDefinition().getId());
    }

    private boolean isStreamBlock(PlanNode node) {
        String typeId = node.getTile().getDefinition().getId();
        return "collection.list-stream".equals(typeId) || "collection.map-stream".equals(typeId);
    }

    private boolean isCounterBlock(PlanNode node) {
        return "data.counter".equals(node.getTile().getDefinition().getId());
    }

    private boolean isLatchBlock(PlanNode node) {
        return "data.latch".equals(node.getTile().getDefinition().getId());
    }

    private boolean isSampleHoldBlock(PlanNode node) {
        return "data.sample-hold".equals(node.getTile().getDefinition().getId());
    }

    private boolean isToggleBlock(PlanNode node) {
        return "logic.toggle-in".equals(node.getTile().getDefinition().getId());
    }

    private boolean isNSwitchBlock(PlanNode node) {
        String type = node.getTile().getDefinition().getId();
        return "logic.n-switch-3".equals(type) || "logic.n-switch-6".equals(type) || "logic.n-switch-9".equals(type);
    }

    private String selectedPort(PlanNode node) {
        Map<String, Object> entries = nodeState.get(node.getTile().getUid());
        // The toggle reads a when no state exists or readA is not a Boolean, and reads b only when
        // readA is false.
        return entries == null || !(entries.get("readA") instanceof Boolean readA) || readA ? "a" : "b";
    }

    private void clearStalePorts(PlanNode node, Map<PortKey, TypedValue> inputs) {
        inputs.keySet().forEach(key -> {
            Port port = findBlockPort(node, key.getPortId());
            // Ports not declared on the block are always removed. Declared ports survive only when
            // marked retained.
            if (port == null || !port.isRetained()) {
                values.remove(key);
                committed.remove(key);
            }
        });
    }

    private Port findBlockPort(PlanNode node, String identifier) {
        for (Port port : node.getTile().getDefinition().getInputPorts()) {
            if (port.getId().equals(identifier))
                return port;
        }
        return null;
    }
}
