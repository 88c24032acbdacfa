/*
 * Runs a draggable SNMP profile editor dialog drawn with libGDX: five text fields for one
 * connection profile (ID, host, port, community, timeout) over an editable table of OID presets.
 * The host forwards touch, key and scroll events to the on* methods and calls the draw passes each
 * frame; nearly every entry point first calls layoutDialog, so all rectangles follow the current
 * posX/posY. The working OID list and the field editors hold the profile being edited, and only
 * saveProfile, the Delete button and the Load paths touch the shared ProfileStore singleton. Focus
 * is kept by two indices, focusedField and focusedOidField, and the profile picker popup by
 * pickerState; the popup has its own draw methods apart from the main shape, outline and text
 * passes.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class SnmpProfileDialog {
    /**
     * Sizes are in screen pixels with y growing upward, so rows near the top are placed at posY +
     * DIALOG_HEIGHT minus an offset in layoutDialog.
     */
    private static final float DIALOG_WIDTH = 820;
    private static final float DIALOG_HEIGHT = 620;
    private static final float PADDING = 16;
    private static final float TITLE_HEIGHT = 36;
    private static final float FIELD_HEIGHT = 26;
    private static final float LABEL_OFFSET = 20;
    private static final float LABEL_WIDTH = 150;
    private static final float FIELD_WIDTH = 470;
    private static final float PICKER_WIDTH = 52;
    private static final float GAP = 10;
    private static final float BUTTON_WIDTH = 82;
    private static final float ROW_HEIGHT = 22;
    private static final float HEADER_HEIGHT = 24;
    /**
     * The OID table splits each row at these two widths and gives the rest to the value column: a
     * 784 px row leaves 784 - 250 - 220 = 314 px for values.
     */
    private static final float OID_COLUMN_WIDTH = 250;
    private static final float NAME_COLUMN_WIDTH = 220;

    private final Rectangle dialogBounds = new Rectangle();
    private final Rectangle titleBarBounds = new Rectangle();
    private final Rectangle saveButton = new Rectangle();
    private final Rectangle loadButton = new Rectangle();
    private final Rectangle deleteButton = new Rectangle();
    private final Rectangle closeButton = new Rectangle();
    private final Rectangle pickerButton = new Rectangle();
    /**
     * Index order is 0 profile ID, 1 host, 2 port, 3 community, 4 timeout, matching the labels in
     * drawText and the setters in loadProfile.
     */
    private final Rectangle[] fieldBounds = new Rectangle[5];
    private final TextInput[] fieldEditors = new TextInput[5];
    private final Rectangle oidListBounds = new Rectangle();
    private final Rectangle oidIdFieldBounds = new Rectangle();
    private final Rectangle oidNameFieldBounds = new Rectangle();
    private final Rectangle oidValueFieldBounds = new Rectangle();
    private final Rectangle addOidButton = new Rectangle();
    private final Rectangle updateOidButton = new Rectangle();
    private final Rectangle deleteOidButton = new Rectangle();
    private final Rectangle clearOidButton = new Rectangle();
    private final TextInput oidIdEditor = new TextInput();
    private final TextInput oidNameEditor = new TextInput();
    private final TextInput oidValueEditor = new TextInput();
    /**
     * Working copy of the profile's OID presets; add, update and delete change only this list
     * until saveProfile hands a copy to the store.
     */
    private final List<SnmpOid> oids = new ArrayList<>();
    private boolean visible;
    private boolean profileChanged;
    /**
     * At most one of focusedField and focusedOidField is non-negative, because the focus helpers
     * always reset the other to -1.
     */
    private int focusedField = -1;
    private int focusedOidField = -1;
    /**
     * Index into oids of the row shown in the OID editors, or -1 when none is selected.
     */
    private int selectedOid = -1;
    /**
     * Measured in rows, kept between 0 and maxScroll; firstVisibleOid uses its integer part.
     */
    private float scrollOffset;
    /**
     * 0 means the profile picker popup is closed and 1 means it is open; no other value is set.
     */
    private int pickerState;
    private long blinkUntilNanos;
    private boolean dragging;
    /**
     * Font from the most recent drawText call, reused by the input handlers to measure text for
     * caret placement.
     */
    private BitmapFont font;
    private String message = "";
    private Color messageColor = Theme.textMuted;
    /**
     * Bottom-left corner of the dialog, kept 8 px inside the screen by clampToScreen.
     */
    private float posX, posY;
    /**
     * Pointer position relative to the corner when a title-bar drag began, so the grabbed point
     * stays under the pointer while dragging.
     */
    private float dragOffsetX, dragOffsetY;

    public SnmpProfileDialog() {
        // Every field gets a 160-character cap first; port and timeout are then narrowed to 5 and
        // 8 characters and filtered to digits.
        for (int i = 0; i < fieldBounds.length; i++) {
            fieldBounds[i] = new Rectangle();
            fieldEditors[i] = new TextInput();
            fieldEditors[i].setMaxLength(160);
        }
        fieldEditors[2].setMaxLength(5);
        fieldEditors[2].setFilter(this::digitsOnly);
        fieldEditors[4].setMaxLength(8);
        fieldEditors[4].setFilter(this::digitsOnly);
        oidIdEditor.setMaxLength(220);
        // OID numbers are filtered to digits and dots, while name and value accept any text.
        oidIdEditor.setFilter(this::digitsAndDots);
        oidNameEditor.setMaxLength(160);
        oidValueEditor.setMaxLength(220);
    }

    /** Resets and opens the dialog. */
    public void show() {
        // Starts from an empty profile; loadProfile turns a blank port, community or timeout into
        // 161, public and 3000.
        loadProfile(SnmpProfile.empty());
        focusedField = -1;
        profileChanged = false;
        pickerState = 0;
        dragging = false;
        // Sets the status line to the saved-profile summary or a load error.
        showSavedProfiles();
        visible = true;
        // Centering must come before layoutDialog so the rectangles are built at the new position.
        centerDialog();
        layoutDialog();
    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        visible = false;
        // Dropping focus makes onKeyTyped return false, so typed characters reach other handlers
        // once the dialog is closed.
        clearFocus();
        dragging = false;
    }

    /** Hit test against the dialog and its open picker popup. */
    public boolean hitsDialog(float x, float y) {
        // Layout is refreshed first so the test uses the current drag position; the open picker is
        // tested separately from dialogBounds.
        layoutDialog();
        return visible && (dialogBounds.contains(x, y) || isPickerHit(x, y));
    }

    /** Restarts the timer used for the outline highlight. */
    public void startBlink() {
        blinkUntilNanos = Blink.blinkDeadline();
    }

    /** Returns true once when the saved profile list has changed. */
    public boolean consumeProfileChanged() {
        // Reading the flag also clears it, so each save or delete is reported to one caller only
        // once.
        boolean changed = profileChanged;
        profileChanged = false;
        return changed;
    }

    /**
     * Checks run in a fixed priority: title bar, open picker, buttons, fields, OID list, OID
     * editors, OID buttons. While visible, every touch returns true, even outside the dialog,
     * where it only clears focus and closes the picker.
     */
    public boolean onTouchDown(float x, float y) {
        if (!visible) {
            return false;
        }

        layoutDialog();
        // A title-bar press starts a drag and closes any popup, so the popup does not stay behind
        // at the old position.
        if (titleBarBounds.contains(x, y)) {
            beginDrag(x, y);
            clearFocus();
            pickerState = 0;
            return true;
        }

        // The open picker is tested before the controls under it; a click outside it closes it,
        // returns false here and then falls through to those controls.
        if (pickerState == 1 && handlePickerClick(x, y)) {
            return true;
        }

        if (pickerButton.contains(x, y)) {
            clearFocus();
            pickerState = pickerState == 1 ? 0 : 1;
            return true;
        }

        if (saveButton.contains(x, y)) {
            pickerState = 0;
            saveProfile();
            return true;
        }

        if (loadButton.contains(x, y)) {
            pickerState = 0;
            // Load looks up the text currently in the Profile ID field; on a miss the fields keep
            // their content.
            SnmpProfile profile = ProfileStore.getInstance().findById(fieldEditors[0].getText());
            if (profile != null) {
                loadProfile(profile);
                setMessage("Profile loaded.", Theme.success);
            } else {
                setMessage("Profile not found.", Theme.warning);
            }
            return true;
        }

        if (deleteButton.contains(x, y)) {
            pickerState = 0;
            String profileId = fieldEditors[0].getText();
            // A blank ID is rejected before the store is touched; any other ID is passed to
            // deleteById and the fields are reset to an empty profile.
            if (profileId.isBlank()) {
                setMessage("Profile ID is required.", Theme.warning);
                return true;
            }
            ProfileStore.getInstance().deleteById(profileId);
            profileChanged = true;
            loadProfile(SnmpProfile.empty());
            setMessage("Profile deleted.", Theme.success);
            return true;
        }

        if (closeButton.contains(x, y)) {
            hide();
            return true;
        }

        for (int i = 0; i < fieldBounds.length; i++) {
            if (fieldBounds[i].contains(x, y)) {
                pickerState = 0;
                focusFieldEditor(i);
                // Places the caret from the x position, passing the shift state and the font from
                // the last draw.
                fieldEditors[i].focusAt(fieldBounds[i], x, font, isShiftDown());
                return true;
            }
        }

        if (oidListBounds.contains(x, y)) {
            pickerState = 0;
            clearFocus();
            // oidIndexAt can return an index beyond the list when the rows are not all filled,
            // hence the bounds check.
            int clickedOid = oidIndexAt(y);
            if (clickedOid >= 0 && clickedOid < oids.size()) {
                selectOid(clickedOid);
            }
            return true;
        }

        // Indices 0, 1 and 2 are the OID, name and value editors, as mapped by oidEditorAt and
        // oidEditorBounds.
        for (int i = 0; i < 3; i++) {
            if (oidEditorBounds(i).contains(x, y)) {
                pickerState = 0;
                focusOidEditor(i);
                oidEditorAt(i).focusAt(oidEditorBounds(i), x, font, isShiftDown());
                return true;
            }
        }

        if (addOidButton.contains(x, y)) {
            pickerState = 0;
            addOid();
            return true;
        }

        if (updateOidButton.contains(x, y)) {
            pickerState = 0;
            updateOid();
            return true;
        }

        if (deleteOidButton.contains(x, y)) {
            pickerState = 0;
            deleteOid();
            return true;
        }

        if (clearOidButton.contains(x, y)) {
            pickerState = 0;
            clearOidFields();
            return true;
        }

        clearFocus();
        pickerState = 0;
        return true;
    }

    /**
     * Escape closes the picker first and the dialog on a second press. Apart from the hidden case,
     * every key returns true whether or not anything used it.
     */
    public boolean onKeyDown(int keycode) {
        if (!visible) {
            return false;
        }

        if (keycode == Keys.ESCAPE) {
            if (pickerState != 0) {
                pickerState = 0;
                return true;
            }
            hide();
            return true;
        }

        if (pickerState == 1) {
            // With the picker open, arrows load the previous or next stored profile straight away;
            // Enter only closes the popup.
            if (keycode == Keys.UP || keycode == Keys.DOWN) {
                cycleProfile(keycode == Keys.DOWN ? 1 : -1);
                return true;
            }
            if (ModifierKeys.isEnterKey(keycode)) {
                pickerState = 0;
                return true;
            }
        }

        // Only focus in a top field blocks this, so arrows pressed while an OID editor has focus
        // move the table selection instead of reaching the editor.
        if ((keycode == Keys.UP || keycode == Keys.DOWN) && focusedField < 0 && pickerState == 0) {
            moveOidSelection(keycode == Keys.DOWN ? 1 : -1);
            return true;
        }

        // Enter saves the profile whenever no top field is focused, including while an OID editor
        // is focused.
        if (ModifierKeys.isEnterKey(keycode) && focusedField < 0) {
            saveProfile();
            return true;
        }

        // Tab moves forward and Shift+Tab back through all eight editors; see moveFocus.
        if (keycode == Keys.TAB) {
            moveFocus(isShiftDown() ? -1 : 1);
            pickerState = 0;
            return true;
        }

        if (focusedField >= 0) {
            fieldEditors[focusedField].handleKey(keycode, fieldBounds[focusedField], font);
        } else if (focusedOidField >= 0) {
            oidEditorAt(focusedOidField).handleKey(keycode, oidEditorBounds(focusedOidField), font);
        }
        return true;
    }

    public boolean onKeyTyped(char ch) {
        // Returning false when no editor has focus leaves typed characters to other handlers.
        if (!visible || (focusedField < 0 && focusedOidField < 0)) {
            return false;
        }

        if (focusedField >= 0) {
            fieldEditors[focusedField].handleChar(ch, fieldBounds[focusedField], font);
        } else {
            oidEditorAt(focusedOidField).handleChar(ch, oidEditorBounds(focusedOidField), font);
        }
        return true;
    }

    public boolean onTouchDragged(float x, float y) {
        if (!visible) {
            return false;
        }

        // A drag that started on the title bar moves the window; otherwise the drag extends the
        // text selection of the focused editor.
        if (dragging) {
            dragTo(x, y);
            return true;
        }

        if (focusedField >= 0) {
            fieldEditors[focusedField].extendSelection(fieldBounds[focusedField], x, font);
        } else if (focusedOidField >= 0) {
            oidEditorAt(focusedOidField).extendSelection(oidEditorBounds(focusedOidField), x, font);
        }
        return true;
    }

    public boolean onTouchUp(float x, float y) {
        // Drag state is reset on every release, even while hidden, so no editor stays in
        // drag-select mode.
        dragging = false;
        for (TextInput editor : fieldEditors) editor.stopDragSelection();
        oidIdEditor.stopDragSelection();
        oidNameEditor.stopDragSelection();
        oidValueEditor.stopDragSelection();
        return visible;
    }

    /**
     * The amount is added in rows, then clamped: with 10 OIDs and 7 visible rows maxScroll is 3,
     * so offset 2 plus 4 becomes 3.
     */
    public boolean onScrolled(float amount, float x, float y) {
        if (!visible) {
            return false;
        }

        layoutDialog();
        // A list that fits needs no scrolling; the event is still consumed, as is any scroll while
        // visible.
        if (oidListBounds.contains(x, y) && maxScroll() <= 0) {
            return true;
        }
        if (oidListBounds.contains(x, y)) {
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset + amount));
        }
        return true;
    }

    /** Draws the filled (non-text) shapes of the dialog. */
    public void drawShapes(ShapeRenderer shapes, float mouseX, float mouseY) {
        if (!visible) {
            return;
        }

        // Fill pass: dialog body, title bar, field boxes, the OID list panel, text selections,
        // table rows and button faces.
        layoutDialog();
        shapes.setColor(Theme.field);
        RoundedShapes.fillRoundedRect(shapes, dialogBounds, 7);
        shapes.setColor(Theme.header);
        shapes.rect(dialogBounds.x, dialogBounds.y + dialogBounds.height - TITLE_HEIGHT, dialogBounds.width, TITLE_HEIGHT);
        for (Rectangle field : fieldBounds) {
            WidgetShapes.drawBox(shapes, field);
        }
        shapes.setColor(Theme.surface);
        RoundedShapes.fillRoundedRect(shapes, oidListBounds, 4);
        WidgetShapes.drawBox(shapes, oidIdFieldBounds);
        WidgetShapes.drawBox(shapes, oidNameFieldBounds);
        WidgetShapes.drawBox(shapes, oidValueFieldBounds);
        for (int i = 0; i < fieldBounds.length; i++) {
            fieldEditors[i].drawSelection(shapes, fieldBounds[i], font);
        }
        oidIdEditor.drawSelection(shapes, oidIdFieldBounds, font);
        oidNameEditor.drawSelection(shapes, oidNameFieldBounds, font);
        oidValueEditor.drawSelection(shapes, oidValueFieldBounds, font);
        int firstOid = firstVisibleOid();
        int visibleOids = visibleOidCount();
        for (int row = 0; row < visibleOids && firstOid + row < oids.size(); row++) {
            int pos = firstOid + row;
            Rectangle rowBounds = oidRowBounds(row);
            // Selected row wins over hover, and unhovered rows alternate two colours to stripe the
            // table.
            if (pos == selectedOid) {
                shapes.setColor(Theme.inputBackground);
            } else if (rowBounds.contains(mouseX, mouseY)) {
                shapes.setColor(Theme.header);
            } else {
                shapes.setColor(row % 2 == 0 ? Theme.field : Theme.panel);
            }
            shapes.rect(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height);
        }
        ButtonRenderer.drawButton(shapes, saveButton, false, saveButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButton(shapes, loadButton, false, loadButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButton(shapes, deleteButton, false, deleteButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButton(shapes, closeButton, false, closeButton.contains(mouseX, mouseY));
        // The picker button stays highlighted while its popup is open, not only on hover.
        ButtonRenderer.drawButton(shapes, pickerButton, false,
                pickerButton.contains(mouseX, mouseY) || pickerState == 1);
        ButtonRenderer.drawButton(shapes, addOidButton, false, addOidButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButton(shapes, updateOidButton, false, updateOidButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButton(shapes, deleteOidButton, false, deleteOidButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButton(shapes, clearOidButton, false, clearOidButton.contains(mouseX, mouseY));
    }

    public void drawPickerBackground(ShapeRenderer shapes) {
        if (pickerState == 1) {
            // At least one row is used, so an empty store still gets a frame for the placeholder
            // entry from profileNames.
            WidgetShapes.drawListFrame(shapes, pickerBounds(fieldBounds[0], Math.max(1, ProfileStore.getInstance().getProfiles().size())));
        }
    }

    public void drawPicker(ShapeRenderer shapes, float mouseX, float mouseY) {
        if (pickerState == 1) {
            List<SnmpProfile> profiles = ProfileStore.getInstance().getProfiles();
            // The row whose ID matches the Profile ID field, ignoring case, is marked; -1 marks
            // none.
            WidgetShapes.drawList(shapes, pickerBounds(fieldBounds[0], Math.max(1, profiles.size())),
                    Math.max(1, profiles.size()), indexOfCurrentProfile(profiles), mouseX, mouseY);
        }
    }

    /** Draws the outlines, carets, column separators and scrollbar of the dialog. */
    public void drawOutlines(ShapeRenderer shapes, float mouseX, float mouseY) {
        if (!visible) {
            return;
        }

        layoutDialog();
        // The border colour comes from the blink timer set in startBlink.
        shapes.setColor(Blink.select(blinkUntilNanos, Theme.border));
        RoundedShapes.strokeRoundedRect(shapes, dialogBounds, 7);
        for (int i = 0; i < fieldBounds.length; i++) {
            WidgetShapes.drawBoxOutline(shapes, fieldBounds[i], focusedField == i || fieldBounds[i].contains(mouseX, mouseY));
            fieldEditors[i].drawCursor(shapes, fieldBounds[i], font);
        }
        RoundedShapes.strokeRoundedRect(shapes, oidListBounds, 4);
        WidgetShapes.drawBoxOutline(shapes, oidIdFieldBounds, focusedOidField == 0 || oidIdFieldBounds.contains(mouseX, mouseY));
        WidgetShapes.drawBoxOutline(shapes, oidNameFieldBounds, focusedOidField == 1 || oidNameFieldBounds.contains(mouseX, mouseY));
        WidgetShapes.drawBoxOutline(shapes, oidValueFieldBounds, focusedOidField == 2 || oidValueFieldBounds.contains(mouseX, mouseY));
        oidIdEditor.drawCursor(shapes, oidIdFieldBounds, font);
        oidNameEditor.drawCursor(shapes, oidNameFieldBounds, font);
        oidValueEditor.drawCursor(shapes, oidValueFieldBounds, font);
        shapes.setColor(Theme.border);
        // Vertical separators at 250 and 470 px from the list's left edge, plus a horizontal line
        // closing off the 24 px header.
        shapes.line(oidListBounds.x + OID_COLUMN_WIDTH, oidListBounds.y, oidListBounds.x + OID_COLUMN_WIDTH, oidListBounds.y + oidListBounds.height);
        shapes.line(oidListBounds.x + OID_COLUMN_WIDTH + NAME_COLUMN_WIDTH, oidListBounds.y, oidListBounds.x + OID_COLUMN_WIDTH + NAME_COLUMN_WIDTH, oidListBounds.y + oidListBounds.height);
        shapes.line(oidListBounds.x, oidListBounds.y + oidListBounds.height - HEADER_HEIGHT, oidListBounds.x + oidListBounds.width, oidListBounds.y + oidListBounds.height - HEADER_HEIGHT);
        drawOidScrollbar(shapes);
        ButtonRenderer.drawButtonOutline(shapes, saveButton, saveButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButtonOutline(shapes, loadButton, loadButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButtonOutline(shapes, deleteButton, deleteButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButtonOutline(shapes, closeButton, closeButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButtonOutline(shapes, pickerButton,
                pickerButton.contains(mouseX, mouseY) || pickerState == 1);
        ButtonRenderer.drawButtonOutline(shapes, addOidButton, addOidButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButtonOutline(shapes, updateOidButton, updateOidButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButtonOutline(shapes, deleteOidButton, deleteOidButton.contains(mouseX, mouseY));
        ButtonRenderer.drawButtonOutline(shapes, clearOidButton, clearOidButton.contains(mouseX, mouseY));
    }

    /** Draws all text of the dialog. */
    public void drawText(SpriteBatch batch, BitmapFont loadedFont) {
        if (!visible) {
            return;
        }

        // The font is kept here because the touch and key handlers have no other source for text
        // measurement.
        font = loadedFont;
        layoutDialog();
        TextRenderer.drawText(batch, loadedFont, "SNMP Profiles", dialogBounds.x + PADDING, dialogBounds.y + dialogBounds.height - 13, Theme.textBright);
        String[] labels = {"Profile ID", "Host", "Port", "Community", "Timeout ms"};
        for (int i = 0; i < labels.length; i++) {
            // Labels sit left of each field, 18 px above its bottom edge in a 26 px high box.
            TextRenderer.drawText(batch, loadedFont, labels[i], dialogBounds.x + LABEL_OFFSET, fieldBounds[i].y + 18, Theme.textBright);
            fieldEditors[i].draw(batch, loadedFont, fieldBounds[i], Theme.textBright);
        }
        TextRenderer.drawCenteredText(batch, loadedFont, "Save", saveButton.x + saveButton.width * 0.5f, saveButton.y + saveButton.height * 0.5f, Theme.textBright);
        TextRenderer.drawCenteredText(batch, loadedFont, "Load", loadButton.x + loadButton.width * 0.5f, loadButton.y + loadButton.height * 0.5f, Theme.textBright);
        TextRenderer.drawCenteredText(batch, loadedFont, "Delete", deleteButton.x + deleteButton.width * 0.5f, deleteButton.y + deleteButton.height * 0.5f, Theme.error);
        TextRenderer.drawCenteredText(batch, loadedFont, "Close", closeButton.x + closeButton.width * 0.5f, closeButton.y + closeButton.height * 0.5f, Theme.textMuted);
        TextRenderer.drawCenteredText(batch, loadedFont, "...", pickerButton.x + pickerButton.width * 0.5f, pickerButton.y + pickerButton.height * 0.5f, Theme.textBright);
        TextRenderer.drawText(batch, loadedFont, "OID Presets", dialogBounds.x + PADDING, oidListBounds.y + oidListBounds.height + 14, Theme.textMuted);
        TextRenderer.drawText(batch, loadedFont, "OID", oidListBounds.x + 8, oidListBounds.y + oidListBounds.height - 8, Theme.textMuted);
        TextRenderer.drawText(batch, loadedFont, "Name", oidListBounds.x + OID_COLUMN_WIDTH + 8, oidListBounds.y + oidListBounds.height - 8, Theme.textMuted);
        TextRenderer.drawText(batch, loadedFont, "Value", oidListBounds.x + OID_COLUMN_WIDTH + NAME_COLUMN_WIDTH + 8, oidListBounds.y + oidListBounds.height - 8, Theme.textMuted);
        int firstOid = firstVisibleOid();
        int visibleOids = visibleOidCount();
        for (int row = 0; row < visibleOids && firstOid + row < oids.size(); row++) {
            SnmpOid oid = oids.get(firstOid + row);
            Rectangle rowBounds = oidRowBounds(row);
            TextRenderer.drawText(batch, loadedFont, TextRenderer.fitText(loadedFont, oid.getOid(), OID_COLUMN_WIDTH - 18), rowBounds.x + 8, rowBounds.y + 16, Theme.textBright);
            TextRenderer.drawText(batch, loadedFont, TextRenderer.fitText(loadedFont, oid.getLabel(), NAME_COLUMN_WIDTH - 18), rowBounds.x + OID_COLUMN_WIDTH + 8, rowBounds.y + 16, Theme.textBright);
            TextRenderer.drawText(batch, loadedFont, TextRenderer.fitText(loadedFont, oid.getValue(), rowBounds.width - OID_COLUMN_WIDTH - NAME_COLUMN_WIDTH - 18), rowBounds.x + OID_COLUMN_WIDTH + NAME_COLUMN_WIDTH + 8, rowBounds.y + 16, Theme.textMuted);
        }
        TextRenderer.drawText(batch, loadedFont, "OID", oidIdFieldBounds.x, oidIdFieldBounds.y + oidIdFieldBounds.height + 13, Theme.textMuted);
        TextRenderer.drawText(batch, loadedFont, "Name", oidNameFieldBounds.x, oidNameFieldBounds.y + oidNameFieldBounds.height + 13, Theme.textMuted);
        TextRenderer.drawText(batch, loadedFont, "Value", oidValueFieldBounds.x, oidValueFieldBounds.y + oidValueFieldBounds.height + 13, Theme.textMuted);
        oidIdEditor.draw(batch, loadedFont, oidIdFieldBounds, Theme.textBright);
        oidNameEditor.draw(batch, loadedFont, oidNameFieldBounds, Theme.textBright);
        oidValueEditor.draw(batch, loadedFont, oidValueFieldBounds, Theme.textBright);
        TextRenderer.drawCenteredText(batch, loadedFont, "Add", addOidButton.x + addOidButton.width * 0.5f, addOidButton.y + addOidButton.height * 0.5f, Theme.textBright);
        // The Update label is dimmed while no OID is selected, matching the warning updateOid
        // gives in that case.
        TextRenderer.drawCenteredText(batch, loadedFont, "Update", updateOidButton.x + updateOidButton.width * 0.5f, updateOidButton.y + updateOidButton.height * 0.5f, selectedOid >= 0 ? Theme.textBright : Theme.textDim);
        TextRenderer.drawCenteredText(batch, loadedFont, "Delete", deleteOidButton.x + deleteOidButton.width * 0.5f, deleteOidButton.y + deleteOidButton.height * 0.5f, Theme.textMuted);
        TextRenderer.drawCenteredText(batch, loadedFont, "Clear", clearOidButton.x + clearOidButton.width * 0.5f, clearOidButton.y + clearOidButton.height * 0.5f, Theme.textMuted);
        if (!message.isEmpty()) {
            // The status line sits at posY + 60, between the Save/Load row at posY + 22 and the
            // OID buttons at posY + 86, cut to the dialog width less 32 px.
            TextRenderer.drawText(batch, loadedFont, TextRenderer.fitText(loadedFont, message, dialogBounds.width - 32), dialogBounds.x + PADDING, dialogBounds.y + 60, messageColor);
        }
    }

    public void drawPickerText(SpriteBatch batch, BitmapFont loadedFont) {
        if (pickerState == 1) {
            // Uses the same row count as drawPickerBackground so text lines up with the frame.
            WidgetShapes.drawListText(batch, loadedFont, pickerBounds(fieldBounds[0], Math.max(1, ProfileStore.getInstance().getProfiles().size())), profileNames());
        }
    }

    private void saveProfile() {
        // The OID list is passed as a new ArrayList, so later add, update or delete here does not
        // change the list given to the store.
        SnmpProfile profile = new SnmpProfile(fieldEditors[0].getText(), fieldEditors[1].getText(), fieldEditors[2].getText(), fieldEditors[3].getText(), fieldEditors[4].getText(), new ArrayList<>(oids));
        // Only ID and host are required here; the other fields are limited only by the editor
        // filters.
        if (profile.getId().isBlank()) {
            setMessage("Profile ID is required.", Theme.warning);
            return;
        }
        if (profile.getHost().isBlank()) {
            setMessage("Host is required.", Theme.warning);
            return;
        }
        ProfileStore.getInstance().save(profile);
        // Raised only after a successful save, for consumeProfileChanged to report.
        profileChanged = true;
        setMessage("Profile saved.", Theme.success);
    }

    private boolean handlePickerClick(float x, float y) {
        List<SnmpProfile> profiles = ProfileStore.getInstance().getProfiles();
        Rectangle picker = pickerBounds(fieldBounds[0], Math.max(1, profiles.size()));
        // Returning false lets onTouchDown go on treating the click as a hit on whatever lies
        // under it.
        if (!picker.contains(x, y)) {
            pickerState = 0;
            return false;
        }

        int index = WidgetShapes.rowAt(picker, y, Math.max(1, profiles.size()));
        // The placeholder row shown for an empty store has index 0 but no profile, so this check
        // skips it.
        if (index >= 0 && index < profiles.size()) {
            loadProfile(profiles.get(index));
            setMessage("Profile loaded.", Theme.success);
        }
        pickerState = 0;
        return true;
    }

    private Rectangle pickerBounds(Rectangle anchor, int rows) {
        // The popup starts at the Profile ID field and spans the field, the gap and the picker
        // button: 470 + 10 + 52 = 532 px wide; WidgetShapes fits it with the row count against the
        // dialog bounds.
        Rectangle picker = new Rectangle(anchor.x, anchor.y, anchor.width + GAP + PICKER_WIDTH, anchor.height);
        return WidgetShapes.clampListBounds(dialogBounds, picker, rows);
    }

    private boolean isPickerHit(float x, float y) {
        if (pickerState == 1) {
            int rows = Math.max(1, ProfileStore.getInstance().getProfiles().size());
            return pickerBounds(fieldBounds[0], rows).contains(x, y);
        }
        return false;
    }

    /**
     * Falls back to a single placeholder entry so the picker always has a line of text.
     */
    private List<String> profileNames() {
        List<String> names = new ArrayList<>();
        for (SnmpProfile profile : ProfileStore.getInstance().getProfiles()) {
            names.add(profile.getId());
        }
        if (names.isEmpty()) {
            names.add("<no profiles>");
        }
        return names;
    }

    private int indexOfCurrentProfile(List<SnmpProfile> profiles) {
        String currentId = fieldEditors[0].getText();
        for (int i = 0; i < profiles.size(); i++) {
            // Match ignores case, so an ID typed as "Core" finds a stored "core".
            if (profiles.get(i).getId().equalsIgnoreCase(currentId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps through stored profiles without wrapping. With no matching ID, Down starts from -1 and
     * loads the first profile and Up starts from size and loads the last; at either end the same
     * profile is loaded again.
     */
    private void cycleProfile(int delta) {
        List<SnmpProfile> profiles = ProfileStore.getInstance().getProfiles();
        if (profiles.isEmpty()) {
            return;
        }

        int currentIndex = indexOfCurrentProfile(profiles);
        if (currentIndex < 0) {
            currentIndex = delta > 0 ? -1 : profiles.size();
        }
        int nextIndex = Math.max(0, Math.min(profiles.size() - 1, currentIndex + delta));
        loadProfile(profiles.get(nextIndex));
        setMessage("Profile loaded.", Theme.success);
    }

    private void showSavedProfiles() {
        ProfileStore store = ProfileStore.getInstance();
        // A non-blank store error replaces the summary so the failure is what the user sees.
        if (!store.getLastError().isBlank()) {
            setMessage("Profiles could not be loaded: " + store.getLastError(), Theme.warning);
            return;
        }

        List<SnmpProfile> profiles = store.getProfiles();
        if (profiles.isEmpty()) {
            setMessage("No saved profiles.", Theme.textMuted);
            return;
        }

        List<String> names = new ArrayList<>();
        // Lists at most four IDs: six stored profiles give "a, b, c, d, +2 more".
        int maxNames = Math.min(4, profiles.size());
        for (int i = 0; i < maxNames; i++) {
            names.add(profiles.get(i).getId());
        }
        if (profiles.size() > maxNames) {
            names.add("+" + (profiles.size() - maxNames) + " more");
        }
        setMessage("Saved profiles: " + String.join(", ", names), Theme.success);
    }

    private void loadProfile(SnmpProfile profile) {
        fieldEditors[0].setText(profile.getId());
        fieldEditors[1].setText(profile.getHost());
        // Blank values fall back to the defaults 161, public and 3000, so a new profile opens with
        // usable settings.
        fieldEditors[2].setText(profile.getPort().isBlank() ? "161" : profile.getPort());
        fieldEditors[3].setText(profile.getCommunity().isBlank() ? "public" : profile.getCommunity());
        fieldEditors[4].setText(profile.getTimeoutMs().isBlank() ? "3000" : profile.getTimeoutMs());
        oids.clear();
        // The working list is replaced, not merged, and the selection, scroll and OID editors are
        // reset.
        oids.addAll(profile.getOids());
        selectedOid = -1;
        scrollOffset = 0;
        clearOidFields();
    }

    private void addOid() {
        SnmpOid oid = buildOidFromFields();
        if (oid == null) {
            return;
        }
        oids.add(oid);
        // Selecting the new last row fills the editors with it and scrolls it into view.
        selectOid(oids.size() - 1);
        setMessage("OID added.", Theme.success);
    }

    private void updateOid() {
        if (selectedOid < 0 || selectedOid >= oids.size()) {
            setMessage("Select an OID to update.", Theme.warning);
            return;
        }
        SnmpOid oid = buildOidFromFields();
        if (oid == null) {
            return;
        }
        // The entry is replaced in place, so its position in the table is kept.
        oids.set(selectedOid, oid);
        selectOid(selectedOid);
        setMessage("OID updated.", Theme.success);
    }

    private void deleteOid() {
        if (selectedOid < 0 || selectedOid >= oids.size()) {
            return;
        }
        // After removal the same index now holds the next row; when the last row went, the one
        // before is selected. With 3 rows and row 2 deleted, row 1 is selected.
        oids.remove(selectedOid);
        if (oids.isEmpty()) {
            selectedOid = -1;
            scrollOffset = 0;
            clearOidFields();
        } else {
            selectOid(Math.min(selectedOid, oids.size() - 1));
        }
        setMessage("OID deleted.", Theme.success);
    }

    private SnmpOid buildOidFromFields() {
        // Only the OID number is trimmed and required; name and value are stored as typed and may
        // be empty.
        String oidText = oidIdEditor.getText().trim();
        if (oidText.isBlank()) {
            setMessage("OID is required.", Theme.warning);
            return null;
        }
        return new SnmpOid(oidText, oidNameEditor.getText(), oidValueEditor.getText());
    }

    private void clearOidFields() {
        // Clearing the editors also ends the selection and takes focus off the OID editors.
        selectedOid = -1;
        oidIdEditor.setText("");
        oidNameEditor.setText("");
        oidValueEditor.setText("");
        focusedOidField = -1;
        oidIdEditor.setFocused(false);
        oidNameEditor.setFocused(false);
        oidValueEditor.setFocused(false);
    }

    private void selectOid(int index) {
        // Any out-of-range index acts as a clear, so callers need no check of their own.
        if (index < 0 || index >= oids.size()) {
            clearOidFields();
            return;
        }
        selectedOid = index;
        SnmpOid oid = oids.get(index);
        oidIdEditor.setText(oid.getOid());
        oidNameEditor.setText(oid.getLabel());
        oidValueEditor.setText(oid.getValue());
        keepSelectedOidVisible();
    }

    private void moveOidSelection(int delta) {
        if (oids.isEmpty()) {
            return;
        }
        int currentIndex = selectedOid;
        // Same no-wrap pattern as cycleProfile: with no selection, Down selects the first row and
        // Up the last.
        if (currentIndex < 0) {
            currentIndex = delta > 0 ? -1 : oids.size();
        }
        int nextIndex = Math.max(0, Math.min(oids.size() - 1, currentIndex + delta));
        selectOid(nextIndex);
    }

    /**
     * With the list at posY + 196 and 178 high, rows start at posY + 350; a click at posY + 320
     * gives (30 / 22) = row 1, i.e. firstVisibleOid() + 1. Header clicks and clicks below the list
     * return -1, but the result can still exceed the list size.
     */
    private int oidIndexAt(float y) {
        float firstRowY = oidListBounds.y + oidListBounds.height - HEADER_HEIGHT;
        if (y >= firstRowY || y < oidListBounds.y) {
            return -1;
        }
        int row = (int) ((firstRowY - y) / ROW_HEIGHT);
        return firstVisibleOid() + row;
    }

    private Rectangle oidRowBounds(int row) {
        float firstRowY = oidListBounds.y + oidListBounds.height - HEADER_HEIGHT;
        // Row 0 lies just below the header and later rows stack downward, inset 2 px on each side
        // of the list.
        return new Rectangle(oidListBounds.x + 2, firstRowY - (row + 1) * ROW_HEIGHT, oidListBounds.width - 4, ROW_HEIGHT);
    }

    private int firstVisibleOid() {
        // Uses the whole-row part of scrollOffset, limited so the last page stays full: 10 OIDs
        // and 7 rows give a first row of 0 to 3.
        return Math.max(0, Math.min((int) scrollOffset, Math.max(0, oids.size() - visibleOidCount())));
    }

    private int visibleOidCount() {
        // At least one row; the current 178 px list minus the 24 px header gives (154 / 22) = 7
        // rows.
        return Math.max(1, (int) ((oidListBounds.height - HEADER_HEIGHT) / ROW_HEIGHT));
    }

    private void drawOidScrollbar(ShapeRenderer shapes) {
        if (maxScroll() <= 0) {
            return;
        }

        float barX = oidListBounds.x + oidListBounds.width - 7;
        float barY = oidListBounds.y + 4;
        float barHeight = oidListBounds.height - HEADER_HEIGHT - 8;
        float visible = visibleOidCount();
        // Thumb size is in proportion to the visible share, at least 18 px: a 146 px track with 7
        // of 14 rows shown gives a 73 px thumb.
        float thumbHeight = Math.max(18, barHeight * visible / Math.max(visible, oids.size()));
        // At first row 0 the factor is 1 and the thumb sits at the top of the track; at maxScroll
        // it is 0 and the thumb reaches the bottom.
        float thumbY = barY + Math.max(1, barHeight - thumbHeight) * (1.0f - (maxScroll() <= 0 ? 0 : firstVisibleOid() / maxScroll()));
        shapes.setColor(Theme.scrollTrack);
        shapes.rect(barX, barY, 4, barHeight);
        shapes.setColor(Theme.scrollThumb);
        shapes.rect(barX, thumbY, 4, thumbHeight);
    }

    private float maxScroll() {
        // Number of rows hidden below a full page, 0 when every OID fits.
        return Math.max(0, oids.size() - visibleOidCount());
    }

    private void keepSelectedOidVisible() {
        if (selectedOid < 0) {
            return;
        }

        // Scrolls the least needed: with rows 0 to 6 shown, selecting row 9 sets the offset to 3
        // so rows 3 to 9 are shown.
        int first = firstVisibleOid();
        int visible = visibleOidCount();
        if (selectedOid < first) {
            scrollOffset = selectedOid;
        } else if (selectedOid >= first + visible) {
            scrollOffset = selectedOid - visible + 1;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
    }

    private void setMessage(String text, Color color) {
        // Null text or colour fall back to an empty message and the muted colour, so drawing never
        // sees null.
        message = text == null ? "" : text;
        messageColor = color == null ? Theme.textMuted : color;
    }

    /**
     * Focuses one top field and takes focus off every other editor, keeping at most one editor
     * focused.
     */
    private void focusFieldEditor(int index) {
        focusedField = index;
        focusedOidField = -1;
        for (int i = 0; i < fieldEditors.length; i++) {
            fieldEditors[i].setFocused(i == index);
        }
        oidIdEditor.setFocused(false);
        oidNameEditor.setFocused(false);
        oidValueEditor.setFocused(false);
    }

    private void focusOidEditor(int index) {
        focusedField = -1;
        focusedOidField = index;
        for (TextInput editor : fieldEditors) {
            editor.setFocused(false);
        }
        oidIdEditor.setFocused(index == 0);
        oidNameEditor.setFocused(index == 1);
        oidValueEditor.setFocused(index == 2);
    }

    private void clearFocus() {
        focusedField = -1;
        focusedOidField = -1;
        for (TextInput editor : fieldEditors) {
            editor.setFocused(false);
        }
        oidIdEditor.setFocused(false);
        oidNameEditor.setFocused(false);
        oidValueEditor.setFocused(false);
    }

    /**
     * Any index other than 0 or 1 maps to the value editor.
     */
    private TextInput oidEditorAt(int index) {
        return index == 0 ? oidIdEditor : (index == 1 ? oidNameEditor : oidValueEditor);
    }

    private Rectangle oidEditorBounds(int index) {
        return index == 0 ? oidIdFieldBounds : (index == 1 ? oidNameFieldBounds : oidValueFieldBounds);
    }

    private void layoutDialog() {
        // Clamping first keeps the dialog on screen after a window resize before any rectangle is
        // built.
        clampToScreen();

        dialogBounds.set(posX, posY, DIALOG_WIDTH, DIALOG_HEIGHT);
        titleBarBounds.set(posX, posY + DIALOG_HEIGHT - TITLE_HEIGHT, DIALOG_WIDTH, TITLE_HEIGHT);
        for (int i = 0; i < fieldBounds.length; i++) {
            // Fields step down 34 px from 76 px below the top edge, so the timeout field sits 212
            // px below it.
            fieldBounds[i].set(posX + LABEL_WIDTH, posY + DIALOG_HEIGHT - 76 - i * 34, FIELD_WIDTH, FIELD_HEIGHT);
        }
        pickerButton.set(fieldBounds[0].x + fieldBounds[0].width + GAP, fieldBounds[0].y, PICKER_WIDTH, FIELD_HEIGHT);

        oidListBounds.set(posX + PADDING, posY + 196, DIALOG_WIDTH - PADDING * 2, 178);
        float oidEditY = posY + 126;
        float oidIdWidth = 260;
        float oidNameWidth = 210;
        // The value editor takes the rest of the row: 820 - 32 - 260 - 210 - 20 = 298 px.
        float oidValueWidth = DIALOG_WIDTH - PADDING * 2 - oidIdWidth - oidNameWidth - GAP * 2;
        oidIdFieldBounds.set(posX + PADDING, oidEditY, oidIdWidth, FIELD_HEIGHT);
        oidNameFieldBounds.set(oidIdFieldBounds.x + oidIdFieldBounds.width + GAP, oidEditY, oidNameWidth, FIELD_HEIGHT);
        oidValueFieldBounds.set(oidNameFieldBounds.x + oidNameFieldBounds.width + GAP, oidEditY, oidValueWidth, FIELD_HEIGHT);
        addOidButton.set(posX + PADDING, posY + 86, 76, FIELD_HEIGHT);
        updateOidButton.set(addOidButton.x + addOidButton.width + GAP, posY + 86, 88, FIELD_HEIGHT);
        deleteOidButton.set(updateOidButton.x + updateOidButton.width + GAP, posY + 86, 82, FIELD_HEIGHT);
        clearOidButton.set(deleteOidButton.x + deleteOidButton.width + GAP, posY + 86, 76, FIELD_HEIGHT);
        // The four main buttons are right-aligned: Save starts 446 px from the left and Close ends
        // 16 px short of the right edge.
        saveButton.set(posX + DIALOG_WIDTH - PADDING - BUTTON_WIDTH * 4 - GAP * 3, posY + 22, BUTTON_WIDTH, FIELD_HEIGHT);
        loadButton.set(saveButton.x + BUTTON_WIDTH + GAP, posY + 22, BUTTON_WIDTH, FIELD_HEIGHT);
        deleteButton.set(loadButton.x + BUTTON_WIDTH + GAP, posY + 22, BUTTON_WIDTH, FIELD_HEIGHT);
        closeButton.set(deleteButton.x + BUTTON_WIDTH + GAP, posY + 22, BUTTON_WIDTH, FIELD_HEIGHT);
        // Re-clamped on each layout because the OID list may have shrunk since the last scroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
    }

    private void centerDialog() {
        // Rounding to whole pixels keeps the dialog on the pixel grid.
        posX = Math.round((Gdx.graphics.getWidth() - DIALOG_WIDTH) * 0.5f);
        posY = Math.round((Gdx.graphics.getHeight() - DIALOG_HEIGHT) * 0.5f);
        clampToScreen();
    }

    private void beginDrag(float x, float y) {
        dragging = true;
        // Stores the grab point relative to the corner so dragTo can move the corner by the same
        // amount as the pointer.
        dragOffsetX = x - posX;
        dragOffsetY = y - posY;
    }

    private void dragTo(float x, float y) {
        posX = x - dragOffsetX;
        posY = y - dragOffsetY;
        clampToScreen();
    }

    private void clampToScreen() {
        // Keeps an 8 px margin; on a screen narrower than 836 px the upper limit drops below 8 and
        // the dialog is pinned at x = 8.
        posX = Math.max(8, Math.min(Gdx.graphics.getWidth() - DIALOG_WIDTH - 8, posX));
        posY = Math.max(8, Math.min(Gdx.graphics.getHeight() - DIALOG_HEIGHT - 8, posY));
    }

    private boolean isShiftDown() {
        return ModifierKeys.isShiftDown();
    }

    private void moveFocus(int delta) {
        // Eight focus slots in order: 0 to 4 are the top fields, 5 to 7 the OID, name and value
        // editors.
        int totalFields = fieldBounds.length + 3;
        int current = focusedField >= 0 ? focusedField : focusedOidField >= 0 ? fieldBounds.length + focusedOidField : -1;
        // With nothing focused, Tab starts from -1 to reach slot 0, and Shift+Tab from 8 to reach
        // slot 7.
        if (current < 0) current = delta < 0 ? totalFields : -1;
        // Adding totalFields before the modulo keeps the result non-negative, so slot 0 with
        // Shift+Tab goes to 7 and slot 7 with Tab goes to 0.
        int next = (current + delta + totalFields) % totalFields;
        if (next < fieldBounds.length) {
            focusFieldEditor(next);
        } else {
            focusOidEditor(next - fieldBounds.length);
        }
    }

    private String digitsOnly(String text) {
        // Strips every character that is not a digit, so pasted "3 000" becomes "3000".
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    private String digitsAndDots(String text) {
        // Keeps only digits and dots; order and repeated dots are not checked here.
        return text == null ? "" : text.replaceAll("[^0-9.]", "");
    }
}
