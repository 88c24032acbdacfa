/*
 * Implements a single-line editable text field that keeps its own caret, selection and horizontal
 * scroll position, and that the caller draws in three passes: draw for the text, then
 * drawSelection and drawCursor with a ShapeRenderer. Pointer input comes through focusAt and
 * extendSelection, and keyboard input through handleKey and handleChar. Typing, pasting, cutting
 * and deleting a selection all go through insert, which applies the filter, the length limit and
 * the formatter. Positions are character indices into text, and ensureCursorVisible moves
 * scrollOffset so the caret stays inside the padded box. Widths are measured on the masked string,
 * so a masked field scrolls and hit-tests by the mask glyphs.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

import java.util.function.UnaryOperator;

public class TextInput {
    private final GlyphLayout layout = new GlyphLayout();
    private float textPadding = 9f;

    private String text = "";
    /**
     * Caret index, a character boundary from 0 to text.length().
     */
    private int cursor;
    /**
     * The selection spans anchor to focus in either order; equal values mean no selection, which
     * is why clearSelection sets both to the caret.
     */
    private int selectionAnchor;
    private int selectionFocus;
    /**
     * Index of the first drawn character; it can point past a shortened text, so it is read
     * through firstVisibleIndex, which clamps it.
     */
    private int scrollOffset;
    private boolean focused;
    private boolean dragSelecting;
    /**
     * Zero or a negative value turns off the length limit in limitToMaxLength.
     */
    private int maxLength = -1;
    /**
     * The char value 0 turns masking off; any other value replaces every character both when
     * drawing and when measuring.
     */
    private char maskChar;

    /**
     * Applied to each inserted string before the length limit; it is the identity by default, and
     * setFilter restores that when given null.
     */
    private UnaryOperator<String> filter = value -> value;
    /**
     * Optional; when set, insert passes the whole new text through it after each edit.
     */
    private UnaryOperator<String> formatter;

    public String getText() {
        return text;
    }

    /**
     * Puts the caret at the end and resets scrolling so the next ensureCursorVisible starts from
     * the left; the value bypasses the filter, the formatter and maxLength.
     */
    public void setText(String text) {
        this.text = text == null ? "" : text;
        cursor = this.text.length();
        scrollOffset = 0;
        clearSelection();
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        // Losing focus also ends any drag and drops the selection, so focusing again does not show
        // an old highlight.
        if (!focused) {
            dragSelecting = false;
            clearSelection();
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setTextPadding(float textPadding) {
        this.textPadding = textPadding;
    }

    public void setFilter(UnaryOperator<String> filter) {
        this.filter = filter == null ? value -> value : filter;
    }

    public void setFormatter(UnaryOperator<String> formatter) {
        this.formatter = formatter;
    }

    public void setMaskChar(char maskChar) {
        this.maskChar = maskChar;
    }

    /**
     * With selectFromAnchor the anchor stays and only the focus moves to the click, which extends
     * the selection; otherwise the selection collapses there. The dragSelecting flag set here is
     * what lets extendSelection work until stopDragSelection.
     */
    public boolean focusAt(Rectangle bounds, float pointerX, BitmapFont font, boolean selectFromAnchor) {
        focused = true;
        cursor = cursorAt(bounds, pointerX, font);
        if (selectFromAnchor) {
            selectionFocus = cursor;
        } else {
            clearSelection();
        }
        dragSelecting = true;
        ensureCursorVisible(bounds, font);
        return true;
    }

    /**
     * Extending the selection only works during a drag that focusAt started. stopDragSelection ends that
     * drag.
     */
    public boolean extendSelection(Rectangle bounds, float pointerX, BitmapFont font) {
        if (!focused || !dragSelecting) {
            return false;
        }
        cursor = cursorAt(bounds, pointerX, font);
        selectionFocus = cursor;
        ensureCursorVisible(bounds, font);
        return true;
    }

    public void stopDragSelection() {
        dragSelecting = false;
    }

    public boolean handleKey(int keycode, Rectangle bounds, BitmapFont font) {
        if (!focused) {
            return false;
        }

        // Ctrl shortcuts are checked first; Ctrl with any other key falls through to the
        // navigation and delete keys below.
        if (isControlDown()) {
            if (keycode == Keys.A) {
                // Select all puts the anchor at 0 and the focus and caret at the end, e.g. for
                // "abc" anchor 0, focus 3, caret 3.
                selectionAnchor = 0;
                selectionFocus = text.length();
                cursor = text.length();
                ensureCursorVisible(bounds, font);
                return true;
            }
            if (keycode == Keys.C) {
                if (hasSelection()) {
                    Gdx.app.getClipboard().setContents(selectedText());
                }
                return true;
            }
            if (keycode == Keys.X) {
                if (hasSelection()) {
                    Gdx.app.getClipboard().setContents(selectedText());
                    // Inserting the empty string over a selection deletes it, so cut reuses
                    // insert's replacement and caret handling.
                    insert("", bounds, font);
                }
                return true;
            }
            if (keycode == Keys.V) {
                String contents = Gdx.app.getClipboard().getContents();
                if (contents != null) {
                    // Line breaks are flattened to keep the field on one line: "a\r\nb" becomes "a
                    // b".
                    insert(contents.replace("\r", "").replace("\n", " "), bounds, font);
                }
                return true;
            }
        }

        // Arrow, Home and End keys go through moveCursor, which extends the selection while Shift
        // is held.
        if (keycode == Keys.LEFT) {
            moveCursor(Math.max(0, cursor - 1), bounds, font);
            return true;
        }
        if (keycode == Keys.RIGHT) {
            moveCursor(Math.min(text.length(), cursor + 1), bounds, font);
            return true;
        }
        if (keycode == Keys.HOME) {
            moveCursor(0, bounds, font);
            return true;
        }
        if (keycode == Keys.END) {
            moveCursor(text.length(), bounds, font);
            return true;
        }
        if (keycode == Keys.BACKSPACE) {
            if (hasSelection()) {
                insert("", bounds, font);
            } else if (cursor > 0) {
                // With no selection, one character is removed directly, without going through the
                // filter, the length limit or the formatter.
                text = text.substring(0, cursor - 1) + text.substring(cursor);
                cursor--;
                clearSelection();
            }
            // Runs even when nothing was removed, so after a deletion earlier text can scroll back
            // into view.
            ensureCursorVisible(bounds, font);
            return true;
        }
        if (keycode == Keys.DEL || keycode == Keys.FORWARD_DEL) {
            if (hasSelection()) {
                insert("", bounds, font);
            } else if (cursor < text.length()) {
                text = text.substring(0, cursor) + text.substring(cursor + 1);
                clearSelection();
            }
            ensureCursorVisible(bounds, font);
            return true;
        }
        return false;
    }

    public boolean handleChar(char character, Rectangle bounds, BitmapFont font) {
        if (!focused) {
            return false;
        }
        // A character that arrives while Ctrl is held without Alt is consumed and dropped, so a
        // shortcut such as Ctrl+V does not also type its letter.
        if (isControlDown()) {
            return true;
        }
        // Control characters below 32 and DEL (127) are consumed without being inserted, so keys
        // that also produce such characters add no glyph.
        if (character < 32 || character == 127) {
            return true;
        }
        insert(String.valueOf(character), bounds, font);
        return true;
    }

    public void draw(SpriteBatch batch, BitmapFont font, Rectangle bounds, Color textColor) {
        // Scrolls first so that the visible slice matches the caret position that drawCursor uses.
        ensureCursorVisible(bounds, font);
        String visible = visibleText(bounds, font);
        float textY = textBaselineY(font, bounds, visible);
        TextRenderer.drawText(batch, font, visible, bounds.x + textPadding, textY, textColor);
    }

    public void drawSelection(ShapeRenderer shapes, Rectangle bounds, BitmapFont font) {
        if (!focused || !hasSelection()) {
            return;
        }

        int visibleStart = firstVisibleIndex();
        int visibleEnd = lastVisibleIndex(bounds, font);
        // Only the part of the selection inside the visible slice is highlighted, and offsets are
        // measured from the first visible character.
        int start = Math.max(selectionStart(), visibleStart);
        int end = Math.min(selectionEnd(), visibleEnd);
        if (end <= start) {
            return;
        }

        float startX = bounds.x + textPadding + measureWidth(font, text.substring(visibleStart, start));
        float endX = bounds.x + textPadding + measureWidth(font, text.substring(visibleStart, end));
        shapes.setColor(Theme.accent);
        // The highlight is inset 5 pixels from the top and bottom of the box.
        shapes.rect(startX, bounds.y + 5f, endX - startX, bounds.height - 10f);
    }

    public void drawCursor(ShapeRenderer shapes, Rectangle bounds, BitmapFont font) {
        if (!focused) {
            return;
        }

        ensureCursorVisible(bounds, font);
        int visibleStart = firstVisibleIndex();
        int visibleEnd = lastVisibleIndex(bounds, font);
        // Nothing is drawn when the caret lies outside the visible slice.
        if (cursor < visibleStart || cursor > visibleEnd) {
            return;
        }

        float cursorX = bounds.x + textPadding + measureWidth(font, text.substring(visibleStart, cursor));
        shapes.setColor(Theme.textBright);
        shapes.line(cursorX, bounds.y + 7f, cursorX, bounds.y + bounds.height - 7f);
    }

    private void insert(String insertion, Rectangle bounds, BitmapFont font) {
        // A null insertion counts as empty; an empty result with no selection changes nothing, but
        // with a selection it deletes the selected text.
        String filteredInsert = filter.apply(insertion == null ? "" : insertion);
        if (filteredInsert.isEmpty() && !hasSelection()) {
            return;
        }

        // The range being replaced is the selection, or the empty range at the caret when there is
        // none.
        int start = hasSelection() ? selectionStart() : cursor;
        int end = hasSelection() ? selectionEnd() : cursor;
        filteredInsert = limitToMaxLength(filteredInsert, start, end);
        String newText = text.substring(0, start) + filteredInsert + text.substring(end);
        int newCursor = start + filteredInsert.length();
        if (formatter != null) {
            // The caret is placed by formatting only the text before it and taking that length: if
            // the formatter turned the prefix "1234" into "1,234", the caret would land at 5.
            String textBeforeCaret = newText.substring(0, newCursor);
            newCursor = formatter.apply(textBeforeCaret).length();
            newText = formatter.apply(newText);
            // Clamped in case the formatted whole text is shorter than the formatted prefix.
            newCursor = Math.min(newCursor, newText.length());
        }

        text = newText;
        cursor = Math.min(newCursor, text.length());
        clearSelection();
        ensureCursorVisible(bounds, font);
    }

    /**
     * Computes the room left once the replaced range is gone. With maxLength 5, text "abcd" and no
     * selection, remaining is 1, so "xyz" is cut to "x"; with "bc" selected, remaining is 3 and
     * "xyz" fits whole.
     */
    private String limitToMaxLength(String insertion, int start, int end) {
        if (maxLength <= 0) {
            return insertion;
        }
        int removedLength = end - start;
        int remaining = maxLength - (text.length() - removedLength);
        if (remaining <= 0) {
            return "";
        }
        return insertion.substring(0, Math.min(remaining, insertion.length()));
    }

    /**
     * Returns the character boundary closest to pointerX, searching only among the visible
     * characters.
     */
    private int cursorAt(Rectangle bounds, float pointerX, BitmapFont font) {
        int start = firstVisibleIndex();
        // A click left of the text area is clamped to 0 and lands on the first visible boundary.
        float targetX = Math.max(0f, pointerX - bounds.x - textPadding);
        int bestIndex = start;
        float bestDistance = Float.MAX_VALUE;
        int end = lastVisibleIndex(bounds, font);
        // Tries every boundary from the first visible index to the last, inclusive; the strict
        // comparison keeps the earlier boundary when two distances tie.
        for (int index = start; index <= end; index++) {
            float width = measureWidth(font, text.substring(start, index));
            float distance = Math.abs(width - targetX);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }
        return Math.max(0, Math.min(text.length(), bestIndex));
    }

    private String visibleText(Rectangle bounds, BitmapFont font) {
        int start = firstVisibleIndex();
        int end = lastVisibleIndex(bounds, font);
        // end is exclusive, so the slice holds exactly the characters that fit.
        return mask(text.substring(start, end));
    }

    private int firstVisibleIndex() {
        return Math.max(0, Math.min(scrollOffset, text.length()));
    }

    /**
     * Grows an exclusive end one character at a time while the slice from the first visible index
     * still fits the padded width. Without a font (8.4 per character) and 100 available, 11
     * characters measure 92.4 and fit, 12 measure 100.8 and do not, so the result is start + 11.
     */
    private int lastVisibleIndex(Rectangle bounds, BitmapFont font) {
        int start = firstVisibleIndex();
        int end = start;
        while (end < text.length() && measureWidth(font, text.substring(start, end + 1)) <= availableWidth(bounds)) {
            end++;
        }
        return end;
    }

    private void ensureCursorVisible(Rectangle bounds, BitmapFont font) {
        // Clamps first because the text may have shrunk since scrollOffset was last set.
        scrollOffset = Math.max(0, Math.min(scrollOffset, text.length()));
        if (cursor < scrollOffset) {
            scrollOffset = cursor;
        }
        // Scrolls right until the text from the offset to the caret fits, so the caret is never
        // past the right edge.
        while (scrollOffset < cursor && measureWidth(font, text.substring(scrollOffset, cursor)) > availableWidth(bounds)) {
            scrollOffset++;
        }
        // Then scrolls back left while one more earlier character still fits, so the view shows as
        // much text before the caret as the width allows, and returns to 0 once the whole prefix
        // fits.
        while (scrollOffset > 0 && measureWidth(font, text.substring(scrollOffset - 1, cursor)) <= availableWidth(bounds)) {
            scrollOffset--;
        }
    }

    /**
     * With Shift held, the anchor is taken from the old caret only when there is no selection yet,
     * so repeated Shift+arrow presses keep the first anchor. Without Shift the selection collapses
     * at the new caret.
     */
    private void moveCursor(int newCursor, Rectangle bounds, BitmapFont font) {
        int oldCursor = cursor;
        cursor = Math.max(0, Math.min(text.length(), newCursor));
        if (isShiftDown()) {
            if (!hasSelection()) {
                selectionAnchor = oldCursor;
            }
            selectionFocus = cursor;
        } else {
            clearSelection();
        }
        ensureCursorVisible(bounds, font);
    }

    private float availableWidth(Rectangle bounds) {
        // Padding is taken off both sides.
        return bounds.width - textPadding * 2f;
    }

    private float measureWidth(BitmapFont font, String value) {
        if (value.isEmpty()) {
            return 0f;
        }
        // Masks before measuring so the widths match what draw shows.
        String measured = mask(value);
        if (font == null) {
            // Without a font, widths are estimated at 8.4 units per character.
            return measured.length() * 8.4f;
        }
        layout.setText(font, measured);
        return layout.width;
    }

    private float textBaselineY(BitmapFont font, Rectangle bounds, String value) {
        // An empty value is measured as "Mg" so an empty field gets the same baseline that text
        // would have; the result is rounded to a whole pixel.
        layout.setText(font, value.isEmpty() ? "Mg" : value);
        return Math.round(bounds.y + bounds.height * 0.5f + layout.height * 0.5f);
    }

    private String mask(String value) {
        if (maskChar == 0 || value.isEmpty()) {
            return value;
        }
        StringBuilder masked = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            masked.append(maskChar);
        }
        return masked.toString();
    }

    private boolean hasSelection() {
        return selectionAnchor != selectionFocus;
    }

    private String selectedText() {
        return text.substring(selectionStart(), selectionEnd());
    }

    private int selectionStart() {
        return Math.min(selectionAnchor, selectionFocus);
    }

    private int selectionEnd() {
        return Math.max(selectionAnchor, selectionFocus);
    }

    private void clearSelection() {
        selectionAnchor = cursor;
        selectionFocus = cursor;
    }

    private boolean isControlDown() {
        // Ctrl together with Alt does not count, so such chords reach handleChar as ordinary
        // characters.
        return ModifierKeys.isCtrlWithoutAlt();
    }

    private boolean isShiftDown() {
        return ModifierKeys.isShiftDown();
    }
}
