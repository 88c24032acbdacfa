/*
 * Static helpers draw a checkbox over three passes: a rounded fill whose colour shows the checked
 * state, an outline coloured by hover first and then by the checked state, and a centred mark
 * drawn as text through a SpriteBatch. The fill and the outline share one corner radius so they
 * line up.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/** A square checkbox: fill, outline and the check mark, one method per pass. */
public final class CheckboxRenderer {
    private static final float CORNER_RADIUS = 2f;

    private CheckboxRenderer() {
    }

    public static void drawFill(ShapeRenderer shapes, Rectangle box, boolean checked) {
        shapes.setColor(checked ? Theme.accent : Theme.surface);
        RoundedShapes.fillRounded(shapes, box, CORNER_RADIUS);
    }

    public static void drawOutline(ShapeRenderer shapes, Rectangle box, boolean checked, boolean hovered) {
        // Hover wins over checked, so a hovered box gets textBright either way; an unhovered
        // checked box gets accent, otherwise borderStrong.
        shapes.setColor(hovered ? Theme.textBright : checked ? Theme.accent : Theme.borderStrong);
        RoundedShapes.strokeRounded(shapes, box, CORNER_RADIUS);
    }

    /** The mark is U+2713 where the font has it, else "x". */
    public static void drawCheckMark(SpriteBatch batch, BitmapFont font, Rectangle box, boolean checked) {
        // An unchecked box draws nothing in the text pass.
        if (checked) {
            String mark = font.getData().getGlyph('\u2713') != null ? "\u2713" : "x";
            // The mark is centred on the box's middle; a box at x 10 with width 16 centres it at x
            // 18.
            TextRenderer.drawCentered(batch, font, mark, box.x + box.width * 0.5f, box.y + box.height * 0.5f, Theme.textBright);
        }
    }
}
