/*
 * Shows a right-click popup for one Link with five fixed rows: a header, Add Point, Delete Point,
 * Clear Points and Delete Connection. show records the target link and the clicked point, then
 * positions the menu on screen; a non-null target is what makes it visible. Pointer moves update
 * the highlighted row, and handleClick turns that row into a FlowGraph operation when its
 * condition holds. Rendering is split into filled-shape, line-shape and sprite-batch passes, each
 * skipped while the menu is hidden. Coordinates are y-up, bounds.y is the menu's bottom, and row 0
 * is the top row.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * Renders and interacts with the right-click popup menu for a connection and its points.
 */
public class ContextMenu {

    // --- State ---

    private static final float MENU_WIDTH = 245f;
    /**
     * With five rows this makes the menu 140 px tall.
     */
    private static final float ROW_HEIGHT = 28f;
    private static final float PADDING = 10f;

    /**
     * A single reused rectangle that show overwrites in place.
     */
    private final Rectangle bounds = new Rectangle();
    /**
     * Null means the menu is hidden.
     */
    private Link target;
    /**
     * -1 means no row is highlighted; 0 is the header and 1 to 4 are the actions.
     */
    private int hoverRow = -1; 
    /**
     * Graph position where Add Point inserts, which is independent of where the menu is drawn.
     */
    private float pointX;
    private float pointY;
    /**
     * Index of the waypoint the menu was opened on, or -1; only a non-negative value enables
     * Delete Point.
     */
    private int pointIndex = -1;

    // --- Visibility ---

    public void show(Link target, float x, float y) {
        // Opens with the point at the click but without an index, so Delete Point stays disabled.
        show(target, x, y, x, y, -1);
    }

    public void show(Link target, float x, float y, float pointX, float pointY, int pointIndex) {

        this.target = target;
        this.pointX = pointX;
        this.pointY = pointY;
        this.pointIndex = pointIndex;
        this.hoverRow = -1;
        float menuHeight = ROW_HEIGHT * rowCount();

        // Clamp to screen so the menu is never off-screen
        float sx = Math.max(8f, Math.min(Gdx.graphics.getWidth() - MENU_WIDTH - 8f, x));
        // The menu hangs below the click (its top sits at y) and is kept 8 px from every screen
        // edge. On a 1280×720 screen, a click at (1200, 100) gives x = min(1027, 1200) = 1027 and
        // y = max(8, -40) = 8.
        float sy = Math.max(8f, Math.min(Gdx.graphics.getHeight() - menuHeight - 8f, y - menuHeight));

        bounds.set(sx, sy, MENU_WIDTH, menuHeight);
    }

    public boolean isVisible() { return target != null; }

    public Link getTarget() { return target; }

    public void hide() { target = null; hoverRow = -1; pointIndex = -1; }

    // --- Interaction ---

    public boolean contains(float x, float y) {
        return isVisible() && bounds.contains(x, y);
    }

    public void updateHover(float x, float y) {
        // Rows count down from the top, so a point 30 px below the menu's top maps to row 1 (Add
        // Point).
        hoverRow = contains(x, y) ? rowAt(y) : -1;
    }

    public boolean handleClick(float x, float y, FlowGraph graph) {

        // A click off the menu closes it and returns false, so the caller can still handle that
        // click.
        if (!contains(x, y)) { hide(); return false; }

        // Hover is recomputed from the click position, so the chosen row matches the click even
        // without a prior move event.
        updateHover(x, y);

        // Clicks on the header or on a disabled row fall through to the final return: they are
        // consumed and the menu stays open.
        if (hoverRow == 1) {
            graph.addLinkPoint(target, pointX, pointY);
            hide();
            return true;
        }

        // Only available when the menu was opened on an existing waypoint.
        if (hoverRow == 2 && pointIndex >= 0) {
            graph.removeLinkPoint(target, pointIndex);
            hide();
            return true;
        }

        // Only available when the link has at least one waypoint.
        if (hoverRow == 3 && target.getWaypointCount() > 0) {
            graph.clearLinkPoints(target);
            hide();
            return true;
        }

        if (hoverRow == 4) {
            graph.removeLink(target);
            hide();
        }

        return true; // always consume clicks that land on the menu.
    }

    // --- Rendering - Phase: ShapeRenderer.Filled ---

    public void renderBackground(ShapeRenderer shapeRenderer) {

        if (!isVisible()) return;

        // Drop shadow
        shapeRenderer.setColor(Theme.disabled);
        // The shadow is offset 4 px right and 4 px down and drawn first, so the menu body covers
        // all but its edge.
        shapeRenderer.rect(bounds.x + 4f, bounds.y - 4f, bounds.width, bounds.height);

        // Background
        shapeRenderer.setColor(Theme.sidebar);
        shapeRenderer.rect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Header row
        shapeRenderer.setColor(Theme.hover);
        shapeRenderer.rect(bounds.x, rowBottom(0), bounds.width, ROW_HEIGHT);

        // Hover row
        if (hoverRow > 0) {
            shapeRenderer.setColor(Theme.activeItem);
            shapeRenderer.rect(bounds.x + 1f, rowBottom(hoverRow), bounds.width - 2f, ROW_HEIGHT);
        }
    }

    // --- Rendering - Phase: ShapeRenderer.Line ---

    public void renderSeparators(ShapeRenderer shapeRenderer) {

        if (!isVisible()) return;

        // Border
        shapeRenderer.setColor(Theme.accent);
        shapeRenderer.rect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Row separators
        shapeRenderer.setColor(Theme.textPrimary);
        // Draws a line at the bottom of rows 1 to 4; the header's lower edge is marked by its
        // filled band instead.
        for (int i = 1; i < rowCount(); i++) {
            shapeRenderer.line(bounds.x, rowBottom(i), bounds.x + bounds.width, rowBottom(i));
        }
    }

    // --- Rendering - Phases: SpriteBatch ---

    public void renderLabels(SpriteBatch spriteBatch, BitmapFont font) {

        if (!isVisible()) return;

        TextRenderer.draw(spriteBatch, font, "Connection", bounds.x + PADDING, rowTextY(0), Theme.textMuted);
        TextRenderer.draw(spriteBatch, font, "Add Point", bounds.x + PADDING, rowTextY(1), Theme.textBright);
        // The dimmed colours use the same conditions that enable these rows in handleClick.
        TextRenderer.draw(spriteBatch, font, "Delete Point", bounds.x + PADDING, rowTextY(2), pointIndex >= 0 ? Theme.error : Theme.textDim);
        TextRenderer.draw(spriteBatch, font, "Clear Points", bounds.x + PADDING, rowTextY(3), target.getWaypointCount() > 0 ? Theme.error : Theme.textDim);
        TextRenderer.draw(spriteBatch, font, "Delete Connection", bounds.x + PADDING, rowTextY(4), Theme.error);
    }

    // --- Internal Helpers ---

    private int rowCount() { return 5; }

    private int rowAt(float screenY) {
        float topY = bounds.y + bounds.height;
        // Example: with the top at 500, y = 445 gives (55 / 28) = 1.96, which truncates to row 1.
        return (int) ((topY - screenY) / ROW_HEIGHT);
    }

    /**
     * Row 0 spans from the top down to top - 28, and each later row lies 28 px lower.
     */
    private float rowBottom(int row) { return bounds.y + bounds.height - (row + 1) * ROW_HEIGHT; }

    /**
     * Text is placed 9 px below the row's top edge.
     */
    private float rowTextY(int row) { return rowBottom(row) + ROW_HEIGHT - 9f; }
}
