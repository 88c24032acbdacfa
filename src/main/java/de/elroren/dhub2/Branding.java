/*
 * Holds static branding values and helpers shared by the UI: the website label and address, the
 * logo path and the tagline. It also picks a link colour from hover state and theme brightness,
 * builds a version string from the package manifest, and opens the website, sending any failure to
 * ErrorReporter. The private constructor prevents instances.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

public final class Branding {
    public static final String WEBSITE_LABEL = "dhub.example/dhub";
    public static final String WEBSITE_URL = "https://www.dhub.example/dhub/";
    public static final String STARTUP_LOGO_PATH = "branding/dhub-startup.png";
    public static final String TAGLINE = "Your logic. Your connections.";

    private static final Color ACCENT_LIGHT = Color.valueOf("72dedc");
    private static final Color ACCENT_DARK = Color.valueOf("006d70");

    private Branding() {}

    public static Color linkColor(boolean hovered) {

        // Unhovered links use the muted text colour; hovered links use the dark accent on light
        // themes and the light accent otherwise.
        if (!hovered) { return Theme.textMuted; }

        return Theme.isLight() ? ACCENT_DARK : ACCENT_LIGHT;
    }

    public static void drawWebsiteLink(SpriteBatch batch, BitmapFont font, Rectangle area, boolean hovered) {
        TextRenderer.drawCentered(batch, font, WEBSITE_LABEL,
            area.x + area.width * 0.5f, area.y + area.height * 0.5f, linkColor(hovered));
    }

    public static String versionText() {
        // getImplementationVersion reads the manifest's Implementation-Version, which is null when
        // the classes do not come from a packaged JAR carrying that attribute.
        String packaged = Branding.class.getPackage().getImplementationVersion();
        return packaged == null || packaged.isBlank() ? "Development build" : "Version " + packaged;
    }

    public static void openWebsite() {
        try {
            // A false result is turned into an exception so that it and any runtime failure from
            // openURI reach the same error report.
            if (!Gdx.net.openURI(WEBSITE_URL)) {
                throw new IllegalStateException("Could not open " + WEBSITE_URL + " in the default browser.");
            }
        } catch (RuntimeException error) {
            ErrorReporter.reportException("DHub website", error);
        }
    }
}
