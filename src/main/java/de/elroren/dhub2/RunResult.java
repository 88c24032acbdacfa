/*
 * The two shorter constructors set node count and duration to 0 and leave the log empty. Whether
 * the engine halts is read through shouldStop, which treats any non-blank message as a stop.
 * getStopReason returns the same message, but never null.
 */
package de.elroren.dhub2;

import java.util.List;

/**
 * Outcome of one engine pass: the last node that acted, the counts, the stop message and the
 * per-node log.
 */
public class RunResult {
    private final PlanNode lastNode;
    private final int executedCount;
    private final int stepCount;
    private final int nodeCount;
    private final String message;
    private final long durationNanos;
    private final List<String> log;

    public RunResult(PlanNode lastNode, int executedCount, int stepCount, String message) {
        this(lastNode, executedCount, stepCount, 0, message, 0L, null);
    }

    public RunResult(PlanNode lastNode, int executedCount, int stepCount, int nodeCount, String message, long durationNanos) {
        this(lastNode, executedCount, stepCount, nodeCount, message, durationNanos, null);
    }

    public RunResult(PlanNode lastNode, int executedCount, int stepCount, int nodeCount, String message,
                     long durationNanos, List<String> log) {
        this.lastNode = lastNode;
        this.executedCount = executedCount;
        this.stepCount = stepCount;
        this.nodeCount = nodeCount;
        this.message = message;
        this.durationNanos = durationNanos;
        // Copies the log into an unmodifiable list, so later changes to the caller's list do not
        // show here; List.copyOf throws on null entries.
        this.log = log == null ? List.of() : List.copyOf(log);
    }

    /**
     * The last node that executed or transferred, or null.
     */
    public PlanNode getLastNode() {
        return lastNode;
    }

    public int getExecutedCount() {
        return executedCount;
    }

    public int getStepCount() {
        return stepCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public String getMessage() {
        return message;
    }

    public long getDurationNanos() {
        return durationNanos;
    }

    public List<String> getLog() {
        return log;
    }

    public boolean shouldStop() {
        // A blank message such as "  " does not stop the run, yet getStopReason still returns it
        // unchanged.
        return message != null && !message.isBlank();
    }

    /**
     * The stop message, "" when the run goes on.
     */
    public String getStopReason() {
        return message == null ? "" : message;
    }
}
