package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The editor: the run toolbar in the top bar, the tile palette in the left panel, the canvas in
 * the centre and the log in the bottom bar, laid out by WorkspaceLayout. The right panel is where
 * the properties panel goes; dialogs opened from the toolbar are drawn after everything else and
 * take input before it. Canvas coordinates are screen coordinates less the pan offset.
 */
public class Workspace implements InputHandler {
    static final float GRID = 20f;
    static final float SNAP_DISTANCE = 6f;
    static final float PORT_HIT_RADIUS = 8f;
    private static final float PORT_RADIUS = 5f;
    private static final float ROW_HEIGHT = 18f;
    private static final float PANEL_PADDING = 8f;
    private static final float SPLITTER_SLOP = 4f;
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static String startupProject;

    private enum Drag { NONE, SLIDER, SPLITTER, PALETTE, TILE, LINK, PAN }

    /** A port of a tile on the canvas. */
    record PortHit(Tile tile, Port port) {
    }

    private final WorkspaceLayout layout = new WorkspaceLayout();
    private final AppSettings settings = new AppSettings();
    private final TileRegistry registry = new TileRegistry();
    private final RunToolbar toolbar = new RunToolbar();
    /** Category names (String) and their tiles (TileDefinition), in palette order. */
    private final List<Object> paletteRows = new ArrayList<>();
    /** Key and text of errors reported from any thread, moved into the log by update. */
    private final Queue<String[]> pendingErrors = new ConcurrentLinkedQueue<>();
    private final FlowGraph graph = new FlowGraph();
    private int width;
    private int height;
    private float userBottom = -1f;
    private float mouseX;
    private float mouseY;
    private float panX;
    private float panY;
    private float paletteScroll;
    private int logScroll;
    private int placedCount;
    private String lastErrorKey;
    private Drag drag = Drag.NONE;
    private int pressedPaletteRow = -1;
    private Tile selectedTile;
    private PortHit linkStart;
    private float grabX;
    private float grabY;
    private boolean dragMoved;

    /** Sets the project file the next workspace opens, e.g. the .dhp the editor was started with. */
    public static void setStartupProject(String path) {
        startupProject = path;
    }

    public Workspace(String rootPath) {
        Theme.setMode(settings.getTheme());
        graph.setMaxHistory(settings.getMaxHistory());
        registry.groupByCategory().forEach((category, tiles) -> {
            paletteRows.add(category);
            paletteRows.addAll(tiles);
        });
        if (startupProject != null && !startupProject.isBlank()) {
            openProject(new File(startupProject));
        }
    }

    private void openProject(File file) {
        try {
            new ProjectFileCodec().load(graph, registry, new FileHandle(file));
            graph.addMessage(Severity.INFO, "Opened " + file.getPath());
        } catch (RuntimeException exception) {
            graph.addMessage(Severity.ERROR, "Could not open " + file.getPath() + ": " + exception.getMessage());
        }
    }

    public FlowGraph getGraph() {
        return graph;
    }

    public WorkspaceLayout getLayout() {
        return layout;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (userBottom < 0f) {
            layout.layout(width, height);
        } else {
            layout.layoutWithBottom(width, height, userBottom);
        }
    }

    /** A running graph has long frames by design, so the frame profiler stays hidden meanwhile. */
    public boolean isPaused() {
        return graph.isRunning();
    }

    /** True while the user can edit; no modal dialog or page is hosted yet that would block it. */
    public boolean isInteractive() {
        return true;
    }

    public void update(float deltaSeconds, FrameProfiler profiler) {
        for (String[] error = pendingErrors.poll(); error != null; error = pendingErrors.poll()) {
            // A failure that repeats every frame is logged once.
            if (!error[0].equals(lastErrorKey)) {
                lastErrorKey = error[0];
                graph.addMessage(Severity.EXCEPTION, error[1]);
            }
        }
        graph.update(deltaSeconds);
    }

    /** Called from any thread. */
    public void logError(String source, Throwable error) {
        pendingErrors.add(new String[]{ExceptionFormatter.describeException(source, error),
                ExceptionFormatter.formatException(source, error)});
    }

    @Override
    public void reportError(String source, Throwable error) {
        logError(source, error);
    }

    public void dispose() {
        graph.setRunning(false);
    }

    // ---- input ----

    @Override
    public boolean onTouchDown(float x, float y, int button) {
        mouseX = x;
        mouseY = y;
        // Open dialogs take input here, before the bars and panels below them.
        Rectangle top = layout.getTopBar();
        if (top.contains(x, y)) {
            if (toolbar.handleClick(x, y, graph)) {
                drag = toolbar.isStepIntervalHit(x, y) ? Drag.SLIDER : Drag.NONE;
            }
            // Save, Save As, Load, New, Generate, Overview and Options are hit-tested here with
            // toolbar.isXxxHit(top, x, y) by the components that perform them.
            return true;
        }
        if (Math.abs(y - layout.getBottomBar().height) <= SPLITTER_SLOP) {
            drag = Drag.SPLITTER;
            return true;
        }
        if (layout.getLeftPanel().contains(x, y)) {
            pressedPaletteRow = paletteRowAt(y);
            drag = pressedPaletteRow >= 0 && paletteRows.get(pressedPaletteRow) instanceof TileDefinition ? Drag.PALETTE : Drag.NONE;
            return true;
        }
        // A right-click on a link opens the connection menu here.
        if (layout.getCenterArea().contains(x, y) && button == Input.Buttons.LEFT) {
            touchCanvas(x - panX, y - panY);
            return true;
        }
        return layout.getRightPanel().contains(x, y) || layout.getBottomBar().contains(x, y);
    }

    private void touchCanvas(float canvasX, float canvasY) {
        PortHit port = portAt(canvasX, canvasY);
        if (port != null && port.port().getDirection() == PortDirection.OUTPUT) {
            linkStart = port;
            drag = Drag.LINK;
            return;
        }
        select(tileAt(canvasX, canvasY));
        if (selectedTile != null) {
            grabX = canvasX - selectedTile.getPosX();
            grabY = canvasY - selectedTile.getPosY();
            dragMoved = false;
            drag = Drag.TILE;
        } else {
            drag = Drag.PAN;
        }
    }

    @Override
    public boolean onTouchDragged(float x, float y) {
        float dx = x - mouseX;
        float dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        switch (drag) {
            case SLIDER -> toolbar.applyStepInterval(x, graph);
            case SPLITTER -> {
                userBottom = layout.clampBottomY(height, y);
                layout.layoutWithBottom(width, height, userBottom);
            }
            case TILE -> {
                if (!dragMoved) {
                    // One undo step for the whole move.
                    graph.recordUndo();
                    dragMoved = true;
                }
                float[] snapped = snap(selectedTile, x - panX - grabX, y - panY - grabY);
                selectedTile.setPosition(snapped[0], snapped[1]);
            }
            case PAN -> {
                panX += dx;
                panY += dy;
            }
            default -> {
            }
        }
        return drag != Drag.NONE;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        mouseX = x;
        mouseY = y;
        Drag ended = drag;
        drag = Drag.NONE;
        if (ended == Drag.LINK) {
            finishLink(linkStart, portAt(x - panX, y - panY));
            linkStart = null;
        } else if (ended == Drag.PALETTE) {
            TileDefinition definition = (TileDefinition) paletteRows.get(pressedPaletteRow);
            if (layout.getCenterArea().contains(x, y)) {
                placeTile(definition, x - panX - Tile.defaultWidth(definition, Orientation.HORIZONTAL) * 0.5f,
                        y - panY - Tile.defaultHeight(definition) * 0.5f);
            } else if (paletteRowAt(y) == pressedPaletteRow && layout.getLeftPanel().contains(x, y)) {
                // A click places the tile near the top left of the canvas, each one a little
                // further down and right.
                Rectangle center = layout.getCenterArea();
                float offset = (placedCount++ % 10) * 2f * GRID;
                placeTile(definition, center.x + 2f * GRID + offset - panX,
                        center.y + center.height - 6f * GRID - offset - panY);
            }
        }
        return ended != Drag.NONE;
    }

    @Override
    public void onMouseMoved(float x, float y) {
        mouseX = x;
        mouseY = y;
    }

    @Override
    public boolean onScrolled(float amountY) {
        if (layout.getLeftPanel().contains(mouseX, mouseY)) {
            float max = Math.max(0f, paletteRows.size() * ROW_HEIGHT + 2f * PANEL_PADDING - layout.getLeftPanel().height);
            paletteScroll = Math.max(0f, Math.min(max, paletteScroll + amountY * 3f * ROW_HEIGHT));
            return true;
        }
        if (layout.getBottomBar().contains(mouseX, mouseY)) {
            // Scrolling up shows older messages.
            logScroll = Math.max(0, Math.min(graph.getMessages().size() - 1, logScroll - Math.round(amountY * 3f)));
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keycode) {
        switch (keycode) {
            case Input.Keys.F9 -> graph.setRunning(!graph.isRunning());
            case Input.Keys.F10 -> graph.step();
            case Input.Keys.F11 -> graph.resetRun();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keycode) {
        return false;
    }

    @Override
    public boolean onKeyTyped(char character) {
        return false;
    }

    // ---- editing rules ----

    private void select(Tile tile) {
        if (selectedTile != null) {
            selectedTile.setSelected(false);
        }
        selectedTile = tile;
        if (tile != null) {
            tile.setSelected(true);
        }
    }

    private void placeTile(TileDefinition definition, float x, float y) {
        Tile tile = graph.addTile(definition, x, y);
        float[] snapped = snap(tile, x, y);
        tile.setPosition(snapped[0], snapped[1]);
        select(tile);
    }

    /**
     * Where a tile dragged to (x, y) lands: on the grid when snapping is on, unless one of its
     * edges, its centre or a port lines up with those of another tile within SNAP_DISTANCE, which
     * wins on that axis.
     */
    float[] snap(Tile tile, float x, float y) {
        float snappedX = settings.isSnapToGrid() ? Math.round(x / GRID) * GRID : x;
        float snappedY = settings.isSnapToGrid() ? Math.round(y / GRID) * GRID : y;
        TileDefinition definition = tile.getDefinition();
        Orientation orientation = tile.getOrientation();
        float w = tile.getWidth();
        float h = tile.getHeight();
        List<Float> ownX = TileLayout.xCoordinates(definition, orientation, x, y, w, h);
        List<Float> ownY = TileLayout.yCoordinates(definition, orientation, x, y, w, h);
        float bestX = SNAP_DISTANCE;
        float bestY = SNAP_DISTANCE;
        for (Tile other : graph.getTiles()) {
            if (other == tile) {
                continue;
            }
            for (float candidate : TileLayout.xCoordinates(other.getDefinition(), other.getOrientation(), other.getPosX(), other.getPosY(), other.getWidth(), other.getHeight())) {
                for (float own : ownX) {
                    if (Math.abs(candidate - own) < Math.abs(bestX)) {
                        bestX = candidate - own;
                    }
                }
            }
            for (float candidate : TileLayout.yCoordinates(other.getDefinition(), other.getOrientation(), other.getPosX(), other.getPosY(), other.getWidth(), other.getHeight())) {
                for (float own : ownY) {
                    if (Math.abs(candidate - own) < Math.abs(bestY)) {
                        bestY = candidate - own;
                    }
                }
            }
        }
        return new float[]{bestX < SNAP_DISTANCE ? x + bestX : snappedX, bestY < SNAP_DISTANCE ? y + bestY : snappedY};
    }

    /** The port within PORT_HIT_RADIUS of the canvas point, on the topmost tile that has one. */
    PortHit portAt(float canvasX, float canvasY) {
        List<Tile> tiles = graph.getTiles();
        for (int i = tiles.size() - 1; i >= 0; i--) {
            Tile tile = tiles.get(i);
            for (Port port : ports(tile)) {
                if (Vector2.dst(canvasX, canvasY, tile.getPortX(port), tile.getPortY(port)) <= PORT_HIT_RADIUS) {
                    return new PortHit(tile, port);
                }
            }
        }
        return null;
    }

    private Tile tileAt(float canvasX, float canvasY) {
        List<Tile> tiles = graph.getTiles();
        for (int i = tiles.size() - 1; i >= 0; i--) {
            if (tiles.get(i).containsPoint(canvasX, canvasY)) {
                return tiles.get(i);
            }
        }
        return null;
    }

    /** Links the output to the input it was dropped on; a refused link says why in the log. */
    void finishLink(PortHit from, PortHit to) {
        if (from == null || to == null) {
            return;
        }
        if (to.port().getDirection() != PortDirection.INPUT) {
            graph.addMessage(Severity.WARNING, "Link refused: a link runs from an output to an input.");
        } else if (graph.connect(from.tile(), from.port(), to.tile(), to.port()) == null) {
            graph.addMessage(Severity.WARNING, "Link refused: " + from.tile().getDisplayLabel() + "." + from.port().getLabel()
                    + " is already linked to " + to.tile().getDisplayLabel() + "." + to.port().getLabel() + ".");
        }
    }

    private static List<Port> ports(Tile tile) {
        List<Port> ports = new ArrayList<>(tile.getDefinition().getInputPorts());
        ports.addAll(tile.getDefinition().getOutputPorts());
        return ports;
    }

    private int paletteRowAt(float y) {
        Rectangle panel = layout.getLeftPanel();
        int row = (int) Math.floor((panel.y + panel.height - PANEL_PADDING + paletteScroll - y) / ROW_HEIGHT);
        return row >= 0 && row < paletteRows.size() ? row : -1;
    }

    // ---- drawing ----

    public void draw(ShapeRenderer shapes, SpriteBatch batch, BitmapFont font, FrameProfiler profiler) {
        Matrix4 screen = shapes.getProjectionMatrix().cpy();
        Matrix4 canvas = screen.cpy().translate(panX, panY, 0f);
        Rectangle center = layout.getCenterArea();
        long phase = profiler.startSample("canvas");
        if (center.width > 0f && center.height > 0f) {
            shapes.setProjectionMatrix(canvas);
            batch.setProjectionMatrix(canvas);
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            HdpiUtils.glScissor((int) center.x, (int) center.y, (int) center.width, (int) center.height);
            drawCanvas(shapes, batch, font);
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            shapes.setProjectionMatrix(screen);
            batch.setProjectionMatrix(screen);
        }
        profiler.endSample("canvas", phase);

        Rectangle top = layout.getTopBar();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        drawPanels(shapes);
        // The properties panel fills the right panel here.
        toolbar.drawToolbar(shapes, top, graph, false, mouseX, mouseY);
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Line);
        drawPanelEdges(shapes);
        toolbar.drawToolbarHover(shapes, top, graph, mouseX, mouseY);
        shapes.end();

        batch.begin();
        drawPaletteText(batch, font);
        drawLogText(batch, font);
        toolbar.drawToolbarLabels(batch, font, top, graph);
        if (drag == Drag.PALETTE) {
            TextRenderer.draw(batch, font, ((TileDefinition) paletteRows.get(pressedPaletteRow)).getName(), mouseX + 10f, mouseY, Theme.accent);
        }
        batch.end();

        // The connection menu and the tooltip come next, then the dialogs with their backdrop.
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        toolbar.drawTooltipBackground(shapes, font, top, graph, mouseX, mouseY);
        shapes.end();
        shapes.begin(ShapeRenderer.ShapeType.Line);
        toolbar.drawTooltipOutline(shapes, font, top, graph, mouseX, mouseY);
        shapes.end();
        batch.begin();
        toolbar.drawTooltipText(batch, font, top, graph, mouseX, mouseY);
        batch.end();
    }

    private void drawCanvas(ShapeRenderer shapes, SpriteBatch batch, BitmapFont font) {
        Rectangle center = layout.getCenterArea();
        Tile focus = graph.getFocusTile();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        for (Tile tile : graph.getTiles()) {
            shapes.setColor(Theme.surfaceAlt);
            shapes.rect(tile.getPosX(), tile.getPosY(), tile.getWidth(), tile.getHeight());
            if (tile.isSelected()) {
                shapes.setColor(Theme.selectionOverlay);
                shapes.rect(tile.getPosX(), tile.getPosY(), tile.getWidth(), tile.getHeight());
            }
            for (Port port : ports(tile)) {
                shapes.setColor(Theme.colorFor(PortTypes.resolveType(tile, port)));
                shapes.circle(tile.getPortX(port), tile.getPortY(port), PORT_RADIUS, 12);
            }
        }
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Line);
        if (settings.isShowGrid()) {
            shapes.setColor(Theme.separator);
            float left = center.x - panX;
            float bottom = center.y - panY;
            for (float x = (float) Math.floor(left / GRID) * GRID; x <= left + center.width; x += GRID) {
                shapes.line(x, bottom, x, bottom + center.height);
            }
            for (float y = (float) Math.floor(bottom / GRID) * GRID; y <= bottom + center.height; y += GRID) {
                shapes.line(left, y, left + center.width, y);
            }
        }
        for (Link link : graph.getLinks()) {
            drawLink(shapes, link);
        }
        if (drag == Drag.LINK) {
            shapes.setColor(Theme.accent);
            shapes.line(linkStart.tile().getPortX(linkStart.port()), linkStart.tile().getPortY(linkStart.port()), mouseX - panX, mouseY - panY);
        }
        for (Tile tile : graph.getTiles()) {
            shapes.setColor(tile == focus ? Theme.success : tile.isSelected() ? Theme.accent : Theme.surfaceAltBorder);
            shapes.rect(tile.getPosX(), tile.getPosY(), tile.getWidth(), tile.getHeight());
            if (tile == focus) {
                // The executing tile gets a double frame.
                shapes.rect(tile.getPosX() - 2f, tile.getPosY() - 2f, tile.getWidth() + 4f, tile.getHeight() + 4f);
            }
        }
        shapes.end();

        batch.begin();
        for (Tile tile : graph.getTiles()) {
            float x = tile.getPosX();
            float top = tile.getPosY() + tile.getHeight();
            TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, tile.getDisplayLabel(), Math.max(tile.getWidth(), 160f)), x, top + 16f, Theme.textBright);
            for (Port port : ports(tile)) {
                boolean input = port.getDirection() == PortDirection.INPUT;
                float portY = tile.getPortY(port) + font.getCapHeight() * 0.5f;
                if (input) {
                    TextRenderer.draw(batch, font, port.getLabel(), tile.getPortX(port) + 9f, portY, Theme.textMuted);
                } else {
                    TextRenderer.drawTextRight(batch, font, port.getLabel(), tile.getPortX(port) - 9f, portY, Theme.textMuted);
                }
            }
            String content = tile.isNote() ? tile.getNoteText() : tile.isDisplay() ? displayText(tile) : null;
            if (content != null) {
                TextRenderer.draw(batch, font, content, x + 12f, top - 30f, Theme.textPrimary);
            }
        }
        batch.end();
    }

    /** A display shows the last value it received, as its node state keeps it for the editor. */
    private String displayText(Tile tile) {
        Object text = graph.getPlanRunner().getStorageValue(tile.getUid(), "text");
        return text == null ? "" : text.toString();
    }

    private void drawLink(ShapeRenderer shapes, Link link) {
        List<Vector2> path = new ArrayList<>();
        path.add(new Vector2(link.getSource().getPortX(link.getSourceSocket()), link.getSource().getPortY(link.getSourceSocket())));
        path.addAll(link.getWaypoints());
        path.add(new Vector2(link.getTarget().getPortX(link.getTargetSocket()), link.getTarget().getPortY(link.getTargetSocket())));
        boolean transferred = graph.isAnimated() && graph.isTransferred(link);
        shapes.setColor(transferred ? Theme.warning : Theme.colorFor(PortTypes.resolveType(link.getSource(), link.getSourceSocket())));
        for (int offset = 0; offset <= (transferred ? 1 : 0); offset++) {
            for (int i = 0; i + 1 < path.size(); i++) {
                Vector2 a = path.get(i);
                Vector2 b = path.get(i + 1);
                if (settings.getCurveType() == CurveType.BEZIER) {
                    // Leaves and enters each point horizontally; each curve has 2^subdivisions
                    // segments.
                    float bend = Math.max(30f, Math.abs(b.x - a.x) * 0.5f);
                    shapes.curve(a.x, a.y + offset, a.x + bend, a.y + offset, b.x - bend, b.y + offset, b.x, b.y + offset,
                            1 << settings.getCurveSubdivisions());
                } else {
                    shapes.line(a.x, a.y + offset, b.x, b.y + offset);
                }
            }
        }
    }

    private void drawPanels(ShapeRenderer shapes) {
        Rectangle left = layout.getLeftPanel();
        Rectangle right = layout.getRightPanel();
        Rectangle bottom = layout.getBottomBar();
        shapes.setColor(Theme.sidebar);
        shapes.rect(left.x, left.y, left.width, left.height);
        shapes.setColor(Theme.panel);
        shapes.rect(right.x, right.y, right.width, right.height);
        shapes.setColor(Theme.background);
        shapes.rect(bottom.x, bottom.y, bottom.width, bottom.height);
        int hovered = left.contains(mouseX, mouseY) ? paletteRowAt(mouseY) : -1;
        if (hovered >= 0 && paletteRows.get(hovered) instanceof TileDefinition) {
            shapes.setColor(Theme.rowFill);
            shapes.rect(left.x, paletteRowTop(hovered) - ROW_HEIGHT, left.width, ROW_HEIGHT);
        }
        // The splitter between the log and the panels above it.
        shapes.setColor(drag == Drag.SPLITTER || Math.abs(mouseY - bottom.height) <= SPLITTER_SLOP ? Theme.accent : Theme.panelEdge);
        shapes.rect(0f, bottom.height - 2f, width, 4f);
    }

    private void drawPanelEdges(ShapeRenderer shapes) {
        shapes.setColor(Theme.panelEdge);
        Rectangle left = layout.getLeftPanel();
        Rectangle right = layout.getRightPanel();
        shapes.line(left.x + left.width, left.y, left.x + left.width, left.y + left.height);
        shapes.line(right.x, right.y, right.x, right.y + right.height);
    }

    private float paletteRowTop(int row) {
        Rectangle panel = layout.getLeftPanel();
        return panel.y + panel.height - PANEL_PADDING + paletteScroll - row * ROW_HEIGHT;
    }

    private void drawPaletteText(SpriteBatch batch, BitmapFont font) {
        Rectangle panel = layout.getLeftPanel();
        for (int row = 0; row < paletteRows.size(); row++) {
            float rowTop = paletteRowTop(row);
            if (rowTop > panel.y + panel.height || rowTop - ROW_HEIGHT < panel.y) {
                continue;
            }
            float textY = rowTop - ROW_HEIGHT * 0.5f + font.getCapHeight() * 0.5f;
            if (paletteRows.get(row) instanceof TileDefinition definition) {
                TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, definition.getName(), panel.width - 36f), panel.x + 24f, textY, Theme.textPrimary);
            } else {
                TextRenderer.draw(batch, font, (String) paletteRows.get(row), panel.x + PANEL_PADDING, textY, Theme.accent);
            }
        }
    }

    /** The newest messages at the bottom, scrolled back by logScroll; one line each. */
    private void drawLogText(SpriteBatch batch, BitmapFont font) {
        Rectangle bar = layout.getBottomBar();
        List<FlowGraph.Message> messages = graph.getMessages();
        int rows = (int) ((bar.height - 2f * PANEL_PADDING) / ROW_HEIGHT);
        int last = messages.size() - 1 - Math.min(logScroll, Math.max(0, messages.size() - 1));
        for (int row = 0; row < rows && last - row >= 0; row++) {
            FlowGraph.Message message = messages.get(last - row);
            Tile tile = graph.findTile(message.tileUid());
            String text = message.time().format(LOG_TIME) + "  " + message.severity() + "  "
                    + (tile == null ? "" : tile.getDisplayLabel() + ": ") + message.text().split("\n", 2)[0];
            float textY = bar.y + PANEL_PADDING + row * ROW_HEIGHT + ROW_HEIGHT * 0.5f + font.getCapHeight() * 0.5f;
            TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, text, bar.width - 2f * PANEL_PADDING), bar.x + PANEL_PADDING, textY, Theme.colorFor(message.severity()));
        }
    }
}
