package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * Modal dialog that lets the user type a new project name before saving.
 */
public class SaveProjectDialog {

    private static final float dialogWidth = 430f;
    private static final float dialogHeight = 196f;
    private static final float padding = 18f;
    private static final float buttonWidth = 86f;
    private static final float buttonHeight = 30f;
    private static final int maxNameLength = 64;

    private final Rectangle dialogBounds = new Rectangle();
    private final Rectangle nameFieldBounds = new Rectangle();
    private final Rectangle saveButtonBounds = new Rectangle();
    private final Rectangle cancelButtonBounds = new Rectangle();
    private final TextInput nameField = new TextInput();

    private BitmapFont font;
    private boolean open;
    private String pendingName;
    private String title = "Save Project";
    private String errorMessage = "";
    private String warningMessage = "";
    private long blinkUntil;
    private boolean dragging;
    private float dragOffsetX;
    private float dragOffsetY;
    private float grabOffsetX;
    private float grabOffsetY;

    /**
     * Creates a dialog configured for project-name input.
     */
    public SaveProjectDialog() {
        // Every name passes through sanitizeName and is capped at 64 characters before submit sees
        // it.
        nameField.setMaxLength(maxNameLength);
        nameField.setFilter(this::sanitizeName);
    }

    /**
     * Opens the dialog with the default title.
     *
     * @param name initial project name
     */
    public void open(String name) {
        openWithTitle(name, "Save Project");
    }

    /**
     * Opens the dialog with a custom title.
     *
     * @param name initial project name
     * @param dialogTitle dialog heading
     */
    public void openWithTitle(String name, String dialogTitle) {
        open = true;
        pendingName = null;
        // A null or blank title falls back to the default heading.
        title = dialogTitle == null || dialogTitle.isBlank() ? "Save Project" : dialogTitle;
        errorMessage = "";
        warningMessage = "";
        // Zero means no border highlight. openWithWarning sets a deadline after this call to start
        // the blink.
        blinkUntil = 0;
        nameField.setText(name);
        nameField.setFocused(true);
        resetDrag();
        layoutDialog();
    }

    /**
     * Opens the dialog with a warning and the default title.
     *
     * @param name initial project name
     * @param warning warning text shown before the user saves
     */
    public void openWithWarningDefaultTitle(String name, String warning) {
        openWithWarning(name, warning, "Save Project");
    }

    /**
     * Opens the dialog with a warning and custom title.
     *
     * @param name initial project name
     * @param warning warning text shown before the user saves
     * @param dialogTitle dialog heading
     */
    public void openWithWarning(String name, String warning, String dialogTitle) {
        // openWithTitle clears warningMessage, so the warning has to be assigned after it, not
        // before.
        openWithTitle(name, dialogTitle);
        warningMessage = warning == null ? "" : warning;
        startBlink();
    }

    /**
     * Returns whether the save dialog is currently open.
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * Closes the dialog and clears transient editor state.
     */
    public void close() {
        open = false;
        pendingName = null;
        title = "Save Project";
        errorMessage = "";
        warningMessage = "";
        blinkUntil = 0;
        nameField.setText("");
        nameField.setFocused(false);
        resetDrag();
    }

    /**
     * Returns the submitted project name once, then clears it.
     */
    public String takePendingName() {
        // One-shot read: a second call returns null until another submit.
        String name = pendingName;
        pendingName = null;
        return name;
    }

    /**
     * Returns whether the cursor is currently over the dialog bounds.
     */
    public boolean isOverDialog(float x, float y) {
        if (!open) {
            return false;
        }
        // The layout is recomputed on each query because the window size may have changed since
        // the last draw.
        layoutDialog();
        return dialogBounds.contains(x, y);
    }

    /**
     * Restarts the dialog border highlight.
     */
    public void startBlink() {
        blinkUntil = Blink.blinkDeadline();
    }

    /**
     * Routes pointer presses to cancel, save, title-bar drag, or text-field focus.
     *
     * @return whether the dialog handled the event
     */
    public boolean onTouchDown(float x, float y) {
        if (!open) {
            return false;
        }
        if (cancelButtonBounds.contains(x, y)) {
            close();
            return true;
        }
        if (saveButtonBounds.contains(x, y)) {
            submit();
            return true;
        }
        if (isOverTitleBar(x, y)) {
            startDrag(x, y);
            return true;
        }
        if (nameFieldBounds.contains(x, y)) {
            nameField.focusAt(nameFieldBounds, x, font, isShiftDown());
            errorMessage = "";
            warningMessage = "";
            return true;
        }
        // Presses anywhere else while the dialog is open are still consumed, which keeps the
        // dialog modal.
        return true;
    }

    /**
     * Handles escape, enter, and text-navigation keys.
     *
     * @return whether the dialog handled the key
     */
    public boolean onKeyDown(int keyCode) {
        if (!open) {
            return false;
        }
        if (keyCode == Input.Keys.ESCAPE) {
            close();
            return true;
        }
        if (ModifierKeys.isEnterKey(keyCode)) {
            submit();
            return true;
        }
        if (nameField.handleKey(keyCode, nameFieldBounds, font)) {
            errorMessage = "";
            warningMessage = "";
            return true;
        }
        // Unhandled keys are swallowed too, so shortcuts underneath do not fire while the dialog
        // is open.
        return true;
    }

    /**
     * Passes a typed character to the name field and clears validation notices.
     *
     * @return whether the character was consumed
     */
    public boolean onCharTyped(char c) {
        if (!open) {
            return false;
        }
        boolean handled = nameField.handleChar(c, nameFieldBounds, font);
        // Notices are cleared even when the field rejects the character.
        errorMessage = "";
        warningMessage = "";
        return handled;
    }

    /**
     * Drags the dialog or extends the active text selection.
     *
     * @return whether the dialog handled the drag
     */
    public boolean onTouchDragged(float x, float y) {
        if (!open) {
            return false;
        }
        if (dragging) {
            dragTo(x, y);
            return true;
        }
        if (nameField.extendSelection(nameFieldBounds, x, font)) {
            errorMessage = "";
            warningMessage = "";
        }
        return true;
    }

    /**
     * Finishes text-selection or dialog-drag interaction.
     *
     * @return whether the dialog consumed the release event
     */
    public boolean onTouchUp(float x, float y) {
        if (!open) {
            return false;
        }
        // Any release ends both text selection and dialog dragging, wherever the pointer is.
        nameField.stopDragSelection();
        dragging = false;
        return true;
    }

    /**
     * Draws the filled dialog shape, title strip, text field, and button fills.
     */
    public void drawShapes(ShapeRenderer shapeRenderer, float mouseX, float mouseY) {
        if (!open) {
            return;
        }
        layoutDialog();
        shapeRenderer.setColor(Theme.shadow);
        RoundedShapes.fillRoundedRect(shapeRenderer, dialogBounds.x + 6, dialogBounds.y - 6,
                dialogBounds.width, dialogBounds.height, 8f);
        shapeRenderer.setColor(Theme.field);
        RoundedShapes.fillRoundedRect(shapeRenderer, dialogBounds, 8f);
        shapeRenderer.setColor(Theme.header);
        shapeRenderer.rect(dialogBounds.x, dialogBounds.y + dialogBounds.height - 44f, dialogBounds.width, 44f);

        shapeRenderer.setColor(Theme.surface);
        RoundedShapes.fillRoundedRect(shapeRenderer, nameFieldBounds, 4f);
        nameField.drawSelection(shapeRenderer, nameFieldBounds, font);

        ButtonRenderer.drawButton(shapeRenderer, cancelButtonBounds, false, cancelButtonBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawButton(shapeRenderer, saveButtonBounds, false, saveButtonBounds.contains(mouseX, mouseY));
    }

    /**
     * Draws dialog outlines, field outline, text cursor, and button outlines.
     */
    public void drawOutlines(ShapeRenderer shapeRenderer, float mouseX, float mouseY) {
        if (!open) {
            return;
        }
        // The border color depends on blinkUntil, so it blinks only after startBlink set a
        // deadline.
        shapeRenderer.setColor(Blink.select(blinkUntil, Theme.accent));
        RoundedShapes.strokeRoundedRect(shapeRenderer, dialogBounds, 8f);
        shapeRenderer.setColor(Theme.textPrimary);
        RoundedShapes.strokeRoundedRect(shapeRenderer, nameFieldBounds, 4f);
        nameField.drawCursor(shapeRenderer, nameFieldBounds, font);
        ButtonRenderer.drawOutline(shapeRenderer, cancelButtonBounds, cancelButtonBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapeRenderer, saveButtonBounds, saveButtonBounds.contains(mouseX, mouseY));
    }

    /**
     * Draws labels, the editable field text, validation text, and button labels.
     */
    public void drawText(SpriteBatch batch, BitmapFont font) {
        if (!open) {
            return;
        }
        // The font is cached here for the input handlers, so it stays null until the dialog has
        // been drawn at least once.
        this.font = font;
        TextRenderer.drawText(batch, font, title, dialogBounds.x + padding,
                dialogBounds.y + dialogBounds.height - padding, Theme.textBright);
        TextRenderer.drawText(batch, font, "Project name", nameFieldBounds.x,
                nameFieldBounds.y + nameFieldBounds.height + 14f, Theme.textMuted);
        nameField.draw(batch, font, nameFieldBounds, Theme.textBright);

        // An error takes priority over a warning. Only one message is shown, wrapped to the inner
        // width at the same spot.
        if (!errorMessage.isEmpty()) {
            TextRenderer.drawText(batch, font, TextRenderer.wrapText(font, errorMessage, dialogBounds.width - padding * 2),
                    dialogBounds.x + padding, dialogBounds.y + 60f, Theme.error);
        } else if (!warningMessage.isEmpty()) {
            TextRenderer.drawText(batch, font, TextRenderer.wrapText(font, warningMessage, dialogBounds.width - padding * 2),
                    dialogBounds.x + padding, dialogBounds.y + 60f, Theme.warning);
        }
        TextRenderer.drawCentered(batch, font, "Cancel", cancelButtonBounds.x + cancelButtonBounds.width * 0.5f,
                cancelButtonBounds.y + cancelButtonBounds.height * 0.5f, Theme.textMuted);
        // While a warning is shown, the Save button is labelled "Overwrite".
        TextRenderer.drawCentered(batch, font, warningMessage.isEmpty() ? "Save" : "Overwrite",
                saveButtonBounds.x + saveButtonBounds.width * 0.5f, saveButtonBounds.y + saveButtonBounds.height * 0.5f, Theme.textBright);
    }

    private void submit() {
        // The trimmed name is what gets submitted, so a name of only spaces counts as empty and
        // shows an error instead of closing.
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            errorMessage = "Project name is required.";
            warningMessage = "";
            return;
        }
        // The dialog closes without calling close(), so pendingName survives until
        // takePendingName() reads it. Title and messages also stay as they were until the next
        // open.
        pendingName = name;
        open = false;
        nameField.setFocused(false);
    }

    /**
     * Removes control characters and replaces filesystem-hostile characters in the typed name.
     *
     * @param text original text-field content
     * @return persistence-safe name
     */
    private String sanitizeName(String text) {
        StringBuilder sanitized = new StringBuilder();
        // A null input is treated as empty and yields "".
        String value = text == null ? "" : text;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // ASCII control characters (0–31) and DEL are dropped entirely rather than replaced,
            // so the result can be shorter than the input.
            if (character < 32 || character == 127) {
                continue;
            }
            // Each of these characters becomes one underscore. For example, "a/b:c" becomes
            // "a_b_c".
            if ("<>:\"/\\|?*".indexOf(character) >= 0) {
                sanitized.append('_');
            } else {
                sanitized.append(character);
            }
        }
        return sanitized.toString();
    }

    private void layoutDialog() {
        // The dialog is centered by default but never starts closer than 8 px to the left or
        // bottom edge, even when the window is narrower than the dialog.
        float x = Math.max(8f, (Gdx.graphics.getWidth() - dialogWidth) * 0.5f);
        float y = Math.max(8f, (Gdx.graphics.getHeight() - dialogHeight) * 0.5f);
        // The drag offset is added to the centered position and clamped to keep an 8 px margin.
        // When the window is smaller than the dialog plus margins, the max wins and the dialog is
        // pinned at 8.
        x = Math.max(8f, Math.min(Gdx.graphics.getWidth() - dialogWidth - 8f, x + dragOffsetX));
        y = Math.max(8f, Math.min(Gdx.graphics.getHeight() - dialogHeight - 8f, y + dragOffsetY));
        float defaultX = Math.max(8f, (Gdx.graphics.getWidth() - dialogWidth) * 0.5f);
        float defaultY = Math.max(8f, (Gdx.graphics.getHeight() - dialogHeight) * 0.5f);
        // The offset is stored back after clamping, so a resize that pushed the dialog to an edge
        // keeps it there instead of snapping back when the window grows again.
        dragOffsetX = x - defaultX;
        dragOffsetY = y - defaultY;
        dialogBounds.set(x, y, dialogWidth, dialogHeight);
        // Layout is anchored at the bottom-left (y grows upward). The field sits 90 px above the
        // dialog's bottom, leaving room for the message line at y + 60 and the buttons below it.
        nameFieldBounds.set(x + padding, y + 90f, dialogWidth - padding * 2, 32f);
        // Cancel sits one button width plus a 10 px gap left of Save. Both are padded in from the
        // bottom-right corner.
        cancelButtonBounds.set(x + dialogWidth - padding - (buttonWidth * 2) - 10f, y + padding, buttonWidth, buttonHeight);
        saveButtonBounds.set(x + dialogWidth - padding - buttonWidth, y + padding, buttonWidth, buttonHeight);
    }

    private boolean isShiftDown() {
        return ModifierKeys.isShiftDown();
    }

    private boolean isOverTitleBar(float x, float y) {
        // The title bar is the top 44 px strip, the same height as the header fill drawn in
        // drawShapes.
        return dialogBounds.contains(x, y) && y >= dialogBounds.y + dialogHeight - 44f;
    }

    private void startDrag(float x, float y) {
        // The layout is refreshed first so the grab offset is measured against the current bounds,
        // not ones left over from an earlier window size.
        layoutDialog();
        dragging = true;
        nameField.stopDragSelection();
        grabOffsetX = x - dialogBounds.x;
        grabOffsetY = y - dialogBounds.y;
    }

    private void dragTo(float x, float y) {
        // The grab offset keeps the pointer at the same spot on the title bar while dragging. The
        // position gets the same 8 px clamp used in layoutDialog.
        float nextX = Math.max(8f, Math.min(Gdx.graphics.getWidth() - dialogWidth - 8f, x - grabOffsetX));
        float nextY = Math.max(8f, Math.min(Gdx.graphics.getHeight() - dialogHeight - 8f, y - grabOffsetY));
        float defaultX = Math.max(8f, (Gdx.graphics.getWidth() - dialogWidth) * 0.5f);
        float defaultY = Math.max(8f, (Gdx.graphics.getHeight() - dialogHeight) * 0.5f);
        // The drag is stored as an offset from the centered default, not as an absolute position,
        // so layoutDialog can reapply it after a window resize.
        dragOffsetX = nextX - defaultX;
        dragOffsetY = nextY - defaultY;
        layoutDialog();
    }

    private void resetDrag() {
        dragging = false;
        dragOffsetX = 0f;
        dragOffsetY = 0f;
        grabOffsetX = 0f;
        grabOffsetY = 0f;
    }
}
