/*
 * Computes tile sizes and port anchor points from a tile definition and orientation. Notes,
 * displays and flags have fixed sizes; other tiles grow with the larger of their input and output
 * port counts, along the axis their ports are stacked on. In horizontal layout, inputs sit on the
 * left edge and outputs on the right, spread vertically. In vertical layout, inputs sit on the
 * bottom edge (y plus height) and outputs on the top, spread horizontally.
 */
package de.elroren.dhub2;

import java.util.ArrayList;
import java.util.List;

public final class TileLayout {

    public static final float DEFAULT_WIDTH = 160f;
    public static final float NOTE_WIDTH = 220f;
    public static final float NOTE_HEIGHT = 96f;
    public static final float MIN_WIDTH = 48f;
    public static final float MIN_HEIGHT = 32f;
    public static final float MAX_WIDTH = 720f;
    public static final float MAX_HEIGHT = 420f;
    public static final float FLAG_HEIGHT = 34f;
    public static final float ZERO = 0f;
    public static final float PORT_SPACING = 20f;
    public static final float ICON_INSET = 4.5f;

    private static final float PORT_BASE_HEIGHT = 40f;
    private static final float VERTICAL_HEIGHT  = 60f;
    private static final float PORT_STEP        = 20f;
    private static final float PORT_BASE_WIDTH  = 40f;

    private TileLayout() {}

    public static float widthOf(TileDefinition def, Orientation o) {
        if (isNoteTile(def))    return NOTE_WIDTH;
        if (isDisplayTile(def)) return NodeSize.MEDIUM.getWidth();
        // Flags are square, FLAG_HEIGHT in both directions.
        if (isFlagTile(def))    return FLAG_HEIGHT;
        // Vertical tiles widen with port count and keep a fixed height; horizontal tiles do the
        // opposite.
        if (o == Orientation.VERTICAL) return columnWidth(maxPortCount(def));
        return DEFAULT_WIDTH;
    }

    public static float heightOf(TileDefinition def, Orientation o) {
        if (isNoteTile(def))    return NOTE_HEIGHT;
        if (isDisplayTile(def)) return NodeSize.MEDIUM.getHeight();
        if (isFlagTile(def))    return FLAG_HEIGHT;
        if (o == Orientation.VERTICAL) return VERTICAL_HEIGHT;
        return columnHeight(maxPortCount(def));
    }

    public static float portX(Tile tile, Port port) {
        return portXAt(tile.getDefinition(), tile.getOrientation(), port, tile.getPosX(), tile.getWidth());
    }

    public static float portY(Tile tile, Port port) {
        return portYAt(tile.getDefinition(), tile.getOrientation(), port, tile.getPosY(), tile.getHeight());
    }

    /**
     * A port not found in its direction's list sits at the edge center; indexOf matches by equals.
     */
    public static float portXAt(TileDefinition def, Orientation o, Port port, float x, float w) {
        if (o == Orientation.HORIZONTAL) {
            return port.getDirection() == PortDirection.INPUT ? x : x + w;
        }
        List<Port> ports = portsOf(def, port.getDirection());
        int idx = ports.indexOf(port);
        if (idx < 0) return x + w * 0.5f;
        return offsetAlongEdge(x, w, ports.size(), idx, false);
    }

    /**
     * Calls offsetAlongEdge with mirror set, so in horizontal layout the first port gets the
     * largest y.
     */
    public static float portYAt(TileDefinition def, Orientation o, Port port, float y, float h) {
        if (o == Orientation.VERTICAL) {
            return port.getDirection() == PortDirection.INPUT ? y + h : y;
        }
        List<Port> ports = portsOf(def, port.getDirection());
        int idx = ports.indexOf(port);
        if (idx < 0) return y + h * 0.5f;
        return offsetAlongEdge(y, h, ports.size(), idx, true);
    }

    /**
     * Lists the left edge, center and right edge first, then one entry per port, inputs before
     * outputs.
     */
    public static List<Float> xCoordinates(TileDefinition def, Orientation o, float x, float y, float w, float h) {
        List<Float> result = new ArrayList<Float>();
        result.add(x);
        result.add(x + w * 0.5f);
        result.add(x + w);
        for (Port p : allPorts(def)) {
            result.add(portXAt(def, o, p, x, w));
        }
        return result;
    }

    public static List<Float> yCoordinates(TileDefinition def, Orientation o, float x, float y, float w, float h) {
        List<Float> result = new ArrayList<Float>();
        result.add(y);
        result.add(y + h * 0.5f);
        result.add(y + h);
        for (Port p : allPorts(def)) {
            result.add(portYAt(def, o, p, y, h));
        }
        return result;
    }

    /**
     * Gives 20 plus 20 per port, at least 40: zero or one port gives 40, three give 80. At that
     * height, offsetAlongEdge places the outermost ports 20 from each edge.
     */
    private static float columnHeight(int maxPorts) {
        return Math.max(PORT_BASE_HEIGHT, PORT_BASE_HEIGHT * 0.5f + Math.max(1, maxPorts) * PORT_STEP);
    }

    /**
     * Gives 40 plus 20 per port, at least DEFAULT_WIDTH: up to six ports give 160, seven give 180.
     */
    private static float columnWidth(int maxPorts) {
        return Math.max(DEFAULT_WIDTH, PORT_BASE_WIDTH + Math.max(1, maxPorts) * PORT_STEP);
    }

    // Spreads the ports evenly around the middle of the edge; mirror reverses their order.
    private static float offsetAlongEdge(float start, float span, int count, int index, boolean mirror) {
        // Spacing is fixed at PORT_STEP whatever the span. With start 0, span 80 and three ports,
        // the positions are 20, 40 and 60, and with mirror index 0 gets 60. A single port sits at
        // the center.
        if (count <= 1) return start + span * 0.5f;
        float step     = PORT_STEP;
        float center = start + span * 0.5f;
        float halfSpread = (count - 1) * step * 0.5f;
        int effectiveIndex = mirror ? (count - 1 - index) : index;
        return center - halfSpread + effectiveIndex * step;
    }

    /**
     * Sizing uses the larger side, e.g. two inputs and four outputs size as four ports.
     */
    private static int maxPortCount(TileDefinition def) {
        return Math.max(def.getInputPorts().size(), def.getOutputPorts().size());
    }

    private static List<Port> portsOf(TileDefinition def, PortDirection dir) {
        return dir == PortDirection.INPUT ? def.getInputPorts() : def.getOutputPorts();
    }

    private static List<Port> allPorts(TileDefinition def) {
        List<Port> all = new ArrayList<Port>();
        all.addAll(def.getInputPorts());
        all.addAll(def.getOutputPorts());
        return all;
    }

    private static boolean isNoteTile(TileDefinition d) {
        return "data.note".equals(d.getId());
    }

    private static boolean isDisplayTile(TileDefinition d) {
        return "data.display".equals(d.getId());
    }

    private static boolean isFlagTile(TileDefinition d) {
        return "logic.flag".equals(d.getId());
    }
}
