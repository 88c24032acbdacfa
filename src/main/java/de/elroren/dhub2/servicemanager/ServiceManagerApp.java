/*
 * Runs a libGDX window that edits a remote daemon's configuration through ServiceManagerClient.
 * render advances a poll timer and, every POLL_SECONDS while no poll is pending, queues a health
 * check on the single worker thread. Other client calls go through call. Both hand their results
 * back with postRunnable, so replies change the window's state on the render thread. Each daemon
 * reply replaces config whole. layout must run after any change to the open form or the config,
 * because it rebuilds the button list that touch handling and drawing read.
 */
package de.elroren.dhub2.servicemanager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.ScreenUtils;

import de.elroren.dhub2.ButtonRenderer;
import de.elroren.dhub2.CheckboxRenderer;
import de.elroren.dhub2.InputHandler;
import de.elroren.dhub2.InputRouter;
import de.elroren.dhub2.ProgramConfig;
import de.elroren.dhub2.ProgramLink;
import de.elroren.dhub2.RoundedShapes;
import de.elroren.dhub2.ServiceConfig;
import de.elroren.dhub2.Severity;
import de.elroren.dhub2.TextInput;
import de.elroren.dhub2.TextRenderer;
import de.elroren.dhub2.Theme;
import de.elroren.dhub2.Trigger;
import de.elroren.dhub2.WidgetShapes;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * The Service Manager window: the daemon's address and health in the top bar, the programs and
 * triggers of its config as nodes on the canvas, the form of the selected node in the right panel
 * and the daemon's event log below the canvas. Client calls block, so they run one after another
 * on a worker thread and their results are applied on the render thread. Node positions are kept
 * in canvas coordinates (y up) together with the canvas size they were placed in.
 */
public class ServiceManagerApp extends ApplicationAdapter implements InputHandler {

  /**
   * Sizes in pixels. The canvas is what remains of the window after the top bar, the right panel
   * and the log strip.
   */
  static final float TOP_BAR = 44f;
  static final float PANEL_WIDTH = 400f;
  static final float LOG_HEIGHT = 170f;
  /**
   * Node sizes are fixed; stored positions scale with the canvas, but nodes never resize.
   */
  static final float PROGRAM_W = 200f;
  static final float PROGRAM_H = 58f;
  static final float TRIGGER_W = 170f;
  static final float TRIGGER_H = 40f;
  private static final float ROW = 26f;
  private static final float PAD = 10f;
  private static final float LABEL_W = 120f;
  /**
   * Counted in frame delta time by render.
   */
  private static final float POLL_SECONDS = 1.5f;
  /**
   * Beyond this many events, addEvents drops the oldest.
   */
  private static final int MAX_EVENTS = 300;
  /**
   * Choice fields step through these lists in order. Text not in the list restarts the cycle at
   * the first entry.
   */
  private static final String[] TYPES = {"TIMER", "HOTFOLDER", "AFTER_EXECUTION"};
  private static final String[] TIMER_MODES = {"INTERVAL", "DAILY", "WEEKLY", "MONTHLY", "MONTHLY_WEEKDAY", "YEARLY"};
  private static final String[] DAYS = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};

  /** A form row: a text field, a value cycled by clicks (choices) or a checkbox. */
  static final class Field {
    final String label;
    final String[] choices;
    final boolean check;
    final TextInput input = new TextInput();
    final Rectangle bounds = new Rectangle();

    Field(String label, Object value, String[] choices, boolean check) {
      this.label = label;
      this.choices = choices;
      this.check = check;
      // Every value is kept as text: a boolean becomes "true" or "false", a number its decimal
      // form, and null the text "null".
      input.setText(String.valueOf(value));
    }
  }

  /**
   * layout rebuilds bounds; onTouchDown runs the action on the render thread.
   */
  record Button(String label, Rectangle bounds, Runnable action) {
  }

  private final ServiceManagerClient client = new ServiceManagerClient();
  /**
   * A single daemon thread: queued calls run one at a time in submission order, and the thread
   * does not keep the JVM alive.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "service-manager-client");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Kept outside fields, so closing a form never clears it. It starts with the client's current
   * address.
   */
  final Field urlField = new Field("Daemon", client.getBaseUrl(), null, false);
  /** The form of the selected node, by label; the link rows belong to a program's form. */
  final Map<String, Field> fields = new LinkedHashMap<>();
  final List<Button> buttons = new ArrayList<>();
  /**
   * Oldest first; the log draws it from the end.
   */
  final List<ServiceManagerClient.ServiceEvent> events = new ArrayList<>();
  /** The run summary and outputs shown under a program's form. */
  final List<String> resultLines = new ArrayList<>();
  /**
   * Dragged positions are written straight into these nodes and last until the next reply replaces
   * the config.
   */
  ServiceConfig config = new ServiceConfig();
  boolean online;
  String health = "connecting";
  String status = "";
  boolean statusError;
  /** "program" or "trigger" while a form is open; selectedId is null for one not yet saved. */
  String selectedKind;
  String selectedId;

  private SpriteBatch batch;
  private ShapeRenderer shapes;
  private BitmapFont font;
  private OrthographicCamera camera;
  final Rectangle canvas = new Rectangle();
  private int width;
  private int height;
  private float mouseX;
  private float mouseY;
  /**
   * Starts at the full interval, so the first frame polls at once.
   */
  private float pollTimer = POLL_SECONDS;
  /**
   * True while a poll is queued or running, so slow replies never pile up further polls.
   */
  private boolean polling;
  /**
   * False after a disconnect or a new address, which makes the next poll reload the config and the
   * whole event history.
   */
  private boolean configLoaded;
  /**
   * Highest event id seen; the next regular poll asks only for later events.
   */
  private long lastEventId;
  /**
   * How many of the newest events the log skips; 0 shows the latest.
   */
  private int logScroll;
  private Field focused;
  /**
   * The ProgramConfig or Trigger under the pointer. grabX and grabY keep the pointer's offset from
   * the node's corner, so the node does not jump to the cursor.
   */
  private Object dragNode;
  private float grabX;
  private float grabY;
  /**
   * Tells a click from a drag, so a plain click sends nothing to the daemon.
   */
  private boolean dragMoved;

  @Override
  public void create() {
    batch = new SpriteBatch();
    shapes = new ShapeRenderer();
    font = loadFont();
    camera = new OrthographicCamera();
    // Sets the camera, canvas and layout from the current size before the first frame draws.
    resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    Gdx.input.setInputProcessor(new InputRouter(this));
  }

  private BitmapFont loadFont() {
    // Falls back to libGDX's built-in bitmap font when this asset is missing.
    FileHandle file = Gdx.files.internal("fonts/SourceCodePro-Regular.ttf");
    if (!file.exists()) {
      return new BitmapFont();
    }
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(file);
    FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
    parameter.size = 12;
    // Adds glyphs beyond the default set, such as the arrow drawn in link labels.
    parameter.characters = FreeTypeFontGenerator.DEFAULT_CHARS + "\u2192\u2026\u2713";
    BitmapFont generated = generator.generateFont(parameter);
    // The generator is only needed to build the font.
    generator.dispose();
    return generated;
  }

  @Override
  public void resize(int width, int height) {
    this.width = width;
    this.height = height;
    // The y-up projection matches the window, so canvas and screen coordinates share a bottom-left
    // origin.
    camera.setToOrtho(false, width, height);
    camera.update();
    // The canvas starts at the left edge above the log strip. Math.max keeps each side at least 1
    // pixel on a tiny window. Example: 1280x720 gives 880x506 at y 170.
    canvas.set(0f, LOG_HEIGHT, Math.max(1f, width - PANEL_WIDTH), Math.max(1f, height - TOP_BAR - LOG_HEIGHT));
    layout();
  }

  @Override
  public void dispose() {
    // shutdownNow interrupts a running call and drops queued ones. Later submissions are rejected,
    // and call and poll ignore the rejection.
    worker.shutdownNow();
    batch.dispose();
    shapes.dispose();
    font.dispose();
  }

  /** Runs a blocking client call on the worker and hands its result to apply on the render thread. */
  private <T> void call(Callable<T> work, Consumer<T> apply) {
    try {
      worker.execute(() -> {
        try {
          T result = work.call();
          Gdx.app.postRunnable(() -> apply.accept(result));
        } catch (Exception exception) {
          // A failed call changes nothing but the status line.
          Gdx.app.postRunnable(() -> setStatus(describe(exception), true));
        }
      });
    } catch (RejectedExecutionException ignored) {
      // The window is closing.
    }
  }

  /** Health, and while online the events since the last one seen; the config once per connection. */
  private void poll() {
    polling = true;
    // After a disconnect or a new address, the full history is read again from id 0 together with
    // the config.
    boolean reconnect = !online || !configLoaded;
    long since = reconnect ? 0L : lastEventId;
    try {
      worker.execute(() -> {
        try {
          client.checkHealth();
          // The config is fetched only on reconnect; a null result tells the render side to keep
          // its current config.
          ServiceConfig fresh = reconnect ? client.getConfig() : null;
          List<ServiceManagerClient.ServiceEvent> news = client.getEventsSince(since);
          Gdx.app.postRunnable(() -> {
            polling = false;
            online = true;
            health = "online";
            if (fresh != null) {
              // A daemon that was away may have restarted, and its event ids with it.
              events.clear();
              lastEventId = 0L;
              configLoaded = true;
              applyConfig(fresh);
            }
            addEvents(news);
          });
        } catch (Exception exception) {
          // A failure in health, config or events marks the daemon offline and forces a full
          // reload on the next success.
          Gdx.app.postRunnable(() -> {
            polling = false;
            online = false;
            configLoaded = false;
            health = "offline: " + describe(exception);
          });
        }
      });
    } catch (RejectedExecutionException ignored) {
      // Nothing was queued, so the flag is cleared here; otherwise no later poll would ever start.
      polling = false;
    }
  }

  private void addEvents(List<ServiceManagerClient.ServiceEvent> news) {
    for (ServiceManagerClient.ServiceEvent event : news) {
      events.add(event);
      // Math.max keeps the highest id even if a batch arrives out of order. Example: 40 followed
      // by ids 41, 43, 42 ends at 43.
      lastEventId = Math.max(lastEventId, event.id);
    }
    // Trims from the front. Example: 298 kept plus 5 new makes 303, so the three oldest go.
    while (events.size() > MAX_EVENTS) {
      events.remove(0);
    }
  }

  private void applyConfig(ServiceConfig fresh) {
    config = fresh;
    // A form for a node missing from the new config is closed. An unsaved form with a null id
    // stays open.
    if (selectedId != null && findNode(selectedKind, selectedId) == null) {
      closeForm();
    }
    // Needed because the link buttons are built from config.programLinks.
    layout();
  }

  private static String describe(Exception exception) {
    String message = exception.getMessage();
    // Example: an exception with no message shows its class name, such as NullPointerException.
    return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
  }

  private void setStatus(String text, boolean error) {
    status = text;
    statusError = error;
  }

  private void connect() {
    String url = urlField.input.getText();
    call(() -> {
      // Runs on the worker like every client call. If it throws, call shows the message and the
      // connection state is left as it was.
      client.setBaseUrl(url);
      return client.getBaseUrl();
    }, normalized -> {
      urlField.input.setText(normalized);
      online = false;
      configLoaded = false;
      health = "connecting";
      // Marks the link down and fills the timer, so the next free frame polls the new address and
      // reloads everything.
      pollTimer = POLL_SECONDS;
    });
  }

  private void text(String label, Object value) {
    // Fields are stacked by layout in insertion order.
    fields.put(label, new Field(label, value, null, false));
  }

  private void choice(String label, String value, String[] choices) {
    fields.put(label, new Field(label, value, choices, false));
  }

  private void check(String label, boolean value) {
    fields.put(label, new Field(label, value, null, true));
  }

  private String value(String label) {
    // The label must exist in the open form, or fields.get returns null and this throws.
    return fields.get(label).input.getText().trim();
  }

  private long number(String label) {
    try {
      return Long.parseLong(value(label));
    } catch (NumberFormatException exception) {
      // The error names the field, for example "Max steps must be a whole number." for "12a". The
      // touch and key handlers show it as an error status.
      throw new IllegalArgumentException(label + " must be a whole number.");
    }
  }

  void openProgram(ProgramConfig program) {
    closeForm();
    selectedKind = "program";
    // An empty id marks a program not yet saved. Such a form gets no output fetch, and Run does
    // nothing.
    selectedId = program.id.isEmpty() ? null : program.id;
    text("Id", program.id);
    text("Path", program.path);
    check("Enabled", program.enabled);
    text("Max steps", program.maxSteps);
    List<String> inputs = new ArrayList<>();
    // Shown as id=value pairs joined by "; ", the format saveProgram splits back.
    program.inputs.forEach((id, value) -> inputs.add(id + "=" + value));
    text("Inputs", String.join("; ", inputs));
    // The link rows start empty each time. layout puts the Save, Delete and Run buttons just
    // before "Link output".
    text("Link output", "");
    text("To program", "");
    text("To input", "");
    if (selectedId != null) {
      // The id is captured so that a late reply for a program no longer open is dropped.
      String id = selectedId;
      call(() -> client.getOutputs(id), outputs -> {
        if (id.equals(selectedId)) {
          showOutputs("Last outputs:", outputs);
        }
      });
    }
    layout();
  }

  void openTrigger(Trigger trigger) {
    closeForm();
    selectedKind = "trigger";
    selectedId = trigger.id.isEmpty() ? null : trigger.id;
    text("Id", trigger.id);
    text("Program", trigger.programId);
    choice("Type", trigger.type, TYPES);
    check("Enabled", trigger.enabled);
    text("Interval ms", trigger.intervalMillis);
    choice("Timer mode", trigger.timerMode, TIMER_MODES);
    text("Time", trigger.timerTime);
    text("Days of week", trigger.timerDaysOfWeek);
    text("Day of month", trigger.timerDayOfMonth);
    text("Month", trigger.timerMonth);
    text("Week of month", trigger.timerWeekOfMonth);
    // A choice field starts at the stored value even if that value is not one of the choices.
    choice("Day of week", trigger.timerDayOfWeek, DAYS);
    text("After program", trigger.afterProgramId);
    text("Hotfolder", trigger.hotfolder);
    check("Subfolders", trigger.hotfolderIncludeSubdirectories);
    text("Condition", trigger.condition);
    layout();
  }

  private void closeForm() {
    selectedKind = null;
    selectedId = null;
    fields.clear();
    resultLines.clear();
    // Clears focus, so keys stop reaching a field whose form is gone.
    focused = null;
    layout();
  }

  private void showOutputs(String heading, Map<String, ServiceManagerClient.OutputValue> outputs) {
    // Appends only; runSelected clears the list first, and openProgram adds to a list that
    // closeForm has just emptied.
    resultLines.add(heading);
    outputs.forEach((id, output) -> resultLines.add("  " + id + " = " + output.describe()));
    if (outputs.isEmpty()) {
      resultLines.add("  <none>");
    }
  }

  private void saveProgram() {
    ProgramConfig program = new ProgramConfig();
    program.id = value("Id");
    program.path = value("Path");
    // Checkbox text is "true" or "false"; any other text parses as false.
    program.enabled = Boolean.parseBoolean(value("Enabled"));
    program.maxSteps = (int) number("Max steps");
    // Example: "a=NUMBER:1; b=TEXT:x" maps a to NUMBER:1 and b to TEXT:x. Blank pieces, such as
    // one after a trailing ";", are skipped.
    for (String entry : value("Inputs").split(";")) {
      if (entry.isBlank()) {
        continue;
      }
      int equals = entry.indexOf('=');
      // Rejects both a missing '=' and an empty id such as "=5".
      if (equals <= 0) {
        throw new IllegalArgumentException("Inputs must use id=TYPE:value; id=TYPE:value.");
      }
      // Splits at the first '=' only, so a value may itself contain '='.
      program.inputs.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
    }
    // Errors above are thrown before any call is queued, so a bad form sends nothing.
    saveNode("Program", program.id, () -> client.addProgram(program));
  }

  private void saveTrigger() {
    Trigger trigger = new Trigger();
    trigger.id = value("Id");
    trigger.programId = value("Program");
    trigger.type = value("Type");
    trigger.enabled = Boolean.parseBoolean(value("Enabled"));
    // Every numeric field must parse, whatever the trigger type is.
    trigger.intervalMillis = number("Interval ms");
    trigger.timerMode = value("Timer mode");
    trigger.timerTime = value("Time");
    trigger.timerDaysOfWeek = value("Days of week");
    trigger.timerDayOfMonth = (int) number("Day of month");
    trigger.timerMonth = (int) number("Month");
    trigger.timerWeekOfMonth = (int) number("Week of month");
    trigger.timerDayOfWeek = value("Day of week");
    trigger.afterProgramId = value("After program");
    trigger.hotfolder = value("Hotfolder");
    trigger.hotfolderIncludeSubdirectories = Boolean.parseBoolean(value("Subfolders"));
    trigger.condition = value("Condition");
    saveNode("Trigger", trigger.id, () -> client.addTrigger(trigger));
  }

  // The node from the form has no place on the canvas; the daemon keeps the stored one.
  private void saveNode(String kind, String id, Callable<ServiceConfig> add) {
    call(add, fresh -> {
      // The form adopts the typed id. A new node's form then stays open through applyConfig if the
      // daemon stored that id.
      selectedId = id;
      applyConfig(fresh);
      setStatus(kind + " " + id + " saved.", false);
    });
  }

  private void deleteSelected() {
    // Read before closeForm, which clears the selection.
    String id = selectedId;
    boolean program = "program".equals(selectedKind);
    closeForm();
    // An unsaved form is only discarded, with no daemon call.
    if (id != null) {
      call(() -> program ? client.deleteProgram(id) : client.deleteTrigger(id), fresh -> {
        applyConfig(fresh);
        setStatus((program ? "Program " : "Trigger ") + id + " deleted.", false);
      });
    }
  }

  private void runSelected() {
    String id = selectedId;
    if (id == null) {
      return;
    }
    setStatus("Running " + id + " ...", false);
    call(() -> client.runProgram(id), result -> {
      setStatus("Run " + id + ": " + result.summary(), false);
      // The form's lines change only if the same program is still open; the status line is updated
      // in either case.
      if (id.equals(selectedId)) {
        resultLines.clear();
        resultLines.add(result.summary());
        showOutputs("Outputs:", result.outputs);
      }
    });
  }

  /** Program links have no route of their own: the freshest config goes back whole. */
  private void changeLinks(ProgramLink added, ProgramLink removed) {
    call(() -> {
      // Fetched on the worker just before the update, so the whole config sent back reflects the
      // daemon's latest state plus this one change.
      ServiceConfig fresh = client.getConfig();
      if (added != null) {
        fresh.programLinks.add(added);
      }
      if (removed != null) {
        // Matches by value on all four ends, so every equal link is removed, not only the instance
        // the button holds.
        fresh.programLinks.removeIf(link -> link.sourceProgramId.equals(removed.sourceProgramId)
            && link.sourceOutputId.equals(removed.sourceOutputId)
            && link.targetProgramId.equals(removed.targetProgramId)
            && link.targetInputId.equals(removed.targetInputId));
      }
      return client.updateConfig(fresh);
    }, fresh -> {
      applyConfig(fresh);
      setStatus(added != null ? "Link added." : "Link removed.", false);
    });
  }

  private void addLink() {
    ProgramLink link = new ProgramLink();
    // An unsaved program has no id yet, which the check below rejects.
    link.sourceProgramId = selectedId == null ? "" : selectedId;
    link.sourceOutputId = value("Link output");
    link.targetProgramId = value("To program");
    link.targetInputId = value("To input");
    if (link.sourceProgramId.isEmpty() || link.sourceOutputId.isEmpty()
        || link.targetProgramId.isEmpty() || link.targetInputId.isEmpty()) {
      // Thrown on the render thread, where the caller shows it as an error status.
      throw new IllegalArgumentException("A link needs a saved program, an output, a target program and an input.");
    }
    changeLinks(link, null);
  }

  private void save() {
    // Does nothing when no form is open.
    if ("program".equals(selectedKind)) {
      saveProgram();
    } else if ("trigger".equals(selectedKind)) {
      saveTrigger();
    }
  }

  /**
   * A coordinate stored for a canvas of savedSize, placed on a canvas of size: scaled by their
   * ratio, or kept as it is when no canvas size was stored.
   */
  static float scaled(float value, float savedSize, float size) {
    // Example: x 200 stored on an 800-wide canvas and drawn on a 1000-wide one becomes 250. A
    // stored size of 0 keeps 200.
    return savedSize > 0f ? value * size / savedSize : value;
  }

  /** Screen bounds of a program or trigger; -1 positions are placed in a grid, triggers under their program. */
  Rectangle nodeBounds(Object node) {
    if (node instanceof ProgramConfig program) {
      if (program.uiX < 0f || program.uiY < 0f) {
        // The index counts every program, so placed programs still use up grid slots.
        int index = config.programs.indexOf(program);
        // Columns are 280 pixels wide after a 40-pixel margin. Example: 880 wide gives
        // (880-40)/280 = 3 columns; a narrow canvas still gets 1.
        int columns = Math.max(1, (int) ((canvas.width - 40f) / (PROGRAM_W + 80f)));
        // Rows step down 130 pixels from the top. Math.max stops them at the canvas bottom, where
        // deeper rows overlap.
        return new Rectangle(canvas.x + 40f + (index % columns) * (PROGRAM_W + 80f),
            Math.max(canvas.y + PAD, canvas.y + canvas.height - 40f - PROGRAM_H - (index / columns) * 130f), PROGRAM_W, PROGRAM_H);
      }
      // Stored coordinates are relative to the canvas corner.
      return new Rectangle(canvas.x + scaled(program.uiX, program.uiCanvasW, canvas.width),
          canvas.y + scaled(program.uiY, program.uiCanvasH, canvas.height), PROGRAM_W, PROGRAM_H);
    }
    Trigger trigger = (Trigger) node;
    if (trigger.uiX < 0f || trigger.uiY < 0f) {
      Object program = findNode("program", trigger.programId);
      // Without its program, a trigger is placed from a fixed point near the canvas's lower left.
      Rectangle below = program == null ? new Rectangle(canvas.x + 20f, canvas.y + 60f, 0f, 0f) : nodeBounds(program);
      // Counts only earlier unplaced triggers of the same program. Each sibling moves 48 pixels
      // down and 12 right.
      int index = 0;
      for (Trigger other : config.triggers) {
        if (other == trigger) {
          break;
        }
        if (other.programId.equals(trigger.programId) && (other.uiX < 0f || other.uiY < 0f)) {
          index++;
        }
      }
      // Example: a program at y 400 puts its first trigger at y 330 and the second at 282. x is
      // clamped to keep the trigger inside the canvas's right edge.
      float y = below.y - 30f - TRIGGER_H - index * (TRIGGER_H + 8f);
      // With no room under its program, or no program, the trigger goes above it.
      return new Rectangle(Math.min(canvas.x + canvas.width - PAD - TRIGGER_W, below.x + 15f + index * 12f),
          y >= canvas.y + PAD ? y : below.y + below.height + 30f + index * (TRIGGER_H + 8f), TRIGGER_W, TRIGGER_H);
    }
    return new Rectangle(canvas.x + scaled(trigger.uiX, trigger.uiCanvasW, canvas.width),
        canvas.y + scaled(trigger.uiY, trigger.uiCanvasH, canvas.height), TRIGGER_W, TRIGGER_H);
  }

  Object findNode(String kind, String id) {
    // Only this linear search by id; a null or unknown kind searches an empty list, and a null id
    // matches nothing.
    List<?> nodes = "program".equals(kind) ? config.programs : "trigger".equals(kind) ? config.triggers : List.of();
    for (Object node : nodes) {
      if ((node instanceof ProgramConfig program ? program.id : ((Trigger) node).id).equals(id)) {
        return node;
      }
    }
    return null;
  }

  private Object nodeAt(float x, float y) {
    // Triggers are tested before programs, each list from its end. That is the reverse of render's
    // drawing order, so the topmost drawn node wins.
    for (int i = config.triggers.size() - 1; i >= 0; i--) {
      if (nodeBounds(config.triggers.get(i)).contains(x, y)) {
        return config.triggers.get(i);
      }
    }
    for (int i = config.programs.size() - 1; i >= 0; i--) {
      if (nodeBounds(config.programs.get(i)).contains(x, y)) {
        return config.programs.get(i);
      }
    }
    return null;
  }

  /** Places the top bar's and the open form's fields and buttons. */
  void layout() {
    // Buttons are rebuilt from nothing. Any change to the selection, the fields or the links must
    // be followed by layout, or clicks hit stale buttons.
    buttons.clear();
    // 9 pixels above the bar's bottom, leaving 9 pixels above a 26-pixel control.
    float barY = height - TOP_BAR + 9f;
    urlField.bounds.set(80f, barY, 300f, 26f);
    addButton("Connect", 390f, barY, 90f, this::connect);
    addButton("Add program", 490f, barY, 120f, () -> openProgram(new ProgramConfig()));
    addButton("Add trigger", 620f, barY, 120f, () -> {
      Trigger trigger = new Trigger();
      // A trigger added while a saved program's form is open starts out tied to that program.
      trigger.programId = "program".equals(selectedKind) && selectedId != null ? selectedId : "";
      openTrigger(trigger);
    });
    // With no form open, only the top-bar buttons exist.
    if (selectedKind == null) {
      return;
    }
    float x = width - PANEL_WIDTH + PAD;
    float fieldW = PANEL_WIDTH - 2f * PAD - LABEL_W;
    float y = height - TOP_BAR - 40f - ROW;
    for (Field field : fields.values()) {
      // A program form's Save, Delete and Run row goes between the node fields and the link
      // fields. Trigger forms have no "Link output" row and get their buttons after the loop.
      if (field.label.equals("Link output")) {
        y -= 8f;
        addButton("Save", x, y, 80f, this::save);
        addButton("Delete", x + 90f, y, 80f, this::deleteSelected);
        addButton("Run now", x + 180f, y, 90f, this::runSelected);
        y -= ROW + 12f;
      }
      float boxW = field.check ? 20f : fieldW;
      // Checkboxes are 20-pixel squares raised 2 pixels to sit centered in the 22-pixel row.
      field.bounds.set(x + LABEL_W, y + (field.check ? 2f : 0f), boxW, field.check ? 20f : 22f);
      y -= ROW;
    }
    if ("trigger".equals(selectedKind)) {
      y -= 8f;
      addButton("Save", x, y, 80f, this::save);
      addButton("Delete", x + 90f, y, 80f, this::deleteSelected);
      return;
    }
    // Then an Add link button, and one removal button for each link where the selected program is
    // the source or the target.
    addButton("Add link", x + LABEL_W, y, 100f, this::addLink);
    y -= ROW + 8f;
    for (ProgramLink link : config.programLinks) {
      if (selectedId != null && (link.sourceProgramId.equals(selectedId) || link.targetProgramId.equals(selectedId))) {
        // Each button captures its own link for removal.
        addButton("\u00d7 " + linkText(link), x, y, PANEL_WIDTH - 2f * PAD, () -> changeLinks(null, link));
        y -= ROW;
      }
    }
  }

  private void addButton(String label, float x, float y, float w, Runnable action) {
    buttons.add(new Button(label, new Rectangle(x, y, w, 24f), action));
  }

  private static String linkText(ProgramLink link) {
    return link.sourceProgramId + "." + link.sourceOutputId + " \u2192 " + link.targetProgramId + "." + link.targetInputId;
  }

  /** The y below the form's last button, where the run result lines start. */
  private float resultTop() {
    // Example: if the lowest button is at y 300, result lines start at 286.
    float y = height - TOP_BAR - 40f;
    for (Button button : buttons) {
      y = Math.min(y, button.bounds().y);
    }
    return y - 14f;
  }

  @Override
  public boolean onTouchDown(float x, float y, int button) {
    mouseX = x;
    mouseY = y;
    // A click always drops text focus first; clicking a text field gives it back below.
    if (focused != null) {
      focused.input.setFocused(false);
      focused = null;
    }
    // Iterates over a copy because an action may call layout, which empties and refills buttons.
    for (Button candidate : new ArrayList<>(buttons)) {
      if (candidate.bounds().contains(x, y)) {
        try {
          candidate.action().run();
        } catch (IllegalArgumentException exception) {
          setStatus(exception.getMessage(), true);
        }
        return true;
      }
    }
    List<Field> all = new ArrayList<>(fields.values());
    all.add(urlField);
    for (Field field : all) {
      if (!field.bounds.contains(x, y)) {
        continue;
      }
      if (field.check) {
        // Flips between "true" and "false"; text that is neither parses as false and becomes
        // "true".
        field.input.setText(String.valueOf(!Boolean.parseBoolean(field.input.getText())));
      } else if (field.choices != null) {
        // Example: TIMER goes to HOTFOLDER, and AFTER_EXECUTION wraps to TIMER. Unknown text gives
        // -1, so it moves to the first choice.
        int index = List.of(field.choices).indexOf(field.input.getText().toUpperCase());
        field.input.setText(field.choices[(index + 1) % field.choices.length]);
      } else {
        focused = field;
        field.input.focusAt(field.bounds, x, font, false);
      }
      return true;
    }
    if (canvas.contains(x, y)) {
      Object node = nodeAt(x, y);
      // The null check matters: with no form open, findNode also returns null, and an empty-canvas
      // click must not count as the open node.
      if (node != null && node == findNode(selectedKind, selectedId)) {
        // A click on the open node keeps its form as it is.
      } else if (node instanceof ProgramConfig program) {
        openProgram(program);
      } else if (node instanceof Trigger trigger) {
        openTrigger(trigger);
      } else {
        // Empty canvas closes the form.
        closeForm();
      }
      // Any node hit, including the open one, can be dragged. The grab offset is taken from its
      // currently drawn bounds.
      if (node != null) {
        Rectangle bounds = nodeBounds(node);
        dragNode = node;
        grabX = x - bounds.x;
        grabY = y - bounds.y;
        dragMoved = false;
      }
    }
    return true;
  }

  @Override
  public boolean onTouchDragged(float x, float y) {
    mouseX = x;
    mouseY = y;
    if (focused != null) {
      // While a text field has focus, dragging extends its selection instead of moving nodes.
      return focused.input.extendSelection(focused.bounds, x, font);
    }
    if (dragNode == null) {
      return false;
    }
    Rectangle bounds = nodeBounds(dragNode);
    // The corner is made relative to the canvas and clamped so the whole node stays inside.
    // Example: a 200-wide node on an 880-wide canvas keeps x within 0..680.
    float localX = Math.max(0f, Math.min(canvas.width - bounds.width, x - grabX - canvas.x));
    float localY = Math.max(0f, Math.min(canvas.height - bounds.height, y - grabY - canvas.y));
    if (dragNode instanceof ProgramConfig program) {
      program.uiX = localX;
      program.uiY = localY;
      // With the canvas size stored beside the position, scaled keeps the node in the same
      // relative place after a resize. Coordinates of 0 or more also take the node out of the
      // automatic grid.
      program.uiCanvasW = canvas.width;
      program.uiCanvasH = canvas.height;
    } else {
      Trigger trigger = (Trigger) dragNode;
      trigger.uiX = localX;
      trigger.uiY = localY;
      trigger.uiCanvasW = canvas.width;
      trigger.uiCanvasH = canvas.height;
    }
    dragMoved = true;
    return true;
  }

  @Override
  public boolean onTouchUp(float x, float y) {
    if (focused != null) {
      focused.input.stopDragSelection();
    }
    Object node = dragNode;
    // Cleared before the save is queued, so the next press starts fresh.
    dragNode = null;
    if (node != null && dragMoved) {
      // The node goes back whole with its new place, as saving it from the form would send it.
      call(() -> node instanceof ProgramConfig program ? client.addProgram(program) : client.addTrigger((Trigger) node),
          this::applyConfig);
    }
    // True for any press that began on a node, whether it was a click or a drag.
    return node != null;
  }

  @Override
  public void onMouseMoved(float x, float y) {
    mouseX = x;
    mouseY = y;
  }

  @Override
  public boolean onScrolled(float amountY) {
    // Only while the pointer is over the log strip, left of the panel.
    if (mouseY < LOG_HEIGHT && mouseX < canvas.width) {
      // Negative amountY raises logScroll toward older events. The range is 0..events.size()-1,
      // and an empty log stays at 0.
      logScroll = Math.max(0, Math.min(events.size() - 1, logScroll - Math.round(amountY)));
      return true;
    }
    return false;
  }

  @Override
  public boolean onKeyDown(int keycode) {
    if (focused == null) {
      return false;
    }
    // Focus is dropped before acting, so a failing save leaves no field focused.
    if (keycode == Input.Keys.TAB || keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
      Field field = focused;
      focused.input.setFocused(false);
      focused = null;
      try {
        if (keycode == Input.Keys.TAB) {
          // From the last text field, or from the address field, focus just ends.
          focusNext(field);
        } else if (field == urlField) {
          // Enter in the address field connects; in a form field it saves the whole form.
          connect();
        } else {
          save();
        }
      } catch (IllegalArgumentException exception) {
        setStatus(exception.getMessage(), true);
      }
      return true;
    }
    // All other keys edit the focused text.
    return focused.input.handleKey(keycode, focused.bounds, font);
  }

  private void focusNext(Field field) {
    // Only free-text fields of the open form are in the Tab order; checkboxes and choice fields
    // are skipped.
    List<Field> texts = new ArrayList<>();
    for (Field candidate : fields.values()) {
      if (!candidate.check && candidate.choices == null) {
        texts.add(candidate);
      }
    }
    int index = texts.indexOf(field);
    if (index >= 0 && index + 1 < texts.size()) {
      focused = texts.get(index + 1);
      focused.input.setFocused(true);
    }
  }

  @Override
  public boolean onKeyUp(int keycode) {
    return false;
  }

  @Override
  public boolean onKeyTyped(char character) {
    return focused != null && focused.input.handleChar(character, focused.bounds, font);
  }

  @Override
  public void reportError(String source, Throwable error) {
    // Shown like other failures, with the source in front.
    setStatus(source + ": " + error, true);
  }

  @Override
  public void render() {
    pollTimer += Gdx.graphics.getDeltaTime();
    // The timer is reset only when a poll starts and is skipped while one runs, so polls never
    // overlap.
    if (pollTimer >= POLL_SECONDS && !polling) {
      pollTimer = 0f;
      poll();
    }
    ScreenUtils.clear(Theme.canvas);
    batch.setProjectionMatrix(camera.combined);
    shapes.setProjectionMatrix(camera.combined);
    // Blending covers the shapes and text below and is turned off again at the end of the frame.
    Gdx.gl.glEnable(GL20.GL_BLEND);
    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

    // The filled pass draws backgrounds, node bodies, the health dot and the fills of fields and
    // buttons. The line pass strokes over them, and text comes last so it sits on top.
    shapes.begin(ShapeRenderer.ShapeType.Filled);
    shapes.setColor(Theme.header);
    shapes.rect(0f, height - TOP_BAR, width, TOP_BAR);
    shapes.setColor(Theme.panel);
    // The panel starts at canvas.width because the canvas begins at x 0.
    shapes.rect(canvas.width, 0f, width - canvas.width, height - TOP_BAR);
    shapes.setColor(Theme.surfaceAlt);
    shapes.rect(0f, 0f, canvas.width, LOG_HEIGHT);
    for (ProgramConfig program : config.programs) {
      shapes.setColor(isSelected("program", program.id) ? Theme.accentDim : Theme.surfaceAltRaised);
      // Programs fill before triggers, so triggers draw on top; nodeAt tests them in the reverse
      // order.
      RoundedShapes.fillRounded(shapes, nodeBounds(program), 8f);
    }
    for (Trigger trigger : config.triggers) {
      shapes.setColor(isSelected("trigger", trigger.id) ? Theme.accentDim : Theme.raised);
      RoundedShapes.fillRounded(shapes, nodeBounds(trigger), 14f);
    }
    shapes.setColor(online ? Theme.success : Theme.error);
    // The dot sits left of the health text and is green-or-red by the online flag through the
    // theme colors.
    shapes.circle(width - 170f, height - TOP_BAR * 0.5f, 6f);
    List<Field> all = new ArrayList<>(fields.values());
    all.add(urlField);
    for (Field field : all) {
      if (field.check) {
        CheckboxRenderer.drawFill(shapes, field.bounds, Boolean.parseBoolean(field.input.getText()));
      } else {
        WidgetShapes.drawBox(shapes, field.bounds);
        field.input.drawSelection(shapes, field.bounds, font);
      }
    }
    for (Button button : buttons) {
      ButtonRenderer.drawFill(shapes, button.bounds(), false, button.bounds().contains(mouseX, mouseY));
    }
    shapes.end();

    shapes.begin(ShapeRenderer.ShapeType.Line);
    // A link runs from the middle of the source's right edge to the middle of the target's left
    // edge. A link to a missing program is not drawn.
    for (ProgramLink link : config.programLinks) {
      Object source = findNode("program", link.sourceProgramId);
      Object target = findNode("program", link.targetProgramId);
      if (source != null && target != null) {
        Rectangle from = nodeBounds(source);
        Rectangle to = nodeBounds(target);
        shapes.setColor(Theme.accent);
        shapes.line(from.x + from.width, from.y + from.height * 0.5f, to.x, to.y + to.height * 0.5f);
      }
    }
    for (Trigger trigger : config.triggers) {
      Rectangle bounds = nodeBounds(trigger);
      shapes.setColor(Theme.textDim);
      Object program = findNode("program", trigger.programId);
      if (program != null) {
        Rectangle to = nodeBounds(program);
        // The line runs from the trigger's top middle to its program's bottom middle.
        shapes.line(bounds.x + bounds.width * 0.5f, bounds.y + bounds.height, to.x + to.width * 0.5f, to.y);
      }
      // AFTER_EXECUTION triggers also get a line from the program they wait on.
      Object after = "AFTER_EXECUTION".equalsIgnoreCase(trigger.type) ? findNode("program", trigger.afterProgramId) : null;
      if (after != null) {
        Rectangle from = nodeBounds(after);
        shapes.setColor(Theme.warning);
        shapes.line(from.x + from.width * 0.5f, from.y, bounds.x, bounds.y + bounds.height * 0.5f);
      }
      shapes.setColor(isSelected("trigger", trigger.id) ? Theme.accent : Theme.borderStrong);
      RoundedShapes.strokeRounded(shapes, bounds, 14f);
    }
    for (ProgramConfig program : config.programs) {
      shapes.setColor(isSelected("program", program.id) ? Theme.accent : Theme.surfaceAltBorder);
      RoundedShapes.strokeRounded(shapes, nodeBounds(program), 8f);
    }
    for (Field field : all) {
      if (field.check) {
        CheckboxRenderer.drawOutline(shapes, field.bounds, Boolean.parseBoolean(field.input.getText()), field.bounds.contains(mouseX, mouseY));
      } else {
        WidgetShapes.drawBoxOutline(shapes, field.bounds, field == focused || field.bounds.contains(mouseX, mouseY));
        field.input.drawCursor(shapes, field.bounds, font);
      }
    }
    for (Button button : buttons) {
      ButtonRenderer.drawOutline(shapes, button.bounds(), button.bounds().contains(mouseX, mouseY));
    }
    shapes.setColor(Theme.separator);
    shapes.line(canvas.width, 0f, canvas.width, height - TOP_BAR);
    shapes.line(0f, LOG_HEIGHT, canvas.width, LOG_HEIGHT);
    shapes.end();

    batch.begin();
    drawText();
    batch.end();
    Gdx.gl.glDisable(GL20.GL_BLEND);
  }

  private boolean isSelected(String kind, String id) {
    return kind.equals(selectedKind) && id.equals(selectedId);
  }

  private void drawText() {
    // This baseline centers the cap height in the top bar.
    float barText = height - TOP_BAR * 0.5f + font.getCapHeight() * 0.5f;
    TextRenderer.draw(batch, font, "Daemon", PAD, barText, Theme.textMuted);
    TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, health, 150f), width - 158f, barText, online ? Theme.success : Theme.error);
    // Wrapped to the panel width and drawn from y 60 near the panel's bottom.
    TextRenderer.draw(batch, font, TextRenderer.wrapText(font, status, PANEL_WIDTH - 2f * PAD), width - PANEL_WIDTH + PAD, 60f,
        statusError ? Theme.error : Theme.textPrimary);
    for (ProgramLink link : config.programLinks) {
      Object source = findNode("program", link.sourceProgramId);
      Object target = findNode("program", link.targetProgramId);
      if (source != null && target != null) {
        Rectangle from = nodeBounds(source);
        Rectangle to = nodeBounds(target);
        // The label sits 10 pixels above the midpoint of the link line.
        TextRenderer.drawCentered(batch, font, link.sourceOutputId + " \u2192 " + link.targetInputId,
            (from.x + from.width + to.x) * 0.5f, (from.y + to.y + PROGRAM_H) * 0.5f + 10f, Theme.accent);
      }
    }
    for (ProgramConfig program : config.programs) {
      Rectangle bounds = nodeBounds(program);
      List<String> inputs = new ArrayList<>();
      program.inputs.forEach((id, value) -> inputs.add(id + " \u2192 " + value));
      Color color = program.enabled ? Theme.textBright : Theme.textDim;
      TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, program.id, bounds.width - 16f), bounds.x + 8f, bounds.y + bounds.height - 6f, color);
      // Only the file name of the program's path is shown.
      TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, new File(program.path).getName(), bounds.width - 16f), bounds.x + 8f, bounds.y + bounds.height - 23f, Theme.textMuted);
      TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, String.join(", ", inputs), bounds.width - 16f), bounds.x + 8f, bounds.y + bounds.height - 40f, Theme.textSecondary);
    }
    for (Trigger trigger : config.triggers) {
      Rectangle bounds = nodeBounds(trigger);
      // The detail depends on the type: the hotfolder path, the program waited on, an interval in
      // ms, or the timer mode and time.
      String detail = "HOTFOLDER".equalsIgnoreCase(trigger.type) ? trigger.hotfolder
          : "AFTER_EXECUTION".equalsIgnoreCase(trigger.type) ? "after " + trigger.afterProgramId
          : "INTERVAL".equalsIgnoreCase(trigger.timerMode) ? trigger.intervalMillis + " ms" : trigger.timerMode + " " + trigger.timerTime;
      TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, trigger.id, bounds.width - 20f), bounds.x + 10f, bounds.y + bounds.height - 5f, trigger.enabled ? Theme.textBright : Theme.textDim);
      TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, detail, bounds.width - 20f), bounds.x + 10f, bounds.y + bounds.height - 21f, Theme.textMuted);
    }
    List<Field> all = new ArrayList<>(fields.values());
    all.add(urlField);
    for (Field field : all) {
      float textY = field.bounds.y + field.bounds.height * 0.5f + font.getCapHeight() * 0.5f;
      // The address field's label is the "Daemon" text drawn above.
      if (field != urlField) {
        TextRenderer.draw(batch, font, field.label, field.bounds.x - LABEL_W, textY, Theme.textMuted);
      }
      if (field.check) {
        CheckboxRenderer.drawCheckMark(batch, font, field.bounds, Boolean.parseBoolean(field.input.getText()));
      } else {
        // Choice values draw in the accent color; free text draws in the bright text color.
        field.input.draw(batch, font, field.bounds, field.choices != null ? Theme.accent : Theme.textBright);
      }
    }
    for (Button button : buttons) {
      Rectangle bounds = button.bounds();
      TextRenderer.drawCentered(batch, font, TextRenderer.fitToWidth(font, button.label(), bounds.width - 10f),
          bounds.x + bounds.width * 0.5f, bounds.y + bounds.height * 0.5f, Theme.textBright);
    }
    if (selectedKind != null) {
      // Examples: "New program" for an unsaved form, "trigger nightly" for a saved one.
      String title = (selectedId == null ? "New " : "") + selectedKind + (selectedId == null ? "" : " " + selectedId);
      TextRenderer.draw(batch, font, title, width - PANEL_WIDTH + PAD, height - TOP_BAR - 14f, Theme.accent);
      float y = resultTop();
      for (String line : resultLines) {
        TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, line, PANEL_WIDTH - 2f * PAD), width - PANEL_WIDTH + PAD, y, Theme.textPrimary);
        y -= 17f;
      }
    }
    float y = LOG_HEIGHT - 8f;
    // Newest first from the top of the strip, 16 pixels per line, after skipping logScroll
    // entries. With LOG_HEIGHT 170, lines go from y 162 down to 18, so 10 lines show.
    for (int i = events.size() - 1 - logScroll; i >= 0 && y > 14f; i--, y -= 16f) {
      ServiceManagerClient.ServiceEvent event = events.get(i);
      // Timestamps of 19 or more characters show only characters 11 to 18; shorter ones show
      // whole.
      String time = event.time.length() >= 19 ? event.time.substring(11, 19) : event.time;
      String line = time + "  " + event.level + "  " + event.message;
      TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, line, canvas.width - 2f * PAD), PAD, y, Theme.colorFor(severity(event.level)));
    }
  }

  private static Severity severity(String level) {
    try {
      // Levels that match no Severity constant fall back to INFO's color.
      return Severity.valueOf(level.toUpperCase());
    } catch (IllegalArgumentException exception) {
      return Severity.INFO;
    }
  }
}
