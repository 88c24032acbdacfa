/*
 * Exercises the Generate, Overview, Options, About and SNMP pages by feeding clicks and keys to
 * the Workspace's input methods inside GlTestContext.run, then checking the graph, the global
 * Theme, ProfileStore and files on disk. Tests that write files first point the user.home property
 * at a JUnit temp folder and put the real value back in finally, so projects, artifacts, options
 * and profiles land in that folder. The Generate test leaves the render thread while its worker
 * runs, polls the workspace from outside, and then starts the written artifacts in a separate java
 * process. The last test checks AppSettings loading and saving without any GL context.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Input;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import static de.elroren.dhub2.WorkspaceTest.draw;
import static de.elroren.dhub2.WorkspaceTest.newWorkspace;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Generate, the Overview and Options pages, About and the SNMP profiles, driven through the
 * Workspace's InputHandler methods on a real GL context (1600x900), and the options file rules.
 * Toolbar: Generate x 1336..1412, Overview 1426..1502, Options 1516..1584. The pages cover the
 * centre area x 232..1326, y 158..852: Back, SNMP Profiles and About are 24 high at y 164, from
 * x 252 on, 140 apart; a setting's control is in the row 784 - 30 * row high (11 rows a column),
 * from x 402 (first column) or 949 (second).
 */
class WorkspacePagesTest {
    /**
     * Click targets in the coordinates onTouchDown takes, each the middle of a button from the
     * class comment: Generate's span 1336..1412 gives 1374, and a page button 24 high at y 164
     * gives 176.
     */
    private static final float BAR_Y = 876f;
    private static final float GENERATE_X = 1374f;
    private static final float OVERVIEW_X = 1464f;
    private static final float OPTIONS_X = 1550f;
    private static final float PAGE_BUTTON_Y = 176f;
    private static final float BACK_X = 316f;
    /**
     * Back, SNMP Profiles and About sit 140 apart, so 316 + 140 = 456 and 456 + 140 = 596.
     */
    private static final float SNMP_X = 456f;
    private static final float ABOUT_X = 596f;
    /**
     * The About page has its own Back button, further left than the Options page's Back at 316.
     */
    private static final float ABOUT_BACK_X = 292f;
    /** The SNMP dialog is centred at x 390, y 140: Profile ID and Host fields, an OID editor, Add, Save, Load, Delete. */
    private static final float SNMP_FIELD_X = 700f;
    /**
     * Rows of the Profile ID field, the Host field and the dialog's bottom row of buttons, which
     * the test hits at x 877, 969, 1061 and 1153.
     */
    private static final float SNMP_ID_Y = 697f;
    private static final float SNMP_HOST_Y = 663f;
    private static final float SNMP_BUTTON_Y = 175f;

    /**
     * Generation must write a runtime, a service jar and an app jar beside the saved project, with
     * the graph kept from stepping while a worker thread reads it.
     */
    @Test
    void generateWritesRuntimeServiceAndAppBesideTheProjectOffTheRenderThread(@TempDir File home) throws Exception {
        // Workspace.projectsDir() is read only after user.home points at the temp folder; finally
        // restores the real value so later tests see it.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            // A one-slot array, because the lambdas cannot assign a local, carries the workspace
            // across separate GlTestContext.run calls.
            Workspace[] holder = new Workspace[1];
            GlTestContext.run(() -> {
                Workspace workspace = newWorkspace();
                holder[0] = workspace;
                FlowGraph graph = workspace.getGraph();
                TileRegistry registry = new TileRegistry();
                // The graph computes input "a" plus a constant 21 and sends the sum to output
                // "sum", so running it with a=21 must print 42.
                Tile input = graph.addTile(registry.findTile("flow.input"), 300, 500);
                Tile constant = graph.addTile(registry.findTile("data.constant"), 300, 400);
                Tile add = graph.addTile(registry.findTile("math.add"), 500, 450);
                Tile output = graph.addTile(registry.findTile("flow.output"), 700, 450);
                graph.setExternalId(input, "a");
                graph.setExternalId(output, "sum");
                input.setAttribute(PortTypes.TYPE_ATTRIBUTE, "NUMBER");
                Port value = constant.getDefinition().getOutputPorts().get(0);
                graph.setValue(constant, value, new TypedValue(ValueType.NUMBER, 21L));
                graph.connect(input, input.getDefinition().getOutputPorts().get(0), add, add.getDefinition().getInputPorts().get(0));
                graph.connect(constant, value, add, add.getDefinition().getInputPorts().get(1));
                graph.connect(add, add.getDefinition().getOutputPorts().get(0), output, output.getDefinition().getInputPorts().get(0));

                // A project without a file has nowhere to put the artifacts.
                click(workspace, GENERATE_X, BAR_Y);
                // Enter confirms the Generate dialog and one update lets the workspace act on it;
                // isPaused stays false because no worker is started.
                workspace.onKeyDown(Input.Keys.ENTER);
                workspace.update(0.016f, new FrameProfiler());
                assertFalse(workspace.isPaused(), "nothing is generated");
                draw(workspace);
                // The dialog drawn just before is its finished state, which Escape closes.
                workspace.onKeyDown(Input.Keys.ESCAPE);
                assertTrue(workspace.isInteractive(), "the finished dialog closes");

                // Saving gives the project a file name, Demo, and so a place for the artifacts.
                workspace.saveAs("Demo");
                assertTrue(workspace.isOverviewDirty(), "never generated");
                click(workspace, GENERATE_X, BAR_Y);
                draw(workspace);
                workspace.onKeyDown(Input.Keys.ENTER);
                workspace.update(0.016f, new FrameProfiler());
                // isPaused is true while the exporters run on the worker.
                assertTrue(workspace.isPaused(), "the exporters run on a worker thread");
                // Even a 10 s update with the graph set running must build no plan while paused;
                // the flag is cleared again so the later checks see an idle graph.
                graph.setRunning(true);
                workspace.update(10f, new FrameProfiler());
                assertFalse(graph.getPlanRunner().hasPlan(), "the graph does not step while they read it");
                graph.setRunning(false);
                draw(workspace);
            });
            // The worker's result reaches the dialog on the render thread.
            boolean[] generating = {true};
            for (int i = 0; i < 1200 && generating[0]; i++) {
                Thread.sleep(100);
                GlTestContext.run(() -> generating[0] = holder[0].isPaused());
            }
            File folder = Workspace.projectsDir();
            GlTestContext.run(() -> {
                Workspace workspace = holder[0];
                FlowGraph graph = workspace.getGraph();
                // The newest message is the generation outcome; its text becomes the failure
                // message if the severity is not SUCCESS.
                FlowGraph.Message last = graph.getMessages().get(graph.getMessages().size() - 1);
                assertEquals(Severity.SUCCESS, last.severity(), last.text());
                assertNotNull(graph.getProjectInfo().getLastGeneratedAt());
                assertFalse(workspace.isOverviewDirty(), "generated since the last change");
                // Saving again under the same name must not mark the overview dirty.
                workspace.saveAs("Demo");
                assertFalse(workspace.isOverviewDirty(), "saving is no change");
                draw(workspace);
                // Enter on the finished dialog acts as its Close button.
                workspace.onKeyDown(Input.Keys.ENTER);
                assertTrue(workspace.isInteractive(), "Close");
                // Moving the first tile from x 300 to 320 is a change, so the overview is dirty
                // again.
                graph.moveTile(graph.getTiles().get(0), 320, 500);
                assertTrue(workspace.isOverviewDirty(), "changed since generated");
            });
            // Both the .dhr runtime and the service .jar run through the built target/dhub2.jar in
            // a fresh JVM with a=21, and their output must contain 21 + 21 = 42.
            assertTrue(run("-jar", "target/dhub2.jar", "run", new File(folder, "Demo.dhr").getPath(), "--input", "a=NUMBER:21").contains("42"));
            assertTrue(run("-jar", "target/dhub2.jar", "run", new File(folder, "Demo.jar").getPath(), "--input", "a=NUMBER:21").contains("42"));
            // The app jar's manifest must name ProgramRunnerApp as its main class, and the jar
            // must embed the runtime at dhub2/runtime.dhr.
            try (JarFile app = new JarFile(new File(folder, "Demo-app.jar"))) {
                assertEquals(ProgramRunnerApp.class.getName(), app.getManifest().getMainAttributes().getValue("Main-Class"));
                assertNotNull(app.getEntry("dhub2/runtime.dhr"));
            }
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    /**
     * The counter tile placed at 400,400 is under the point 420,410. While Overview is open, a
     * click there must not select it; after Back, or after Escape, the same click must select it.
     */
    @Test
    void overviewCoversTheCanvasUntilBack() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            Tile tile = workspace.getGraph().addTile(new TileRegistry().findTile("data.counter"), 400, 400);
            click(workspace, OVERVIEW_X, BAR_Y);
            assertFalse(workspace.isInteractive());
            draw(workspace);
            click(workspace, 420, 410);
            assertFalse(tile.isSelected(), "the page takes the click");
            click(workspace, BACK_X, PAGE_BUTTON_Y);
            assertTrue(workspace.isInteractive());
            click(workspace, OVERVIEW_X, BAR_Y);
            workspace.onKeyDown(Input.Keys.ESCAPE);
            assertTrue(workspace.isInteractive(), "Escape goes back");
            click(workspace, 420, 410);
            assertTrue(tile.isSelected());
        });
    }

    /**
     * Theme, the two grid switches and Max history set on the Options page must reach the options
     * file and be read back by a new workspace.
     */
    @Test
    void optionsSwitchThemeGridAndUndoDepthAndKeepThemAfterARestart(@TempDir File home) throws Exception {
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            GlTestContext.run(() -> {
                Workspace workspace = newWorkspace();
                click(workspace, OPTIONS_X, BAR_Y);
                draw(workspace);
                // Each click on the row-0 control at x 580, in the first column, moves the theme
                // one step: here NEUTRAL, then LIGHT.
                click(workspace, 580, optionY(0));
                assertEquals(ThemeMode.NEUTRAL, Theme.getMode());
                click(workspace, 580, optionY(0));
                assertEquals(ThemeMode.LIGHT, Theme.getMode());
                // Rows 2 and 3 of the first column are switches, and the saved file below shows
                // snapToGrid and showGrid both false after one click each.
                click(workspace, 410, optionY(2));
                click(workspace, 410, optionY(3));
                // Max history, typed below its range, is clamped to 10.
                click(workspace, 1200, optionY(0));
                // The click at x 1200 falls in the second column's row 0, the Max history field.
                // Three Backspaces clear its text before '5' is typed, and Enter commits the
                // value, which is then clamped.
                for (int i = 0; i < 3; i++) {
                    workspace.onKeyDown(Input.Keys.BACKSPACE);
                }
                workspace.onKeyTyped('5');
                workspace.onKeyDown(Input.Keys.ENTER);
                draw(workspace);
                // The options file is read right after the page is left by Back.
                click(workspace, BACK_X, PAGE_BUTTON_Y);
                assertTrue(workspace.isInteractive());

                Properties saved = new Properties();
                try (Reader reader = Files.newBufferedReader(DhubPaths.getOptionsFile(), StandardCharsets.UTF_8)) {
                    saved.load(reader);
                }
                assertEquals("LIGHT", saved.getProperty("theme"));
                assertEquals("false", saved.getProperty("snapToGrid"));
                assertEquals("false", saved.getProperty("showGrid"));
                assertEquals("10", saved.getProperty("maxHistory"));
                FlowGraph graph = workspace.getGraph();
                Tile tile = graph.addTile(new TileRegistry().findTile("data.counter"), 0, 0);
                // Twelve undoable moves of one tile are more than the depth of 10 allows, so undo
                // can only walk back 10 of them.
                for (int i = 1; i <= 12; i++) {
                    graph.moveTile(tile, i, 0);
                }
                int undone = 0;
                for (; graph.canUndo(); undone++) {
                    graph.undo();
                }
                assertEquals(10, undone, "the undo depth");

                // DARK is set by hand so that a LIGHT read from the file by the new workspace can
                // be told apart from an unchanged mode.
                Theme.setMode(ThemeMode.DARK);
                Workspace restarted = newWorkspace();
                assertEquals(ThemeMode.LIGHT, Theme.getMode(), "read at start");
                Tile placed = restarted.getGraph().addTile(new TileRegistry().findTile("data.counter"), 0, 0);
                // With snapping off, snap returns 13,17 exactly as given.
                assertArrayEquals(new float[]{13f, 17f}, restarted.snap(placed, 13f, 17f), "no snapping to the grid");
                draw(restarted);
            });
        } finally {
            // Theme mode is global state shared by every test, so it is reset to DARK whatever
            // happened above.
            Theme.setMode(ThemeMode.DARK);
            System.setProperty("user.home", realHome);
        }
    }

    /**
     * About must cover the Options page, so a theme click changes nothing. About's own Back at x
     * 292 returns to Options rather than the canvas, and Escape leaves one page per press.
     */
    @Test
    void aboutOpensFromOptionsAndBackReturnsThere() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            click(workspace, OPTIONS_X, BAR_Y);
            click(workspace, ABOUT_X, PAGE_BUTTON_Y);
            draw(workspace);
            ThemeMode mode = Theme.getMode();
            click(workspace, 580, optionY(0));
            assertEquals(mode, Theme.getMode(), "About covers the options");
            click(workspace, ABOUT_BACK_X, PAGE_BUTTON_Y);
            assertFalse(workspace.isInteractive(), "back on the Options page");
            click(workspace, ABOUT_X, PAGE_BUTTON_Y);
            workspace.onKeyDown(Input.Keys.ESCAPE);
            workspace.onKeyDown(Input.Keys.ESCAPE);
            assertTrue(workspace.isInteractive(), "Escape leaves About, then Options");
            workspace.dispose();
        });
    }

    /**
     * A profile typed into the SNMP dialog must land in ProfileStore and in snmp-profiles.json. It
     * must then be loaded back by id, saved under a second id and deleted again.
     */
    @Test
    void snmpProfileIsCreatedSavedLoadedAndDeleted(@TempDir File home) throws Exception {
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            GlTestContext.run(() -> {
                Workspace workspace = newWorkspace();
                click(workspace, OPTIONS_X, BAR_Y);
                click(workspace, SNMP_X, PAGE_BUTTON_Y);
                draw(workspace);
                // With no field focused, Tab goes to the first one, Profile ID.
                workspace.onKeyDown(Input.Keys.TAB);
                type(workspace, "pages-switch");
                click(workspace, SNMP_FIELD_X, SNMP_HOST_Y);
                type(workspace, "127.0.0.1");
                // Two clicks on the OID editor's row, at x 500 and then x 780, fill its OID cell
                // and then its name cell.
                click(workspace, 500, 279);
                type(workspace, "1.3.6.1.2.1.1.5.0");
                click(workspace, 780, 279);
                type(workspace, "Name");
                // After the click at 444,239, Enter and one update, the profile must be in the
                // store; the checks below read it from there and from the JSON file.
                click(workspace, 444, 239);
                workspace.onKeyDown(Input.Keys.ENTER);
                workspace.update(0.016f, new FrameProfiler());
                SnmpProfile saved = ProfileStore.getInstance().findById("pages-switch");
                assertEquals("127.0.0.1", saved.getHost());
                // The port was never typed, so this value is the one the profile gets with no
                // input.
                assertEquals("161", saved.getPort());
                assertEquals(List.of("1.3.6.1.2.1.1.5.0"), saved.getOids().stream().map(SnmpOid::getOid).toList());
                Path file = DhubPaths.getProfileFile("snmp-profiles.json");
                assertTrue(Files.readString(file).contains("pages-switch"));

                // Reopened blank: Load fills it from the id, Save keeps it under a second id.
                workspace.onKeyDown(Input.Keys.ESCAPE);
                assertFalse(workspace.isInteractive(), "back on the Options page");
                click(workspace, SNMP_X, PAGE_BUTTON_Y);
                draw(workspace);
                click(workspace, SNMP_FIELD_X, SNMP_ID_Y);
                type(workspace, "pages-switch");
                // The button at x 969 is Load, which fills the blank dialog from the typed id.
                click(workspace, 969, SNMP_BUTTON_Y);
                // The click lands further right in the same field, and End moves the caret to the
                // end, so "-copy" is appended to make pages-switch-copy.
                click(workspace, SNMP_FIELD_X + 300, SNMP_ID_Y);
                workspace.onKeyDown(Input.Keys.END);
                type(workspace, "-copy");
                // The button at x 877 is Save, which stores the loaded data under the new id.
                click(workspace, 877, SNMP_BUTTON_Y);
                SnmpProfile copy = ProfileStore.getInstance().findById("pages-switch-copy");
                assertEquals("127.0.0.1", copy.getHost());
                assertEquals(1, copy.getOids().size());

                // The button at x 1061 is Delete, which removes the copy from the store and from
                // the file.
                click(workspace, 1061, SNMP_BUTTON_Y);
                assertNull(ProfileStore.getInstance().findById("pages-switch-copy"));
                assertFalse(Files.readString(file).contains("pages-switch-copy"));
                draw(workspace);
                click(workspace, 1153, SNMP_BUTTON_Y);
                click(workspace, BACK_X, PAGE_BUTTON_Y);
                assertTrue(workspace.isInteractive());
            });
        } finally {
            // ProfileStore is a shared instance, so the first profile is removed even if an
            // assertion failed.
            ProfileStore.getInstance().deleteById("pages-switch");
            System.setProperty("user.home", realHome);
        }
    }

    /**
     * AppSettings must read each option through its setter's rules and must write back every key
     * in AppSettings.KEYS.
     */
    @Test
    void optionsFileIsReadThroughTheSettersAndWrittenWhole(@TempDir Path dir) throws Exception {
        AppSettings settings = new AppSettings();
        Path file = dir.resolve("DHub/options.properties");
        // The file does not exist yet, so load must leave every default, such as the DARK theme,
        // in place.
        settings.load(file);
        assertEquals(ThemeMode.DARK, settings.getTheme(), "a missing file changes nothing");

        Files.createDirectories(file.getParent());
        // Each line tests one rule: spaces around '=' and the case of "light" are accepted, 5 and
        // 99 are clamped into range, and "abc" and "no" leave their defaults. SPLINE leaves the
        // curve type at BEZIER, tags are trimmed with duplicates and empties dropped, and the
        // title is trimmed.
        Files.writeString(file, String.join("\n", "theme = light", "maxHistory=5", "curveSubdivisions=99", "handleSize=abc",
                "showGrid=no", "snapToGrid=FALSE", "curveType=SPLINE", "tags=a, b ,a,", "title=  My title  ", "unknown=1"));
        settings.load(file);
        assertEquals(ThemeMode.LIGHT, settings.getTheme());
        assertEquals(AppSettings.MIN_MAX_HISTORY, settings.getMaxHistory(), "clamped into range");
        assertEquals(AppSettings.MAX_CURVE_SUBDIVISIONS, settings.getCurveSubdivisions());
        assertEquals(AppSettings.DEFAULT_HANDLE_SIZE, settings.getHandleSize(), "not a number: kept");
        assertTrue(settings.isShowGrid(), "neither true nor false: kept");
        assertFalse(settings.isSnapToGrid());
        assertEquals(CurveType.BEZIER, settings.getCurveType());
        assertEquals(List.of("a", "b"), settings.getTags());
        assertEquals("My title", settings.getTitle());

        // A note containing a newline must survive the round trip, and save must create the
        // missing "new/folder" parents.
        settings.setNotes("line one\nline two");
        Path copy = dir.resolve("new/folder/options.properties");
        settings.save(copy);
        AppSettings read = new AppSettings();
        read.load(copy);
        // Comparing through get(key) for every key in KEYS shows that save wrote the whole set,
        // not only the changed values.
        for (String key : AppSettings.KEYS) {
            assertEquals(settings.get(key), read.get(key), key);
        }
    }

    /** The middle of a setting's control in the given row. */
    private static float optionY(int row) {
        return 784f - 30f * row;
    }

    /**
     * A left press and release at the same point, with no drag in between, counts as a click.
     */
    private static void click(Workspace workspace, float x, float y) {
        workspace.onTouchDown(x, y, Input.Buttons.LEFT);
        workspace.onTouchUp(x, y);
    }

    /**
     * Text goes in only as typed characters, with no key-down events.
     */
    private static void type(Workspace workspace, String text) {
        for (char character : text.toCharArray()) {
            workspace.onKeyTyped(character);
        }
    }

    /**
     * Starts the java binary of the running JVM with the given arguments, with stderr merged into
     * the output. All output is read before waitFor so the child never blocks on a full pipe, and
     * a non-zero exit fails the test with that output as the message.
     */
    private static String run(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
