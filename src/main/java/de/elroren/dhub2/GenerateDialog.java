/*
 * A movable panel where the user picks which build artifacts to generate and then watches their
 * progress. While progressMode is false it shows three linked checkboxes; generate() turns the
 * ticks into an immutable ArtifactSelection, parks it in pendingSelection for the caller to
 * collect once through takeSelection, and switches to progress mode. After that the caller drives
 * the bar with startProgress, startProgressAt and finishProgress. Drawing is split into three
 * passes (drawFrame fills, drawGlow outlines, drawText labels), and every hit test uses the
 * rectangles that layout() last computed from the screen size and drag offset.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

public class GenerateDialog {
  /**
   * Fixed panel size in screen pixels; layout() places every row and button at fixed offsets from
   * the panel's lower-left corner.
   */
  private static final float dialogWidth = 470f;
  private static final float dialogHeight = 340f;
  private static final float padding = 18f;
  private static final float buttonWidth = 96f;
  private static final float buttonHeight = 30f;
  private static final float iconInset = 16f;

  /**
   * Immutable record of the ticked boxes, created only by generate(), so each instance holds the
   * checkbox state at the moment Generate was pressed.
   */
  public static class ArtifactSelection {
    public final boolean runtime;
    public final boolean service;
    public final boolean app;

    private ArtifactSelection(boolean runtime, boolean service, boolean app) {
      this.runtime = runtime;
      this.service = service;
      this.app = app;
    }

    /**
     * Because of the dependency rules in touchDown, this is false only when all three boxes are
     * clear.
     */
    public boolean hasSelection() {
      return runtime || service || app;
    }
  }

  private final Rectangle bounds = new Rectangle();
  private final Rectangle runtimeRow = new Rectangle();
  private final Rectangle serviceRow = new Rectangle();
  private final Rectangle appRow = new Rectangle();
  private final Rectangle generateButton = new Rectangle();
  private final Rectangle closeButton = new Rectangle();
  private final Rectangle progressBar = new Rectangle();

  private boolean open;
  private boolean runtimeSelected = true;
  private boolean serviceSelected = true;
  private boolean appSelected = true;
  /**
   * One-shot handoff: set by generate() and cleared by takeSelection(), close() and reset(), so a
   * caller that polls takeSelection gets each selection once and null otherwise.
   */
  private ArtifactSelection pendingSelection;
  private String statusMessage = "";

  /**
   * Progress state; finished and failed only change what is drawn and how input is handled while
   * progressMode is true.
   */
  private boolean progressMode;
  private boolean finished;
  private boolean failed;
  private int progressValue;
  /**
   * Every method that sets this keeps it at 1 or more, so the divisions in drawProgress and
   * drawProgressLabels never divide by zero.
   */
  private int progressMax = 1;
  private String progressLabel = "";
  private long blinkUntil;

  /**
   * offsetX/offsetY hold the panel's displacement from its centred position; grabX/grabY hold
   * where the cursor sat inside the panel, measured from its lower-left corner, when a drag began.
   */
  private boolean dragging;
  private float offsetX;
  private float offsetY;
  private float grabX;
  private float grabY;

  /**
   * Reopens the panel with all three artifacts ticked and the progress cleared. It calls layout()
   * so that touchDown can hit-test correctly even before the first draw.
   */
  public void reset() {
    open = true;
    pendingSelection = null;
    statusMessage = "";
    runtimeSelected = true;
    serviceSelected = true;
    appSelected = true;
    progressMode = false;
    finished = false;
    failed = false;
    progressValue = 0;
    progressMax = 1;
    progressLabel = "";
    blinkUntil = 0L;
    resetDrag();
    layout();
  }

  public boolean isOpen() {
    return open;
  }

  public ArtifactSelection takeSelection() {
    ArtifactSelection selection = pendingSelection;
    pendingSelection = null;
    return selection;
  }

  /**
   * layout() runs first so the test uses the current screen size and drag offset, not the
   * rectangles from the last frame.
   */
  public boolean isInside(float mouseX, float mouseY) {
    if (!open) {
      return false;
    }
    layout();
    return bounds.contains(mouseX, mouseY);
  }

  public void startBlink() {
    blinkUntil = Blink.blinkDeadline();
  }

  /**
   * Uses the rectangles from the last layout() call. It returns true for every click while the
   * panel is open, even a click outside bounds, so an open panel takes all mouse input. While a
   * run is still going, every click only makes the frame blink.
   */
  public boolean touchDown(float mouseX, float mouseY) {
    if (!open) {
      return false;
    }
    if (progressMode) {
      if (finished && closeButton.contains(mouseX, mouseY)) {
        close();
      } else if (!finished) {
        startBlink();
      }
      return true;
    }
    // The service needs the runtime, the app needs the service.
    if (runtimeRow.contains(mouseX, mouseY)) {
      runtimeSelected = !runtimeSelected;
      if (!runtimeSelected) {
        serviceSelected = false;
        appSelected = false;
      }
      statusMessage = "";
      return true;
    }
    if (serviceRow.contains(mouseX, mouseY)) {
      serviceSelected = !serviceSelected;
      if (serviceSelected) {
        runtimeSelected = true;
      } else {
        appSelected = false;
      }
      statusMessage = "";
      return true;
    }
    // Example: with only the runtime box ticked, ticking the app box also ticks the service box.
    // Clearing the runtime box later clears all three.
    if (appRow.contains(mouseX, mouseY)) {
      appSelected = !appSelected;
      if (appSelected) {
        runtimeSelected = true;
        serviceSelected = true;
      }
      statusMessage = "";
      return true;
    }
    if (closeButton.contains(mouseX, mouseY)) {
      close();
      return true;
    }
    if (generateButton.contains(mouseX, mouseY)) {
      generate();
      return true;
    }
    // The title bar is the top 48-pixel band, the same band drawFrame paints in the header colour.
    if (isOnTitleBar(mouseX, mouseY)) {
      beginDrag(mouseX, mouseY);
      return true;
    }
    return true;
  }

  /**
   * Consumes every drag event while the panel is open, even when no title-bar drag is in progress.
   */
  public boolean touchDragged(float mouseX, float mouseY) {
    if (!open) {
      return false;
    }
    if (dragging) {
      dragTo(mouseX, mouseY);
    }
    return true;
  }

  public boolean touchUp(float mouseX, float mouseY) {
    if (!open) {
      return false;
    }
    dragging = false;
    return true;
  }

  /**
   * During a run, keys are swallowed until finished is set; after that, Escape or Enter closes the
   * panel. In selection mode, Enter goes through the same generate() path as the button.
   */
  public boolean handleKey(int keycode) {
    if (!open) {
      return false;
    }
    if (progressMode) {
      if (finished && (keycode == Keys.ESCAPE || ModifierKeys.isEnterKey(keycode))) {
        close();
      }
      return true;
    }
    if (keycode == Keys.ESCAPE) {
      close();
      return true;
    }
    if (ModifierKeys.isEnterKey(keycode)) {
      generate();
      return true;
    }
    return true;
  }

  public void drawFrame(ShapeRenderer shapeRenderer, float mouseX, float mouseY) {
    if (!open) {
      return;
    }
    layout();
    shapeRenderer.setColor(Theme.shadow);
    // A drop shadow offset 6 pixels to the right and 6 pixels down, drawn before the body so the
    // body covers most of it.
    RoundedShapes.fillRounded(shapeRenderer, bounds.x + 6f, bounds.y - 6f, bounds.width, bounds.height, 8f);
    shapeRenderer.setColor(Theme.field);
    RoundedShapes.fillRounded(shapeRenderer, bounds, 8f);
    shapeRenderer.setColor(Theme.header);
    shapeRenderer.rect(bounds.x, bounds.y + bounds.height - 48f, bounds.width, 48f);

    drawCheckbox(shapeRenderer, runtimeRow, runtimeSelected);
    drawCheckbox(shapeRenderer, serviceRow, serviceSelected);
    drawCheckbox(shapeRenderer, appRow, appSelected);
    drawProgress(shapeRenderer);

    // Close is hidden while a run is in progress. This matches touchDown, which ignores Close
    // until finished is true.
    if (!progressMode || finished) {
      ButtonRenderer.drawBody(shapeRenderer, closeButton, false, closeButton.contains(mouseX, mouseY));
    }
    if (!progressMode) {
      ButtonRenderer.drawBody(shapeRenderer, generateButton, false, generateButton.contains(mouseX, mouseY));
    }
  }

  /**
   * The outline pass uses the same visibility rules for the buttons as drawFrame, so each outline
   * sits over a matching body.
   */
  public void drawGlow(ShapeRenderer shapeRenderer, float mouseX, float mouseY) {
    if (!open) {
      return;
    }
    // The border colour comes from Blink.select with blinkUntil, so setting blinkUntil through
    // startBlink makes the frame blink; zero is used for no blink.
    shapeRenderer.setColor(Blink.select(blinkUntil, Theme.accent));
    RoundedShapes.outlineRounded(shapeRenderer, bounds, 8f);
    drawCheckboxFrame(shapeRenderer, runtimeRow);
    drawCheckboxFrame(shapeRenderer, serviceRow);
    drawCheckboxFrame(shapeRenderer, appRow);
    drawProgressFrame(shapeRenderer);
    if (!progressMode || finished) {
      ButtonRenderer.drawOutline(shapeRenderer, closeButton, closeButton.contains(mouseX, mouseY));
    }
    if (!progressMode) {
      ButtonRenderer.drawOutline(shapeRenderer, generateButton, generateButton.contains(mouseX, mouseY));
    }
  }

  public void drawText(SpriteBatch spriteBatch, BitmapFont font) {
    if (!open) {
      return;
    }

    TextRenderer.draw(spriteBatch, font, "Generate", bounds.x + padding, bounds.y + bounds.height - 20f, Theme.textBright);
    TextRenderer.draw(spriteBatch, font, "Select artifacts to generate.", bounds.x + padding, bounds.y + bounds.height - 78f, Theme.textBright);

    drawRowLabels(spriteBatch, font, runtimeRow, "Runtime descriptor (.dhr)", "Required runtime file for service and app exports.");
    drawRowLabels(spriteBatch, font, serviceRow, "Service JAR", "Executable artifact for the DHub service.");
    drawRowLabels(spriteBatch, font, appRow, "Standalone app JAR", "Small runnable program with a simple UI.");
    // statusMessage is only set by an empty generate() and is cleared by any checkbox click.
    if (!statusMessage.isEmpty()) {
      TextRenderer.draw(spriteBatch, font, statusMessage, bounds.x + padding, bounds.y + 54f, Theme.error);
    }

    drawProgressLabels(spriteBatch, font);
    if (!progressMode || finished) {
      // In selection mode finished is false, so this button reads Cancel; it reads Close only once
      // a run has finished.
      TextRenderer.drawCentered(spriteBatch, font, finished ? "Close" : "Cancel", closeButton.x + closeButton.width * 0.5f,
        closeButton.y + closeButton.height * 0.5f, Theme.textMuted);
    }
    if (!progressMode) {
      TextRenderer.drawCentered(spriteBatch, font, "Generate", generateButton.x + generateButton.width * 0.5f,
        generateButton.y + generateButton.height * 0.5f, Theme.textBright);
    }
  }

  /**
   * A total below 1 becomes 1. For example, startProgress(0, null) shows an empty label at 0 of 1,
   * which is 0%. It also clears failed and any status message.
   */
  public void startProgress(int total, String label) {
    progressMode = true;
    finished = false;
    failed = false;
    progressMax = Math.max(1, total);
    progressValue = 0;
    progressLabel = label == null ? "" : label;
    statusMessage = "";
  }

  /**
   * The value is clamped to the range 0 to progressMax; for example, value 7 with total 5 shows 5
   * of 5. Unlike startProgress, it leaves failed and statusMessage as they are.
   */
  public void startProgressAt(int value, int total, String label) {
    progressMode = true;
    finished = false;
    progressMax = Math.max(1, total);
    progressValue = Math.max(0, Math.min(progressMax, value));
    progressLabel = label == null ? "" : label;
  }

  /**
   * Fills the bar to 100% and makes the frame blink. The message replaces the label, and a failure
   * switches the bar and labels to the error colour.
   */
  public void finishProgress(boolean success, String message) {
    progressMode = true;
    finished = true;
    failed = !success;
    progressValue = progressMax;
    progressLabel = message == null ? "" : message;
    startBlink();
  }

  private void drawCheckbox(ShapeRenderer shapeRenderer, Rectangle row, boolean checked) {
    Rectangle checkbox = checkboxBounds(row);
    shapeRenderer.setColor(checked ? Theme.accent : Theme.surface);
    RoundedShapes.fillRounded(shapeRenderer, checkbox, 2f);
  }

  private void drawCheckboxFrame(ShapeRenderer shapeRenderer, Rectangle row) {
    shapeRenderer.setColor(Theme.textPrimary);
    RoundedShapes.outlineRounded(shapeRenderer, checkboxBounds(row), 2f);
  }

  private void drawRowLabels(SpriteBatch spriteBatch, BitmapFont font, Rectangle row, String title, String description) {
    float textX = row.x + iconInset + 12f;
    TextRenderer.draw(spriteBatch, font, title, textX, row.y + row.height - 6f, Theme.textBright);
    TextRenderer.draw(spriteBatch, font, description, textX, row.y + row.height - 25f, Theme.textMuted);
  }

  /**
   * A 16×16 box, 4 pixels below the top of the 36-pixel row; for a row at y it spans y+16 to y+32.
   * A new Rectangle is returned on each call.
   */
  private Rectangle checkboxBounds(Rectangle row) {
    return new Rectangle(row.x, row.y + row.height - 16f - 4f, 16f, 16f);
  }

  /**
   * With nothing ticked it shows an error and blinks, and no selection is queued. Otherwise it
   * queues the selection and enters progress mode at 0 of 1 with "Queued...".
   */
  private void generate() {
    ArtifactSelection selection = new ArtifactSelection(runtimeSelected, serviceSelected, appSelected);
    if (!selection.hasSelection()) {
      statusMessage = "Select at least one artifact.";
      startBlink();
      return;
    }
    pendingSelection = selection;
    startProgress(1, "Queued...");
    // Clears any blink left over from an earlier empty attempt, since startProgress does not touch
    // blinkUntil.
    blinkUntil = 0L;
  }

  /**
   * Resets the same state as reset(), but leaves the panel closed and the checkbox ticks
   * unchanged.
   */
  private void close() {
    open = false;
    pendingSelection = null;
    statusMessage = "";
    progressMode = false;
    finished = false;
    failed = false;
    progressValue = 0;
    progressMax = 1;
    progressLabel = "";
    blinkUntil = 0L;
    resetDrag();
  }

  private void layout() {
    // Centered position plus the drag offset, kept inside the screen.
    float desiredX = Math.max(8f, (Gdx.graphics.getWidth() - dialogWidth) * 0.5f);
    float desiredY = Math.max(8f, (Gdx.graphics.getHeight() - dialogHeight) * 0.5f);
    // Example on a 1280×720 screen: desiredX is (1280−470)/2 = 405. An offsetX of 1000 would give
    // 1405, which is clamped to 1280−470−8 = 802, so offsetX is stored back as 397.
    float dialogX = Math.max(8f, Math.min(Gdx.graphics.getWidth() - dialogWidth - 8f, desiredX + offsetX));
    float dialogY = Math.max(8f, Math.min(Gdx.graphics.getHeight() - dialogHeight - 8f, desiredY + offsetY));
    // Storing the clamped offset means a drag past the edge does not leave extra offset that would
    // pull the panel back later; it also keeps the panel on screen after a resize.
    offsetX = dialogX - desiredX;
    offsetY = dialogY - desiredY;
    bounds.set(dialogX, dialogY, dialogWidth, dialogHeight);

    // The three rows are 36 pixels tall and 40 pixels apart, stacked from the top (runtime) down
    // to the app row.
    runtimeRow.set(dialogX + padding, dialogY + 192f, dialogWidth - 2f * padding, 36f);
    serviceRow.set(dialogX + padding, dialogY + 152f, dialogWidth - 2f * padding, 36f);
    appRow.set(dialogX + padding, dialogY + 112f, dialogWidth - 2f * padding, 36f);
    progressBar.set(dialogX + padding, dialogY + 64f, dialogWidth - 2f * padding, 12f);

    if (progressMode && finished) {
      // After a finished run, only Close remains and it is centred horizontally. Otherwise it sits
      // 10 pixels to the left of Generate: dialogX+250 against dialogX+356.
      closeButton.set(dialogX + (dialogWidth - buttonWidth) * 0.5f, dialogY + padding, buttonWidth, buttonHeight);
    } else {
      closeButton.set(dialogX + dialogWidth - padding - (buttonWidth * 2f) - 10f,
        dialogY + padding, buttonWidth, buttonHeight);
    }
    generateButton.set(dialogX + dialogWidth - padding - buttonWidth, dialogY + padding, buttonWidth, buttonHeight);
  }

  private void drawProgress(ShapeRenderer shapeRenderer) {
    if (!progressMode) {
      return;
    }
    shapeRenderer.setColor(Theme.surface);
    RoundedShapes.fillRounded(shapeRenderer, progressBar, 3f);

    // Example: 2 of 5 fills 0.4 of the bar. At 0 nothing is filled, so only the empty track shows.
    float fraction = progressMax <= 0 ? 0f : Math.max(0f, Math.min(1f, progressValue / (float) progressMax));
    if (fraction > 0f) {
      Rectangle fill = new Rectangle(progressBar.x, progressBar.y, progressBar.width * fraction, progressBar.height);
      shapeRenderer.setColor(finished && failed ? Theme.error : Theme.accent);
      RoundedShapes.fillRounded(shapeRenderer, fill, 3f);
    }
  }

  private void drawProgressFrame(ShapeRenderer shapeRenderer) {
    if (!progressMode) {
      return;
    }
    shapeRenderer.setColor(Theme.textPrimary);
    RoundedShapes.outlineRounded(shapeRenderer, progressBar, 3f);
  }

  private void drawProgressLabels(SpriteBatch spriteBatch, BitmapFont font) {
    if (!progressMode) {
      return;
    }

    Color labelColor = finished && failed ? Theme.error : Theme.textMuted;
    // Rounded to the nearest whole percent: 1 of 3 gives 33.3, shown as "33%".
    int percent = Math.round(progressMax <= 0 ? 0f : (progressValue * 100f) / progressMax);
    TextRenderer.draw(spriteBatch, font, progressLabel, progressBar.x, progressBar.y + progressBar.height + 22f, labelColor);
    TextRenderer.draw(spriteBatch, font, percent + "%", progressBar.x + progressBar.width - 36f,
      progressBar.y + progressBar.height + 22f, labelColor);
  }

  private boolean isOnTitleBar(float mouseX, float mouseY) {
    return bounds.contains(mouseX, mouseY) && mouseY >= bounds.y + bounds.height - 48f;
  }

  private void beginDrag(float mouseX, float mouseY) {
    layout();
    dragging = true;
    // Remembers the cursor's offset inside the panel so that dragTo keeps the same point under the
    // cursor.
    grabX = mouseX - bounds.x;
    grabY = mouseY - bounds.y;
  }

  private void dragTo(float mouseX, float mouseY) {
    // Example: grabbed 30 pixels right of the left edge with the cursor now at x=500 puts the left
    // edge at 470, before the screen-edge clamp.
    float dialogX = Math.max(8f, Math.min(Gdx.graphics.getWidth() - dialogWidth - 8f, mouseX - grabX));
    float dialogY = Math.max(8f, Math.min(Gdx.graphics.getHeight() - dialogHeight - 8f, mouseY - grabY));
    float desiredX = Math.max(8f, (Gdx.graphics.getWidth() - dialogWidth) * 0.5f);
    float desiredY = Math.max(8f, (Gdx.graphics.getHeight() - dialogHeight) * 0.5f);
    // Converted back to an offset from the centred position, so the following layout() call and
    // later resizes reproduce this position.
    offsetX = dialogX - desiredX;
    offsetY = dialogY - desiredY;
    layout();
  }

  private void resetDrag() {
    dragging = false;
    offsetX = 0f;
    offsetY = 0f;
    grabX = 0f;
    grabY = 0f;
  }
}
