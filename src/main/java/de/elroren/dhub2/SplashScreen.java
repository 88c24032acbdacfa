/*
 * Draws a startup splash on a black screen: a logo scaled to fit the window and centred, a tagline
 * and a status line below it, and a footer line near the bottom. The display timer starts on the
 * first render call, so isExpired stays false until the splash has really been drawn and turns
 * true three seconds after that. The caller supplies and owns the batch and font, and render puts
 * their colours back when it is done. dispose frees only the logo texture.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * The editor's startup splash: draws the branding image with a tagline, a status line and a link,
 * and reports once its minimum display time has passed since the first frame.
 */
public final class SplashScreen implements Disposable {
    /**
     * Three seconds in nanoseconds, counted from the first render rather than from construction.
     */
    private static final long showDurationNanos = 3_000_000_000L;
    private static final Color titleColor = Color.valueOf("f3f6f6");
    private static final Color statusColor = Color.valueOf("adb6ba");
    private static final Color linkColor = Color.valueOf("72dedc");

    private final Texture logo = new Texture(Gdx.files.internal("branding/dhub-startup.png"));
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * Zero means render has not run yet, which is what isStarted checks.
     */
    private long startTime;

    public SplashScreen() {
        logo.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    public boolean isStarted() {
        return startTime != 0L;
    }

    public boolean isExpired() {
        return isStarted() && TimeUtils.nanoTime() - startTime >= showDurationNanos;
    }

    public void render(SpriteBatch batch, BitmapFont font, int width, int height, boolean failed) {
        // Only the first frame sets the start time, so later frames do not restart the countdown.
        if (!isStarted()) {
            startTime = TimeUtils.nanoTime();
        }

        ScreenUtils.clear(Color.BLACK);

        // Width is capped at 640, kept at least 1, leaves 24 pixels on each side, and is at most
        // 1.5 times the height minus 160 reserved for text. At 1280x720 this gives min(640, 1232,
        // 840) = 640; at 800x400 it gives min(640, 752, 360) = 360.
        float logoWidth = Math.max(1f, Math.min(640f, Math.min(width - 48f, (height - 160f) * 1.5f)));
        float logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
        // Centres the logo vertically, then raises it 32 pixels to leave room for the two text
        // lines drawn just below it.
        float logoY = (height - logoHeight) / 2f + 32f;

        // Copies are taken because the setColor calls below change the font and batch colours in
        // place.
        Color savedFontColor = new Color(font.getColor());
        Color savedBatchColor = new Color(batch.getColor());
        // A white batch colour draws the logo with no tint.
        batch.setColor(Color.WHITE);
        batch.begin();
        batch.draw(logo, (width - logoWidth) / 2f, logoY, logoWidth, logoHeight);
        drawText(batch, font, "Your logic. Your connections.", width, logoY - 4f, titleColor);
        drawText(batch, font, failed ? "Unable to start the editor. See the application log." : "Starting editor...",
                width, logoY - 34f, statusColor);
        drawText(batch, font, "editor.example", width, 32f, linkColor);
        batch.end();
        batch.setColor(savedBatchColor);
        font.setColor(savedFontColor);
    }

    private void drawText(SpriteBatch batch, BitmapFont font, String text, float width, float y, Color color) {
        font.setColor(color);
        // Wraps and centres the text inside the window width less 32, and drawing at x = 16 leaves
        // 16 pixels on each side.
        layout.setText(font, text, color, Math.max(1f, width - 32f), Align.center, true);
        font.draw(batch, layout, 16f, y);
    }

    @Override
    public void dispose() {
        logo.dispose();
    }
}
