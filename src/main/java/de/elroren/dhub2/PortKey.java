/*
 * Identifies one port of one tile by value, so it can serve as a hash key. It holds only the tile
 * uid, the port id and the direction, not the Tile or Port objects themselves.
 */
package de.elroren.dhub2;

import java.util.Objects;

/**
 * Value key of one port of one tile: equal over tile uid, port id and direction.
 */
public class PortKey {
    private final String tileUid;
    private final String portId;
    private final PortDirection direction;

    public PortKey(Tile tile, Port port) {
        this(tile.getUid(), port.getId(), port.getDirection());
    }

    public PortKey(String tileUid, String portId, PortDirection direction) {
        this.tileUid = tileUid;
        this.portId = portId;
        this.direction = direction;
    }

    public String getTileUid() {
        return tileUid;
    }

    public String getPortId() {
        return portId;
    }

    /**
     * Returns the same field as getPortId.
     */
    public String getPortName() {
        return portId;
    }

    public PortDirection getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals lets null uids or port ids compare equal. Direction is an enum and is
        // compared by identity.
        return other instanceof PortKey key && Objects.equals(tileUid, key.tileUid)
                && Objects.equals(portId, key.portId) && direction == key.direction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tileUid, portId, direction);
    }

    @Override
    public String toString() {
        // Formats as uid, direction and port id joined by colons, for example "t1:INPUT:file".
        return tileUid + ":" + direction + ":" + portId;
    }
}
