/*
 * Every public method ends in fillRounded or strokeRounded; the Rectangle and alias overloads only
 * forward their arguments. Fills are built from rect and arc calls, strokes from line calls. The
 * caller must therefore open the matching ShapeRenderer pass and set the colour first. Both paths
 * clamp the radius the same way, so a fill and a stroke of one box line up.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

/**
 * Rounded rectangles in the caller's colour, drawn into the active pass: fills into a Filled pass,
 * strokes into a Line pass. The radius is clamped to half the shorter side; an empty rectangle
 * draws nothing.
 */
public final class RoundedShapes {
    /**
     * Segments per quarter circle, used by both the fill arcs and the stroked corners.
     */
    private static final int CORNER_SEGMENTS = 6;

    private RoundedShapes() {
    }

    public static void fillRounded(ShapeRenderer shapes, Rectangle bounds, float radius) {
        fillRounded(shapes, bounds.x, bounds.y, bounds.width, bounds.height, radius);
    }

    /** Three rectangles and four quarter circles that do not overlap, so alpha stays even. */
    public static void fillRounded(ShapeRenderer shapes, float x, float y, float width, float height, float radius) {
        if (width <= 0f || height <= 0f) {
            return;
        }
        // Clamps to the range from 0 to half the shorter side: width 40, height 10 and radius 8
        // give r = 5, and a negative radius gives 0.
        float r = Math.max(0f, Math.min(radius, Math.min(width, height) * 0.5f));
        // The centre strip spans the full height; with r = 0 it covers the whole rectangle and the
        // side strips have zero width.
        shapes.rect(x + r, y, width - 2f * r, height);
        // The side strips leave out the corner squares, which the arcs fill.
        shapes.rect(x, y + r, r, height - 2f * r);
        shapes.rect(x + width - r, y + r, r, height - 2f * r);
        // Skipped at r = 0, where the centre strip already covers the corners.
        if (r > 0f) {
            // Angles run counterclockwise from the positive x axis, so 180 to 270 is the
            // bottom-left corner, followed by bottom-right, top-right and top-left.
            shapes.arc(x + r, y + r, r, 180f, 90f, CORNER_SEGMENTS);
            shapes.arc(x + width - r, y + r, r, 270f, 90f, CORNER_SEGMENTS);
            shapes.arc(x + width - r, y + height - r, r, 0f, 90f, CORNER_SEGMENTS);
            shapes.arc(x + r, y + height - r, r, 90f, 90f, CORNER_SEGMENTS);
        }
    }

    public static void fillRoundedAt(ShapeRenderer shapes, float x, float y, float width, float height, float radius) {
        fillRounded(shapes, x, y, width, height, radius);
    }

    public static void fillRoundedRect(ShapeRenderer shapes, Rectangle bounds, float radius) {
        fillRounded(shapes, bounds, radius);
    }

    public static void fillRoundedRect(ShapeRenderer shapes, float x, float y, float width, float height, float radius) {
        fillRounded(shapes, x, y, width, height, radius);
    }

    /** Four sides and corners made of line segments (a Line-pass arc would also draw its radii). */
    public static void strokeRounded(ShapeRenderer shapes, Rectangle bounds, float radius) {
        float x = bounds.x, y = bounds.y, width = bounds.width, height = bounds.height;
        if (width <= 0f || height <= 0f) {
            return;
        }
        float r = Math.max(0f, Math.min(radius, Math.min(width, height) * 0.5f));
        // Each straight edge stops r short of both corners; corner() draws the gap.
        shapes.line(x + r, y, x + width - r, y);
        shapes.line(x + width, y + r, x + width, y + height - r);
        shapes.line(x + width - r, y + height, x + r, y + height);
        shapes.line(x, y + height - r, x, y + r);
        // Start angles match the fill arcs, so each corner begins and ends at the ends of the
        // neighbouring edges.
        corner(shapes, x + r, y + r, r, 180f);
        corner(shapes, x + width - r, y + r, r, 270f);
        corner(shapes, x + width - r, y + height - r, r, 0f);
        corner(shapes, x + r, y + height - r, r, 90f);
    }

    public static void outlineRounded(ShapeRenderer shapes, Rectangle bounds, float radius) {
        strokeRounded(shapes, bounds, radius);
    }

    public static void strokeRoundedRect(ShapeRenderer shapes, Rectangle bounds, float radius) {
        strokeRounded(shapes, bounds, radius);
    }

    private static void corner(ShapeRenderer shapes, float centerX, float centerY, float radius, float startDegrees) {
        // With radius 0 the edges already meet at the corner points.
        if (radius <= 0f) {
            return;
        }
        for (int i = 0; i < CORNER_SEGMENTS; i++) {
            // Each segment spans 90 / 6 = 15 degrees; for startDegrees 180, segment i = 0 runs
            // from 180 to 195 degrees.
            float startAngle = (startDegrees + 90f * i / CORNER_SEGMENTS) * MathUtils.degreesToRadians;
            float endAngle = (startDegrees + 90f * (i + 1) / CORNER_SEGMENTS) * MathUtils.degreesToRadians;
            shapes.line(centerX + radius * MathUtils.cos(startAngle), centerY + radius * MathUtils.sin(startAngle),
                    centerX + radius * MathUtils.cos(endAngle), centerY + radius * MathUtils.sin(endAngle));
        }
    }
}
