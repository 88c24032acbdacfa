/*
 * Runs ServiceManagerApp as a second window of the shared test GL context and drives it only
 * through its onTouch and onKey handlers. A real DhubDaemon on a free loopback port keeps the
 * configuration. All state is class-wide: start() launches the daemon, exports two small runtime
 * programs, opens the window and connects, and every test then shares that app and daemon. That is
 * why each test uses its own program and trigger ids. Reads and inputs go through onRender, which
 * runs the work on the render thread and waits for its result, and await polls such checks. A
 * separate ServiceManagerClient reads the daemon's stored config, so what the UI sent can be
 * compared with what the daemon kept.
 */
package de.elroren.dhub2.servicemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Rectangle;

import de.elroren.dhub2.DhubDaemon;
import de.elroren.dhub2.FlowGraph;
import de.elroren.dhub2.GlTestContext;
import de.elroren.dhub2.ProgramConfig;
import de.elroren.dhub2.RuntimeExporter;
import de.elroren.dhub2.ServiceConfig;
import de.elroren.dhub2.ServiceConfigStore;
import de.elroren.dhub2.Tile;
import de.elroren.dhub2.TileRegistry;
import de.elroren.dhub2.Trigger;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a ServiceManagerApp in a real window (Xvfb in CI) through its input handling, against a
 * daemon on 127.0.0.1, and checks what reached the daemon.
 */
class ServiceManagerAppTest {

  /**
   * Static, so one folder serves the whole class; it holds the daemon config file and the exported
   * programs.
   */
  @TempDir
  static Path dir;
  static DhubDaemon daemon;
  static String baseUrl;
  /**
   * Used only to read the daemon's state over HTTP, independent of the app's own client.
   */
  static final ServiceManagerClient daemonView = new ServiceManagerClient();
  static final ServiceManagerApp app = new ServiceManagerApp();
  /**
   * Absolute path of the First.dhr export, which has input a and output result.
   */
  static String first;
  /**
   * Absolute path of the Second.dhr export, which has input x and output y.
   */
  static String second;
  static Lwjgl3Window window;

  @BeforeAll
  static void start() throws Exception {
    Path configFile = dir.resolve("service-config.json");
    // The config file gives the daemon a loopback host and a port that was free when probed.
    Files.writeString(configFile, "{\"host\":\"127.0.0.1\",\"port\":" + freePort() + "}");
    daemon = new DhubDaemon(new ServiceConfigStore(configFile));
    daemon.start();
    // Reads the port back through a new store, which yields the port just written.
    baseUrl = "http://127.0.0.1:" + new ServiceConfigStore(configFile).load().port;
    daemonView.setBaseUrl(baseUrl);
    first = export("First.dhr", "a", "result");
    second = export("Second.dhr", "x", "y");
    // The one GL context of the test run gets the manager as a second window.
    GlTestContext.start();
    // The window is created inside onRender, so newWindow runs on the render thread of the running
    // application.
    window = onRender(() -> {
      Lwjgl3WindowConfiguration config = new Lwjgl3WindowConfiguration();
      config.setTitle("DHub Service Manager");
      config.setWindowedMode(1160, 720);
      return ((Lwjgl3Application) Gdx.app).newWindow(app, config);
    });
    // The button list fills once the app has laid out its UI, so this wait ensures the window is
    // up before any input.
    await(() -> !app.buttons.isEmpty());
    connect(baseUrl);
    // health becomes "online" only after the daemon at the typed address has answered.
    await(() -> app.online && app.health.equals("online"));
  }

  @AfterAll
  static void stop() {
    // The window close is only posted and not awaited, and the daemon stops right after.
    Gdx.app.postRunnable(window::closeWindow);
    daemon.stop();
  }

  static int freePort() throws Exception {
    // Port 0 lets the system pick any free port on the loopback address; closing the socket on
    // return frees the port again.
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** A program exported as the editor's Generate does: one input passed on to one output. */
  static String export(String name, String input, String output) {
    TileRegistry registry = new TileRegistry();
    FlowGraph graph = new FlowGraph();
    Tile in = graph.addTile(registry.findTile("flow.input"), 0, 0);
    Tile out = graph.addTile(registry.findTile("flow.output"), 200, 0);
    graph.connect(in, in.getDefinition().getOutputPorts().get(0), out, out.getDefinition().getInputPorts().get(0));
    graph.setExternalId(in, input);
    graph.setExternalId(out, output);
    FileHandle file = new FileHandle(dir.resolve(name).toFile());
    new RuntimeExporter().exportRuntime(graph, file);
    return file.file().getAbsolutePath();
  }

  /**
   * Posts the work to the render thread and blocks for up to 20 s. An error thrown by the work, or
   * a timeout, becomes an AssertionError, so a failure on the render thread fails the test instead
   * of being lost. Calling it from the render thread itself would wait on its own queue until the
   * timeout.
   */
  static <T> T onRender(Supplier<T> work) {
    CompletableFuture<T> result = new CompletableFuture<>();
    Gdx.app.postRunnable(() -> {
      try {
        result.complete(work.get());
      } catch (Throwable error) {
        result.completeExceptionally(error);
      }
    });
    try {
      return result.get(20, TimeUnit.SECONDS);
    } catch (Exception exception) {
      throw new AssertionError(exception);
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000L;
    // Each check runs on the render thread, repeated every 100 ms for up to 20 s. On timeout the
    // message shows the app's status and health.
    while (!onRender(condition::getAsBoolean)) {
      assertTrue(System.currentTimeMillis() < end, "timed out; status: " + app.status + "; health: " + app.health);
      Thread.sleep(100L);
    }
  }

  static void click(float x, float y) {
    // A non-short-circuit | makes onTouchUp run even when onTouchDown returns true.
    onRender(() -> app.onTouchDown(x, y, Input.Buttons.LEFT) | app.onTouchUp(x, y));
  }

  static void click(Rectangle bounds) {
    // Clicks the centre of the bounds, e.g. x 100, width 40 gives 120.
    click(bounds.x + bounds.width * 0.5f, bounds.y + bounds.height * 0.5f);
  }

  static void clickButton(String label) {
    // Finds the first button whose label matches exactly and reads its bounds on the render
    // thread; a missing label fails the test.
    click(onRender(() -> app.buttons.stream().filter(button -> button.label().equals(label)).findFirst()
        .orElseThrow(() -> new AssertionError("no button " + label)).bounds()));
  }

  /** Clicks into the field, deletes what it holds and types text, as a user would. */
  static void type(String label, String text) {
    onRender(() -> {
      // "Daemon" names the URL field; every other label is looked up in app.fields.
      ServiceManagerApp.Field field = label.equals("Daemon") ? app.urlField : app.fields.get(label);
      app.onTouchDown(field.bounds.x + 4f, field.bounds.y + 4f, Input.Buttons.LEFT);
      app.onTouchUp(field.bounds.x + 4f, field.bounds.y + 4f);
      // END moves the cursor to the end, then one BACKSPACE is sent per character held. For
      // example, a field holding "100" gets three before "50" is typed. The returned text only
      // makes onRender wait for the typing to finish.
      app.onKeyDown(Input.Keys.END);
      for (int i = field.input.getText().length(); i > 0; i--) {
        app.onKeyDown(Input.Keys.BACKSPACE);
      }
      for (char character : text.toCharArray()) {
        app.onKeyTyped(character);
      }
      return field.input.getText();
    });
  }

  static void connect(String url) {
    type("Daemon", url);
    clickButton("Connect");
  }

  static ServiceConfig daemonConfig() {
    try {
      // Checked exceptions from the HTTP read become AssertionError so callers can use it inside
      // lambdas.
      return daemonView.getConfig();
    } catch (Exception exception) {
      throw new AssertionError(exception);
    }
  }

  static ProgramConfig daemonProgram(String id) {
    // Returns null when the id is absent, which the deletion checks rely on.
    return daemonConfig().programs.stream().filter(program -> program.id.equals(id)).findFirst().orElse(null);
  }

  static Trigger daemonTrigger(String id) {
    return daemonConfig().triggers.stream().filter(trigger -> trigger.id.equals(id)).findFirst().orElse(null);
  }

  /** Adds a program through the form and leaves its form open. */
  static void addProgram(String id, String path, String inputs) throws InterruptedException {
    clickButton("Add program");
    type("Id", id);
    type("Path", path);
    type("Inputs", inputs);
    clickButton("Save");
    // Waits until the node exists and is selected, which keeps the program's form open for the
    // caller's edits.
    await(() -> app.findNode("program", id) != null && id.equals(app.selectedId));
  }

  static Rectangle node(String kind, String id) {
    // Bounds are in the app's own coordinates, the same ones click and onTouchDown take.
    return onRender(() -> app.nodeBounds(app.findNode(kind, id)));
  }

  @Test
  void addressIsEditedAndHealthRechecked() throws Exception {
    // Nothing listens on a port just found free, so connecting there leads to an offline health.
    String closed = "http://127.0.0.1:" + freePort();
    connect(closed + "/");
    await(() -> !app.online && app.health.startsWith("offline"));
    // The trailing slash typed above has been dropped from the stored URL.
    assertEquals(closed, onRender(() -> app.urlField.input.getText()));
    connect(baseUrl);
    await(() -> app.online && app.health.equals("online"));
  }

  @Test
  void programIsAddedEditedRunAndDeleted() throws Exception {
    // The inputs text "a=NUMBER:21" is stored in the daemon as the map entry a → "NUMBER:21".
    addProgram("echo", first, "a=NUMBER:21");
    ProgramConfig stored = daemonProgram("echo");
    assertEquals(first, stored.path);
    assertEquals("NUMBER:21", stored.inputs.get("a"));

    type("Max steps", "50");
    // A click on the Enabled field toggles it, so this save turns it off and the next toggle turns
    // it back on.
    click(onRender(() -> app.fields.get("Enabled").bounds));
    clickButton("Save");
    await(() -> app.status.equals("Program echo saved.") && daemonProgram("echo").maxSteps == 50);
    assertFalse(daemonProgram("echo").enabled);
    click(onRender(() -> app.fields.get("Enabled").bounds));
    clickButton("Save");
    await(() -> daemonProgram("echo").enabled);

    clickButton("Run now");
    // A run's result lists start with a "steps=" line, then an "Outputs:" header, then output
    // lines indented by two spaces.
    await(() -> app.resultLines.size() > 1 && app.resultLines.get(0).startsWith("steps="));
    assertTrue(app.resultLines.contains("Outputs:"));
    assertTrue(onRender(() -> app.resultLines.stream().anyMatch(line -> line.startsWith("  result = "))));

    // Walks up from just above the log strip at x = 5 in 10 px steps to the first point inside no
    // program or trigger node. Clicking there clears the selection.
    click(onRender(() -> {
      for (float y = ServiceManagerApp.LOG_HEIGHT + 5f; ; y += 10f) {
        float at = y;
        if (app.config.programs.stream().noneMatch(node -> app.nodeBounds(node).contains(5f, at))
            && app.config.triggers.stream().noneMatch(node -> app.nodeBounds(node).contains(5f, at))) {
          return new Rectangle(5f, at, 0f, 0f);
        }
      }
    }));
    assertEquals(null, onRender(() -> app.selectedKind));
    // Selecting the program again shows its last run's outputs under "Last outputs:".
    click(node("program", "echo"));
    await(() -> app.resultLines.contains("Last outputs:")
        && app.resultLines.stream().anyMatch(line -> line.startsWith("  result = ")));

    clickButton("Delete");
    await(() -> app.findNode("program", "echo") == null);
    assertEquals(null, daemonProgram("echo"));
  }

  @Test
  void nodesArePlacedAndDraggedPlacesSentBack() throws Exception {
    addProgram("placed", first, "");
    Rectangle before = node("program", "placed");
    Rectangle canvas = onRender(() -> new Rectangle(app.canvas));
    assertEquals(new Rectangle(0f, ServiceManagerApp.LOG_HEIGHT, 1160f - ServiceManagerApp.PANEL_WIDTH,
        720f - ServiceManagerApp.TOP_BAR - ServiceManagerApp.LOG_HEIGHT), canvas);
    assertTrue(canvas.contains(before), "a program never placed is placed on the canvas");

    float x = before.x + 20f;
    float y = before.y + 20f;
    // The drag moves 120 px right and 60 px down in y. The | operators make all four handlers run
    // in one render-thread task.
    onRender(() -> app.onTouchDown(x, y, Input.Buttons.LEFT) | app.onTouchDragged(x + 60f, y - 30f)
        | app.onTouchDragged(x + 120f, y - 60f) | app.onTouchUp(x + 120f, y - 60f));
    // Once the daemon's uiX is non-negative, the new place has been sent.
    await(() -> daemonProgram("placed").uiX >= 0f);
    ProgramConfig stored = daemonProgram("placed");
    // The stored place is relative to the canvas origin: uiX = before.x + 120 − canvas.x. The
    // canvas size is stored with it so another window size can rescale it.
    assertEquals(before.x + 120f - canvas.x, stored.uiX, 0.01f);
    assertEquals(before.y - 60f - canvas.y, stored.uiY, 0.01f);
    assertEquals(canvas.width, stored.uiCanvasW, 0.01f);
    assertEquals(canvas.height, stored.uiCanvasH, 0.01f);

    // Shown in a window twice as wide, the node keeps its share of the canvas.
    onRender(() -> {
      app.resize(2 * 1160, 720);
      return null;
    });
    float wideCanvas = 2 * 1160 - ServiceManagerApp.PANEL_WIDTH;
    // x scales with the canvas width: uiX × (2·1160 − PANEL_WIDTH) / uiCanvasW. The height is
    // unchanged, so y is still canvas.y + uiY.
    assertEquals(stored.uiX * wideCanvas / stored.uiCanvasW, node("program", "placed").x, 0.01f);
    assertEquals(canvas.y + stored.uiY, node("program", "placed").y, 0.01f);
    onRender(() -> {
      app.resize(1160, 720);
      return null;
    });
    // Back at the original size, the node returns to the x it was dragged to.
    assertEquals(before.x + 120f, node("program", "placed").x, 0.01f);
  }

  @Test
  void triggerIsEditedWithEveryFieldAndDaemonMessagesShown() throws Exception {
    addProgram("timed", first, "");
    clickButton("Add trigger");
    // A new trigger's form starts with the selected program's id in Program.
    assertEquals("timed", onRender(() -> app.fields.get("Program").input.getText()));
    clickButton("Save");
    // Saving without an id is refused, and the status is marked as an error.
    await(() -> app.statusError && app.status.contains("Trigger id is required."));

    type("Id", "every5s");
    // The daemon stores a trigger even for a program id that does not exist.
    type("Program", "gone");
    type("Interval ms", "5000");
    type("Time", "07:30");
    type("Days of week", "MON,FRI");
    type("Day of month", "15");
    type("Month", "6");
    type("Week of month", "2");
    type("Hotfolder", dir.toString());
    type("Condition", "always");
    // Each click on these choice fields steps its value once; the results checked below are DAILY,
    // TUESDAY and subfolders off.
    click(onRender(() -> app.fields.get("Timer mode").bounds));
    click(onRender(() -> app.fields.get("Day of week").bounds));
    click(onRender(() -> app.fields.get("Subfolders").bounds));
    clickButton("Save");
    await(() -> daemonTrigger("every5s") != null);
    Trigger stored = daemonTrigger("every5s");
    await(() -> app.findNode("trigger", "every5s") != null);
    // A trigger whose program has no node still gets a place on the canvas.
    assertTrue(onRender(() -> new Rectangle(app.canvas)).contains(node("trigger", "every5s")), "placed on the canvas without its program");
    assertEquals("gone", stored.programId);
    assertEquals("TIMER", stored.type);
    assertEquals(5000L, stored.intervalMillis);
    assertEquals("DAILY", stored.timerMode);
    assertEquals("07:30", stored.timerTime);
    assertEquals("MON,FRI", stored.timerDaysOfWeek);
    assertEquals(15, stored.timerDayOfMonth);
    assertEquals(6, stored.timerMonth);
    assertEquals(2, stored.timerWeekOfMonth);
    assertEquals("TUESDAY", stored.timerDayOfWeek);
    assertEquals(dir.toString(), stored.hotfolder);
    assertFalse(stored.hotfolderIncludeSubdirectories);
    assertEquals("always", stored.condition);

    // Two clicks step Type to AFTER_EXECUTION. Saving with After program empty then brings back
    // the daemon's message as an error status.
    click(onRender(() -> app.fields.get("Type").bounds));
    click(onRender(() -> app.fields.get("Type").bounds));
    type("After program", "");
    clickButton("Save");
    await(() -> app.statusError && app.status.contains("After execution trigger requires afterProgramId."));
    type("After program", "timed");
    clickButton("Save");
    await(() -> "AFTER_EXECUTION".equals(daemonTrigger("every5s").type));
    assertEquals("timed", daemonTrigger("every5s").afterProgramId);

    clickButton("Delete");
    await(() -> app.findNode("trigger", "every5s") == null);
    assertEquals(null, daemonTrigger("every5s"));
  }

  @Test
  void programLinksAreAddedAndRemoved() throws Exception {
    addProgram("target", second, "");
    // Inputs are split at ';' and trimmed around the key and value, but inner spaces stay: "b =
    // STRING:x y" gives b → "STRING:x y".
    addProgram("source", first, "a=NUMBER:7; b = STRING:x y");
    assertEquals("STRING:x y", daemonProgram("source").inputs.get("b"));
    type("Link output", "result");
    type("To program", "target");
    type("To input", "x");
    clickButton("Add link");
    // The link's remove button is labelled with the source program and output and the target
    // program and input.
    String remove = "\u00d7 source.result \u2192 target.x";
    await(() -> app.buttons.stream().anyMatch(button -> button.label().equals(remove)));
    assertEquals(1, daemonConfig().programLinks.size());
    assertEquals("target", daemonConfig().programLinks.get(0).targetProgramId);
    assertEquals("x", daemonConfig().programLinks.get(0).targetInputId);
    // The whole config is sent back with the link, so the source program is still stored.
    assertTrue(daemonProgram("source") != null, "the whole config went back");

    clickButton(remove);
    await(() -> app.config.programLinks.isEmpty());
    assertTrue(daemonConfig().programLinks.isEmpty());
  }

  @Test
  void eventLogIsPolled() throws Exception {
    addProgram("logged", first, "a=NUMBER:1");
    clickButton("Run now");
    await(() -> app.events.stream().anyMatch(event -> event.message.startsWith("Program run: logged")));
    // Repeated polling must not add an event twice: the count of distinct ids must equal the list
    // size.
    long ids = onRender(() -> app.events.stream().map(event -> event.id).distinct().count());
    assertEquals(onRender(() -> (long) app.events.size()), ids, "no event is listed twice");
  }
}
