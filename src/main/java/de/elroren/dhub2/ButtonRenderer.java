/*
 * Static helpers draw a rounded button in two passes. The fill methods pick a colour from the
 * active and hovered flags and fill a rounded rectangle. The outline methods pick a colour from
 * the hover flag and stroke the same shape. drawBody, drawButtonFill and drawButton all forward to
 * drawFill, and drawButtonBorder and drawButtonOutline forward to drawOutline, so the look changes
 * in those two methods only.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * Buttons in the shape of RunToolbar's marked buttons (radius 6): the fill names draw into a
 * Filled pass, the outline names into a Line pass.
 */
public final class ButtonRenderer {
    /**
     * Shared by the fill and the outline so both passes trace the same corners.
     */
    private static final float CORNER_RADIUS = 6f;

    private ButtonRenderer() {
    }

    public static void drawFill(ShapeRenderer shapes, Rectangle bounds, boolean active, boolean hovered) {
        // Active wins over hovered, so an active button that is also hovered still gets accentDim;
        // hovered alone gives raised, and neither gives surface.
        shapes.setColor(active ? Theme.accentDim : hovered ? Theme.raised : Theme.surface);
        RoundedShapes.fillRounded(shapes, bounds, CORNER_RADIUS);
    }

    public static void drawBody(ShapeRenderer shapes, Rectangle bounds, boolean active, boolean hovered) {
        drawFill(shapes, bounds, active, hovered);
    }

    public static void drawButtonFill(ShapeRenderer shapes, Rectangle bounds, boolean active, boolean hovered) {
        drawFill(shapes, bounds, active, hovered);
    }

    public static void drawButton(ShapeRenderer shapes, Rectangle bounds, boolean active, boolean hovered) {
        drawFill(shapes, bounds, active, hovered);
    }

    public static void drawOutline(ShapeRenderer shapes, Rectangle bounds, boolean hovered) {
        // The outline ignores the active state; only hover changes its colour.
        shapes.setColor(hovered ? Theme.accent : Theme.borderStrong);
        RoundedShapes.strokeRounded(shapes, bounds, CORNER_RADIUS);
    }

    public static void drawButtonBorder(ShapeRenderer shapes, Rectangle bounds, boolean hovered) {
        drawOutline(shapes, bounds, hovered);
    }

    public static void drawButtonOutline(ShapeRenderer shapes, Rectangle bounds, boolean hovered) {
        drawOutline(shapes, bounds, hovered);
    }
}
