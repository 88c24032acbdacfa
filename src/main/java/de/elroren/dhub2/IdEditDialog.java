/*
 * A movable dialog that edits the external ID of one Tile; it counts as open exactly while target
 * is not null. Typed text goes through a TextInput limited to 48 characters and filtered by
 * sanitize. Save or Enter passes the text to FlowGraph.setExternalId, which closes the dialog on
 * true and shows an error on false. The font used to measure text for clicks and keys is the one
 * last given to drawText. Layout and dragging use the same centred-position-plus-clamped-offset
 * scheme as the other dialogs.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

public class IdEditDialog {
  private static final float dialogWidth = 380f;
  private static final float dialogHeight = 186f;
  private static final float padding = 18f;
  private static final float buttonWidth = 86f;
  private static final float buttonHeight = 30f;
  private static final int maxLength = 48;

  private final Rectangle bounds = new Rectangle();
  private final Rectangle inputBounds = new Rectangle();
  private final Rectangle saveButton = new Rectangle();
  private final Rectangle cancelButton = new Rectangle();
  private final TextInput textField = new TextInput();
  /**
   * The tile being edited; null means the dialog is closed.
   */
  private Tile target;
  private long blinkUntil;
  /**
   * Captured in drawText. Input handlers measure text with it, so it is null until the first
   * drawText call after construction.
   */
  private BitmapFont font;
  private String errorMessage = "";
  private boolean dragging;
  private float offsetX;
  private float offsetY;
  private float grabX;
  private float grabY;

  /**
   * Registers sanitize as the field's filter, so typed characters, not just saved text, are
   * limited to the allowed set.
   */
  public IdEditDialog() {
    textField.setMaxLength(maxLength);
    textField.setFilter(this::sanitize);
  }

  /**
   * open(null) leaves the dialog closed, because isOpen checks target. The field starts out
   * showing the tile's current ID.
   */
  public void open(Tile target) {
    this.target = target;
    textField.setText(target == null ? "" : target.getExternalIdValue());
    textField.setFocused(true);
    errorMessage = "";
    resetDrag();
    layout();
  }

  public boolean isOpen() {
    return target != null;
  }

  public void close() {
    target = null;
    textField.setText("");
    textField.setFocused(false);
    blinkUntil = 0L;
    errorMessage = "";
    resetDrag();
  }

  /**
   * The buttons are checked before the title bar and the input box. Like the other handlers, it
   * returns true for every click while the dialog is open, so clicks outside it are consumed too.
   */
  public boolean touchDown(float mouseX, float mouseY, FlowGraph schematic) {
    if (!isOpen()) {
      return false;
    }
    if (cancelButton.contains(mouseX, mouseY)) {
      close();
      return true;
    }
    if (saveButton.contains(mouseX, mouseY)) {
      save(schematic);
      return true;
    }
    if (onTitleBar(mouseX, mouseY)) {
      beginDrag(mouseX, mouseY);
      return true;
    }
    if (inputBounds.contains(mouseX, mouseY)) {
      // With Shift held, the click extends the selection instead of only placing the cursor.
      textField.focusAt(inputBounds, mouseX, font, isShiftDown());
      errorMessage = "";
      return true;
    }
    return true;
  }

  /**
   * Escape cancels and Enter saves before the text field sees the key. Every key is consumed while
   * the dialog is open, whether or not the field used it.
   */
  public boolean handleKey(int keycode, FlowGraph schematic) {
    if (!isOpen()) {
      return false;
    }
    if (keycode == Keys.ESCAPE) {
      close();
      return true;
    }
    if (ModifierKeys.isEnterKey(keycode)) {
      save(schematic);
      return true;
    }
    if (textField.handleKey(keycode, inputBounds, font)) {
      errorMessage = "";
      return true;
    }
    return true;
  }

  /**
   * Unlike the other handlers, this returns the field's own result, so a character the field does
   * not accept is reported as unhandled. The error message is cleared either way.
   */
  public boolean handleChar(char character) {
    if (!isOpen()) {
      return false;
    }
    boolean updated = textField.handleChar(character, inputBounds, font);
    errorMessage = "";
    return updated;
  }

  public boolean touchDragged(float mouseX, float mouseY) {
    if (!isOpen()) {
      return false;
    }
    if (dragging) {
      dragTo(mouseX, mouseY);
      return true;
    }
    // When no title-bar drag is active, moving the mouse with the button held extends the text
    // selection.
    if (textField.extendSelection(inputBounds, mouseX, font)) {
      errorMessage = "";
    }
    return true;
  }

  public boolean touchUp(float mouseX, float mouseY) {
    if (!isOpen()) {
      return false;
    }
    // Ends both a text selection drag and a window drag, whichever one was active.
    textField.stopDragSelection();
    dragging = false;
    return true;
  }

  public boolean isInside(float mouseX, float mouseY) {
    if (!isOpen()) {
      return false;
    }
    layout();
    return bounds.contains(mouseX, mouseY);
  }

  public void startBlink() {
    blinkUntil = Blink.blinkDeadline();
  }

  public void drawFrame(ShapeRenderer shapeRenderer, float mouseX, float mouseY) {
    if (!isOpen()) {
      return;
    }
    layout();

    shapeRenderer.setColor(Theme.shadow);
    RoundedShapes.fillRounded(shapeRenderer, bounds.x + 6f, bounds.y - 6f, bounds.width, bounds.height, 8f);
    shapeRenderer.setColor(Theme.field);
    RoundedShapes.fillRounded(shapeRenderer, bounds, 8f);
    shapeRenderer.setColor(Theme.header);
    // The 40-pixel header band is the same area onTitleBar treats as the drag handle.
    shapeRenderer.rect(bounds.x, bounds.y + bounds.height - 40f, bounds.width, 40f);

    shapeRenderer.setColor(Theme.surface);
    RoundedShapes.fillRounded(shapeRenderer, inputBounds, 4f);
    textField.drawSelection(shapeRenderer, inputBounds, font);

    ButtonRenderer.drawBody(shapeRenderer, cancelButton, false, cancelButton.contains(mouseX, mouseY));
    ButtonRenderer.drawBody(shapeRenderer, saveButton, false, saveButton.contains(mouseX, mouseY));
  }

  public void drawGlow(ShapeRenderer shapeRenderer, float mouseX, float mouseY) {
    if (!isOpen()) {
      return;
    }
    shapeRenderer.setColor(Blink.select(blinkUntil, Theme.accent));
    RoundedShapes.outlineRounded(shapeRenderer, bounds, 8f);
    shapeRenderer.setColor(Theme.textPrimary);
    RoundedShapes.outlineRounded(shapeRenderer, inputBounds, 4f);
    textField.drawCursor(shapeRenderer, inputBounds, font);

    ButtonRenderer.drawOutline(shapeRenderer, cancelButton, cancelButton.contains(mouseX, mouseY));
    ButtonRenderer.drawOutline(shapeRenderer, saveButton, saveButton.contains(mouseX, mouseY));
  }

  public void drawText(SpriteBatch spriteBatch, BitmapFont font) {
    if (!isOpen()) {
      return;
    }
    this.font = font;

    TextRenderer.draw(spriteBatch, font, "Set " + idLabel(), bounds.x + padding, bounds.y + bounds.height - 16f, Theme.textBright);
    TextRenderer.draw(spriteBatch, font, idLabel(), inputBounds.x, inputBounds.y + inputBounds.height + 14f, Theme.textMuted);

    textField.draw(spriteBatch, font, inputBounds, Theme.textBright);

    if (!errorMessage.isEmpty()) {
      TextRenderer.draw(spriteBatch, font, TextRenderer.fitToWidth(font, errorMessage, bounds.width - 2f * padding),
        bounds.x + padding, bounds.y + 58f, Theme.error);
    }

    TextRenderer.drawCentered(spriteBatch, font, "Cancel", cancelButton.x + cancelButton.width * 0.5f,
      cancelButton.y + cancelButton.height * 0.5f, Theme.textMuted);
    TextRenderer.drawCentered(spriteBatch, font, "Save", saveButton.x + saveButton.width * 0.5f,
      saveButton.y + saveButton.height * 0.5f, Theme.textBright);
  }

  private void save(FlowGraph graph) {
    if (graph.setExternalId(target, textField.getText())) {
      close();
    } else {
      // Example: a failed save on a flow input shows "Input ID must be unique."; a failed save on
      // any other kind of tile shows the general message.
      errorMessage = target != null && (target.isFlowInput() || target.isFlowOutput())
        ? idLabel() + " must be unique."
        : "ID could not be saved.";
    }
  }

  private String idLabel() {
    // Flow input is checked first, then flow output, then constant; any other tile, and a null
    // target, gets "Channel ID".
    if (target != null && target.isFlowInput()) {
      return "Input ID";
    }
    if (target != null && target.isFlowOutput()) {
      return "Output ID";
    }
    if (target != null && target.isConstant()) {
      return "Constant ID";
    }
    return "Channel ID";
  }

  // Keeps letters, digits, '_', '-' and '.'; whitespace becomes '_'.
  private String sanitize(String input) {
    StringBuilder result = new StringBuilder();
    String value = input == null ? "" : input;
    // Example: "my id#1" becomes "my_id1": the space turns into '_' and '#' is dropped.
    // Character.isLetterOrDigit also accepts non-ASCII letters, and null input gives "".
    for (int i = 0; i < value.length(); i++) {
      char character = value.charAt(i);
      if (Character.isLetterOrDigit(character) || character == '_' || character == '-' || character == '.') {
        result.append(character);
      } else if (Character.isWhitespace(character)) {
        result.append('_');
      }
    }
    return result.toString();
  }

  private void layout() {
    // Centered position plus the drag offset, kept inside the screen.
    float desiredX = Math.max(8f, (Gdx.graphics.getWidth() - dialogWidth) * 0.5f);
    float desiredY = Math.max(8f, (Gdx.graphics.getHeight() - dialogHeight) * 0.5f);
    // Example on a 1280×720 screen: desiredX is (1280−380)/2 = 450, and dialogX is kept between 8
    // and 1280−380−8 = 892. The clamped value is written back into offsetX.
    float dialogX = Math.max(8f, Math.min(Gdx.graphics.getWidth() - dialogWidth - 8f, desiredX + offsetX));
    float dialogY = Math.max(8f, Math.min(Gdx.graphics.getHeight() - dialogHeight - 8f, desiredY + offsetY));
    offsetX = dialogX - desiredX;
    offsetY = dialogY - desiredY;
    bounds.set(dialogX, dialogY, dialogWidth, dialogHeight);
    // The 32-pixel input box sits 82 pixels above the bottom, leaving room below it for the error
    // line at +58 and the buttons at +18.
    inputBounds.set(dialogX + padding, dialogY + 82f, dialogWidth - 2f * padding, 32f);
    cancelButton.set(dialogX + dialogWidth - padding - (buttonWidth * 2f) - 10f, dialogY + padding, buttonWidth, buttonHeight);
    saveButton.set(dialogX + dialogWidth - padding - buttonWidth, dialogY + padding, buttonWidth, buttonHeight);
  }

  private boolean isShiftDown() {
    return ModifierKeys.isShiftDown();
  }

  private boolean onTitleBar(float mouseX, float mouseY) {
    return bounds.contains(mouseX, mouseY) && mouseY >= bounds.y + bounds.height - 40f;
  }

  private void beginDrag(float mouseX, float mouseY) {
    layout();
    dragging = true;
    // Stops any text selection drag so that moving the window does not also change the selected
    // text.
    textField.stopDragSelection();
    grabX = mouseX - bounds.x;
    grabY = mouseY - bounds.y;
  }

  private void dragTo(float mouseX, float mouseY) {
    float dialogX = Math.max(8f, Math.min(Gdx.graphics.getWidth() - dialogWidth - 8f, mouseX - grabX));
    float dialogY = Math.max(8f, Math.min(Gdx.graphics.getHeight() - dialogHeight - 8f, mouseY - grabY));
    float desiredX = Math.max(8f, (Gdx.graphics.getWidth() - dialogWidth) * 0.5f);
    float desiredY = Math.max(8f, (Gdx.graphics.getHeight() - dialogHeight) * 0.5f);
    // Stored as an offset from the centred position, so layout() reproduces this position and
    // keeps it after a resize.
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
