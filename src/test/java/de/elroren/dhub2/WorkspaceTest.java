/*
 * Drives a full Workspace on a real GL context the way input routing would, by calling its touch,
 * drag, key, scroll and update methods with window coordinates. It checks the effects on the
 * FlowGraph: tiles, links, values, undo history, run state and messages. The layout numbers in the
 * class comment fix where each click lands. newWorkspace sizes a workspace to the test window
 * before any input, paletteRowY turns palette entries into y coordinates, and draw renders one
 * frame with throwaway renderers to check that drawing in each state completes and leaves the
 * sprite batch ended.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the editor's jobs through the Workspace's InputHandler methods, as InputRouter does, and
 * draws it on a real GL context. Coordinates are y-up in a 1600x900 window: the top bar is
 * y 852..900, the palette x 0..232, the canvas x 232..1326 above the 158-high log.
 */
class WorkspaceTest {
    /**
     * The middle of the top bar, 852 + 48 / 2 = 876, where every toolbar button is clicked.
     */
    private static final float BAR_Y = 876f;

    @Test
    void startShowsSplashThenHandsInputToWorkspaceWithStartupProject(@TempDir File dir) throws Exception {
        // Builds and saves a project with two tiles and one link, so the startup load can be told
        // apart from an empty graph.
        FlowGraph saved = new FlowGraph();
        TileRegistry registry = new TileRegistry();
        Tile random = saved.addTile(registry.findTile("data.random-number"), 300, 500);
        Tile counter = saved.addTile(registry.findTile("data.counter"), 600, 500);
        saved.connect(random, random.getDefinition().getOutputPorts().get(0), counter, counter.getDefinition().getInputPorts().get(0));
        File project = new File(dir, "start.dhp");
        new ProjectFileCodec().save(saved, new FileHandle(project));

        GlTestContext.run(() -> {
            // The startup path is static state, so it is set before create and cleared in finally
            // so later tests do not load it.
            Workspace.setStartupProject(project.getPath());
            DHubApp app = new DHubApp();
            try {
                app.create();
                // A 10-second limit in nanoseconds, so a splash that never hands over fails the
                // assert below instead of hanging the test.
                long deadline = System.nanoTime() + 10_000_000_000L;
                // Renders frames about 50 ms apart until the splash installs the workspace's input
                // processor.
                while (!(Gdx.input.getInputProcessor() instanceof WorkspaceInputProcessor) && System.nanoTime() < deadline) {
                    app.render();
                    Thread.sleep(50);
                }
                assertTrue(Gdx.input.getInputProcessor() instanceof WorkspaceInputProcessor, "the splash hands over to the workspace");
                app.render();
                // The assertions expect a freshly built Workspace to see the loaded graph: two
                // tiles, one link, and nothing unsaved right after loading.
                Workspace workspace = new Workspace("");
                assertEquals(2, workspace.getGraph().getTiles().size());
                assertEquals(1, workspace.getGraph().getLinks().size());
                assertFalse(workspace.getGraph().hasUnsavedChanges());
            } finally {
                // Undoes the global effects in order: startup path, input processor, then the app.
                Workspace.setStartupProject(null);
                Gdx.input.setInputProcessor(null);
                app.dispose();
            }
        });
    }

    @Test
    void paletteAddsTilesByDraggingOutAndByClicking() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            float randomY = paletteRowY("data.random-number");
            // x 60 lies inside the palette (x 0..232). Pressing on a tile row and dragging onto
            // the canvas adds that tile where the mouse is released.
            workspace.onTouchDown(60, randomY, Input.Buttons.LEFT);
            workspace.onTouchDragged(300, 600);
            // Drawn mid-drag so the drag preview is rendered too.
            draw(workspace);
            workspace.onTouchUp(700, 600);
            // The graph was empty, so the dropped tile is the first in the list.
            Tile random = workspace.getGraph().getTiles().get(0);
            assertEquals("data.random-number", random.getDefinition().getId());
            assertTrue(random.containsPoint(700, 600), "dropped where the mouse let go");

            float counterY = paletteRowY("data.counter");
            workspace.onTouchDown(60, counterY, Input.Buttons.LEFT);
            // Press and release on the same row is a click, which puts the tile somewhere inside
            // the canvas area.
            workspace.onTouchUp(60, counterY);
            assertEquals("data.counter", workspace.getGraph().getTiles().get(1).getDefinition().getId());
            assertTrue(workspace.getLayout().getCenterArea().contains(workspace.getGraph().getTiles().get(1).getPosX(), workspace.getGraph().getTiles().get(1).getPosY()));

            // A category header is no tile, and a drag that ends back over the palette adds none.
            workspace.onTouchDown(20, paletteRowY("Data"), Input.Buttons.LEFT);
            // A press on the Data header, released on the canvas, must add nothing.
            workspace.onTouchUp(700, 400);
            workspace.onTouchDown(60, counterY, Input.Buttons.LEFT);
            // Released 200 lower but still at x 60, so the drag ends over the palette and adds
            // nothing.
            workspace.onTouchUp(60, counterY - 200);
            assertEquals(2, workspace.getGraph().getTiles().size());
            draw(workspace);
        });
    }

    @Test
    void draggingATileMovesItOnTheGridWithOneUndoStep() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            FlowGraph graph = workspace.getGraph();
            Tile tile = graph.addTile(new TileRegistry().findTile("data.counter"), 400, 400);
            // Marks the graph as saved, so the unsaved flag checked below comes only from the
            // drag.
            graph.markSaved();
            // Grabs the tile 20,10 from its corner at 400,400. The last drag to 453,457 puts the
            // corner at 433,447, which the grid rounds to 440,440.
            workspace.onTouchDown(420, 410, Input.Buttons.LEFT);
            workspace.onTouchDragged(440, 430);
            workspace.onTouchDragged(453, 457);
            draw(workspace);
            workspace.onTouchUp(453, 457);
            assertEquals(440f, tile.getPosX());
            assertEquals(440f, tile.getPosY());
            assertTrue(tile.isSelected());
            assertTrue(graph.hasUnsavedChanges());
            // One undo returns all the way to 400,400, so the two drag events together made a
            // single undo step.
            graph.undo();
            assertEquals(400f, tile.getPosX());
            assertEquals(400f, tile.getPosY());
        });
    }

    @Test
    void draggingFromAnOutputToAnInputLinksThem() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            FlowGraph graph = workspace.getGraph();
            TileRegistry registry = new TileRegistry();
            Tile random = graph.addTile(registry.findTile("data.random-number"), 300, 500);
            Tile counter = graph.addTile(registry.findTile("data.counter"), 600, 500);
            Port number = random.getDefinition().getOutputPorts().get(0);
            Port value = counter.getDefinition().getInputPorts().get(0);
            // Pressed 2,-2 from the output port, inside the hit radius, so the drag starts a link
            // and does not move the tile.
            workspace.onTouchDown(random.getPortX(number) + 2, random.getPortY(number) - 2, Input.Buttons.LEFT);
            workspace.onTouchDragged(550, 480);
            draw(workspace);
            // Released 3 units off the input port on each axis (about 4.2 away), still within
            // radius, so the link connects there.
            workspace.onTouchUp(counter.getPortX(value) - 3, counter.getPortY(value) + 3);
            assertEquals(1, graph.getLinks().size());
            Link link = graph.getLinks().get(0);
            assertTrue(link.matchesEndpoints(random, number, counter, value));
            assertEquals(300f, random.getPosX(), "a drag from a port does not move its tile");
            draw(workspace);
        });
    }

    @Test
    void toolbarAndKeysRunStepResetUndoAndRedo() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            FlowGraph graph = workspace.getGraph();
            TileRegistry registry = new TileRegistry();
            Tile random = graph.addTile(registry.findTile("data.random-number"), 300, 500);
            Tile counter = graph.addTile(registry.findTile("data.counter"), 600, 500);
            Tile display = graph.addTile(registry.findTile("data.display"), 900, 500);
            // Random Number gets input 5, and the chain Random → Counter → Display gives the
            // display something to show.
            graph.setValue(random, random.getDefinition().getInputPorts().get(0), new TypedValue(ValueType.NUMBER, 5L));
            graph.connect(random, random.getDefinition().getOutputPorts().get(0), counter, counter.getDefinition().getInputPorts().get(0));
            graph.connect(counter, counter.getDefinition().getOutputPorts().get(1), display, display.getDefinition().getInputPorts().get(0));
            draw(workspace);

            // x 47 on the bar is Run.
            workspace.onTouchDown(47, BAR_Y, Input.Buttons.LEFT);
            assertTrue(graph.isRunning(), "Run");
            assertTrue(workspace.isPaused());
            // Just over one interval, so at least one step falls due in this update.
            workspace.update(graph.getStepInterval() + 0.01f, new FrameProfiler());
            assertTrue(graph.getPlanRunner().hasPlan(), "a running graph steps every interval");
            for (int i = 0; i < 8; i++) {
                workspace.update(graph.getStepInterval(), new FrameProfiler());
            }
            // After nine steps the display must show NUMBER followed by a positive integer.
            assertTrue(workspace.displayText(display).matches("NUMBER:\\s*[1-9]\\d*"), "the display shows the count: " + workspace.displayText(display));
            assertTrue(graph.getFocusTile() != null, "the executing tile");
            draw(workspace);
            workspace.onKeyDown(Input.Keys.F9);
            assertFalse(graph.isRunning(), "F9 stops");
            // x 301 is Reset Run. It drops the plan and clears the display text.
            workspace.onTouchDown(301, BAR_Y, Input.Buttons.LEFT);
            assertFalse(graph.getPlanRunner().hasPlan(), "Reset Run");
            assertEquals("", workspace.displayText(display));
            // x 219 is Step. It builds a plan again.
            workspace.onTouchDown(219, BAR_Y, Input.Buttons.LEFT);
            assertTrue(graph.getPlanRunner().hasPlan(), "Step");
            workspace.onKeyDown(Input.Keys.F11);
            assertFalse(graph.getPlanRunner().hasPlan(), "F11 resets");
            workspace.onKeyDown(Input.Keys.F10);
            assertTrue(graph.getPlanRunner().hasPlan(), "F10 steps");

            workspace.onTouchDown(120, BAR_Y, Input.Buttons.LEFT);
            assertTrue(graph.isAnimated(), "Animated");
            draw(workspace);
            // The step interval slider is 180 wide from x 464: its middle is about one second.
            workspace.onTouchDown(500, 876, Input.Buttons.LEFT);
            workspace.onTouchDragged(554, 876);
            workspace.onTouchUp(554, 876);
            assertEquals(1.005f, graph.getStepInterval(), 0.01f);

            // x 752 is Undo and x 820 is Redo. The last recorded action was the Counter → Display
            // link.
            workspace.onTouchDown(752, BAR_Y, Input.Buttons.LEFT);
            assertEquals(1, graph.getLinks().size(), "Undo takes back the last link");
            workspace.onTouchDown(820, BAR_Y, Input.Buttons.LEFT);
            assertEquals(2, graph.getLinks().size(), "Redo");
            // x 926 is Clear All Values.
            workspace.onTouchDown(926, BAR_Y, Input.Buttons.LEFT);
            assertTrue(graph.getPortValues().isEmpty(), "Clear All Values");
            draw(workspace);
        });
    }

    @Test
    void logShowsMessagesAndErrorsOnceAndTheSplitterResizesIt() throws Exception {
        GlTestContext.run(() -> {
            Workspace workspace = newWorkspace();
            FlowGraph graph = workspace.getGraph();
            RuntimeException failure = new IllegalStateException("broken");
            // Reports the same failure twice from another thread, through both logError and
            // reportError, to check the error is logged once and crosses threads.
            Thread reporter = new Thread(() -> {
                workspace.logError("Render", failure);
                workspace.reportError("Render", failure);
            });
            reporter.start();
            reporter.join();
            // Stepping an empty graph logs an engine ERROR. The assertion on the first message
            // expects it to come before the thread's error, which appears only after update.
            graph.step();
            workspace.update(0.016f, new FrameProfiler());
            List<FlowGraph.Message> messages = graph.getMessages();
            assertEquals(Severity.ERROR, messages.get(0).severity(), "the engine's message about an empty graph");
            List<FlowGraph.Message> errors = messages.stream().filter(message -> message.severity() == Severity.EXCEPTION).toList();
            assertEquals(1, errors.size(), "a repeated error is logged once");
            assertTrue(errors.get(0).text().startsWith("Render: IllegalStateException: broken"));
            // Twenty warnings give the log more lines than it can show, so it can scroll.
            for (int i = 0; i < 20; i++) {
                graph.addMessage(Severity.WARNING, "warning " + i);
            }
            // 400,60 is over the log, at the bottom of the canvas column. The scroll must be
            // consumed there.
            workspace.onMouseMoved(400, 60);
            assertTrue(workspace.onScrolled(-2));
            draw(workspace);

            Rectangle bottom = workspace.getLayout().getBottomBar();
            // Pressed 2 units above the log's top edge, which grabs the splitter. Dragging to y
            // 300 makes the log 300 high.
            workspace.onTouchDown(500, bottom.height + 2, Input.Buttons.LEFT);
            workspace.onTouchDragged(500, 300);
            workspace.onTouchUp(500, 300);
            assertEquals(300f, workspace.getLayout().getBottomBar().height);
            workspace.resize(GlTestContext.WIDTH, GlTestContext.HEIGHT);
            assertEquals(300f, workspace.getLayout().getBottomBar().height, "the dragged height stays on resize");
            // y 301 is just above the new edge. Dragging far above the window clamps the height to
            // 900 − 48 − 180 = 672.
            workspace.onTouchDown(500, 301, Input.Buttons.LEFT);
            workspace.onTouchDragged(500, 2000);
            assertEquals(GlTestContext.HEIGHT - 48f - 180f, workspace.getLayout().getBottomBar().height, "clamped below the top bar");
            draw(workspace);
        });
    }

    /**
     * Resizes to the test window, so layout areas match the coordinates in the class comment
     * before any input arrives.
     */
    static Workspace newWorkspace() {
        Workspace workspace = new Workspace("");
        workspace.resize(GlTestContext.WIDTH, GlTestContext.HEIGHT);
        return workspace;
    }

    /** The middle of the palette row for a tile id or a category: rows are 18 high from y 844 down. */
    static float paletteRowY(String idOrCategory) {
        // Counts rows in the registry's category order: one row for each header, then one for each
        // of its tiles. The first row's middle is 844 − 9 = 835, the next is 817, and so on.
        int row = 0;
        for (Map.Entry<String, List<TileDefinition>> category : new TileRegistry().groupByCategory().entrySet()) {
            if (category.getKey().equals(idOrCategory)) {
                return 835f - 18f * row;
            }
            row++;
            for (TileDefinition definition : category.getValue()) {
                if (definition.getId().equals(idOrCategory)) {
                    return 835f - 18f * row;
                }
                row++;
            }
        }
        // The id or category was not found in any row.
        throw new IllegalArgumentException(idOrCategory);
    }

    /**
     * Makes fresh renderers for each frame and disposes them in finally, so a failing draw does
     * not leak GL resources.
     */
    static void draw(Workspace workspace) {
        ShapeRenderer shapes = new ShapeRenderer();
        SpriteBatch batch = new SpriteBatch();
        BitmapFont font = new BitmapFont();
        try {
            // The window-sized y-up projection makes draw use the same coordinates as the input
            // calls.
            Matrix4 projection = new Matrix4().setToOrtho2D(0, 0, GlTestContext.WIDTH, GlTestContext.HEIGHT);
            shapes.setProjectionMatrix(projection);
            batch.setProjectionMatrix(projection);
            workspace.draw(shapes, batch, font, new FrameProfiler());
            assertFalse(batch.isDrawing(), "draw leaves its passes ended");
        } finally {
            font.dispose();
            batch.dispose();
            shapes.dispose();
        }
    }
}
