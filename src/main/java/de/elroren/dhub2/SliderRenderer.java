/*
 * drawFill and drawOutline take the same arguments and place the knob through knobX, so a Filled
 * pass followed by a Line pass draws one slider. valueAt does the reverse and turns an x position
 * into a value between min and max. hitTest tells whether a point lies on the slider.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

/**
 * A horizontal slider on a thin track: the part up to the value is filled and a knob marks it.
 */
public final class SliderRenderer {
    private static final float KNOB_RADIUS = 6f;
    /** The track is only a few pixels high, so a hit may lie this far above or below it. */
    private static final float HIT_SLOP = 12f;

    private SliderRenderer() {
    }

    public static void drawFill(ShapeRenderer shapes, Rectangle track, float value, float min, float max, boolean hovered) {
        if (track.width <= 0f) {
            return;
        }
        // The filled part ends at the knob centre, so at the minimum it has zero width.
        float knobX = knobX(track, value, min, max);
        shapes.setColor(Theme.surface);
        shapes.rect(track.x, track.y, track.width, track.height);
        shapes.setColor(Theme.accent);
        shapes.rect(track.x, track.y, knobX - track.x, track.height);
        shapes.setColor(hovered ? Theme.textBright : Theme.control);
        shapes.circle(knobX, track.y + track.height * 0.5f, KNOB_RADIUS, 16);
    }

    public static void drawOutline(ShapeRenderer shapes, Rectangle track, float value, float min, float max, boolean hovered) {
        if (track.width <= 0f) {
            return;
        }
        shapes.setColor(hovered ? Theme.accent : Theme.borderStrong);
        shapes.rect(track.x, track.y, track.width, track.height);
        shapes.circle(knobX(track, value, min, max), track.y + track.height * 0.5f, KNOB_RADIUS, 16);
    }

    public static boolean hitTest(Rectangle track, float x, float y) {
        float centerY = track.y + track.height * 0.5f;
        // Reaches one knob radius past each end, so a knob resting at min or max can still be hit;
        // vertically it takes points within HIT_SLOP of the centre line.
        return track.width > 0f && x >= track.x - KNOB_RADIUS && x <= track.x + track.width + KNOB_RADIUS
                && Math.abs(y - centerY) <= HIT_SLOP;
    }

    public static float valueAt(Rectangle track, float x, float min, float max) {
        if (track.width <= 0f) {
            return min;
        }
        // Clamped share of the track: with x 100, width 200, min 0 and max 10, a pointer at x 150
        // gives 0 + 0.25 * 10 = 2.5; any point left of the track gives min.
        return min + MathUtils.clamp((x - track.x) / track.width, 0f, 1f) * (max - min);
    }

    private static float knobX(Rectangle track, float value, float min, float max) {
        // When max is not above min, the knob stays at the left end instead of dividing by zero or
        // by a negative range.
        float share = max > min ? MathUtils.clamp((value - min) / (max - min), 0f, 1f) : 0f;
        return track.x + share * track.width;
    }
}
