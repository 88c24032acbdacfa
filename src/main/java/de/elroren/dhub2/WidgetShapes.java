package de.elroren.dhub2;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

import java.util.List;

/**
 * Text-field boxes and a popup list of equal rows, counted from the top. Fill methods draw into a
 * Filled pass, drawBoxOutline into a Line pass, drawListText into the batch.
 */
public final class WidgetShapes {
    private static final float BOX_RADIUS = 4f;

    private WidgetShapes() {
    }

    public static void drawBox(ShapeRenderer shapes, Rectangle bounds) {
        shapes.setColor(Theme.inputFill);
        RoundedShapes.fillRounded(shapes, bounds, BOX_RADIUS);
    }

    public static void drawBoxOutline(ShapeRenderer shapes, Rectangle bounds, boolean highlighted) {
        shapes.setColor(highlighted ? Theme.accent : Theme.border);
        RoundedShapes.strokeRounded(shapes, bounds, BOX_RADIUS);
    }

    /**
     * A new list rectangle as wide as the anchor with rows of the anchor's height, placed below
     * the anchor and moved to stay inside the container.
     */
    public static Rectangle clampListBounds(Rectangle container, Rectangle anchor, int rows) {
        // Fewer than one row counts as one; an anchor 24 high with 5 rows gives a list 120 high.
        float height = anchor.height * Math.max(1, rows);
        float y = anchor.y - height;
        // The container's bottom wins last, so a list taller than the container sits on its bottom
        // and sticks out above.
        y = Math.max(container.y, Math.min(y, container.y + container.height - height));
        float x = Math.max(container.x, Math.min(anchor.x, container.x + container.width - anchor.width));
        return new Rectangle(x, y, anchor.width, height);
    }

    /** The row under y, 0 at the top, or -1 outside the list. */
    public static int rowAt(Rectangle list, float y, int rows) {
        if (rows <= 0 || y < list.y || y > list.y + list.height) {
            return -1;
        }
        float rowHeight = list.height / rows;
        // The min keeps a point on the bottom edge in the last row: height 100, 4 rows, y = list.y
        // gives 4, kept to 3.
        return Math.min(rows - 1, (int) ((list.y + list.height - y) / rowHeight));
    }

    public static void drawListFrame(ShapeRenderer shapes, Rectangle list) {
        shapes.setColor(Theme.shadow);
        // The shadow, offset 5 right and 5 down, goes first so the panel covers all of it but that
        // strip.
        shapes.rect(list.x + 5f, list.y - 5f, list.width, list.height);
        shapes.setColor(Theme.panel);
        shapes.rect(list.x, list.y, list.width, list.height);
    }

    public static void drawList(ShapeRenderer shapes, Rectangle list, int rows, int selectedIndex, float mouseX, float mouseY) {
        if (rows <= 0) {
            return;
        }
        float rowHeight = list.height / rows;
        int hovered = list.contains(mouseX, mouseY) ? rowAt(list, mouseY, rows) : -1;
        for (int row = 0; row < rows; row++) {
            if (row == selectedIndex || row == hovered) {
                shapes.setColor(row == selectedIndex ? Theme.accentDim : Theme.rowFill);
                shapes.rect(list.x, list.y + list.height - (row + 1) * rowHeight, list.width, rowHeight);
            }
        }
    }

    public static void drawListText(SpriteBatch batch, BitmapFont font, Rectangle list, List<String> items) {
        if (items.isEmpty()) {
            return;
        }
        // Rows split the height by the item count, which must match the rows drawList gets for
        // text and highlight to line up.
        float rowHeight = list.height / items.size();
        for (int row = 0; row < items.size(); row++) {
            float centerY = list.y + list.height - (row + 0.5f) * rowHeight;
            TextRenderer.draw(batch, font, TextRenderer.fitToWidth(font, items.get(row), list.width - 16f),
                    list.x + 8f, Math.round(centerY + font.getCapHeight() * 0.5f), Theme.textBright);
        }
    }
}
