/*
 * Drives the properties panel, the id dialog, the connection context menu and the project toolbar
 * buttons through the Workspace's input methods inside GlTestContext.run, checking FlowGraph state
 * after each step. Tests that save redirect user.home to a JUnit temp folder and restore it in
 * finally. The Load test opens a Swing JFileChooser, finds it among the open windows from the test
 * thread, makes the pick on the Swing thread, and then polls the render thread until the loaded
 * graph is in place. parseValue is checked directly, with no GL context.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import static de.elroren.dhub2.WorkspaceTest.draw;
import static de.elroren.dhub2.WorkspaceTest.newWorkspace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The properties panel, the id dialog, the connection menu and Save / Save As / Load / New,
 * driven through the Workspace's InputHandler methods on a real GL context (1600x900). The
 * properties panel is x 1326..1600; under the name row (826..844) an IO tile's id button is at
 * y 800..824, and each port has an 18-high label row with its 24-high input below it.
 */
class WorkspaceProjectTest {
    private static final float BAR_Y = 876f;
    /**
     * An x inside the properties panel, which spans 1326..1600.
     */
    private static final float PANEL_X = 1400f;
    /**
     * The middle of an IO tile's id button, which spans 800..824.
     */
    private static final float ID_BUTTON_Y = 812f;
    /** The input of an IO tile's first port, and of a plain tile's first and second. */
    private static final float IO_FIELD_Y = 764f;
    /**
     * Under the name row, which starts at 826, an 18-high label leaves the first input at
     * 784..808, whose middle is 796.
     */
    private static final float FIRST_FIELD_Y = 796f;
    private static final float SECOND_FIELD_Y = 748f;
    /**
     * JUnit makes a new instance for each test, so each test gets its own registry.
     */
    private final TileRegistry registry = new TileRegistry();

    /**
     * The panel must store typed values with the port's type, refuse text that does not parse with
     * a message tied to the tile, and show the value a running graph computes.
     */
    @Test
    void propertiesPanelSetsTypedValuesRefusesWrongOnesAndShowsLiveValues() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            FlowGraph graph = workspace.getGraph();
            Tile constant = graph.addTile(registry.findTile("data.constant"), 300, 500);
            Tile add = graph.addTile(registry.findTile("math.add"), 560, 480);
            Tile output = graph.addTile(registry.findTile("flow.output"), 820, 500);
            Port value = constant.getDefinition().getOutputPorts().get(0);
            Port b = add.getDefinition().getInputPorts().get(1);
            graph.connect(constant, value, add, add.getDefinition().getInputPorts().get(0));
            graph.connect(add, add.getDefinition().getOutputPorts().get(0), output, output.getDefinition().getInputPorts().get(0));
            graph.setExternalId(output, "result");

            // The click at 380,520 selects the constant placed at 300,500, and typing 21 then
            // Enter stores NUMBER 21.
            click(workspace, 380, 520);
            draw(workspace);
            click(workspace, PANEL_X, IO_FIELD_Y);
            type(workspace, "21");
            enter(workspace);
            TypedValue stored = graph.getPortValues().get(new PortKey(constant, value));
            assertEquals(ValueType.NUMBER, stored.getType());
            assertEquals(21L, stored.getValue());

            // With add selected, "abc" in port B is committed by clicking away at 700,300; it is
            // refused, nothing is stored, and the newest message names B and carries add's uid.
            click(workspace, 640, 500);
            click(workspace, PANEL_X, SECOND_FIELD_Y);
            type(workspace, "abc");
            click(workspace, 700, 300);
            assertNull(graph.getPortValues().get(new PortKey(add, b)), "a wrong value is not set");
            FlowGraph.Message refusal = graph.getMessages().get(graph.getMessages().size() - 1);
            assertEquals("B: \"abc\" is not a Number or Decimal.", refusal.text());
            assertEquals(add.getUid(), refusal.tileUid());
            click(workspace, 640, 500);
            draw(workspace);
            click(workspace, PANEL_X, SECOND_FIELD_Y);
            type(workspace, "21");
            enter(workspace);
            assertEquals(21L, graph.getPortValues().get(new PortKey(add, b)).getValue());

            // Escape leaves a field without setting it.
            click(workspace, PANEL_X, SECOND_FIELD_Y);
            // The 5 is typed after the stored 21, and Escape must drop it.
            type(workspace, "5");
            workspace.onKeyDown(Input.Keys.ESCAPE);
            assertEquals(21L, graph.getPortValues().get(new PortKey(add, b)).getValue());

            // After the toolbar click at x 47, ten updates, each a little longer than the step
            // interval, let the graph step, so the output's input reads 21 + 21 = 42.
            click(workspace, 47, BAR_Y);
            for (int i = 0; i < 10; i++) {
                workspace.update(graph.getStepInterval() + 0.01f, new FrameProfiler());
            }
            // Selecting the output and drawing shows the live value in the panel.
            click(workspace, 900, 520);
            draw(workspace);
            assertEquals(42L, graph.getPlanRunner().getValue(new PortKey(output, output.getDefinition().getInputPorts().get(0))).getValue());

            // For a note the first field is its text; ten Backspaces clear what it starts with
            // before "Adds 21" goes in.
            Tile note = graph.addTile(registry.findTile("data.note"), 400, 200);
            click(workspace, 500, 250);
            click(workspace, PANEL_X, FIRST_FIELD_Y);
            for (int i = 0; i < 10; i++) {
                workspace.onKeyDown(Input.Keys.BACKSPACE);
            }
            type(workspace, "Adds 21");
            enter(workspace);
            assertEquals("Adds 21", note.getNoteText());
            draw(workspace);
        });
    }

    /**
     * The id dialog must stay open with an error under its field while the id is taken, and must
     * set the id once the text becomes free.
     */
    @Test
    void idDialogRefusesAnIdTakenAndSetsAFreeOne() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            FlowGraph graph = workspace.getGraph();
            Tile first = graph.addTile(registry.findTile("flow.output"), 300, 500);
            Tile second = graph.addTile(registry.findTile("flow.output"), 600, 500);
            graph.setExternalId(first, "result");

            // The click at 680,520 selects the second output, at 600,500, and the id button opens
            // the dialog, which takes the keyboard.
            click(workspace, 680, 520);
            click(workspace, PANEL_X, ID_BUTTON_Y);
            assertFalse(workspace.isInteractive(), "the dialog is open");
            type(workspace, "result");
            enter(workspace);
            draw(workspace);
            // glReadPixels counts y from the bottom of the frame, so the region starts 398 up from
            // the bottom edge.
            assertTrue(showsErrorColour(620, 398, 280, 22), "the dialog's message under the field");
            assertFalse(workspace.isInteractive(), "a taken id keeps the dialog open");
            assertEquals("", second.getExternalId());

            // The click outside the dialog must not change the selection. The field still holds
            // "result", so the added "s total" makes "results total", which is stored as
            // results_total.
            click(workspace, 300, 300);
            assertTrue(second.isSelected(), "a click outside the dialog reaches nothing");
            type(workspace, "s total");
            enter(workspace);
            assertTrue(workspace.isInteractive());
            assertEquals("results_total", second.getExternalId());
            draw(workspace);
        });
    }

    /**
     * Menu entries are hit by their offset below the right-click point: 42 for Add Point, 70 for
     * Delete Point and 126 for Delete Connection.
     */
    @Test
    void connectionMenuAddsDragsAndDeletesWaypointsAndTheLink() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            FlowGraph graph = workspace.getGraph();
            Tile constant = graph.addTile(registry.findTile("data.constant"), 300, 500);
            Tile output = graph.addTile(registry.findTile("flow.output"), 700, 500);
            Link link = graph.connect(constant, constant.getDefinition().getOutputPorts().get(0), output, output.getDefinition().getInputPorts().get(0));
            // The two ports are level, so the link runs straight between them.
            float y = output.getPortY(output.getDefinition().getInputPorts().get(0));

            // The right-click at x 580, 3 above the straight link, opens the menu there, and Add
            // Point puts the waypoint at that x.
            workspace.onTouchDown(580, y + 3, Input.Buttons.RIGHT);
            draw(workspace);
            click(workspace, 600, y + 3 - 42);
            assertEquals(1, link.getWaypointCount(), "Add Point");
            assertEquals(580f, link.getWaypoint(0).x);

            // The press at 582,y+2 is near enough to grab the waypoint, and the two drag steps
            // carry it to 600,y+100 without moving either tile.
            workspace.onTouchDown(582, y + 2, Input.Buttons.LEFT);
            workspace.onTouchDragged(590, y + 50);
            workspace.onTouchDragged(600, y + 100);
            workspace.onTouchUp(600, y + 100);
            assertEquals(600f, link.getWaypoint(0).x);
            assertEquals(y + 100, link.getWaypoint(0).y);
            assertEquals(300f, constant.getPosX(), "a waypoint drag moves no tile");
            draw(workspace);

            // A click outside closes the menu and goes on to the canvas.
            workspace.onTouchDown(600, y + 100, Input.Buttons.RIGHT);
            click(workspace, 420, 520);
            assertTrue(constant.isSelected());
            assertEquals(1, link.getWaypointCount());

            // The press at 603,y+97 is a few pixels off the waypoint and still opens its menu;
            // Delete Point is undoable.
            workspace.onTouchDown(603, y + 97, Input.Buttons.RIGHT);
            click(workspace, 620, y + 97 - 70);
            assertEquals(0, link.getWaypointCount(), "Delete Point");
            graph.undo();
            assertEquals(1, link.getWaypointCount());

            workspace.onTouchDown(600, y + 100, Input.Buttons.RIGHT);
            click(workspace, 620, y + 100 - 126);
            assertTrue(graph.getLinks().isEmpty(), "Delete Connection");
            draw(workspace);
        });
    }

    /**
     * Save As, Save, New and Load must all work in the projects folder. A file that is not a
     * project must leave the open graph unchanged.
     */
    @Test
    void saveAsNewAndLoadKeepTheProjectInTheProjectsFolder(@TempDir File home) throws Exception {
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            Workspace[] holder = new Workspace[1];
            // The file is resolved after user.home is redirected, so it points into the temp
            // folder.
            File demo = new File(Workspace.projectsDir(), "Demo.dhp");
            GlTestContext.run(() -> {
                Workspace workspace = newWorkspace();
                holder[0] = workspace;
                FlowGraph graph = workspace.getGraph();
                Tile constant = graph.addTile(registry.findTile("data.constant"), 300, 500);
                graph.setValue(constant, constant.getDefinition().getOutputPorts().get(0), new TypedValue(ValueType.NUMBER, 21L));
                // Toolbar buttons are found through RunToolbar's own hit tests rather than fixed x
                // values.
                click(workspace, buttonX(RunToolbar::isSaveAsHit, workspace), BAR_Y);
                assertFalse(workspace.isInteractive());
                draw(workspace);
                // As many Backspaces as the default name has characters clear the name field
                // before "Demo" is typed.
                for (int i = 0; i < ProjectInfo.DEFAULT_NAME.length(); i++) {
                    workspace.onKeyDown(Input.Keys.BACKSPACE);
                }
                type(workspace, "Demo");
                enter(workspace);
                // One update lets the workspace carry out the confirmed save.
                workspace.update(0.016f, new FrameProfiler());
                assertTrue(demo.isFile(), "saved as Demo.dhp");
                assertFalse(graph.hasUnsavedChanges(), "Save loses its unsaved mark");
                assertEquals("Demo", graph.getProjectInfo().getName());

                // Save writes to the project's file without asking.
                graph.moveTile(constant, 320, 500);
                click(workspace, buttonX(RunToolbar::isSaveHit, workspace), BAR_Y);
                assertTrue(workspace.isInteractive());
                assertFalse(graph.hasUnsavedChanges());

                click(workspace, buttonX(RunToolbar::isNewHit, workspace), BAR_Y);
                assertTrue(workspace.getGraph().getTiles().isEmpty());
                assertEquals(ProjectInfo.DEFAULT_NAME, workspace.getGraph().getProjectInfo().getName());
                // Load opens a JFileChooser, which the test looks for after this block returns.
                click(workspace, buttonX(RunToolbar::isLoadHit, workspace), BAR_Y);
            });
            JFileChooser chooser = awaitChooser();
            // The chooser is used on the Swing event thread. It must start in the projects folder
            // and accept .dhp files but not .txt files, and approveSelection acts as the user's
            // pick.
            SwingUtilities.invokeAndWait(() -> {
                assertEquals(Workspace.projectsDir().getAbsoluteFile(), chooser.getCurrentDirectory().getAbsoluteFile());
                assertTrue(chooser.getFileFilter().accept(demo));
                assertFalse(chooser.getFileFilter().accept(new File(home, "notes.txt")));
                chooser.setSelectedFile(demo);
                chooser.approveSelection();
            });
            // The pick is loaded on the render thread once the chooser has closed.
            for (int i = 0; i < 100 && holder[0].getGraph().getTiles().isEmpty(); i++) {
                Thread.sleep(50);
                GlTestContext.run(() -> { });
            }
            GlTestContext.run(() -> {
                FlowGraph loaded = holder[0].getGraph();
                assertEquals("Demo", loaded.getProjectInfo().getName());
                // The reloaded position 320 was written by the plain Save, and the port value 21
                // by Save As.
                assertEquals(320f, loaded.getTiles().get(0).getPosX());
                assertEquals(21L, loaded.getPortValues().values().iterator().next().getValue());
                assertFalse(loaded.hasUnsavedChanges());

                // A file that is no project leaves the graph as it is and says why.
                File bad = new File(home, "bad.dhp");
                // The JSON names a different format, so openProject must refuse it and keep the
                // same graph object.
                Files.writeString(bad.toPath(), "{\"format\":\"Other\"}");
                holder[0].openProject(bad);
                assertSame(loaded, holder[0].getGraph());
                assertTrue(loaded.getMessages().get(loaded.getMessages().size() - 1).text().endsWith("Not a DHub project file."));
            });
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    /**
     * Saving under a name whose file belongs to another project must ask first. Each confirmation
     * covers only one name, while the project's own file and new names are saved at once.
     */
    @Test
    void anotherProjectsFileIsOverwrittenOnlyWhenConfirmed(@TempDir File home) throws Exception {
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            GlTestContext.run(() -> {
                // The codec writes an empty graph, so the file's length is a baseline that a save
                // with a tile must exceed.
                File other = new File(Workspace.projectsDir(), "Other.dhp");
                new ProjectFileCodec().save(new FlowGraph(), new FileHandle(other));
                long otherLength = other.length();
                Workspace workspace = newWorkspace();
                workspace.getGraph().addTile(registry.findTile("data.counter"), 300, 500);

                // saveAs asks for confirmation and leaves the existing file untouched until then.
                workspace.saveAs("Other");
                assertFalse(workspace.isInteractive(), "the dialog asks again");
                assertEquals(otherLength, other.length());
                // Enter confirms, and one update writes the file, which now holds a tile and is
                // longer.
                enter(workspace);
                workspace.update(0.016f, new FrameProfiler());
                assertTrue(workspace.isInteractive());
                assertTrue(other.length() > otherLength, "overwritten once confirmed");
                // Third.dhp also exists, and the earlier confirmation for Other does not cover it;
                // Escape cancels this one.
                new ProjectFileCodec().save(new FlowGraph(), new FileHandle(new File(Workspace.projectsDir(), "Third.dhp")));
                workspace.saveAs("Third");
                assertFalse(workspace.isInteractive(), "a confirmation is for one name");
                workspace.onKeyDown(Input.Keys.ESCAPE);

                // After the confirmed save, Other.dhp is the project's own file, so the save at
                // 340 goes straight to disk, and reloading it with the codec shows the new
                // position.
                workspace.getGraph().moveTile(workspace.getGraph().getTiles().get(0), 340, 500);
                workspace.saveAs("Other");
                assertTrue(workspace.isInteractive(), "the project's own file is saved without asking");
                FlowGraph reloaded = new FlowGraph();
                new ProjectFileCodec().load(reloaded, registry, new FileHandle(other));
                assertEquals(340f, reloaded.getTiles().get(0).getPosX());
                workspace.saveAs("Fresh");
                assertTrue(new File(Workspace.projectsDir(), "Fresh.dhp").isFile(), "a new name is saved at once");
            });
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    /**
     * parseValue must read text by the port's effective type and throw IllegalArgumentException
     * for text it cannot read.
     */
    @Test
    void valuesAreParsedForThePortsType() {
        Tile add = new FlowGraph().addTile(registry.findTile("math.add"), 0, 0);
        Port b = add.getDefinition().getInputPorts().get(1);
        // Port B of add reads "21" as NUMBER and "2.5" as DECIMAL, and refuses "21 " because of
        // its trailing space.
        assertTyped(ValueType.NUMBER, 21L, Workspace.parseValue(add, b, "21"));
        assertTyped(ValueType.DECIMAL, new BigDecimal("2.5"), Workspace.parseValue(add, b, "2.5"));
        assertEquals("B: \"21 \" is not a Number or Decimal.",
                assertThrows(IllegalArgumentException.class, () -> Workspace.parseValue(add, b, "21 ")).getMessage());
        // Setting the type attribute to DECIMAL makes the same "21" parse as a DECIMAL.
        add.setAttribute(PortTypes.TYPE_ATTRIBUTE, ValueType.DECIMAL.name());
        assertTyped(ValueType.DECIMAL, new BigDecimal("21"), Workspace.parseValue(add, b, "21"));

        // A port of any type reads numbers and booleans, and takes other text as a String.
        Tile constant = new FlowGraph().addTile(registry.findTile("data.constant"), 0, 0);
        Port value = constant.getDefinition().getOutputPorts().get(0);
        assertTyped(ValueType.NUMBER, -7L, Workspace.parseValue(constant, value, "-7"));
        // BigDecimal equality includes scale, so "0.10" must keep both digits; "True" with a
        // capital stays a STRING while "true" becomes a boolean.
        assertTyped(ValueType.DECIMAL, new BigDecimal("0.10"), Workspace.parseValue(constant, value, "0.10"));
        assertTyped(ValueType.BOOLEAN, true, Workspace.parseValue(constant, value, "true"));
        assertTyped(ValueType.STRING, "True", Workspace.parseValue(constant, value, "True"));
        // With the DATE type, a day that exists in that year parses, and one that does not throws.
        constant.setAttribute(PortTypes.TYPE_ATTRIBUTE, ValueType.DATE.name());
        assertTyped(ValueType.DATE, LocalDate.of(2024, 2, 29), Workspace.parseValue(constant, value, "2024-02-29"));
        assertThrows(IllegalArgumentException.class, () -> Workspace.parseValue(constant, value, "2023-02-29"));
        // With the LIST type, bracketed text parses into its elements, two here.
        constant.setAttribute(PortTypes.TYPE_ATTRIBUTE, ValueType.LIST.name());
        assertEquals(2, ((List<?>) Workspace.parseValue(constant, value, "[1,2]").getValue()).size());

        Tile fill = new FlowGraph().addTile(registry.findTile("text.fill"), 0, 0);
        // The fill tile's "leading" port is a boolean and accepts only "true" and "false".
        Port leading = fill.getDefinition().getInputPorts().stream().filter(port -> port.getId().equals("leading")).findFirst().orElseThrow();
        assertTyped(ValueType.BOOLEAN, false, Workspace.parseValue(fill, leading, "false"));
        assertThrows(IllegalArgumentException.class, () -> Workspace.parseValue(fill, leading, "yes"), "only true and false");
    }

    /** Whether the error colour shows in the region of the frame just drawn. */
    private static boolean showsErrorColour(int x, int y, int width, int height) {
        // The buffer holds 4 bytes per pixel, one for each of RGBA.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        Gdx.gl.glReadPixels(x, y, width, height, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);
        for (int i = 0; i < width * height * 4; i += 4) {
            // Masking with 0xff turns each signed byte into 0..255 before the comparisons.
            if ((pixels.get(i) & 0xff) > 150 && (pixels.get(i + 1) & 0xff) < 90 && (pixels.get(i + 2) & 0xff) < 90) {
                return true;
            }
        }
        return false;
    }

    private static void assertTyped(ValueType type, Object expected, TypedValue actual) {
        assertEquals(type, actual.getType());
        assertEquals(expected, actual.getValue());
    }

    private static void click(Workspace workspace, float x, float y) {
        workspace.onTouchDown(x, y, Input.Buttons.LEFT);
        workspace.onTouchUp(x, y);
    }

    /** Enter, which the backend also sends as a typed character. */
    private static void enter(Workspace workspace) {
        workspace.onKeyDown(Input.Keys.ENTER);
        workspace.onKeyTyped('\n');
    }

    private static void type(Workspace workspace, String text) {
        for (char character : text.toCharArray()) {
            workspace.onKeyTyped(character);
        }
    }

    /** The middle of a toolbar button, found with the toolbar's own hit test. */
    private static float buttonX(ToolbarHit hit, Workspace workspace) {
        // A fresh toolbar serves only for its hit tests.
        RunToolbar toolbar = new RunToolbar();
        Rectangle top = workspace.getLayout().getTopBar();
        float first = -1f;
        float last = -1f;
        for (float x = 0; x < top.width; x++) {
            if (hit.test(toolbar, top, x, BAR_Y)) {
                first = first < 0f ? x : first;
                last = x;
            }
        }
        return (first + last) * 0.5f;
    }

    /**
     * Matches RunToolbar's hit methods, such as RunToolbar::isSaveHit, with the toolbar passed
     * first.
     */
    private interface ToolbarHit {
        boolean test(RunToolbar toolbar, Rectangle area, float x, float y);
    }

    /**
     * Every 100 ms, for up to 30 s, searches each showing window for a JFileChooser, and fails
     * with an AssertionError if none appears.
     */
    private static JFileChooser awaitChooser() throws Exception {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            for (Window window : Window.getWindows()) {
                JFileChooser chooser = window.isShowing() ? find(window) : null;
                if (chooser != null) {
                    return chooser;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser opened");
    }

    /**
     * A depth-first search through the component tree that returns the first JFileChooser found,
     * or null.
     */
    private static JFileChooser find(Component component) {
        if (component instanceof JFileChooser chooser) {
            return chooser;
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                JFileChooser found = find(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
