/*
 * Runs the flow editor on the render thread: input events go through a fixed order of precedence
 * (open dialog, About page, Overview or Options page, connection menu, toolbar, splitter, palette,
 * canvas, properties panel), draw paints the same regions in filled, line and text passes, and
 * update brings work done elsewhere into the graph once per frame. The current FlowGraph is
 * replaced whole by New and by opening a project, and each replacement resets the selection, the
 * menu and the drag. A drag mode chosen on touch-down decides what touch-dragged and touch-up do
 * until the pointer is released. Saving, loading through a Swing file chooser, editing the options
 * file and generating artifacts on a worker thread all report back through the graph's message
 * log, which the bottom bar shows.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Bezier;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The editor: the run toolbar in the top bar, the tile palette in the left panel, the canvas in
 * the centre, the properties of the selected tile in the right panel and the log in the bottom
 * bar, laid out by WorkspaceLayout. The connection menu and the dialogs are drawn after everything
 * else and take input before it.
 * Projects are kept as name.dhp in the projects folder of the app data directory. The Overview and
 * Options pages, and the About page opened from Options, cover the centre area until their Back.
 */
public class Workspace implements InputHandler {
    /**
     * Canvas grid spacing in pixels. Snapping rounds positions to multiples of it, and click
     * placement and the drawn grid step by it.
     */
    static final float GRID = 20f;
    /**
     * Largest gap at which one tile's edge, centre or port lining up with another's overrides grid
     * snapping; a match must be strictly closer than this.
     */
    static final float SNAP_DISTANCE = 6f;
    /**
     * Hit radius around a port centre and around a waypoint, larger than the drawn PORT_RADIUS so
     * that small targets are easier to press.
     */
    static final float PORT_HIT_RADIUS = 8f;
    private static final float PORT_RADIUS = 5f;
    /**
     * Height of one palette row, properties label row and log line; scrolling and the row hit
     * tests divide by it.
     */
    private static final float ROW_HEIGHT = 18f;
    private static final float PANEL_PADDING = 8f;
    /**
     * Vertical tolerance on either side of the log splitter line, used both for grabbing it and
     * for its hover colour.
     */
    private static final float SPLITTER_SLOP = 4f;
    /**
     * A right-click within this distance of a drawn link segment opens that link's menu.
     */
    private static final float LINK_HIT_DISTANCE = 6f;
    /**
     * Height of text fields, page buttons and option controls.
     */
    private static final float FIELD_HEIGHT = 24f;
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter PAGE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Vertical spacing between rows on the Overview and Options pages; both pages use the same row
     * positions.
     */
    private static final float PAGE_ROW = 30f;
    /**
     * Width of the label column on the pages; controls start this far right of their label.
     */
    private static final float OPTION_LABEL_WIDTH = 150f;
    /** The buttons at the foot of a page; the Overview has only Back. */
    private static final String[] PAGE_BUTTONS = {"Back", "SNMP Profiles", "About"};
    /** The settings the Options page edits with check boxes, and with a button that steps through the choices; the others have text fields. */
    private static final List<String> OPTION_CHECKS = List.of("snapToGrid", "showGrid", "showRulers", "autoSave", "showDebug", "experimental");
    /**
     * Keys whose control steps to the next enum name on each click; touchPage uses ThemeMode for
     * "theme" and CurveType for any other key here.
     */
    private static final List<String> OPTION_CHOICES = List.of("theme", "curveType");
    /**
     * Static so it can be set before a Workspace exists; the constructor reads it and opens the
     * file when it is not blank.
     */
    private static String startupProject;

    /**
     * What a pressed pointer is doing, chosen on touch-down and cleared on touch-up: SLIDER is the
     * toolbar step interval, SPLITTER the log divider, PALETTE a tile being carried from the
     * palette, FIELD a text selection in a properties input.
     */
    private enum Drag { NONE, SLIDER, SPLITTER, PALETTE, TILE, LINK, WAYPOINT, FIELD }

    /**
     * Which full page covers the centre area; NONE shows the canvas and lets the editor take
     * input.
     */
    private enum Page { NONE, OVERVIEW, OPTIONS }

    /** A port of a tile on the canvas. */
    record PortHit(Tile tile, Port port) {
    }

    /**
     * A row of the properties panel: a port of the selected tile, with an input for the stored
     * value of an input port, a constant or an Input tile (null for other outputs), or a note's
     * text (no port).
     */
    private record Field(Port port, TextInput input, Rectangle bounds) {
    }

    private final WorkspaceLayout layout = new WorkspaceLayout();
    private final AppSettings settings = new AppSettings();
    private final TileRegistry registry = new TileRegistry();
    private final RunToolbar toolbar = new RunToolbar();
    private final ContextMenu contextMenu = new ContextMenu();
    private final IdEditDialog idEditDialog = new IdEditDialog();
    private final SaveProjectDialog saveProjectDialog = new SaveProjectDialog();
    private final GenerateDialog generateDialog = new GenerateDialog();
    private final SnmpProfileDialog snmpProfileDialog = new SnmpProfileDialog();
    private final AboutDialog aboutDialog = new AboutDialog();
    /** The Options page's text fields, by setting. */
    private final Map<String, TextInput> optionInputs = new LinkedHashMap<>();
    /**
     * Rows of the properties panel in port order, with a note's text row last. select rebuilds the
     * list only when the selection changes; layoutProperties rewrites each row's rectangle in
     * place.
     */
    private final List<Field> fields = new ArrayList<>();
    /**
     * Set by layoutProperties for an IO tile and read for both hit testing and drawing; its
     * contents are stale while no IO tile is selected.
     */
    private final Rectangle idButton = new Rectangle();
    /** Category names (String) and their tiles (TileDefinition), in palette order. */
    private final List<Object> paletteRows = new ArrayList<>();
    /** Key and text of errors reported from any thread, moved into the log by update. */
    private final Queue<String[]> pendingErrors = new ConcurrentLinkedQueue<>();
    /**
     * Replaced whole by replaceGraph, so a reference held by a worker keeps the graph it took even
     * after New or Load.
     */
    private FlowGraph graph = new FlowGraph();
    /**
     * Null until the project is saved or opened; save asks for a name while it is null, and
     * generate refuses to run.
     */
    private File projectFile;
    /** The title the save dialog was opened with, and a name whose overwrite the user confirmed. */
    private String saveTitle;
    private String confirmedName;
    /**
     * Set at the start of each draw; input handlers that place a cursor or measure text use the
     * font from the last frame drawn.
     */
    private BitmapFont font;
    private int width;
    private int height;
    /**
     * Bottom-bar height chosen by dragging the splitter; a negative value means it was never
     * dragged, and resize falls back to the default layout.
     */
    private float userBottom = -1f;
    private float mouseX;
    private float mouseY;
    /**
     * Pixels the palette is scrolled down, kept between 0 and the overflow of its rows beyond the
     * panel.
     */
    private float paletteScroll;
    /**
     * Messages scrolled back from the newest; 0 shows the latest at the bottom.
     */
    private int logScroll;
    /**
     * Counts click placements so that each new tile lands offset from the last one.
     */
    private int placedCount;
    /**
     * Key of the last exception logged, so the same failure reported again and again is written
     * only once.
     */
    private String lastErrorKey;
    private Drag drag = Drag.NONE;
    /**
     * Palette row under the press, or -1; touch-up compares it with the row under the release to
     * tell a click from a drag.
     */
    private int pressedPaletteRow = -1;
    private Tile selectedTile;
    /**
     * The properties row being edited. It is set only for rows that have an input, and cleared by
     * commitField, by Escape and by a change of selection.
     */
    private Field focusedField;
    private Link dragLink;
    /**
     * Index of the waypoint being dragged on dragLink; touchCanvas overwrites it while searching
     * and only a value of 0 or more is used.
     */
    private int dragPoint;
    /**
     * Output port a link drag started from; it draws the rubber band and is passed to finishLink
     * on release.
     */
    private PortHit linkStart;
    /**
     * Offset from the tile's corner to the pointer at press, so the tile keeps its position under
     * the pointer as it moves.
     */
    private float grabX;
    private float grabY;
    /**
     * Whether the current tile or waypoint drag has moved yet; the first movement records one undo
     * step, and a press without movement records none.
     */
    private boolean dragMoved;
    private Page page = Page.NONE;
    /**
     * Key of the option text field being edited, or null; it is committed when another control is
     * clicked, on Enter and when the page closes.
     */
    private String focusedOption;
    /** True while the exporters run; the graph does not step meanwhile, as they read it. */
    private boolean generating;
    /** The graph's change count when it was last generated. */
    private int generatedChanges;

    /** Sets the project file the next workspace opens, e.g. the .dhp the editor was started with. */
    public static void setStartupProject(String path) {
        startupProject = path;
    }

    /**
     * Loads the options first so that the theme and undo depth apply before anything is built; the
     * palette and option inputs are then derived from the registry and from the AppSettings key
     * list.
     */
    public Workspace(String rootPath) {
        try {
            // A missing or unreadable options file only leaves a warning in the first graph's log;
            // the defaults stay in effect.
            settings.load(DhubPaths.getOptionsFile());
        } catch (IOException | RuntimeException exception) {
            graph.addMessage(Severity.WARNING, "Could not read the options: " + exception.getMessage());
        }
        applySettings();
        // Only keys without a check box or a choice button get a text input; touchPage and
        // drawPage look these up by key, and a lookup of any other key yields nothing.
        for (String key : AppSettings.KEYS) {
            if (!OPTION_CHECKS.contains(key) && !OPTION_CHOICES.contains(key)) {
                TextInput input = new TextInput();
                input.setTextPadding(6f);
                optionInputs.put(key, input);
            }
        }
        // Flattens the category groups into one list, each category name followed by its tiles, so
        // that palette row i is simply paletteRows.get(i).
        registry.groupByCategory().forEach((category, tiles) -> {
            paletteRows.add(category);
            paletteRows.addAll(tiles);
        });
        // Runs after the palette and options are ready because openProject needs the registry and
        // replaceGraph reads the settings.
        if (startupProject != null && !startupProject.isBlank()) {
            openProject(new File(startupProject));
        }
    }

    /** Loads the file into a new graph, which replaces the current one only when it loaded. */
    void openProject(File file) {
        // Loading into a fresh graph means a file that fails halfway never touches the open
        // project.
        FlowGraph loaded = new FlowGraph();
        try {
            new ProjectFileCodec().load(loaded, registry, new FileHandle(file));
        } catch (RuntimeException exception) {
            // The error goes to the log of the project that stays open.
            graph.addMessage(Severity.ERROR, "Could not open " + file.getPath() + ": " + exception.getMessage());
            return;
        }
        // Stored as an absolute path so that saveAs can compare it by equals with files built from
        // projectsDir.
        replaceGraph(loaded, file.getAbsoluteFile());
        graph.addMessage(Severity.INFO, "Opened " + file.getPath());
    }

    private void replaceGraph(FlowGraph next, File file) {
        // Stops the outgoing graph's run before it is dropped, so it no longer steps.
        graph.setRunning(false);
        // Clearing the selection also drops the property fields, which point at tiles of the old
        // graph.
        select(null);
        contextMenu.hide();
        idEditDialog.close();
        drag = Drag.NONE;
        // The history depth comes from the settings because the new graph does not inherit it from
        // the old one.
        next.setMaxHistory(settings.getMaxHistory());
        // Takes the incoming change count as the baseline, so a freshly opened project counts as
        // dirty only if it was never generated.
        generatedChanges = next.getChangeCount();
        graph = next;
        projectFile = file;
    }

    static File projectsDir() {
        return DhubPaths.getAppDataDir().resolve("projects").toFile();
    }

    /** A project with a file is saved to it; one without asks for a name first. */
    private void save() {
        // A project opened from or saved to a file is written straight back to it without asking.
        if (projectFile != null) {
            writeProject(projectFile);
        } else {
            openSaveDialog("Save Project");
        }
    }

    private void openSaveDialog(String title) {
        // Clears any earlier overwrite confirmation so that it cannot carry over into a new save
        // dialog.
        saveTitle = title;
        confirmedName = null;
        saveProjectDialog.openWithTitle(graph.getProjectInfo().getName(), title);
    }

    /**
     * Saves under the name from the save dialog; another project's file is overwritten only once
     * the user confirmed it.
     */
    void saveAs(String name) {
        // Example: with an open project saved as a.dhp, saving as "b" when b.dhp exists first
        // shows the warning and remembers "b"; submitting "b" again passes the check and
        // overwrites b.dhp. Saving as "a" passes at once because it is the project's own file.
        File file = new File(projectsDir(), name + ".dhp").getAbsoluteFile();
        if (file.exists() && !file.equals(projectFile) && !name.equals(confirmedName)) {
            confirmedName = name;
            saveProjectDialog.openWithWarning(name, "A project with this name exists already.", saveTitle);
            return;
        }
        // The confirmation is used up by this save, so a later save under the same name warns
        // again.
        confirmedName = null;
        // The name goes into the project info before writing, so the file holds the name it is
        // saved under.
        graph.setProjectInfo(graph.getProjectInfo().withName(name));
        writeProject(file);
    }

    private void writeProject(File file) {
        try {
            // The change time is stamped before the file is written so that it is part of the
            // file; if the write fails, the stamp stays in memory.
            graph.setProjectInfo(graph.getProjectInfo().withChangedAt(LocalDateTime.now()));
            new ProjectFileCodec().save(graph, new FileHandle(file));
            // The saved mark and the project file change only once the codec has returned without
            // throwing.
            graph.markSaved();
            projectFile = file;
            graph.addMessage(Severity.SUCCESS, "Saved " + file.getPath());
        } catch (RuntimeException exception) {
            graph.addMessage(Severity.ERROR, "Could not save " + file.getPath() + ": " + exception.getMessage());
        }
    }

    /** A file chooser on the projects folder; the pick is loaded on the render thread. */
    private void chooseProject() {
        File folder = projectsDir();
        // Creates the folder so that the chooser opens there even on the first run.
        folder.mkdirs();
        // The chooser is shown on the Swing event thread, not the render thread.
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser(folder);
            chooser.setDialogTitle("Load Project");
            chooser.setFileFilter(new FileNameExtensionFilter("DHub projects (*.dhp)", "dhp"));
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                // Hands the chosen file back to the render thread, where the graph and workspace
                // state are changed.
                Gdx.app.postRunnable(() -> openProject(file));
            }
        });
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
        // Until the splitter is dragged, the layout computes its own bottom bar; afterwards the
        // chosen height is kept through every resize.
        if (userBottom < 0f) {
            layout.layout(width, height);
        } else {
            layout.layoutWithBottom(width, height, userBottom);
        }
    }

    /** A running graph and the exporters have long frames by design, so the frame profiler stays hidden meanwhile. */
    public boolean isPaused() {
        // Also true while generating, when update does not step the graph.
        return graph.isRunning() || generating;
    }

    /** True while no dialog or page is open. */
    public boolean isInteractive() {
        return !isDialogOpen() && page == Page.NONE;
    }

    private boolean isDialogOpen() {
        // The SNMP dialog counts as open when visible; the About page is not a dialog here but is
        // covered by page.
        return idEditDialog.isOpen() || saveProjectDialog.isOpen() || generateDialog.isOpen() || snmpProfileDialog.isVisible();
    }

    public void update(float deltaSeconds, FrameProfiler profiler) {
        // Drains every error queued since the last frame, one poll at a time, on the render thread
        // that owns the graph.
        for (String[] error = pendingErrors.poll(); error != null; error = pendingErrors.poll()) {
            // A failure that repeats every frame is logged once.
            if (!error[0].equals(lastErrorKey)) {
                lastErrorKey = error[0];
                graph.addMessage(Severity.EXCEPTION, error[1]);
            }
        }
        // The save dialog leaves a submitted name to be picked up here, so that saveAs runs on the
        // render thread; it may reopen the dialog with the overwrite warning.
        String name = saveProjectDialog.takePendingName();
        if (name != null) {
            saveAs(name);
        }
        // A selected tile that is no longer in the graph is deselected, so that the properties
        // panel never edits a tile the graph has dropped.
        if (selectedTile != null && !graph.getTiles().contains(selectedTile)) {
            select(null);
        }
        // The connection menu closes when the link it was opened for is gone.
        if (contextMenu.isVisible() && !graph.getLinks().contains(contextMenu.getTarget())) {
            contextMenu.hide();
        }
        // A selection confirmed in the generate dialog is taken once and starts the worker.
        GenerateDialog.ArtifactSelection selection = generateDialog.takeSelection();
        if (selection != null) {
            generate(selection);
        }
        // The profile error is looked at only in the frame after the SNMP dialog reports a profile
        // change, so a lasting error is not logged every frame.
        if (snmpProfileDialog.consumeProfileChanged() && !ProfileStore.getInstance().getLastError().isEmpty()) {
            graph.addMessage(Severity.ERROR, ProfileStore.getInstance().getLastError());
        }
        // The graph stands still while the exporters read it on their thread.
        if (!generating) {
            graph.update(deltaSeconds);
        }
    }

    /** Called from any thread. */
    public void logError(String source, Throwable error) {
        // Stores a short key and the full text; update uses the key to skip a repeat of the last
        // failure and logs the full text.
        pendingErrors.add(new String[]{ExceptionFormatter.describeException(source, error),
                ExceptionFormatter.formatException(source, error)});
    }

    @Override
    public void reportError(String source, Throwable error) {
        logError(source, error);
    }

    public void dispose() {
        // Stops the run and frees the About page's logo when the workspace goes away.
        graph.setRunning(false);
        aboutDialog.disposeLogo();
    }

    @Override
    public boolean onTouchDown(float x, float y, int button) {
        // Every input handler records the pointer, which draw uses for hover effects.
        mouseX = x;
        mouseY = y;
        // An open dialog takes every click; one outside it makes its border blink.
        if (snmpProfileDialog.isVisible()) {
            if (!snmpProfileDialog.hitsDialog(x, y)) {
                snmpProfileDialog.startBlink();
            }
            return snmpProfileDialog.onTouchDown(x, y);
        }
        if (idEditDialog.isOpen()) {
            if (!idEditDialog.isInside(x, y)) {
                idEditDialog.startBlink();
            }
            return idEditDialog.touchDown(x, y, graph);
        }
        if (saveProjectDialog.isOpen()) {
            if (!saveProjectDialog.isOverDialog(x, y)) {
                saveProjectDialog.startBlink();
            }
            return saveProjectDialog.onTouchDown(x, y);
        }
        if (generateDialog.isOpen()) {
            if (!generateDialog.isInside(x, y)) {
                generateDialog.startBlink();
            }
            return generateDialog.touchDown(x, y);
        }
        // While the About page shows its logo, it takes every click in place of the Options page
        // under it.
        if (aboutDialog.hasLogo()) {
            aboutDialog.handleClick(layout.getCenterArea(), x, y);
            return true;
        }
        // An open page takes every click, so nothing behind it in the editor reacts.
        if (page != Page.NONE) {
            touchPage(x, y);
            return true;
        }
        // A click the open menu does not handle falls through to the editor below.
        if (contextMenu.isVisible() && contextMenu.handleClick(x, y, graph)) {
            return true;
        }
        // Looked up before any region is tested, so a click anywhere other than the focused field,
        // including the toolbar, first commits what was typed.
        Field clicked = fieldAt(x, y);
        if (focusedField != null && clicked != focusedField) {
            commitField();
        }
        Rectangle top = layout.getTopBar();
        if (top.contains(x, y)) {
            // Run controls handled by the toolbar itself come first; a press on the step interval
            // also starts a slider drag, so dragging keeps adjusting it.
            if (toolbar.handleClick(x, y, graph)) {
                drag = toolbar.isStepIntervalHit(x, y) ? Drag.SLIDER : Drag.NONE;
            } else if (toolbar.isSaveHit(top, x, y)) {
                save();
            } else if (toolbar.isSaveAsHit(top, x, y)) {
                openSaveDialog("Save Project As");
            } else if (toolbar.isLoadHit(top, x, y)) {
                chooseProject();
            } else if (toolbar.isNewHit(top, x, y)) {
                // A new graph with no file, so the next Save asks for a name.
                replaceGraph(new FlowGraph(), null);
                graph.addMessage(Severity.INFO, "New project");
            } else if (toolbar.isGenerateHit(top, x, y)) {
                generateDialog.reset();
            } else if (toolbar.isOverviewHit(top, x, y)) {
                page = Page.OVERVIEW;
            } else if (toolbar.isOptionsHit(top, x, y)) {
                page = Page.OPTIONS;
            }
            return true;
        }
        // The splitter is the horizontal line at the bottom bar's height; a press within
        // SPLITTER_SLOP above or below it grabs it, whatever the x position.
        if (Math.abs(y - layout.getBottomBar().height) <= SPLITTER_SLOP) {
            drag = Drag.SPLITTER;
            return true;
        }
        if (layout.getLeftPanel().contains(x, y)) {
            pressedPaletteRow = paletteRowAt(y);
            // Only a tile row starts a carry; a press on a category heading or below the last row
            // leaves no drag.
            drag = pressedPaletteRow >= 0 && paletteRows.get(pressedPaletteRow) instanceof TileDefinition ? Drag.PALETTE : Drag.NONE;
            return true;
        }
        // The left button works on ports, waypoints and tiles; the right button looks for a link
        // or waypoint menu.
        if (layout.getCenterArea().contains(x, y) && button == Input.Buttons.LEFT) {
            touchCanvas(x, y);
            return true;
        }
        if (layout.getCenterArea().contains(x, y) && button == Input.Buttons.RIGHT) {
            openLinkMenu(x, y);
            return true;
        }
        if (layout.getRightPanel().contains(x, y)) {
            // The id button exists only for IO tiles; layoutProperties has placed it by this
            // point, through fieldAt.
            if (selectedTile != null && selectedTile.isIoTile() && idButton.contains(x, y)) {
                idEditDialog.open(selectedTile);
            } else if (clicked != null) {
                focusedField = clicked;
                // Places the cursor at the click, with Shift passed on; the FIELD drag then
                // extends the selection while the pointer moves.
                clicked.input().focusAt(clicked.bounds(), x, font, ModifierKeys.isShiftDown());
                drag = Drag.FIELD;
            }
            return true;
        }
        // Clicks in the log are consumed; anything outside the known regions is left to other
        // handlers.
        return layout.getBottomBar().contains(x, y);
    }

    /** The menu of the link, or of its waypoint, under a right-click. */
    private void openLinkMenu(float x, float y) {
        // Searches from the last link to the first, the order opposite to drawing, so the link
        // drawn on top wins.
        List<Link> links = graph.getLinks();
        for (int i = links.size() - 1; i >= 0; i--) {
            Link link = links.get(i);
            // A waypoint within PORT_HIT_RADIUS opens the menu for that waypoint index; otherwise
            // the index is -1 and a segment must pass within LINK_HIT_DISTANCE. A path of fewer
            // than two points is never tested.
            int point = waypointAt(link, x, y);
            List<Vector2> path = linkPath(link);
            for (int j = 0; j + 1 < path.size(); j++) {
                if (point >= 0 || Intersector.distanceSegmentPoint(path.get(j), path.get(j + 1), new Vector2(x, y)) <= LINK_HIT_DISTANCE) {
                    contextMenu.show(link, x, y, x, y, point);
                    return;
                }
            }
        }
    }

    /**
     * Returns the first waypoint of the link within PORT_HIT_RADIUS of the point, or -1.
     */
    private int waypointAt(Link link, float canvasX, float canvasY) {
        for (int i = 0; i < link.getWaypointCount(); i++) {
            if (link.getWaypoint(i).dst(canvasX, canvasY) <= PORT_HIT_RADIUS) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Order of priority: an output port starts a link, then a waypoint of any link starts a
     * waypoint drag, then the topmost tile is selected and grabbed. An input port starts nothing,
     * and an empty spot clears the selection.
     */
    private void touchCanvas(float canvasX, float canvasY) {
        PortHit port = portAt(canvasX, canvasY);
        if (port != null && port.port().getDirection() == PortDirection.OUTPUT) {
            linkStart = port;
            drag = Drag.LINK;
            return;
        }
        for (Link link : graph.getLinks()) {
            // dragPoint is overwritten for every link; only a hit leaves a value of 0 or more in
            // it.
            dragPoint = waypointAt(link, canvasX, canvasY);
            if (dragPoint >= 0) {
                dragLink = link;
                dragMoved = false;
                drag = Drag.WAYPOINT;
                return;
            }
        }
        select(tileAt(canvasX, canvasY));
        if (selectedTile != null) {
            // Keeps the pointer's offset into the tile; for example, a press 15 px right of a tile
            // at x 100 makes a drag to 300 place it at 285 before snapping.
            grabX = canvasX - selectedTile.getPosX();
            grabY = canvasY - selectedTile.getPosY();
            dragMoved = false;
            drag = Drag.TILE;
        }
    }

    @Override
    public boolean onTouchDragged(float x, float y) {
        mouseX = x;
        mouseY = y;
        // A drag inside an open dialog is the dialog's alone; the editor's own drag is not
        // advanced meanwhile.
        if (snmpProfileDialog.onTouchDragged(x, y) || idEditDialog.touchDragged(x, y) || saveProjectDialog.onTouchDragged(x, y)
                || generateDialog.touchDragged(x, y)) {
            return true;
        }
        switch (drag) {
            case SLIDER -> toolbar.applyStepInterval(x, graph);
            case SPLITTER -> {
                // The layout clamps the pointer's height into an allowed range before the panels
                // are laid out again around it.
                userBottom = layout.clampBottomY(height, y);
                layout.layoutWithBottom(width, height, userBottom);
            }
            case TILE -> {
                if (!dragMoved) {
                    // One undo step for the whole move.
                    graph.recordUndo();
                    dragMoved = true;
                }
                // Snaps the corner the pointer would put the tile at, so the tile jumps between
                // snap positions instead of following the pointer exactly.
                float[] snapped = snap(selectedTile, x - grabX, y - grabY);
                selectedTile.setPosition(snapped[0], snapped[1]);
            }
            case WAYPOINT -> {
                if (!dragMoved) {
                    graph.recordUndo();
                    dragMoved = true;
                }
                // Records one undo step on the first movement, as the tile drag does, then moves
                // the waypoint to the pointer each frame.
                graph.moveLinkPoint(dragLink, dragPoint, x, y);
            }
            // Grows the text selection from the press point to the pointer.
            case FIELD -> focusedField.input().extendSelection(focusedField.bounds(), x, font);
            default -> {
            }
        }
        // Reports the drag as handled only while one of the editor's own drags is active.
        return drag != Drag.NONE;
    }

    @Override
    public boolean onTouchUp(float x, float y) {
        mouseX = x;
        mouseY = y;
        // A release inside a dialog ends that dialog's drag and leaves the editor's drag as it
        // was.
        if (snmpProfileDialog.onTouchUp(x, y) || idEditDialog.touchUp(x, y) || saveProjectDialog.onTouchUp(x, y)
                || generateDialog.touchUp(x, y)) {
            return true;
        }
        // The drag is reset before its ending is handled, so nothing below can see a stale mode.
        Drag ended = drag;
        drag = Drag.NONE;
        if (ended == Drag.FIELD) {
            focusedField.input().stopDragSelection();
        } else if (ended == Drag.LINK) {
            // A release away from any port passes null, which finishLink ignores.
            finishLink(linkStart, portAt(x, y));
            linkStart = null;
        } else if (ended == Drag.PALETTE) {
            // Safe to cast, as the PALETTE drag is started only on a tile row.
            TileDefinition definition = (TileDefinition) paletteRows.get(pressedPaletteRow);
            if (layout.getCenterArea().contains(x, y)) {
                // A drop on the canvas centres the new tile's default horizontal size on the
                // pointer before snapping.
                placeTile(definition, x - Tile.defaultWidth(definition, Orientation.HORIZONTAL) * 0.5f,
                        y - Tile.defaultHeight(definition) * 0.5f);
            } else if (paletteRowAt(y) == pressedPaletteRow && layout.getLeftPanel().contains(x, y)) {
                // A click places the tile near the top left of the canvas, each one a little
                // further down and right.
                Rectangle center = layout.getCenterArea();
                // The offset runs 0, 40, 80 and on up to 360 px, then wraps back to 0 at the
                // eleventh click.
                float offset = (placedCount++ % 10) * 2f * GRID;
                placeTile(definition, center.x + 2f * GRID + offset,
                        center.y + center.height - 6f * GRID - offset);
            }
        }
        return ended != Drag.NONE;
    }

    @Override
    public void onMouseMoved(float x, float y) {
        mouseX = x;
        mouseY = y;
        // Only the connection menu reacts to hover here; the rest reads mouseX and mouseY when
        // drawing.
        contextMenu.updateHover(x, y);
    }

    @Override
    public boolean onScrolled(float amountY) {
        // The SNMP dialog scrolls first if it takes the event.
        if (snmpProfileDialog.onScrolled(amountY, mouseX, mouseY)) {
            return true;
        }
        if (layout.getLeftPanel().contains(mouseX, mouseY)) {
            // Rows that overflow the panel. For example, 40 rows make 40 × 18 + 16 = 736 px; in a
            // 600 px panel that leaves 136 px of scroll, and a short palette gets 0.
            float max = Math.max(0f, paletteRows.size() * ROW_HEIGHT + 2f * PANEL_PADDING - layout.getLeftPanel().height);
            // Each scroll unit moves three rows, 54 px, clamped into 0..max.
            paletteScroll = Math.max(0f, Math.min(max, paletteScroll + amountY * 3f * ROW_HEIGHT));
            return true;
        }
        // Each scroll unit moves three messages; logScroll stays within 0..size − 1, and at 0 for
        // an empty log.
        if (layout.getBottomBar().contains(mouseX, mouseY)) {
            // Scrolling up shows older messages.
            logScroll = Math.max(0, Math.min(graph.getMessages().size() - 1, logScroll - Math.round(amountY * 3f)));
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keycode) {
        // Keys go to the topmost open dialog in the same order as clicks, and none reach the
        // editor.
        if (snmpProfileDialog.isVisible()) {
            return snmpProfileDialog.onKeyDown(keycode);
        }
        if (idEditDialog.isOpen()) {
            return idEditDialog.handleKey(keycode, graph);
        }
        if (saveProjectDialog.isOpen()) {
            return saveProjectDialog.onKeyDown(keycode);
        }
        if (generateDialog.isOpen()) {
            return generateDialog.handleKey(keycode);
        }
        // Every key is consumed while a page is open, whether or not it did anything.
        if (page != Page.NONE) {
            // Escape goes back as the Back button does.
            if (keycode == Input.Keys.ESCAPE && aboutDialog.hasLogo()) {
                aboutDialog.disposeLogo();
            } else if (keycode == Input.Keys.ESCAPE) {
                closePage();
            } else if (focusedOption != null && ModifierKeys.isEnterKey(keycode)) {
                commitOption();
            } else if (focusedOption != null) {
                // Other keys edit the focused option field, with its current bounds for cursor
                // placement.
                optionInputs.get(focusedOption).handleKey(keycode, optionBounds(focusedOption), font);
            }
            return true;
        }
        // Enter confirms a properties field before the field sees it as a key.
        if (focusedField != null && ModifierKeys.isEnterKey(keycode)) {
            commitField();
            return true;
        }
        // Keys the field uses for editing stop here, so F9–F11 and Escape reach the shortcuts only
        // when the field does not take them.
        if (focusedField != null && focusedField.input().handleKey(keycode, focusedField.bounds(), font)) {
            return true;
        }
        switch (keycode) {
            case Input.Keys.ESCAPE -> {
                // Closes the menu, and leaves a field without setting what was typed.
                contextMenu.hide();
                if (focusedField != null) {
                    focusedField.input().setFocused(false);
                    focusedField = null;
                    drag = Drag.NONE;
                }
            }
            // Run shortcuts: F9 toggles running, F10 runs one step, F11 resets the run.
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
        // Key releases are never handled here.
        return false;
    }

    @Override
    public boolean onKeyTyped(char character) {
        // Enter also arrives as a character after its key; a dialog would take it as typing and
        // clear the message the key has just shown.
        if (character == '\n') {
            return false;
        }
        if (snmpProfileDialog.isVisible()) {
            snmpProfileDialog.onKeyTyped(character);
            return true;
        }
        if (idEditDialog.isOpen()) {
            return idEditDialog.handleChar(character);
        }
        if (saveProjectDialog.isOpen()) {
            return saveProjectDialog.onCharTyped(character);
        }
        // Typed characters reach the focused option field; the check below then stops them from
        // also reaching a properties field.
        if (focusedOption != null) {
            optionInputs.get(focusedOption).handleChar(character, optionBounds(focusedOption), font);
        }
        // While a page or dialog is open, characters are consumed without reaching the properties
        // panel.
        if (!isInteractive()) {
            return true;
        }
        return focusedField != null && focusedField.input().handleChar(character, focusedField.bounds(), font);
    }

    /**
     * Writes the selection beside the project file, as name.dhr, name.jar and name-app.jar, on a
     * worker thread; the dialog hears of each step and of the end on the render thread.
     */
    private void generate(GenerateDialog.ArtifactSelection selection) {
        // Artifacts are written next to the project file, so there must be one first.
        if (projectFile == null) {
            generateDialog.finishProgress(false, "Save the project before generating.");
            return;
        }
        File folder = projectFile.getParentFile();
        // Drops a trailing .dhp only; for example "plant.dhp" gives plant.dhr, plant.jar and
        // plant-app.jar.
        String name = projectFile.getName().replaceFirst("\\.dhp$", "");
        FileHandle runtime = new FileHandle(new File(folder, name + ".dhr"));
        FileHandle service = new FileHandle(new File(folder, name + ".jar"));
        FileHandle app = new FileHandle(new File(folder, name + "-app.jar"));
        // The runtime descriptor is always generated, and the two jars follow it. For example,
        // with both chosen, total is 3, the service jar is step 1 and the app is step 2; with only
        // the app, total is 2 and the app is step 1.
        int total = 1 + (selection.service ? 1 : 0) + (selection.app ? 1 : 0);
        // The worker keeps this graph even if New or Load replaces the workspace's graph before it
        // finishes.
        FlowGraph project = graph;
        // Set before the thread starts so that update stops stepping the graph from this frame on;
        // finishGeneration clears it.
        generating = true;
        generateDialog.startProgress(total, "Runtime descriptor " + runtime.name() + "...");
        // The exporters run in order, each jar taking the runtime file and summary from the first
        // step; the dialog's progress updates are posted to the render thread.
        Thread worker = new Thread(() -> {
            try {
                RuntimeExporter.ExportSummary summary = new RuntimeExporter().exportRuntime(project, runtime);
                if (selection.service) {
                    Gdx.app.postRunnable(() -> generateDialog.startProgressAt(1, total, "Service JAR " + service.name() + "..."));
                    new ServiceJarExporter().exportServiceJar(project, runtime, service, summary);
                }
                if (selection.app) {
                    Gdx.app.postRunnable(() -> generateDialog.startProgressAt(total - 1, total, "Standalone app " + app.name() + "..."));
                    new StandaloneExporter().exportStandalone(project, runtime, app, summary);
                }
                // All success and failure reports go through postRunnable, so finishGeneration
                // always runs on the render thread.
                Gdx.app.postRunnable(() -> finishGeneration(true, "Generated " + total + " of " + total + " in " + folder.getPath()));
            } catch (RuntimeException failure) {
                // Only RuntimeException is caught; a failure with no message shows its toString.
                Gdx.app.postRunnable(() -> finishGeneration(false, failure.getMessage() == null ? failure.toString() : failure.getMessage()));
            }
        }, "dhub-generate");
        // A daemon thread does not keep the JVM running after the editor closes.
        worker.setDaemon(true);
        worker.start();
    }

    private void finishGeneration(boolean success, String message) {
        generating = false;
        generateDialog.finishProgress(success, message);
        // The log entry says the same as the dialog, with a prefix on failure.
        graph.addMessage(success ? Severity.SUCCESS : Severity.ERROR, success ? message : "Generate failed: " + message);
        if (success) {
            graph.setProjectInfo(graph.getProjectInfo().withLastGeneratedAt(LocalDateTime.now()));
            // Read after the generation time is stored, so that isOverviewDirty compares against a
            // count that includes this update.
            generatedChanges = graph.getChangeCount();
        }
    }

    /** Marks Overview in the toolbar: the project was never generated, or changed since. */
    boolean isOverviewDirty() {
        // Dirty when there is no generation time at all, or when the change count has moved since
        // the last generation or load.
        return graph.getProjectInfo().getLastGeneratedAt() == null || graph.getChangeCount() != generatedChanges;
    }

    /** A button at the foot of the page in the centre area. */
    private Rectangle pageButton(int index) {
        Rectangle window = layout.getCenterArea();
        // Buttons are 128 px wide with 140 px steps, so a 12 px gap; index 0 is Back, at the left.
        return new Rectangle(window.x + 20f + index * 140f, window.y + 6f, 128f, FIELD_HEIGHT);
    }

    /** The control of a setting: two columns of rows under the page title, each with its label at the left. */
    private Rectangle optionBounds(String key) {
        Rectangle window = layout.getCenterArea();
        // Keys are split into two columns, the first holding the extra one. For example, with nine
        // keys perColumn is 5, so index 6 falls into column 1, row 1.
        int index = AppSettings.KEYS.indexOf(key);
        int perColumn = (AppSettings.KEYS.size() + 1) / 2;
        float columnWidth = window.width * 0.5f;
        // Each row starts 56 px below the top of the centre area and drops PAGE_ROW per row; the
        // control is the column width less the label column and a 40 px margin.
        return new Rectangle(window.x + 20f + (index / perColumn) * columnWidth + OPTION_LABEL_WIDTH,
                window.y + window.height - 56f - (index % perColumn) * PAGE_ROW - FIELD_HEIGHT,
                columnWidth - OPTION_LABEL_WIDTH - 40f, FIELD_HEIGHT);
    }

    /** A click on the Overview or Options page; a text field that loses the focus sets its setting. */
    private void touchPage(float x, float y) {
        String clicked = null;
        // Only the Options page has controls; on the Overview the loop runs over an empty list, so
        // clicked stays null.
        for (String key : page == Page.OPTIONS ? AppSettings.KEYS : List.<String>of()) {
            if (optionBounds(key).contains(x, y)) {
                clicked = key;
            }
        }
        // Clicking anything other than the focused option field, including empty space, commits it
        // first.
        if (focusedOption != null && !focusedOption.equals(clicked)) {
            commitOption();
        }
        // Back closes the page on both pages; the other two buttons are only tested on Options, as
        // they are only drawn there.
        if (pageButton(0).contains(x, y)) {
            closePage();
        } else if (page == Page.OPTIONS && pageButton(1).contains(x, y)) {
            snmpProfileDialog.show();
        } else if (page == Page.OPTIONS && pageButton(2).contains(x, y)) {
            try {
                // Opens the About page by loading its logo; a failure to load is logged as an
                // exception and the Options page stays.
                aboutDialog.loadLogo();
            } catch (RuntimeException exception) {
                logError("About", exception);
            }
        } else if (clicked != null && OPTION_CHECKS.contains(clicked)) {
            // A check box flips its stored "true"/"false"; any other stored text reads as false
            // and so becomes "true".
            changeSetting(clicked, String.valueOf(!Boolean.parseBoolean(settings.get(clicked))));
        } else if (clicked != null && OPTION_CHOICES.contains(clicked)) {
            // The next choice after the stored name; a name that is not a choice gives index -1,
            // so the click picks the first.
            List<? extends Enum<?>> choices = List.of(clicked.equals("theme") ? ThemeMode.values() : CurveType.values());
            int current = choices.stream().map(Enum::name).toList().indexOf(settings.get(clicked));
            changeSetting(clicked, choices.get((current + 1) % choices.size()).name());
        } else if (clicked != null) {
            // Text settings get focus and a cursor at the click; nothing is stored until
            // commitOption.
            focusedOption = clicked;
            optionInputs.get(clicked).focusAt(optionBounds(clicked), x, font, ModifierKeys.isShiftDown());
        }
    }

    private void closePage() {
        // Leaving the page keeps what was typed in an option field.
        if (focusedOption != null) {
            commitOption();
        }
        page = Page.NONE;
    }

    private void commitOption() {
        // Stores the field's text for its setting, applies it and writes the options file.
        TextInput input = optionInputs.get(focusedOption);
        input.setFocused(false);
        changeSetting(focusedOption, input.getText());
        focusedOption = null;
    }

    /** Sets a setting as the Options page edits it, applies it and keeps it in the options file. */
    private void changeSetting(String key, String text) {
        // Applied straight away, then saved; a failed save is logged but the setting stays in
        // effect for this run.
        settings.set(key, text);
        applySettings();
        try {
            settings.save(DhubPaths.getOptionsFile());
        } catch (IOException exception) {
            graph.addMessage(Severity.ERROR, "Could not save the options: " + exception.getMessage());
        }
    }

    /** The settings the workspace does not read where it uses them: the theme and the undo depth. */
    private void applySettings() {
        // The theme and undo depth are pushed out here; other settings are read from settings each
        // time they are used.
        Theme.setMode(settings.getTheme());
        graph.setMaxHistory(settings.getMaxHistory());
    }

    private void select(Tile tile) {
        // Clears the flag on the old tile first; choosing the same tile sets it again below.
        if (selectedTile != null) {
            selectedTile.setSelected(false);
        }
        // Fields are rebuilt only for a different tile, so choosing the selected tile again keeps
        // the focused field and what was typed.
        if (tile != selectedTile) {
            focusedField = null;
            fields.clear();
            for (Port port : tile == null ? List.<Port>of() : ports(tile)) {
                // Input ports, constants and any port of a flow input tile get an input; other
                // output ports get a label row only.
                fields.add(new Field(port, port.getDirection() == PortDirection.INPUT || port.isConstant() || tile.isFlowInput() ? newInput(port) : null, new Rectangle()));
            }
            if (tile != null && tile.isNote()) {
                // A note gets one extra row with no port for its text, after any port rows.
                fields.add(new Field(null, newInput(null), new Rectangle()));
            }
        }
        selectedTile = tile;
        if (tile != null) {
            tile.setSelected(true);
        }
    }

    private static TextInput newInput(Port port) {
        TextInput input = new TextInput();
        input.setTextPadding(6f);
        // A port whose id contains "password", in any case, shows its text masked with '*'.
        if (port != null && port.getId().toLowerCase().contains("password")) {
            input.setMaskChar('*');
        }
        return input;
    }

    /** The field whose input is under the point; the fields are laid out first. */
    private Field fieldAt(float x, float y) {
        // Lays the panel out first so that the bounds tested are those of the current panel size.
        if (selectedTile != null) {
            layoutProperties();
        }
        for (Field field : fields) {
            // Label-only rows have no input and can never be clicked.
            if (field.input() != null && field.bounds().contains(x, y)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Lays out the selected tile's properties from the top of the right panel: its name, the id
     * button of an IO tile, then a label row for each port, with an input below it for a value
     * that can be set. Returns the top of the space below them.
     */
    private float layoutProperties() {
        Rectangle panel = layout.getRightPanel();
        float x = panel.x + PANEL_PADDING;
        float width = panel.width - 2f * PANEL_PADDING;
        // The name takes the first row below the padding; an IO tile's id button follows it with 8
        // px more space.
        float top = panel.y + panel.height - PANEL_PADDING - ROW_HEIGHT;
        if (selectedTile.isIoTile()) {
            idButton.set(x, top - FIELD_HEIGHT - 2f, width, FIELD_HEIGHT);
            top -= FIELD_HEIGHT + 8f;
        }
        for (Field field : fields) {
            // Each field takes a label row, then a 24 px input with 6 px below it if it has an
            // input; label-only rows get zero-height bounds at their label row.
            top -= ROW_HEIGHT;
            float height = field.input() == null ? 0f : FIELD_HEIGHT;
            field.bounds().set(x, top - height, width, height);
            top -= field.input() == null ? 0f : height + 6f;
        }
        return top;
    }

    /**
     * Sets what the focused field holds: a note's text, or a port's stored value parsed for its
     * type (empty text removes it). A wrong value says why in the log and is not set.
     */
    private void commitField() {
        // The field is unfocused before the graph changes, so the next draw shows the stored value
        // again.
        Field field = focusedField;
        focusedField = null;
        field.input().setFocused(false);
        String text = field.input().getText();
        if (field.port() == null) {
            // A note is written only when its text changed, with its stored size passed through
            // unchanged.
            if (!text.equals(selectedTile.getNoteText())) {
                graph.setNote(selectedTile, text, selectedTile.getStoredWidth(), selectedTile.getStoredHeight());
            }
            return;
        }
        // Text equal to the stored value's text leaves the graph untouched, so clicking through a
        // field changes nothing.
        if (text.equals(valueText(graph.getPortValues().get(new PortKey(selectedTile, field.port()))))) {
            return;
        }
        try {
            // Empty text removes the value; a value the graph refuses with
            // IllegalArgumentException is reported on the tile's log entry.
            graph.setValue(selectedTile, field.port(), text.isEmpty() ? null : parseValue(selectedTile, field.port(), text));
        } catch (IllegalArgumentException refused) {
            graph.addMessage(selectedTile, Severity.WARNING, refused.getMessage());
        }
    }

    /**
     * The text as a value for the port: of the type the tile fixes for it, else of the first of
     * its types that reads the text; a port of any type tries Number, Decimal and Boolean before
     * taking the text as a String.
     */
    static TypedValue parseValue(Tile tile, Port port, String text) {
        // A generic port tries only the tile's chosen type; an ANY port tries the four types in
        // the order given; other ports try their accepted types in order.
        List<ValueType> types = PortTypes.isGeneric(tile, port) ? List.of(PortTypes.genericType(tile))
                : port.getAcceptedTypes().contains(ValueType.ANY) ? List.of(ValueType.NUMBER, ValueType.DECIMAL, ValueType.BOOLEAN, ValueType.STRING)
                : port.getAcceptedTypes();
        for (ValueType type : types) {
            try {
                // BOOLEAN reads only the exact words true and false, so "yes" or "1" go on to the
                // next type, such as String under ANY.
                if (type != ValueType.BOOLEAN || text.equals("true") || text.equals("false")) {
                    return new TypedValue(type, DtoJsonCodec.parseValue(type, text));
                }
            } catch (RuntimeException notThisType) {
                // The next type may read it.
            }
        }
        // Reached when no type read the text; the message names the port and the type it expects.
        throw new IllegalArgumentException(port.getLabel() + ": \"" + text + "\" is not a " + PortTypes.describe(tile, port) + ".");
    }

    private static String valueText(TypedValue value) {
        // A missing value, or one holding null, shows as empty text, the same text that
        // commitField turns back into null.
        return value == null || value.getValue() == null ? "" : DtoJsonCodec.serializeValue(value, null);
    }

    private void placeTile(TileDefinition definition, float x, float y) {
        // The graph places the tile first so that snap can compare it with the others, skipping
        // itself, before it is moved and selected.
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
        // Grid snap rounds to the nearest multiple; for example, with a 20 px grid, 47 becomes 40
        // and 51 becomes 60.
        float snappedX = settings.isSnapToGrid() ? Math.round(x / GRID) * GRID : x;
        float snappedY = settings.isSnapToGrid() ? Math.round(y / GRID) * GRID : y;
        TileDefinition definition = tile.getDefinition();
        Orientation orientation = tile.getOrientation();
        float w = tile.getWidth();
        float h = tile.getHeight();
        // Alignment is measured from the unsnapped position, the one the pointer asks for.
        List<Float> ownX = TileLayout.xCoordinates(definition, orientation, x, y, w, h);
        List<Float> ownY = TileLayout.yCoordinates(definition, orientation, x, y, w, h);
        // Starting at SNAP_DISTANCE means only a gap strictly smaller than it is accepted; bestX
        // and bestY keep the signed shift of the closest match found.
        float bestX = SNAP_DISTANCE;
        float bestY = SNAP_DISTANCE;
        for (Tile other : graph.getTiles()) {
            if (other == tile) {
                continue;
            }
            for (float candidate : TileLayout.xCoordinates(other.getDefinition(), other.getOrientation(), other.getPosX(), other.getPosY(), other.getWidth(), other.getHeight())) {
                for (float own : ownX) {
                    // Every coordinate of the other tile is compared with every one of this tile;
                    // for example, an own edge at 203 and another tile's edge at 200 give a shift
                    // of -3, which beats grid snapping.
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
        // Each axis is chosen separately: an alignment on x may win while y still goes to the
        // grid.
        return new float[]{bestX < SNAP_DISTANCE ? x + bestX : snappedX, bestY < SNAP_DISTANCE ? y + bestY : snappedY};
    }

    /** The port within PORT_HIT_RADIUS of the canvas point, on the topmost tile that has one. */
    PortHit portAt(float canvasX, float canvasY) {
        List<Tile> tiles = graph.getTiles();
        // From the last tile to the first, so a tile drawn on top wins where ports overlap.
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
        // The same topmost-first order as portAt, for tiles that overlap.
        for (int i = tiles.size() - 1; i >= 0; i--) {
            if (tiles.get(i).containsPoint(canvasX, canvasY)) {
                return tiles.get(i);
            }
        }
        return null;
    }

    /** Links the output to the input it was dropped on; a refused link says why in the log. */
    void finishLink(PortHit from, PortHit to) {
        // A release or press with no port does nothing.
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
        // Inputs come before outputs; this order fixes the order of the property rows and of the
        // port search.
        List<Port> ports = new ArrayList<>(tile.getDefinition().getInputPorts());
        ports.addAll(tile.getDefinition().getOutputPorts());
        return ports;
    }

    private int paletteRowAt(float y) {
        Rectangle panel = layout.getLeftPanel();
        // Rows count down from the panel top less padding, shifted by the scroll. For example,
        // with the top at 700, padding 8 and scroll 0, y = 670 gives floor(22 / 18) = row 1.
        int row = (int) Math.floor((panel.y + panel.height - PANEL_PADDING + paletteScroll - y) / ROW_HEIGHT);
        return row >= 0 && row < paletteRows.size() ? row : -1;
    }

    public void draw(ShapeRenderer shapes, SpriteBatch batch, BitmapFont font, FrameProfiler profiler) {
        // The font the fields measure text with between frames.
        this.font = font;
        Rectangle center = layout.getCenterArea();
        long phase = profiler.startSample("canvas");
        // The canvas is clipped to the centre area so that tiles and links drawn past it do not
        // show under the panels; a collapsed centre area is skipped.
        if (center.width > 0f && center.height > 0f) {
            Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
            HdpiUtils.glScissor((int) center.x, (int) center.y, (int) center.width, (int) center.height);
            drawCanvas(shapes, batch, font);
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
        profiler.endSample("canvas", phase);

        Rectangle top = layout.getTopBar();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        drawPanels(shapes);
        // Fields are laid out before any pass, so all three passes and the next input event use
        // this frame's bounds.
        float propertiesBottom = selectedTile == null ? 0f : layoutProperties();
        if (selectedTile != null) {
            drawPropertyShapes(shapes);
        }
        toolbar.drawToolbar(shapes, top, graph, isOverviewDirty(), mouseX, mouseY);
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Line);
        drawPanelEdges(shapes);
        // Outlines and cursors are drawn in the line pass, after the input backgrounds and
        // selections of the filled pass.
        for (Field field : fields) {
            if (field.input() != null) {
                shapes.setColor(field == focusedField ? Theme.accent : Theme.border);
                shapes.rect(field.bounds().x, field.bounds().y, field.bounds().width, field.bounds().height);
                field.input().drawCursor(shapes, field.bounds(), font);
            }
        }
        if (selectedTile != null && selectedTile.isIoTile()) {
            ButtonRenderer.drawOutline(shapes, idButton, idButton.contains(mouseX, mouseY));
        }
        toolbar.drawToolbarHover(shapes, top, graph, mouseX, mouseY);
        shapes.end();

        batch.begin();
        drawPaletteText(batch, font);
        drawLogText(batch, font);
        if (selectedTile != null) {
            drawPropertyText(batch, font, propertiesBottom);
        }
        toolbar.drawToolbarLabels(batch, font, top, graph);
        if (drag == Drag.PALETTE) {
            // The carried tile's name follows the pointer until it is released.
            TextRenderer.draw(batch, font, ((TileDefinition) paletteRows.get(pressedPaletteRow)).getName(), mouseX + 10f, mouseY, Theme.accent);
        }
        batch.end();
        // The page is painted over the centre area after the panels and before the menu and
        // dialogs.
        if (page != Page.NONE) {
            drawPage(shapes, batch, font);
        }

        // The connection menu and the tooltip come next, then the dialogs with their backdrop.
        boolean modal = !isInteractive();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        contextMenu.renderBackground(shapes);
        // Toolbar tooltips are shown only while no page or dialog is open.
        if (!modal) {
            toolbar.drawTooltipBackground(shapes, font, top, graph, mouseX, mouseY);
        }
        shapes.end();
        shapes.begin(ShapeRenderer.ShapeType.Line);
        contextMenu.renderSeparators(shapes);
        if (!modal) {
            toolbar.drawTooltipOutline(shapes, font, top, graph, mouseX, mouseY);
        }
        shapes.end();
        batch.begin();
        contextMenu.renderLabels(batch, font);
        if (!modal) {
            toolbar.drawTooltipText(batch, font, top, graph, mouseX, mouseY);
        }
        batch.end();
        // The dialogs come last, over a backdrop across the whole window; each pass asks every
        // dialog in turn to draw.
        if (isDialogOpen()) {
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            shapes.setColor(Theme.modalBackdrop);
            shapes.rect(0f, 0f, width, height);
            generateDialog.drawFrame(shapes, mouseX, mouseY);
            idEditDialog.drawFrame(shapes, mouseX, mouseY);
            saveProjectDialog.drawShapes(shapes, mouseX, mouseY);
            snmpProfileDialog.drawShapes(shapes, mouseX, mouseY);
            shapes.end();
            shapes.begin(ShapeRenderer.ShapeType.Line);
            generateDialog.drawGlow(shapes, mouseX, mouseY);
            idEditDialog.drawGlow(shapes, mouseX, mouseY);
            saveProjectDialog.drawOutlines(shapes, mouseX, mouseY);
            snmpProfileDialog.drawOutlines(shapes, mouseX, mouseY);
            shapes.end();
            batch.begin();
            generateDialog.drawText(batch, font);
            idEditDialog.drawText(batch, font);
            saveProjectDialog.drawText(batch, font);
            snmpProfileDialog.drawText(batch, font);
            batch.end();
            // The profile picker pops up over the SNMP dialog.
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            snmpProfileDialog.drawPickerBackground(shapes);
            snmpProfileDialog.drawPicker(shapes, mouseX, mouseY);
            shapes.end();
            batch.begin();
            snmpProfileDialog.drawPickerText(batch, font);
            batch.end();
        }
    }

    /**
     * The Overview (the project info and counts) or the Options page (the settings and the SNMP
     * Profiles and About buttons), or the About page over it, in the centre area.
     */
    private void drawPage(ShapeRenderer shapes, SpriteBatch batch, BitmapFont font) {
        Rectangle window = layout.getCenterArea();
        boolean about = aboutDialog.hasLogo();
        // The Overview shows only the Back button; Options shows all three.
        int buttons = page == Page.OPTIONS ? PAGE_BUTTONS.length : 1;
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(Theme.background);
        shapes.rect(window.x, window.y, window.width, window.height);
        if (about) {
            aboutDialog.renderButtons(shapes, window, mouseX, mouseY);
        } else {
            for (int i = 0; i < buttons; i++) {
                ButtonRenderer.drawBody(shapes, pageButton(i), false, pageButton(i).contains(mouseX, mouseY));
            }
            for (String key : page == Page.OPTIONS ? AppSettings.KEYS : List.<String>of()) {
                Rectangle bounds = optionBounds(key);
                if (OPTION_CHECKS.contains(key)) {
                    CheckboxRenderer.drawFill(shapes, checkBox(bounds), Boolean.parseBoolean(settings.get(key)));
                } else if (OPTION_CHOICES.contains(key)) {
                    ButtonRenderer.drawBody(shapes, bounds, false, bounds.contains(mouseX, mouseY));
                } else {
                    if (!key.equals(focusedOption)) {
                        // An unfocused option field is refreshed from the settings every frame, so
                        // what is typed is kept only while the field has the focus.
                        optionInputs.get(key).setText(settings.get(key));
                    }
                    shapes.setColor(Theme.inputBackground);
                    shapes.rect(bounds.x, bounds.y, bounds.width, bounds.height);
                    optionInputs.get(key).drawSelection(shapes, bounds, font);
                }
            }
        }
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Line);
        if (about) {
            aboutDialog.drawLinkUnderline(shapes, window, mouseX, mouseY);
        } else {
            for (int i = 0; i < buttons; i++) {
                ButtonRenderer.drawOutline(shapes, pageButton(i), pageButton(i).contains(mouseX, mouseY));
            }
            for (String key : page == Page.OPTIONS ? AppSettings.KEYS : List.<String>of()) {
                Rectangle bounds = optionBounds(key);
                if (OPTION_CHECKS.contains(key)) {
                    CheckboxRenderer.drawOutline(shapes, checkBox(bounds), Boolean.parseBoolean(settings.get(key)), bounds.contains(mouseX, mouseY));
                } else if (OPTION_CHOICES.contains(key)) {
                    ButtonRenderer.drawOutline(shapes, bounds, bounds.contains(mouseX, mouseY));
                } else {
                    shapes.setColor(key.equals(focusedOption) ? Theme.accent : Theme.border);
                    shapes.rect(bounds.x, bounds.y, bounds.width, bounds.height);
                    optionInputs.get(key).drawCursor(shapes, bounds, font);
                }
            }
        }
        shapes.end();

        batch.begin();
        if (about) {
            aboutDialog.draw(batch, font, window);
        } else {
            // Puts the text baseline so that capitals sit centred in a field-height row.
            float textOffset = FIELD_HEIGHT * 0.5f + font.getCapHeight() * 0.5f;
            TextRenderer.draw(batch, font, page == Page.OPTIONS ? "Options" : "Project Overview", window.x + 14f, window.y + window.height - 12f, Theme.textBright);
            for (int i = 0; i < buttons; i++) {
                Rectangle button = pageButton(i);
                TextRenderer.drawCentered(batch, font, PAGE_BUTTONS[i], button.x + button.width * 0.5f, button.y + button.height * 0.5f, Theme.textBright);
            }
            if (page == Page.OVERVIEW) {
                ProjectInfo info = graph.getProjectInfo();
                String[] rows = {"Name", info.getName(), "User", info.getUser(), "Created", info.getCreatedAt().format(PAGE_TIME),
                        "Changed", info.getChangedAt().format(PAGE_TIME),
                        "Last generated", info.getLastGeneratedAt() == null ? "never" : info.getLastGeneratedAt().format(PAGE_TIME),
                        "Executed steps", String.valueOf(info.getExecutedSteps()), "Tiles", String.valueOf(graph.getTiles().size()),
                        "Links", String.valueOf(graph.getLinks().size()), "Messages", String.valueOf(graph.getMessages().size())};
                for (int row = 0; row < rows.length / 2; row++) {
                    // Uses the same rows as the first column of options: 56 px below the top,
                    // PAGE_ROW apart.
                    float y = window.y + window.height - 56f - row * PAGE_ROW - FIELD_HEIGHT + textOffset;
                    TextRenderer.draw(batch, font, rows[2 * row], window.x + 20f, y, Theme.textMuted);
                    TextRenderer.draw(batch, font, rows[2 * row + 1], window.x + 20f + OPTION_LABEL_WIDTH, y, Theme.textBright);
                }
            }
            for (String key : page == Page.OPTIONS ? AppSettings.KEYS : List.<String>of()) {
                Rectangle bounds = optionBounds(key);
                // "snapToGrid" reads "Snap to grid".
                String label = key.replaceAll("([A-Z])", " $1").toLowerCase();
                // The first letter is capitalised after splitting; the label ends
                // OPTION_LABEL_WIDTH to the left of the control.
                TextRenderer.draw(batch, font, Character.toUpperCase(label.charAt(0)) + label.substring(1), bounds.x - OPTION_LABEL_WIDTH, bounds.y + textOffset, Theme.textMuted);
                if (OPTION_CHECKS.contains(key)) {
                    CheckboxRenderer.drawCheckMark(batch, font, checkBox(bounds), Boolean.parseBoolean(settings.get(key)));
                } else if (OPTION_CHOICES.contains(key)) {
                    TextRenderer.drawCentered(batch, font, settings.get(key), bounds.x + bounds.width * 0.5f, bounds.y + bounds.height * 0.5f, Theme.textBright);
                } else {
                    optionInputs.get(key).draw(batch, font, bounds, Theme.textBright);
                }
            }
        }
        batch.end();
    }

    /** The check box at the left of a setting's row. */
    private static Rectangle checkBox(Rectangle bounds) {
        // A 16 px square, centred vertically at the left of the control's row.
        return new Rectangle(bounds.x, bounds.y + (bounds.height - 16f) * 0.5f, 16f, 16f);
    }

    /** The inputs of the properties panel; one that is not being edited shows the stored value. */
    private void drawPropertyShapes(ShapeRenderer shapes) {
        for (Field field : fields) {
            if (field.input() == null) {
                continue;
            }
            if (field != focusedField) {
                // A field that is not being edited shows the stored value again every frame, so
                // changes from elsewhere, such as undo, show up.
                field.input().setText(field.port() == null ? selectedTile.getNoteText()
                        : valueText(graph.getPortValues().get(new PortKey(selectedTile, field.port()))));
            }
            shapes.setColor(Theme.inputBackground);
            shapes.rect(field.bounds().x, field.bounds().y, field.bounds().width, field.bounds().height);
            field.input().drawSelection(shapes, field.bounds(), font);
        }
        if (selectedTile.isIoTile()) {
            ButtonRenderer.drawBody(shapes, idButton, false, idButton.contains(mouseX, mouseY));
        }
    }

    /**
     * The selected tile's name, its id, each port's label and type with the runner's live value
     * at the right, the inputs, what a display holds, and the description.
     */
    private void drawPropertyText(SpriteBatch batch, BitmapFont font, float bottom) {
        Rectangle panel = layout.getRightPanel();
        float x = panel.x + PANEL_PADDING;
        float width = panel.width - 2f * PANEL_PADDING;
        float textOffset = ROW_HEIGHT * 0.5f + font.getCapHeight() * 0.5f;
        float nameTop = panel.y + panel.height - PANEL_PADDING;
        // The name fills the first row, the same row layoutProperties keeps free.
        TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, selectedTile.getDefinition().getName(), width), x, nameTop - ROW_HEIGHT + textOffset, Theme.textBright);
        if (selectedTile.isIoTile()) {
            // Shows "<no id>" when the id is empty.
            TextRenderer.drawCentered(batch, font, TextRenderer.fitToWidth(font, "ID: " + (selectedTile.getExternalId().isEmpty() ? "<no id>" : selectedTile.getExternalId()), width - 12f),
                    idButton.x + idButton.width * 0.5f, idButton.y + idButton.height * 0.5f, Theme.textBright);
        }
        for (Field field : fields) {
            // The label sits in the row just above the field's input; a label-only row's bounds
            // have zero height, so its text falls on the row itself.
            float labelY = field.bounds().y + field.bounds().height + textOffset;
            if (field.port() == null) {
                TextRenderer.draw(batch, font, "Note", x, labelY, Theme.textMuted);
            } else {
                TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, field.port().getLabel() + " ("
                        + PortTypes.describe(selectedTile, field.port()) + ")", width * 0.6f), x, labelY, Theme.textMuted);
                // The runner's current value appears right-aligned in green beside the stored
                // value the input edits.
                String live = valueText(graph.getPlanRunner().getValue(new PortKey(selectedTile, field.port())));
                TextRenderer.drawTextRight(batch, font, TextRenderer.fitToWidth(font, live, width * 0.4f), x + width, labelY, Theme.success);
            }
            if (field.input() != null) {
                field.input().draw(batch, font, field.bounds(), Theme.textBright);
            }
        }
        if (selectedTile.isDisplay()) {
            // Uses the space below the fields that layoutProperties returned, then moves the
            // description down a row.
            TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, "Shows: " + displayText(selectedTile), width), x, bottom - ROW_HEIGHT + textOffset, Theme.textPrimary);
            bottom -= ROW_HEIGHT;
        }
        TextRenderer.draw(batch, font, TextRenderer.wrapText(font, selectedTile.getDefinition().getDescription(), width), x, bottom - 8f, Theme.textMuted);
    }

    private void drawCanvas(ShapeRenderer shapes, SpriteBatch batch, BitmapFont font) {
        Rectangle center = layout.getCenterArea();
        // The tile that is executing now, outlined in the success colour with a second frame.
        Tile focus = graph.getFocusTile();
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // The fill pass draws all tile bodies and ports before any lines, so that grid and links
        // are drawn over the bodies.
        for (Tile tile : graph.getTiles()) {
            shapes.setColor(Theme.surfaceAlt);
            shapes.rect(tile.getPosX(), tile.getPosY(), tile.getWidth(), tile.getHeight());
            if (tile.isSelected()) {
                shapes.setColor(Theme.selectionOverlay);
                shapes.rect(tile.getPosX(), tile.getPosY(), tile.getWidth(), tile.getHeight());
            }
            for (Port port : ports(tile)) {
                // Each port is coloured by its resolved type, the same colour its links use.
                shapes.setColor(Theme.colorFor(PortTypes.resolveType(tile, port)));
                shapes.circle(tile.getPortX(port), tile.getPortY(port), PORT_RADIUS, 12);
            }
        }
        shapes.end();

        shapes.begin(ShapeRenderer.ShapeType.Line);
        if (settings.isShowGrid()) {
            shapes.setColor(Theme.separator);
            float left = center.x;
            float bottom = center.y;
            // Grid lines start at the multiple of GRID at or below the area's edge; for example, a
            // left edge of 230 starts the lines at 220.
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
        // While a link is being dragged, a straight line runs from its output port to the pointer.
        if (drag == Drag.LINK) {
            shapes.setColor(Theme.accent);
            shapes.line(linkStart.tile().getPortX(linkStart.port()), linkStart.tile().getPortY(linkStart.port()), mouseX, mouseY);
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
            // The name sits 16 px above the tile, trimmed to the tile width or 160 px, whichever
            // is wider.
            TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, tile.getDisplayLabel(), Math.max(tile.getWidth(), 160f)), x, top + 16f, Theme.textBright);
            for (Port port : ports(tile)) {
                boolean input = port.getDirection() == PortDirection.INPUT;
                float portY = tile.getPortY(port) + font.getCapHeight() * 0.5f;
                // Input labels go right of the port and output labels left of it, both 9 px away.
                if (input) {
                    TextRenderer.draw(batch, font, port.getLabel(), tile.getPortX(port) + 9f, portY, Theme.textMuted);
                } else {
                    TextRenderer.drawTextRight(batch, font, port.getLabel(), tile.getPortX(port) - 9f, portY, Theme.textMuted);
                }
            }
            // Only notes and displays show text inside the tile.
            String content = tile.isNote() ? tile.getNoteText() : tile.isDisplay() ? displayText(tile) : null;
            if (content != null) {
                TextRenderer.draw(batch, font, content, x + 12f, top - 30f, Theme.textPrimary);
            }
        }
        batch.end();
    }

    /** A display shows the last value it received, as its node state keeps it for the editor. */
    String displayText(Tile tile) {
        // Read from the runner's stored state under the key "text"; nothing stored yet shows as
        // empty.
        Object text = graph.getPlanRunner().getStorageValue(tile.getUid(), "text");
        return text == null ? "" : text.toString();
    }

    /**
     * The polyline a link is drawn along, in canvas coordinates: from the output through the
     * waypoints to the input.
     */
    private List<Vector2> linkPath(Link link) {
        // With any curve type other than BEZIER, the link is the straight polyline through its
        // points.
        List<Vector2> points = FlowGraph.linkPoints(link);
        if (settings.getCurveType() != CurveType.BEZIER) {
            return points;
        }
        List<Vector2> path = new ArrayList<>(List.of(points.get(0)));
        // For example, 3 subdivisions give 8 segments per span, each point added at t = 1/8, 2/8
        // up to 1.
        int segments = 1 << settings.getCurveSubdivisions();
        for (int i = 0; i + 1 < points.size(); i++) {
            // Leaves and enters each point horizontally; each curve has 2^subdivisions segments.
            Vector2 a = points.get(i);
            Vector2 b = points.get(i + 1);
            // The control points push out at least 30 px; for example, points at x 100 and 300
            // bend by 100.
            float bend = Math.max(30f, Math.abs(b.x - a.x) * 0.5f);
            Vector2 controlA = new Vector2(a.x + bend, a.y);
            Vector2 controlB = new Vector2(b.x - bend, b.y);
            for (int segment = 1; segment <= segments; segment++) {
                path.add(Bezier.cubic(new Vector2(), segment / (float) segments, a, controlA, controlB, b, new Vector2()));
            }
        }
        return path;
    }

    private void drawLink(ShapeRenderer shapes, Link link) {
        List<Vector2> path = linkPath(link);
        // A link that just carried a value during an animated run shows in the warning colour and
        // is drawn twice, 1 px apart, to look thicker.
        boolean transferred = graph.isAnimated() && graph.isTransferred(link);
        shapes.setColor(transferred ? Theme.warning : Theme.colorFor(PortTypes.resolveType(link.getSource(), link.getSourceSocket())));
        for (int offset = 0; offset <= (transferred ? 1 : 0); offset++) {
            for (int i = 0; i + 1 < path.size(); i++) {
                shapes.line(path.get(i).x, path.get(i).y + offset, path.get(i + 1).x, path.get(i + 1).y + offset);
            }
        }
        // Waypoint handles, which can be dragged.
        float handle = settings.getHandleSize();
        for (Vector2 point : link.getWaypoints()) {
            shapes.rect(point.x - handle, point.y - handle, 2f * handle, 2f * handle);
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
        // Only tile rows highlight under the pointer; category headings do not.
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
        // The top edge of a row, the inverse of paletteRowAt, so hover highlights and hits line
        // up.
        return panel.y + panel.height - PANEL_PADDING + paletteScroll - row * ROW_HEIGHT;
    }

    private void drawPaletteText(SpriteBatch batch, BitmapFont font) {
        Rectangle panel = layout.getLeftPanel();
        for (int row = 0; row < paletteRows.size(); row++) {
            float rowTop = paletteRowTop(row);
            // Rows scrolled even partly out of the panel are skipped rather than clipped.
            if (rowTop > panel.y + panel.height || rowTop - ROW_HEIGHT < panel.y) {
                continue;
            }
            float textY = rowTop - ROW_HEIGHT * 0.5f + font.getCapHeight() * 0.5f;
            // Tiles are indented to 24 px under their category heading, which starts at the
            // padding.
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
        // The number of whole lines that fit inside the padded bar.
        int rows = (int) ((bar.height - 2f * PANEL_PADDING) / ROW_HEIGHT);
        // The newest message shown; for example, with 50 messages and logScroll 5 it is index 44,
        // and older ones fill the rows above.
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
