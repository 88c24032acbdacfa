/*
 * Holds the editable state of one tile on the canvas: a fixed uid, definition and port uid map,
 * plus orientation, position, selection, external id, note text, display size and string
 * attributes. Kind checks compare the definition id with fixed ids. Size and port positions come
 * from TileLayout, except that notes and display tiles use their own stored width and height when
 * positive. The layout constants are re-exported from TileLayout so callers can read them through
 * Tile.
 */
package de.elroren.dhub2;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tile {
    public static final float DEFAULT_WIDTH = TileLayout.DEFAULT_WIDTH;
    public static final float NOTE_WIDTH = TileLayout.NOTE_WIDTH;
    public static final float NOTE_HEIGHT = TileLayout.NOTE_HEIGHT;
    public static final float MIN_WIDTH = TileLayout.MIN_WIDTH;
    public static final float MIN_HEIGHT = TileLayout.MIN_HEIGHT;
    public static final float MAX_WIDTH = TileLayout.MAX_WIDTH;
    public static final float MAX_HEIGHT = TileLayout.MAX_HEIGHT;
    public static final float FLAG_HEIGHT = TileLayout.FLAG_HEIGHT;
    public static final float ZERO = TileLayout.ZERO;
    public static final float PORT_SPACING = TileLayout.PORT_SPACING;
    public static final float ICON_INSET = TileLayout.ICON_INSET;

    private final String uid;
    private final TileDefinition definition;
    private final Map<String, String> portUids;
    private Orientation orientation;
    private float posX;
    private float posY;
    private boolean selected;
    private String externalId = "";
    private String noteText = "Note";
    private NodeSize displaySize = NodeSize.MEDIUM;
    /**
     * Stored size is set only for notes and displays; other tiles keep 0, so getWidth and
     * getHeight fall back to TileLayout.
     */
    private float storedWidth;
    private float storedHeight;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public Tile(String uid, TileDefinition definition, Map<String, String> portUids, Orientation orientation, float x, float y) {
        this.uid = uid;
        this.definition = definition;
        // Copies the caller's map so later changes to it do not reach the tile; null portUids
        // throws here.
        this.portUids = new HashMap<String, String>(portUids);
        this.orientation = orientation;
        this.posX = x;
        this.posY = y;
        if (isNote()) {
            storedWidth = NOTE_WIDTH;
            storedHeight = NOTE_HEIGHT;
        } else if (isDisplay()) {
            applyDisplaySize(displaySize);
        }
    }

    public String getUid() { return uid; }

    /**
     * Looks up by direction and id, e.g. an output port "result" uses key "OUTPUT:result"; an
     * unknown port gives "".
     */
    public String getPortUid(Port port) {
        return portUids.getOrDefault(portKey(port), "");
    }

    public Map<String, String> getPortUids() { return Collections.unmodifiableMap(portUids); }

    public TileDefinition getDefinition() { return definition; }

    public String getExternalId() { return externalId; }

    /**
     * Same field as getExternalId. It starts as "" and setExternalId maps null to "", so it is
     * never null.
     */
    public String getExternalIdValue() { return externalId; }

    /**
     * Only IO tiles show their id. An Output tile named "Output" shows "Output <no id>" without an
     * id and "Output a1" with one, while a constant without an id shows just its name.
     */
    public String getDisplayLabel() {
        if (!isIoTile()) return definition.getName();
        boolean missingId = externalId == null || externalId.isBlank();
        if (isConstant() && missingId) return definition.getName();
        String id = missingId ? "<no id>" : externalId;
        return definition.getName() + " " + id;
    }

    public void assignExternalId(String newId) { setExternalId(newId); }

    /**
     * Trims surrounding whitespace, so " a1 " is stored as "a1".
     */
    public void setExternalId(String newId) { this.externalId = newId == null ? "" : newId.trim(); }

    public Map<String, String> getAttributes() { return Collections.unmodifiableMap(attributes); }

    public String getAttribute(String key, String fallback) {
        String value = attributes.get(key);
        return value == null ? fallback : value;
    }

    /**
     * Blank or null keys are ignored and a null value removes the key; the LinkedHashMap keeps
     * insertion order.
     */
    public void setAttribute(String key, String value) {
        if (key == null || key.isBlank()) return;
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * Replaces all attributes; a null map just clears them.
     */
    public void setAttributes(Map<String, String> values) {
        attributes.clear();
        if (values != null) attributes.putAll(values);
    }

    public boolean isFlowInput() { return "flow.input".equals(definition.getId()); }

    public boolean isFlowOutput() { return "flow.output".equals(definition.getId()); }

    public boolean isConstant() { return "data.constant".equals(definition.getId()); }

    public boolean isFlowSend() { return "flow.send".equals(definition.getId()); }

    public boolean isFlowReceive() { return "flow.receive".equals(definition.getId()); }

    public boolean isNote() { return "data.note".equals(definition.getId()); }

    public boolean isDisplay() { return "data.display".equals(definition.getId()); }

    public boolean isFlag() { return "logic.flag".equals(definition.getId()); }

    public boolean isErrorTrigger() { return "data.error-trigger".equals(definition.getId()); }

    public boolean isValve() { return "logic.valve".equals(definition.getId()); }

    public boolean isSwitch() { return "logic.switch".equals(definition.getId()); }

    public boolean isIoTile() { return isFlowInput() || isFlowOutput() || isConstant() || isFlowSend() || isFlowReceive(); }

    public Orientation getOrientation() { return orientation; }

    public void setOrientation(Orientation orientation) { this.orientation = orientation; }

    public float getPosX() { return posX; }

    public float getPosY() { return posY; }

    public void setPosition(float x, float y) { this.posX = x; this.posY = y; }

    /**
     * A note resized to 300 wide reports 300, while a normal tile always reports the TileLayout
     * default for its definition and current orientation.
     */
    public float getWidth() {
        if ((isNote() || isDisplay()) && storedWidth > ZERO) return storedWidth;
        return defaultWidth(definition, orientation);
    }

    public float getHeight() {
        if ((isNote() || isDisplay()) && storedHeight > ZERO) return storedHeight;
        return defaultHeight(definition, orientation);
    }

    public String getNoteText() { return noteText; }

    public void setNoteText(String noteText) {
        // Carriage returns are dropped, so CRLF text keeps only line feeds; null becomes "".
        this.noteText = noteText == null ? "" : noteText.replace("\r", "");
    }

    public float getStoredWidth() { return storedWidth; }

    public float getStoredHeight() { return storedHeight; }

    public NodeSize getDisplaySize() { return displaySize; }

    /**
     * Has no effect on non-display tiles. Null falls back to MEDIUM, and the stored size follows
     * the chosen NodeSize.
     */
    public void setDisplaySize(NodeSize size) {
        if (!isDisplay()) return;
        displaySize = size == null ? NodeSize.MEDIUM : size;
        applyDisplaySize(displaySize);
    }

    /**
     * Has no effect on non-note tiles. Each axis is clamped separately, e.g. 1000 by 10 becomes
     * 720 by 32.
     */
    public void setNoteSize(float width, float height) {
        if (!isNote()) return;
        storedWidth = clamp(width, MIN_WIDTH, MAX_WIDTH);
        storedHeight = clamp(height, MIN_HEIGHT, MAX_HEIGHT);
    }

    private void applyDisplaySize(NodeSize size) {
        storedWidth = size.getWidth();
        storedHeight = size.getHeight();
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float defaultHeight(TileDefinition definition) {
        return defaultHeight(definition, Orientation.HORIZONTAL);
    }

    public static float defaultHeight(TileDefinition definition, Orientation orientation) {
        return TileLayout.heightOf(definition, orientation);
    }

    public static float defaultWidth(TileDefinition definition, Orientation orientation) {
        return TileLayout.widthOf(definition, orientation);
    }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    /**
     * Edges count as inside. The box spans from posX, posY to posX plus width and posY plus
     * height, using the current, possibly stored, size.
     */
    public boolean containsPoint(float px, float py) {
        return px >= posX && px <= posX + getWidth() && py >= posY && py <= posY + getHeight();
    }

    public float getPortX(Port port) {
        return TileLayout.portX(this, port);
    }

    public float getPortY(Port port) {
        return TileLayout.portY(this, port);
    }

    /**
     * The direction name keeps an input and an output with the same id from colliding in the
     * portUids map.
     */
    public static String portKey(Port port) { return port.getDirection().name() + ":" + port.getId(); }
}
