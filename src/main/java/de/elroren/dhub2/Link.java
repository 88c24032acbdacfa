/*
 * Represents a connection from a port on one tile to a port on another, with an ordered list of
 * bend points between them. Adding, inserting and setWaypoints store new Vector2 objects, and
 * moves or removals at an index outside the list are ignored.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Link {
    private final Tile source;
    private final Port sourceSocket;
    private final Tile target;
    private final Port targetSocket;
    /**
     * getWaypoint and the read-only list hand out these same Vector2 objects, so changing one
     * moves the link's point.
     */
    private final ArrayList<Vector2> waypoints = new ArrayList<>();

    public Link(Tile source, Port sourceSocket, Tile target, Port targetSocket) {
        this.source = source;
        this.sourceSocket = sourceSocket;
        this.target = target;
        this.targetSocket = targetSocket;
    }

    public Tile getSource() {
        return source;
    }

    public Port getSourceSocket() {
        return sourceSocket;
    }

    public Tile getTarget() {
        return target;
    }

    public Port getTargetSocket() {
        return targetSocket;
    }

    public List<Vector2> getWaypoints() {
        return Collections.unmodifiableList(waypoints);
    }

    public int getWaypointCount() {
        return waypoints.size();
    }

    /**
     * Unlike moveWaypoint and removeWaypoint, an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public Vector2 getWaypoint(int index) {
        return waypoints.get(index);
    }

    public void addWaypoint(float x, float y) {
        waypoints.add(new Vector2(x, y));
    }

    public void insertWaypoint(int index, float x, float y) {
        // The index is clamped to [0, size]: with two points, -3 inserts at the front and 9
        // appends.
        int safeIndex = Math.max(0, Math.min(waypoints.size(), index));
        waypoints.add(safeIndex, new Vector2(x, y));
    }

    public void moveWaypoint(int index, float x, float y) {
        if (index < 0 || index >= waypoints.size()) {
            return;
        }
        waypoints.get(index).set(x, y);
    }

    public void removeWaypoint(int index) {
        if (index < 0 || index >= waypoints.size()) {
            return;
        }
        waypoints.remove(index);
    }

    public void clearWaypoints() {
        waypoints.clear();
    }

    public void setWaypoints(List<Vector2> newWaypoints) {
        waypoints.clear();
        if (newWaypoints == null) {
            return;
        }
        for (Vector2 point : newWaypoints) {
            if (point != null) {
                // Each point is copied and nulls are skipped, so later changes to the caller's
                // vectors do not reach the link.
                waypoints.add(new Vector2(point));
            }
        }
    }

    public boolean matchesTarget(Tile candidate, Port socket) {
        // Compares by identity, not equals, so only the very same tile and port objects match.
        return target == candidate && targetSocket == socket;
    }

    public boolean matchesEndpoints(Tile sourceTile, Port sourcePort, Tile targetTile, Port targetPort) {
        return source == sourceTile && sourceSocket == sourcePort && target == targetTile && targetSocket == targetPort;
    }
}
