/*
 * Holds the editable graph of tiles, links, stored port values and a capped message log, and runs
 * it step by step through its PlanRunner. Editing methods check their arguments and mostly call
 * recordUndo before they mutate; recordUndo snapshots tiles, link waypoints and port values and
 * marks the project unsaved, and undo and redo swap such snapshots. beginRun and endRun bracket an
 * execution so that addMessage can set a stop reason. While running, update calls executeStep once
 * per step interval, and each step adds its executed count to projectInfo; resetRun zeroes that
 * count.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.math.Vector2;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The project model: tiles, links, stored port values and messages, plus the run state the engine
 * and the editor's run controls share, undo/redo and the unsaved flag.
 */
public class FlowGraph {
    /**
     * Seconds between steps in a continuous run; setStepInterval clamps values to
     * MIN_STEP_INTERVAL..MAX_STEP_INTERVAL.
     */
    public static final float DEFAULT_STEP_INTERVAL = 0.45f;
    public static final float MIN_STEP_INTERVAL = 0.01f;
    public static final float MAX_STEP_INTERVAL = 2f;
    /**
     * setMaxSteps falls back to this for zero or negative input.
     */
    public static final int DEFAULT_MAX_STEPS = 100_000;
    /**
     * When the log grows past this count, the oldest message is dropped.
     */
    private static final int MAX_MESSAGES = 5_000;

    /**
     * One log line; tileUid is null for graph-level messages.
     */
    public record Message(LocalDateTime time, Severity severity, String text, String tileUid) {
    }

    /**
     * List order is kept by snapshots, so undo restores tiles in the same order.
     */
    private final List<Tile> tiles = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    /**
     * Stored values keyed by tile and port; getOutputValue reads them only when the runner holds
     * no live value.
     */
    private final Map<PortKey, TypedValue> portValues = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final PlanRunner planRunner = new PlanRunner();
    /**
     * The newest snapshot sits at the head (push); the oldest is trimmed from the tail once the
     * size exceeds maxHistory.
     */
    private final Deque<Snapshot> undoStack = new ArrayDeque<>();
    private final Deque<Snapshot> redoStack = new ArrayDeque<>();
    /**
     * Links marked during the current run; beginRun and resetRun clear it.
     */
    private final Set<Link> transferred = new HashSet<>();
    private ProjectInfo projectInfo = ProjectInfo.createDefault();
    private float stepInterval = DEFAULT_STEP_INTERVAL;
    private int maxSteps = DEFAULT_MAX_STEPS;
    private int maxHistory = AppSettings.DEFAULT_MAX_HISTORY;
    /**
     * An empty result, so getLastResult has a value before the first step.
     */
    private RunResult lastResult = new RunResult(null, 0, 0, null);
    /**
     * Set by addMessage on an error during execution; only the first reason of a run is kept until
     * beginRun or resetRun clears it.
     */
    private String stopReason;
    private Tile focusTile;
    /**
     * executing spans beginRun to endRun; running is the continuous mode that update drives. They
     * are set independently.
     */
    private boolean executing;
    private boolean running;
    private boolean animated;
    private boolean unsaved;
    /**
     * Only markChanged increments this; markSaved leaves it alone.
     */
    private int changeCount;
    /**
     * Seconds collected toward the next continuous step.
     */
    private float elapsed;

    public List<Tile> getTiles() {
        // A read-only view, so it reflects later edits but callers cannot add or remove tiles
        // around recordUndo.
        return Collections.unmodifiableList(tiles);
    }

    public List<Link> getLinks() {
        return Collections.unmodifiableList(links);
    }

    public Tile findTile(String uid) {
        // Null or blank skips the linear search.
        if (uid == null || uid.isBlank()) {
            return null;
        }
        for (Tile tile : tiles) {
            if (tile.getUid().equals(uid)) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Adds a tile with new uids, as the editor and code that builds a graph do.
     */
    public Tile addTile(TileDefinition definition, float x, float y) {
        // A null port uid map gives every port a fresh uid.
        return addTile(UUID.randomUUID().toString(), definition, null, Orientation.HORIZONTAL, x, y);
    }

    /**
     * Port uids are read by Tile.portKey ("INPUT:id"); missing ones are generated. A blank or used
     * tile uid is replaced by a new one.
     */
    public Tile addTile(String uid, TileDefinition definition, Map<String, String> portUids, Orientation orientation, float x, float y) {
        String tileUid = uid;
        // A colliding uid is replaced too. For example, loading a second tile with uid "a" gives
        // it a random uid and logs a warning; a blank uid is replaced silently.
        if (tileUid == null || tileUid.isBlank() || findTile(tileUid) != null) {
            tileUid = UUID.randomUUID().toString();
            if (uid != null && !uid.isBlank()) {
                log(Severity.WARNING, "Tile uid " + uid + " is already used; a new one was given.");
            }
        }
        // Inputs come first, then outputs, each keyed by Tile.portKey; a missing or blank uid in
        // portUids becomes a random UUID.
        Map<String, String> resolvedPortUids = new LinkedHashMap<>();
        List<Port> ports = new ArrayList<>(definition.getInputPorts());
        ports.addAll(definition.getOutputPorts());
        for (Port port : ports) {
            String key = Tile.portKey(port);
            String portUid = portUids == null ? null : portUids.get(key);
            resolvedPortUids.put(key, portUid == null || portUid.isBlank() ? UUID.randomUUID().toString() : portUid);
        }
        // The snapshot is taken before the tile joins the list, so undo removes it.
        recordUndo();
        // A null orientation falls back to HORIZONTAL.
        Tile tile = new Tile(tileUid, definition, resolvedPortUids, orientation == null ? Orientation.HORIZONTAL : orientation, x, y);
        tiles.add(tile);
        return tile;
    }

    public void moveTile(Tile tile, float x, float y) {
        if (tile == null) {
            return;
        }
        recordUndo();
        tile.setPosition(x, y);
    }

    /**
     * Links an output of one tile to an input of another. Returns null when an end is missing,
     * the ports do not belong to the tiles' definitions, or the same link exists.
     */
    public Link connect(Tile from, Port fromPort, Tile to, Port toPort) {
        if (from == null || fromPort == null || to == null || toPort == null) {
            return null;
        }
        // The ports must come from the definitions' own lists: the output from the source tile,
        // the input from the target tile.
        if (!from.getDefinition().getOutputPorts().contains(fromPort) || !to.getDefinition().getInputPorts().contains(toPort)) {
            return null;
        }
        // An identical link returns null before any undo is recorded.
        for (Link link : links) {
            if (link.matchesEndpoints(from, fromPort, to, toPort)) {
                return null;
            }
        }
        recordUndo();
        Link link = new Link(from, fromPort, to, toPort);
        links.add(link);
        return link;
    }

    public void removeLink(Link link) {
        // The membership test keeps an unknown link from pushing an undo snapshot.
        if (link == null || !links.contains(link)) {
            return;
        }
        recordUndo();
        links.remove(link);
    }

    /**
     * Inserts the point into the segment of the link's path nearest to it.
     */
    public void addLinkPoint(Link link, float x, float y) {
        if (link == null) {
            return;
        }
        // path[0] is the source port, so segment i runs from path[i] to path[i+1], and i equals
        // the number of waypoints before that segment's end. With no waypoints there is one
        // segment and best stays 0.
        List<Vector2> path = linkPoints(link);
        int best = 0;
        // Starting at the maximum lets the first segment win; ties keep the earlier segment.
        float bestDistance = Float.MAX_VALUE;
        Vector2 point = new Vector2(x, y);
        for (int i = 0; i + 1 < path.size(); i++) {
            float distance = com.badlogic.gdx.math.Intersector.distanceSegmentPoint(path.get(i), path.get(i + 1), point);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        recordUndo();
        link.insertWaypoint(best, x, y);
    }

    /**
     * The straight path of a link: its output port, its waypoints, its input port.
     */
    static List<Vector2> linkPoints(Link link) {
        List<Vector2> points = new ArrayList<>();
        // Port positions come from the tiles at call time, so the path follows moved tiles.
        points.add(new Vector2(link.getSource().getPortX(link.getSourceSocket()), link.getSource().getPortY(link.getSourceSocket())));
        points.addAll(link.getWaypoints());
        points.add(new Vector2(link.getTarget().getPortX(link.getTargetSocket()), link.getTarget().getPortY(link.getTargetSocket())));
        return points;
    }

    public void removeLinkPoint(Link link, int index) {
        // An out-of-range index returns before recordUndo, so it leaves no undo entry.
        if (link == null || index < 0 || index >= link.getWaypointCount()) {
            return;
        }
        recordUndo();
        link.removeWaypoint(index);
    }

    public void moveLinkPoint(Link link, int index, float x, float y) {
        if (link != null) {
            // No undo snapshot here, only markChanged, which sets the unsaved flag and bumps
            // changeCount.
            link.moveWaypoint(index, x, y);
            markChanged();
        }
    }

    public void clearLinkPoints(Link link) {
        // With no waypoints it returns early, so no empty undo entry is pushed.
        if (link == null || link.getWaypointCount() == 0) {
            return;
        }
        recordUndo();
        link.clearWaypoints();
    }

    public boolean isConnected(Tile tile, Port port) {
        for (Link link : links) {
            // Matches a link leaving the tile through this port (identity comparison) or entering
            // it through matchesTarget.
            if ((link.getSource() == tile && link.getSourceSocket() == port) || link.matchesTarget(tile, port)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPortEnabled(Tile tile, Port port) {
        return isConnected(tile, port);
    }

    /**
     * Input ids (inputs and constants) and output ids must be unique among their kind; blank ids
     * and send/receive channels may repeat.
     */
    public boolean setExternalId(Tile tile, String id) {
        // The tile must belong to this graph.
        if (tile == null || !tiles.contains(tile)) {
            return false;
        }
        // Null becomes the empty id and surrounding whitespace is trimmed before the uniqueness
        // test.
        String trimmed = id == null ? "" : id.trim();
        if (!trimmed.isEmpty() && (tile.isFlowInput() || tile.isConstant() || tile.isFlowOutput())) {
            for (Tile other : tiles) {
                // Outputs are compared only with outputs, while inputs and constants share one
                // namespace. For example, a constant "x" blocks an input "x" but not an output
                // "x".
                boolean sameKind = tile.isFlowOutput() ? other.isFlowOutput() : (other.isFlowInput() || other.isConstant());
                if (other != tile && sameKind && trimmed.equals(other.getExternalId())) {
                    return false;
                }
            }
        }
        // Undo is recorded even when the id does not change.
        recordUndo();
        tile.setExternalId(trimmed);
        return true;
    }

    public void setOptions(Tile tile, Map<String, String> options) {
        if (tile != null) {
            recordUndo();
            tile.setAttributes(options);
        }
    }

    public void setNote(Tile tile, String text, float width, float height) {
        if (tile != null) {
            // Text and size share one undo entry.
            recordUndo();
            tile.setNoteText(text);
            tile.setNoteSize(width, height);
        }
    }

    public void setDisplaySize(Tile tile, NodeSize size) {
        if (tile != null) {
            recordUndo();
            tile.setDisplaySize(size);
        }
    }

    public Map<PortKey, TypedValue> getPortValues() {
        return Collections.unmodifiableMap(portValues);
    }

    /**
     * Null tile or port is ignored; a null value removes the stored one.
     */
    public void setValue(Tile tile, Port port, TypedValue value) {
        if (tile == null || port == null) {
            return;
        }
        // Undo is recorded even when removing a value that is not stored.
        recordUndo();
        PortKey key = new PortKey(tile, port);
        if (value == null) {
            portValues.remove(key);
        } else {
            portValues.put(key, value);
        }
    }

    /**
     * The live value of a port from the runner, else its stored value.
     */
    public TypedValue getOutputValue(Tile tile, Port port) {
        PortKey key = new PortKey(tile, port);
        // Live runner values take precedence over stored ones.
        TypedValue live = planRunner.getValue(key);
        return live != null ? live : portValues.get(key);
    }

    public void clearAllValues() {
        // This is one undo entry for the stored values; the runner's live values are not part of
        // any snapshot, so undo cannot bring them back.
        recordUndo();
        portValues.clear();
        planRunner.reset();
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public void setProjectInfo(ProjectInfo info) {
        if (info != null) {
            projectInfo = info;
            // Sets the flag directly, without an undo snapshot or a changeCount bump.
            unsaved = true;
        }
    }

    public float getStepInterval() {
        return stepInterval;
    }

    public void setStepInterval(float seconds) {
        // For example, 5 becomes 2, 0 becomes 0.01 and NaN becomes 0.45.
        stepInterval = Float.isNaN(seconds) ? DEFAULT_STEP_INTERVAL : Math.max(MIN_STEP_INTERVAL, Math.min(MAX_STEP_INTERVAL, seconds));
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public void setMaxSteps(int steps) {
        maxSteps = steps > 0 ? steps : DEFAULT_MAX_STEPS;
    }

    public void setMaxHistory(int depth) {
        // Depth is at least 1; shrinking drops the oldest snapshots from the tail, and the redo
        // stack is left as is.
        maxHistory = Math.max(1, depth);
        while (undoStack.size() > maxHistory) {
            undoStack.removeLast();
        }
    }

    /**
     * Called by the loaders once tiles, links and values are in place: a clean, unchanged project.
     */
    public void finishLoading() {
        undoStack.clear();
        redoStack.clear();
        unsaved = false;
        // resetRun zeroes the executed count, so the loaded count is kept and restored. For
        // example, a project saved after 120 steps still shows 120 after loading.
        int executedSteps = projectInfo.getExecutedSteps();
        resetRun();
        projectInfo = projectInfo.withExecutedSteps(executedSteps);
    }

    public void log(Severity severity, String text) {
        addMessage(severity, text);
    }

    public void addMessage(Severity severity, String text) {
        addMessage(null, severity, text);
    }

    public void addTileMessage(Tile tile, Severity severity, String text) {
        addMessage(tile, severity, text);
    }

    /**
     * While a run executes, an error or exception stops it when the graph holds an error trigger.
     */
    public void addMessage(Tile tile, Severity severity, String text) {
        messages.add(new Message(LocalDateTime.now(), severity, text, tile == null ? null : tile.getUid()));
        // ArrayList.remove(0) shifts the rest; the 5001st message removes the first.
        if (messages.size() > MAX_MESSAGES) {
            messages.remove(0);
        }
        // An error or exception sets a reason only during execution, only when no reason is set
        // yet, and only if some tile is an error trigger.
        if (executing && stopReason == null && (severity == Severity.ERROR || severity == Severity.EXCEPTION)
                && tiles.stream().anyMatch(Tile::isErrorTrigger)) {
            stopReason = "Error trigger: " + text;
        }
    }

    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public String getStopReason() {
        return stopReason;
    }

    public void beginRun() {
        // Clears the per-run state; running and the runner's values are left as they are.
        executing = true;
        focusTile = null;
        transferred.clear();
        stopReason = null;
    }

    public String getRunBlocker() {
        // Returns the same field as getStopReason.
        return stopReason;
    }

    public void endRun() {
        executing = false;
    }

    public void setFocusTile(Tile tile) {
        focusTile = tile;
    }

    public Tile getFocusTile() {
        return focusTile;
    }

    public void markTransferred(Link link) {
        // Membership depends on Link's equals and hashCode.
        transferred.add(link);
    }

    public boolean isTransferred(Link link) {
        return transferred.contains(link);
    }

    public PlanRunner getPlanRunner() {
        return planRunner;
    }

    public RunResult getLastResult() {
        return lastResult;
    }

    /**
     * Executes one step unless a continuous run is active.
     */
    public void step() {
        // Ignored during a continuous run, so a manual step cannot interleave with timed ones.
        if (!running) {
            executeStep();
        }
    }

    /**
     * Called every frame: while running, executes one step per step interval.
     */
    public void update(float deltaSeconds) {
        if (!running) {
            // Zeroing while stopped keeps old time from firing a step right after a start.
            elapsed = 0f;
            return;
        }
        elapsed += deltaSeconds;
        // At most one step per frame, and leftover time is dropped. For example, with 0.45 s and
        // 0.2 s frames, a step fires on the third frame (0.6 s) and counting restarts at 0.
        if (elapsed >= stepInterval) {
            elapsed = 0f;
            executeStep();
        }
    }

    private void executeStep() {
        lastResult = planRunner.execute(this);
        // The runner's count for this step is added to the project's running total.
        projectInfo = projectInfo.withExecutedSteps(projectInfo.getExecutedSteps() + lastResult.getExecutedCount());
        // The runner's log lines go into messages as INFO only when some tile has this definition
        // id.
        if (tiles.stream().anyMatch(tile -> "data.process-inspector".equals(tile.getDefinition().getId()))) {
            lastResult.getLog().forEach(line -> addMessage(Severity.INFO, line));
        }
        // A stopping result ends a continuous run and logs its message as a warning.
        if (lastResult.shouldStop()) {
            running = false;
            addMessage(Severity.WARNING, "Run stopped: " + lastResult.getMessage());
        }
    }

    public void resetRun() {
        // Stops the continuous run and clears the runner and per-run state. executing and the
        // message log are left unchanged.
        running = false;
        planRunner.reset();
        lastResult = new RunResult(null, 0, 0, null);
        stopReason = null;
        focusTile = null;
        transferred.clear();
        projectInfo = projectInfo.withExecutedSteps(0);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean value) {
        running = value;
        // Zeroing elapsed makes the first timed step come one full interval after the start.
        elapsed = 0f;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void toggleAnimated() {
        animated = !animated;
    }

    public boolean hasUnsavedChanges() {
        return unsaved;
    }

    /** Counts the changes that mark the project unsaved, so a caller can tell whether it changed since it looked. */
    public int getChangeCount() {
        return changeCount;
    }

    /**
     * Called by recordUndo, moveLinkPoint and Snapshot.restore.
     */
    private void markChanged() {
        unsaved = true;
        changeCount++;
    }

    public void markSaved() {
        // Only the flag is cleared; changeCount keeps counting.
        unsaved = false;
    }

    /**
     * Keeps the current state for undo before a change, and marks the project unsaved.
     */
    public void recordUndo() {
        // Callers must call this before they mutate, so the snapshot holds the old state. A new
        // edit clears redo.
        markChanged();
        undoStack.push(new Snapshot(this));
        while (undoStack.size() > maxHistory) {
            undoStack.removeLast();
        }
        redoStack.clear();
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public void undo() {
        if (!undoStack.isEmpty()) {
            // The current state goes to the redo stack before the popped snapshot is restored.
            // Undo and redo do not call recordUndo, so they do not clear the other stack.
            redoStack.push(new Snapshot(this));
            undoStack.pop().restore(this);
        }
    }

    public void redo() {
        if (!redoStack.isEmpty()) {
            undoStack.push(new Snapshot(this));
            redoStack.pop().restore(this);
        }
    }

    /**
     * The tiles and links of a moment, with the state of each that an edit can change.
     */
    private static final class Snapshot {
        private final List<Tile> tiles;
        private final Map<Tile, Object[]> tileStates = new HashMap<>();
        private final Map<Link, List<Vector2>> links = new LinkedHashMap<>();
        private final Map<PortKey, TypedValue> values;

        Snapshot(FlowGraph graph) {
            tiles = new ArrayList<>(graph.tiles);
            for (Tile tile : tiles) {
                // Index order posX, posY, externalId, attributes copy, note text, width, height,
                // display size, orientation must match the casts in restore.
                tileStates.put(tile, new Object[]{tile.getPosX(), tile.getPosY(), tile.getExternalId(),
                        new LinkedHashMap<>(tile.getAttributes()), tile.getNoteText(), tile.getStoredWidth(),
                        tile.getStoredHeight(), tile.getDisplaySize(), tile.getOrientation()});
            }
            for (Link link : graph.links) {
                List<Vector2> points = new ArrayList<>();
                // Waypoints are copied into new Vector2 objects so that later drags cannot alter
                // the snapshot.
                link.getWaypoints().forEach(point -> points.add(new Vector2(point)));
                links.put(link, points);
            }
            // A shallow copy: the map is new, but the TypedValue objects are shared.
            values = new LinkedHashMap<>(graph.portValues);
        }

        @SuppressWarnings("unchecked")
        void restore(FlowGraph graph) {
            // The tile list is replaced in snapshot order, dropping tiles added after the
            // snapshot.
            graph.tiles.clear();
            graph.tiles.addAll(tiles);
            for (Tile tile : tiles) {
                Object[] state = tileStates.get(tile);
                tile.setPosition((Float) state[0], (Float) state[1]);
                tile.setExternalId((String) state[2]);
                tile.setAttributes((Map<String, String>) state[3]);
                tile.setNoteText((String) state[4]);
                tile.setNoteSize((Float) state[5], (Float) state[6]);
                tile.setDisplaySize((NodeSize) state[7]);
                tile.setOrientation((Orientation) state[8]);
            }
            graph.links.clear();
            // Links are re-added in snapshot order with their saved waypoints.
            links.forEach((link, points) -> {
                link.setWaypoints(points);
                graph.links.add(link);
            });
            graph.portValues.clear();
            graph.portValues.putAll(values);
            // A restored state differs from the saved one, so the project becomes unsaved.
            graph.markChanged();
        }
    }
}
