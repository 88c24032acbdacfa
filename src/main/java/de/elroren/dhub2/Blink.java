package de.elroren.dhub2;

import com.badlogic.gdx.graphics.Color;

/**
 * Blinkmechanismus für Markierungen. Ein Deadline-Zeitstempel steht für ein Blinkfenster;
 * {@link #select(long, Color)} liefert innerhalb des Fensters im Takt abwechselnd {@link Theme#error} und die
 * Ursprungsfarbe, außerhalb des Fensters immer die Ursprungsfarbe.
 */
public final class Blink {
    /**
     * The window and the phase length are both in System.nanoTime units, so deadlines must come
     * from blinkDeadline or from the same clock.
     */
    private static final long blinkWindowNanos = 700_000_000L;  // ~0,7 Sekunden Blinkfenster
    private static final long blinkPeriodNanos = 110_000_000L;  // Halbe Periode des Rot/Originalfarbe-Wechsels

    private Blink() {
    }

    /** Neue Blink-Deadline: jetzt plus Blinkfenster; übergibt man sie als {@code blinkUntil}, blinkt die Markierung genau diese Zeit lang. */
    public static long blinkDeadline() {
        return System.nanoTime() + blinkWindowNanos;
    }

    /** Farbe für das aktuelle Blink-Fenster ({@link Theme#error} im Blinktakt, sonst die Originalfarbe). */
    public static Color select(long blinkUntil, Color originalColor) {
        return isBlinkOn(blinkUntil) ? Theme.error : originalColor;
    }

    private static boolean isBlinkOn(long blinkUntil) {
        long now = System.nanoTime();
        // The colour toggles every 110 ms, so a 700 ms window shows about six or seven phases. The
        // phases follow absolute time, not the start of the window.
        return now < blinkUntil && now / blinkPeriodNanos % 2 == 0;
    }
}
