/*
 * Runs a flow graph through a cached RuntimeEngine plan, rebuilding it with TopologicalSorter only
 * when a text signature of tiles, links and stored port values has changed. execute wraps each run
 * in beginRun and endRun, calling endRun in finally even when building or running throws. It
 * refreshes the plan, then either reports the graph's run blocker or runs the plan and re-wraps
 * its result with the total elapsed time. The value and state accessors forward to the current
 * plan, and return null or do nothing before the first build or after reset.
 */
package de.elroren.dhub2;

public class PlanRunner {
    private final TopologicalSorter planner;
    private RuntimeEngine plan;
    /**
     * Empty until the first build; reset restores it and clears the plan, so the next execute
     * always rebuilds.
     */
    private String signature = "";

    public PlanRunner() {
        this.planner = new TopologicalSorter(new TileNodeFactory());
    }

    public RunResult execute(FlowGraph project) {
        long start = System.nanoTime();
        project.beginRun();
        try {
            // The plan is built or refreshed before the blocker check, so a blocked run still
            // reports the plan's step count as its node count.
            ensurePlan(project);
            String blocker = project.getRunBlocker();
            if (blocker != null) {
                long duration = System.nanoTime() - start;
                int nodeCount = plan == null ? 0 : plan.getStepCount();
                // A blocked run reports no last node, zero executed tiles and zero steps, with the
                // blocker text as its message.
                return new RunResult(null, 0, 0, nodeCount, blocker, duration);
            }
            RunResult result = plan.run(project);
            // Elapsed time covers beginRun, the signature check, any rebuild and the run itself,
            // not only plan.run.
            long duration = System.nanoTime() - start;
            return new RunResult(result.getLastNode(), result.getExecutedCount(), result.getStepCount(),
                    result.getNodeCount(), result.getMessage(), duration, result.getLog());
        } finally {
            project.endRun();
        }
    }

    public void reset() {
        signature = "";
        plan = null;
    }

    public TypedValue getValue(PortKey key) {
        if (plan == null) {
            return null;
        }
        return plan.getValue(key);
    }

    public void setValue(FlowGraph project, PortKey key, TypedValue value) {
        if (plan == null) {
            return;
        }
        plan.setValue(key, value);
        // Recomputed from the project's current state, so the next execute compares against it and
        // keeps this plan instead of rebuilding and discarding the value just set.
        signature = buildSignature(project);
    }

    public void clearValue(FlowGraph project, PortKey key) {
        if (plan == null) {
            return;
        }
        plan.removeValue(key);
        // Refreshed as in setValue, so the cleared stored value does not force a rebuild.
        signature = buildSignature(project);
    }

    public void clearTile(String tileUid) {
        if (plan == null) {
            return;
        }
        plan.clearNodeState(tileUid);
    }

    public Object getStorageValue(String tileUid, String key) {
        if (plan == null) {
            return null;
        }
        return plan.getStateEntry(tileUid, key);
    }

    public boolean hasPlan() {
        return plan != null;
    }

    private void ensurePlan(FlowGraph project) {
        String next = buildSignature(project);
        // Replacing the plan drops the old plan object together with any per-tile state it kept.
        // Afterwards, getStorageValue reads from the new plan.
        if (plan == null || !next.equals(signature)) {
            plan = planner.buildPlan(project);
            signature = next;
        }
    }

    // Any change to tiles, links or stored port values yields a different signature and forces a new plan.
    private String buildSignature(FlowGraph project) {
        // Builds one "T:uid:definitionId:externalId;" segment per tile, one
        // "C:source:socket->target:socket;" per link and one "I:uid:direction:port=value;" per
        // stored value. Segments follow the collections' iteration order, so a pure reordering
        // also changes the signature.
        StringBuilder builder = new StringBuilder();
        for (Tile tile : project.getTiles()) {
            builder.append("T:").append(tile.getUid()).append(':')
                    .append(tile.getDefinition().getId()).append(':')
                    .append(tile.getExternalIdValue()).append(';');
        }
        for (Link link : project.getLinks()) {
            builder.append("C:").append(link.getSource().getUid()).append(':')
                    .append(link.getSourceSocket().getName()).append("->")
                    .append(link.getTarget().getUid()).append(':')
                    .append(link.getTargetSocket().getName()).append(';');
        }
        // Values enter only through their string form, so two values with the same toString
        // produce the same signature.
        project.getPortValues().forEach((key, value) -> builder
                .append("I:")
                .append(key.getTileUid())
                .append(':')
                .append(key.getDirection())
                .append(':')
                .append(key.getPortName())
                .append('=')
                .append(value)
                .append(';'));
        return builder.toString();
    }
}
