/*
 * Holds one palette of shared, mutable Color objects and three sets of values for it; setMode
 * writes the chosen set into those same objects instead of replacing them. Because the references
 * never change, code that keeps a Theme colour, or one of the aliases declared further down, sees
 * a mode switch the next time it draws, without reading the field again. The static initializer
 * applies the dark values once every palette field exists. The two colorFor methods map value
 * types and severities onto palette entries or onto new colours.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.Color;

public final class Theme {
    private Theme() {
    }

    /**
     * Each entry is created once and changed only through set in the apply methods; writing to one
     * from outside changes it for every reader until the next setMode.
     */
    public static final Color background = new Color();
    public static final Color panel = new Color();
    public static final Color canvas = new Color();
    public static final Color panelEdge = new Color();
    public static final Color shadow = new Color();
    public static final Color surface = new Color();
    public static final Color raised = new Color();
    public static final Color highlight = new Color();
    public static final Color border = new Color();
    public static final Color borderStrong = new Color();
    public static final Color textPrimary = new Color();
    public static final Color textBright = new Color();
    public static final Color textMuted = new Color();
    public static final Color textDim = new Color();
    public static final Color textSecondary = new Color();
    public static final Color success = new Color();
    public static final Color accent = new Color();
    public static final Color error = new Color();
    public static final Color warning = new Color();
    public static final Color scrollTrack = new Color();
    public static final Color scrollThumb = new Color();
    public static final Color separator = new Color();
    public static final Color control = new Color();
    public static final Color selectionBoxLine = new Color();
    public static final Color rowFill = new Color();
    public static final Color accentDim = new Color();
    public static final Color modalBackdrop = new Color();
    /**
     * Refers to the same object as accent, so a set call through either name changes both.
     */
    public static final Color accentStatic = accent;
    public static final Color selectionOverlay = new Color();
    public static final Color warningOverlay = new Color();
    public static final Color errorOverlay = new Color();
    public static final Color surfaceAlt = new Color();
    public static final Color surfaceAltRaised = new Color();
    public static final Color surfaceAltBorder = new Color();
    public static final Color disabledOverlay = new Color();
    public static final Color inputFill = new Color();
    public static final Color inputFillRaised = new Color();
    /*
     * Names the dialogs, menus and toolbar read; each is the same object as a palette entry, so it
     * follows setMode like accentStatic.
     */
    public static final Color header = surfaceAltRaised;
    public static final Color field = surfaceAlt;
    public static final Color sidebar = panel;
    public static final Color hover = rowFill;
    public static final Color disabled = disabledOverlay;
    public static final Color activeItem = selectionOverlay;
    public static final Color inputBackground = inputFillRaised;

    /**
     * Sets every palette entry, as applyNeutral and applyLight also do, so switching between any
     * two modes leaves no value behind from the previous one.
     */
    private static void applyDark() {
        background.set(0.002f, 0.003f, 0.004f, 1f);
        panel.set(0.004f, 0.005f, 0.006f, 1f);
        canvas.set(0f, 0f, 0f, 1f);
        panelEdge.set(0.026f, 0.029f, 0.031f, 1f);
        shadow.set(0f, 0f, 0f, 0.92f);
        surface.set(0.011f, 0.014f, 0.020f, 1f);
        raised.set(0.032f, 0.038f, 0.052f, 1f);
        highlight.set(0.000f, 0.000f, 0.000f, 1f);
        border.set(0.09f, 0.095f, 0.10f, 0.42f);
        borderStrong.set(0.20f, 0.21f, 0.22f, 0.68f);
        textPrimary.set(0.90f, 0.92f, 0.94f, 1f);
        textBright.set(0.98f, 0.99f, 1.00f, 1f);
        textMuted.set(0.66f, 0.70f, 0.62f, 1f);
        textDim.set(0.42f, 0.45f, 0.47f, 1f);
        textSecondary.set(0.55f, 0.57f, 0.60f, 1f);
        success.set(0.10f, 0.72f, 0.22f, 1f);
        accent.set(0.56f, 0.52f, 0.24f, 1f);
        error.set(1.00f, 0.05f, 0.04f, 1f);
        warning.set(1.00f, 0.95f, 0.06f, 1f);
        scrollTrack.set(0.004f, 0.004f, 0.004f, 1f);
        scrollThumb.set(0.004f, 0.004f, 0.004f, 1f);
        separator.set(0.13f, 0.14f, 0.15f, 1f);
        control.set(0.86f, 0.88f, 0.90f, 1f);
        selectionBoxLine.set(0f, 0f, 0f, 1f);
        rowFill.set(0.07f, 0.075f, 0.08f, 1f);
        accentDim.set(0.16f, 0.16f, 0.12f, 1f);
        modalBackdrop.set(0f, 0f, 0f, 0.96f);
        selectionOverlay.set(0.08f, 0.20f, 0.38f, 0.55f);
        warningOverlay.set(0.42f, 0.36f, 0.04f, 0.58f);
        errorOverlay.set(0.74f, 0.58f, 0.08f, 0.62f);
        surfaceAlt.set(0.018f, 0.022f, 0.031f, 1f);
        surfaceAltRaised.set(0.075f, 0.086f, 0.108f, 1f);
        surfaceAltBorder.set(0.15f, 0.19f, 0.24f, 1f);
        disabledOverlay.set(0f, 0f, 0f, 1f);
        inputFill.set(0.014f, 0.018f, 0.026f, 1f);
        inputFillRaised.set(0.034f, 0.04f, 0.052f, 1f);
    }

    /** Mittleres Grau mit reduziertem Kontrast. */
    private static void applyNeutral() {
        background.set(0.15f, 0.16f, 0.17f, 1f);
        panel.set(0.12f, 0.13f, 0.14f, 1f);
        canvas.set(0.09f, 0.095f, 0.105f, 1f);
        panelEdge.set(0.18f, 0.19f, 0.205f, 1f);
        shadow.set(0f, 0f, 0f, 0.64f);
        surface.set(0.075f, 0.08f, 0.09f, 1f);
        raised.set(0.16f, 0.17f, 0.185f, 1f);
        highlight.set(0.105f, 0.112f, 0.12f, 1f);
        border.set(0.29f, 0.305f, 0.32f, 0.34f);
        borderStrong.set(0.42f, 0.44f, 0.46f, 0.48f);
        textPrimary.set(0.66f, 0.68f, 0.69f, 1f);
        textBright.set(0.90f, 0.92f, 0.93f, 1f);
        textMuted.set(0.68f, 0.70f, 0.70f, 1f);
        textDim.set(0.46f, 0.48f, 0.49f, 1f);
        textSecondary.set(0.54f, 0.58f, 0.62f, 1f);
        success.set(0.23f, 0.68f, 0.39f, 1f);
        accent.set(0.68f, 0.62f, 0.32f, 1f);
        error.set(1.00f, 0.24f, 0.22f, 1f);
        warning.set(0.98f, 0.78f, 0.18f, 1f);
        scrollTrack.set(0.075f, 0.08f, 0.088f, 1f);
        scrollThumb.set(0.10f, 0.108f, 0.118f, 1f);
        separator.set(0.22f, 0.235f, 0.25f, 1f);
        control.set(0.82f, 0.84f, 0.84f, 1f);
        selectionBoxLine.set(0.085f, 0.09f, 0.10f, 1f);
        rowFill.set(0.19f, 0.20f, 0.215f, 1f);
        accentDim.set(0.35f, 0.36f, 0.32f, 1f);
        modalBackdrop.set(0f, 0f, 0f, 0.82f);
        selectionOverlay.set(0.18f, 0.34f, 0.52f, 0.50f);
        warningOverlay.set(0.58f, 0.50f, 0.16f, 0.54f);
        errorOverlay.set(0.72f, 0.56f, 0.16f, 0.58f);
        surfaceAlt.set(0.105f, 0.112f, 0.125f, 1f);
        surfaceAltRaised.set(0.18f, 0.19f, 0.205f, 1f);
        surfaceAltBorder.set(0.26f, 0.29f, 0.32f, 1f);
        disabledOverlay.set(0f, 0f, 0f, 0.78f);
        inputFill.set(0.11f, 0.118f, 0.13f, 1f);
        inputFillRaised.set(0.13f, 0.14f, 0.155f, 1f);
    }

    /** Helles Farbschema mit weißen Flächen. */
    private static void applyLight() {
        background.set(0.91f, 0.92f, 0.94f, 1f);
        panel.set(0.86f, 0.88f, 0.91f, 1f);
        canvas.set(0.97f, 0.98f, 0.99f, 1f);
        panelEdge.set(0.82f, 0.85f, 0.89f, 1f);
        shadow.set(0.42f, 0.45f, 0.50f, 0.32f);
        surface.set(0.995f, 0.997f, 1.000f, 1f);
        raised.set(0.91f, 0.93f, 0.96f, 1f);
        highlight.set(0.98f, 0.985f, 0.99f, 1f);
        border.set(0.68f, 0.71f, 0.75f, 0.42f);
        borderStrong.set(0.48f, 0.52f, 0.58f, 0.52f);
        textPrimary.set(0.07f, 0.08f, 0.10f, 1f);
        textBright.set(0.03f, 0.04f, 0.055f, 1f);
        textMuted.set(0.28f, 0.31f, 0.34f, 1f);
        textDim.set(0.56f, 0.59f, 0.62f, 1f);
        textSecondary.set(0.38f, 0.41f, 0.46f, 1f);
        success.set(0.02f, 0.52f, 0.18f, 1f);
        accent.set(0.42f, 0.36f, 0.05f, 1f);
        error.set(0.90f, 0.02f, 0.02f, 1f);
        warning.set(0.80f, 0.57f, 0.02f, 1f);
        scrollTrack.set(0.995f, 0.995f, 0.995f, 1f);
        scrollThumb.set(0.995f, 0.995f, 0.995f, 1f);
        separator.set(0.83f, 0.85f, 0.88f, 1f);
        control.set(0.16f, 0.17f, 0.18f, 1f);
        selectionBoxLine.set(0.985f, 0.99f, 1.000f, 1f);
        rowFill.set(0.88f, 0.90f, 0.93f, 1f);
        accentDim.set(0.54f, 0.55f, 0.49f, 1f);
        // Here the backdrop has alpha 1, while the dark and neutral values use 0.96 and 0.82.
        modalBackdrop.set(0.66f, 0.69f, 0.74f, 1f);
        selectionOverlay.set(0.10f, 0.28f, 0.50f, 0.45f);
        warningOverlay.set(0.55f, 0.46f, 0.04f, 0.46f);
        errorOverlay.set(0.70f, 0.48f, 0.02f, 0.58f);
        surfaceAlt.set(0.96f, 0.97f, 0.985f, 1f);
        surfaceAltRaised.set(0.82f, 0.85f, 0.89f, 1f);
        surfaceAltBorder.set(0.74f, 0.79f, 0.85f, 1f);
        disabledOverlay.set(0.68f, 0.71f, 0.76f, 1f);
        inputFill.set(0.98f, 0.985f, 0.99f, 1f);
        inputFillRaised.set(0.93f, 0.945f, 0.965f, 1f);
    }

    /**
     * Throws NullPointerException for a null type, as a switch on an enum does.
     */
    public static Color colorFor(ValueType type) {
        return switch (type) {
            // A copy of textBright taken at call time, so unlike the shared entries it keeps its
            // value after a later setMode.
            case ANY -> new Color(textBright);
            // The listed types get fixed colours that are the same in every mode, and each call
            // returns a new object the caller may change freely.
            case STRING -> new Color(0.18f, 0.46f, 1f, 1f);
            case NUMBER -> new Color(0.10f, 0.72f, 0.22f, 1f);
            case DECIMAL -> new Color(1f, 0.72f, 0.14f, 1f);
            case BOOLEAN -> new Color(0.92f, 0.16f, 0.36f, 1f);
            case DATE -> new Color(0.58f, 0.36f, 0.96f, 1f);
            case DATETIME -> new Color(0.86f, 0.34f, 0.90f, 1f);
            case FILE -> new Color(0.18f, 0.82f, 0.76f, 1f);
            case DIR -> new Color(0.12f, 0.62f, 0.92f, 1f);
            case LIST -> new Color(0.78f, 0.84f, 0.92f, 1f);
            case MAP -> new Color(0.58f, 0.66f, 0.76f, 1f);
            case COLOR -> new Color(1f, 0.38f, 0.14f, 1f);
            case SQL_CONNECTOR -> new Color(0.08f, 0.74f, 0.66f, 1f);
            // The fallback returns the shared textMuted object itself, so it follows the mode, and
            // changing it would change the palette.
            default -> textMuted;
        };
    }

    /**
     * Returns shared palette objects: ERROR and EXCEPTION both map to error, and any severity not
     * listed falls back to textMuted.
     */
    public static Color colorFor(Severity severity) {
        return switch (severity) {
            case ERROR, EXCEPTION -> error;
            case WARNING -> warning;
            case SUCCESS -> success;
            default -> textMuted;
        };
    }

    /**
     * Stays in step with the palette because setMode is the only code that writes it.
     */
    private static ThemeMode mode = ThemeMode.DARK;

    static {
        // Runs after every palette field and alias above is initialised, because Java runs static
        // initialisers in textual order; above those declarations, the apply methods would reach
        // null fields.
        setMode(ThemeMode.DARK);
    }

    public static ThemeMode getMode() {
        return mode;
    }

    /**
     * Reads only the stored mode; after setMode(null) the mode is DARK, so this and isNeutral both
     * return false.
     */
    public static boolean isLight() {
        return mode == ThemeMode.LIGHT;
    }

    public static boolean isNeutral() {
        return mode == ThemeMode.NEUTRAL;
    }

    /**
     * A null mode becomes DARK, and any mode other than LIGHT or NEUTRAL gets the dark values; the
     * mode is stored before the palette is rewritten.
     */
    public static void setMode(ThemeMode theme) {
        mode = theme == null ? ThemeMode.DARK : theme;
        if (mode == ThemeMode.LIGHT) {
            applyLight();
        } else if (mode == ThemeMode.NEUTRAL) {
            applyNeutral();
        } else {
            applyDark();
        }
    }
}
