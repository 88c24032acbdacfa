package de.elroren.dhub2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Text drawing into an active SpriteBatch. The y given is the top of the text, as BitmapFont.draw
 * takes it; the font colour is restored after each call.
 */
public final class TextRenderer {
    private static final GlyphLayout layout = new GlyphLayout();

    private TextRenderer() {
    }

    /** Left-aligned; line breaks start new lines. Null or empty text draws nothing. */
    public static void draw(SpriteBatch batch, BitmapFont font, String text, float x, float y, Color color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Color saved = new Color(font.getColor());
        font.setColor(color);
        font.draw(batch, text, x, y);
        font.setColor(saved);
    }

    public static void drawText(SpriteBatch batch, BitmapFont font, String text, float x, float y, Color color) {
        draw(batch, font, text, x, y, color);
    }

    /** Centres the text box on (centerX, centerY). */
    public static void drawCentered(SpriteBatch batch, BitmapFont font, String text, float centerX, float centerY, Color color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        layout.setText(font, text);
        draw(batch, font, text, Math.round(centerX - layout.width * 0.5f), Math.round(centerY + font.getCapHeight() * 0.5f), color);
    }

    public static void drawCenteredText(SpriteBatch batch, BitmapFont font, String text, float centerX, float centerY, Color color) {
        drawCentered(batch, font, text, centerX, centerY, color);
    }

    /** The text ends at rightX. */
    public static void drawTextRight(SpriteBatch batch, BitmapFont font, String text, float rightX, float y, Color color) {
        draw(batch, font, text, rightX - measureWidth(font, text), y, color);
    }

    public static float measureWidth(BitmapFont font, String text) {
        if (text == null || text.isEmpty()) {
            return 0f;
        }
        layout.setText(font, text);
        return layout.width;
    }

    /** The text itself when it fits, else as much as fits followed by an ellipsis. */
    public static String fitToWidth(BitmapFont font, String text, float maxWidth) {
        if (text == null || measureWidth(font, text) <= maxWidth) {
            return text;
        }
        String ellipsis = font.getData().getGlyph('\u2026') != null ? "\u2026" : "...";
        int end = text.length();
        while (end > 0 && measureWidth(font, text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    public static String fitText(BitmapFont font, String text, float maxWidth) {
        return fitToWidth(font, text, maxWidth);
    }

    /** Greedy word wrap; the lines are joined with line breaks. */
    public static String wrapText(BitmapFont font, String text, float maxWidth) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        String line = "";
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && measureWidth(font, candidate) > maxWidth) {
                result.append(line).append('\n');
                line = word;
            } else {
                line = candidate;
            }
        }
        return result.append(line).toString();
    }
}
