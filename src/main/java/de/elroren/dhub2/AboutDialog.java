/*
 * Draws an About panel inside a caller-supplied window rectangle and handles clicks on it. Drawing
 * happens in three passes per frame: renderButtons for filled shapes, drawLinkUnderline for line
 * shapes, then draw for the sprite batch. renderButtons must run first, because it stores the link
 * hover state that the other two passes read. The logo texture is created lazily by loadLogo and
 * must exist before draw, and a click on Back disposes it. All layout is recomputed from the
 * window rectangle on each call, so resizing needs no extra bookkeeping.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

/**
 * The "About DHub" panel showing the logo, tagline, version and website link.
 */
final class AboutDialog {
    /**
     * Owned GPU texture; null until loadLogo runs and again after disposeLogo.
     */
    private Texture logo;
    /**
     * Computed from the pointer in renderButtons and reused by the later passes of the same frame.
     */
    private boolean linkHovered;

    void loadLogo() {
        // Guard keeps repeated calls from allocating a second texture and leaking the first.
        if (logo == null) {
            logo = new Texture(Gdx.files.internal(Branding.STARTUP_LOGO_PATH));
            // Linear filtering smooths the image because it is drawn stretched to logoBounds
            // rather than at its native size.
            logo.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
    }

    boolean hasLogo() {
        return logo != null;
    }

    void disposeLogo() {
        if (logo != null) {
            logo.dispose();
            // Resetting to null lets hasLogo report false and lets a later loadLogo create a fresh
            // texture.
            logo = null;
        }
    }

    void handleClick(Rectangle window, float screenX, float screenY) {
        // Back releases the logo, the link opens the browser, and a click outside both areas does
        // nothing.
        if (backButtonBounds(window).contains(screenX, screenY)) {
            disposeLogo();
        } else if (linkBounds(window).contains(screenX, screenY)) {
            Branding.openWebsite();
        }
    }

    void renderButtons(ShapeRenderer shapes, Rectangle window, float pointerScreenX, float pointerScreenY) {
        this.linkHovered = linkBounds(window).contains(pointerScreenX, pointerScreenY);

        Rectangle logoBounds = logoBounds(window);
        shapes.setColor(Color.BLACK);
        // A black backing fills the logo area in the filled-shape pass, before the texture is
        // drawn over it.
        shapes.rect(logoBounds.x, logoBounds.y, logoBounds.width, logoBounds.height);

        ButtonRenderer.drawButtonFill(shapes, backButtonBounds(window), false,
            backButtonBounds(window).contains(pointerScreenX, pointerScreenY));
    }

    void drawLinkUnderline(ShapeRenderer shapes, Rectangle window, float pointerScreenX, float pointerScreenY) {
        ButtonRenderer.drawButtonBorder(shapes, backButtonBounds(window),
            backButtonBounds(window).contains(pointerScreenX, pointerScreenY));

        if (this.linkHovered) {
            Rectangle link = linkBounds(window);
            shapes.setColor(Branding.linkColor(true));
            // The underline is inset 34 px at each end of the 180 px link, so it is 112 px long,
            // and it sits 4 px above the link's bottom edge.
            shapes.line(link.x + 34f, link.y + 4f, link.x + link.width - 34f, link.y + 4f);
        }
    }

    void draw(SpriteBatch batch, BitmapFont font, Rectangle window) {
        TextRenderer.draw(batch, font, "About DHub", window.x + 14f, window.y + window.height - 12f,
            Theme.textBright);

        Rectangle logoBounds = logoBounds(window);
        // The batch tint is copied and then reset to white so the texture keeps its own colours;
        // restoring it afterwards leaves later draws unaffected.
        Color saved = new Color(batch.getColor());
        batch.setColor(Color.WHITE);
        // The logo is used without a null check, so loadLogo must have run beforehand.
        batch.draw(logo, logoBounds.x, logoBounds.y, logoBounds.width, logoBounds.height);
        batch.setColor(saved);

        TextRenderer.drawCentered(batch, font, Branding.TAGLINE,
            window.x + window.width * 0.5f, logoBounds.y - 20f, Theme.textBright);
        TextRenderer.drawCentered(batch, font, Branding.versionText(), window.x + window.width * 0.5f,
            logoBounds.y - 50f, Theme.textMuted);
        Branding.drawWebsiteLink(batch, font, linkBounds(window), this.linkHovered);

        Rectangle back = backButtonBounds(window);
        TextRenderer.drawCentered(batch, font, "Back", back.x + back.width * 0.5f, back.y + back.height * 0.5f, Theme.textBright);
    }

    private Rectangle logoBounds(Rectangle window) {
        // Width is capped at 480 and keeps 32 px of margin on each side, with a 3:2 aspect. A 600
        // px window gives min(480, 536) = 480 by 320, and a 400 px window gives 336 by 224.
        float logoWidth = Math.min(480f, window.width - 64f);
        float logoHeight = logoWidth * 2f / 3f;
        return new Rectangle(
            window.x + (window.width - logoWidth) * 0.5f,
            window.y + window.height - logoHeight - 56f,
            logoWidth,
            logoHeight
        );
    }

    private Rectangle linkBounds(Rectangle window) {
        Rectangle logoBounds = logoBounds(window);
        // A 180×28 box centred horizontally 96 px below the logo, under the tagline (20 px) and
        // the version line (50 px).
        return new Rectangle(window.x + window.width * 0.5f - 90f, logoBounds.y - 96f, 180f, 28f);
    }

    private Rectangle backButtonBounds(Rectangle window) {
        // Fixed at the bottom-left of the window, independent of the logo size.
        return new Rectangle(window.x + 20f, window.y + 6f, 80f, 24f);
    }
}
