/*
 * Measures frames and, when enough of them run slow, shows a timed overlay listing per-phase
 * durations. Each frame the caller runs beginFrame, then startSample/endSample pairs, then
 * finishFrame, then draw, in that order. recordFrame counts slow frames in windows of eight, and
 * the third slow frame in a window keeps the panel visible for eight seconds; each further slow
 * frame in that window restarts the eight seconds. Samples are timed only while the panel is
 * visible, so the frame that triggers it has no rows and shows "Collecting samples...". A paused
 * frame hides the panel and resets the counters.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Automatic frame profiler.
 * It is usually hidden. If frames exceed the 28ms budget multiple times in a
 * short window, it becomes visible for a short time and lists the current frame
 * sections from slowest to fastest.
 */
public class FrameProfiler
{
    /**
     * A frame whose delta reaches 28 ms counts as dropped; a delta of 0.03 s becomes 30,000,000 ns
     * and counts.
     */
    private static final long SLOW_FRAME_NANOS = 28_000_000L;
    private static final long HOLD_NANOS = 8_000_000_000L;
    private static final int MAX_ROWS = 8;
    private static final int DROP_THRESHOLD = 3;
    private static final int MAX_WINDOW = 8;
    private static final float PANEL_WIDTH = 390f;
    private static final float ROW_HEIGHT = 15f;

    /**
     * Immutable label and duration pair for one measured phase.
     */
    private static class Sample
    {
        private final String label;
        private final long durationNanos;

        private Sample(String label, long durationNanos)
        {
            this.label = label;
            this.durationNanos = durationNanos;
        }

        private String getLabel()
        {
            return label;
        }

        private long getDurationNanos()
        {
            return durationNanos;
        }
    }

    private final List<Sample> samples = new ArrayList<Sample>();
    /**
     * A copy of samples taken in finishFrame and sorted slowest first, so draw keeps showing the
     * last visible frame's rows after beginFrame clears samples.
     */
    private final List<Sample> sortedSamples = new ArrayList<Sample>();
    /**
     * System.nanoTime deadline until which the panel shows; beginFrame sets it to 0 while paused.
     */
    private long visibleUntil;
    private long frameNanos;
    private long frameStartNanos;
    private long lastFrameNanos;
    private long loopNanos;
    private long dhubNanos;
    private long externalNanos;
    private int windowFrames;
    private int droppedFrames;
    private boolean paused;
    private String summary = "";

    public void beginFrame(float deltaSeconds, boolean paused)
    {
        this.paused = paused;
        // Negative deltas are clamped to 0 so they never count as slow.
        this.frameNanos = Math.max(0L, (long)(deltaSeconds * 1000000000f));
        this.frameStartNanos = System.nanoTime();
        samples.clear();
        if (paused)
        {
            visibleUntil = 0L;
            windowFrames = 0;
            droppedFrames = 0;
        }
    }

    public long startSample(String label)
    {
        // Returning 0 while hidden turns the matching endSample into a no-op, so ordinary frames
        // do no timing work.
        return isVisible() ? System.nanoTime() : 0L;
    }

    public void endSample(String label, long startNanos)
    {
        // Visibility is checked again because the panel may expire between start and end; a start
        // of 0 means timing was skipped.
        if (!isVisible() || startNanos == 0L)
        {
            return;
        }

        samples.add(new Sample(label, Math.max(0L, System.nanoTime() - startNanos)));
    }

    public void finishFrame()
    {
        long now = System.nanoTime();
        long cpuFrameNanos = Math.max(0L, now - frameStartNanos);
        // Paused frames are not counted, so a pause can neither trigger nor extend the panel.
        if (!paused && recordFrame(frameNanos))
        {
            visibleUntil = now + HOLD_NANOS;
        }

        // The summary fields are refreshed only while the panel is visible; when it is hidden they
        // keep the last shown values.
        if (isVisible())
        {
            lastFrameNanos = frameNanos;
            loopNanos = cpuFrameNanos;
            sortedSamples.clear();
            sortedSamples.addAll(samples);
            sortedSamples.sort(Comparator.comparingLong(Sample::getDurationNanos).reversed());
            dhubNanos = sumNanos(samples);
            // External time is the delta minus all measured phases, e.g. a 40 ms delta with 12 ms
            // of samples gives 28 ms; it is clamped at 0 when samples exceed the delta.
            externalNanos = Math.max(0L, lastFrameNanos - dhubNanos);
            summary = "Idle frame drops: " + droppedFrames + "/" + MAX_WINDOW
                    + " | last: " + formatMs(lastFrameNanos) + " ms"
                    + externalNote();
        }
    }

    public boolean isVisible()
    {
        return !paused && System.nanoTime() < visibleUntil;
    }

    public void draw(ShapeRenderer shapes, SpriteBatch batch, BitmapFont font)
    {
        if (!isVisible())
        {
            return;
        }

        Rectangle panel = panelBounds();
        // Drawn in this order: a dark shadow offset 5 px right and down, the panel body, a 5 px
        // accent strip along the top, then an outline.
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(0f, 0f, 0f, 0.90f);
        shapes.rect(panel.x + 5f, panel.y - 5f, panel.width, panel.height);
        shapes.setColor(0.012f, 0.016f, 0.024f, 0.98f);
        shapes.rect(panel.x, panel.y, panel.width, panel.height);
        shapes.setColor(Theme.accent);
        shapes.rect(panel.x, panel.y + panel.height - 5f, panel.width, 5f);
        shapes.end();
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(Theme.textPrimary);
        shapes.rect(panel.x, panel.y, panel.width, panel.height);
        shapes.end();

        batch.begin();
        float lineY = panel.y + panel.height - 16f;
        float left = panel.x + 12f;
        TextRenderer.drawText(batch, font, "Profiler (auto)", left, lineY, Theme.textBright);
        TextRenderer.drawTextRight(batch, font, "FPS " + Gdx.graphics.getFramesPerSecond(),
            panel.x + panel.width - 12f, lineY, Theme.textMuted);
        lineY -= 20f;
        TextRenderer.drawText(batch, font, summary, left, lineY, Theme.warning);
        lineY -= 18f;
        TextRenderer.drawText(batch, font, "Delta " + formatMs(lastFrameNanos)
            + " ms | DHub " + formatMs(dhubNanos) + " ms | External "
            + formatMs(externalNanos) + " ms",
            left, lineY, Theme.textMuted);
        lineY -= 16f;
        TextRenderer.drawText(batch, font, "Measured render loop " + formatMs(loopNanos)
            + " ms", left, lineY, Theme.textMuted);
        lineY -= 19f;

        if (sortedSamples.isEmpty())
        {
            TextRenderer.drawText(batch, font, "Collecting samples...", left, lineY, Theme.textMuted);
        }
        else
        {
            // Only the slowest MAX_ROWS phases are listed.
            int count = Math.min(MAX_ROWS, sortedSamples.size());
            for (int i = 0; i < count; i++)
            {
                Sample sample = sortedSamples.get(i);
                TextRenderer.drawText(batch, font, sample.getLabel(), left, lineY, Theme.textMuted);
                TextRenderer.drawTextRight(batch, font, formatMs(sample.getDurationNanos()) + " ms",
                    panel.x + panel.width - 12f, lineY, Theme.textBright);
                lineY -= ROW_HEIGHT;
            }
        }
        batch.end();
    }

    private long sumNanos(List<Sample> samples)
    {
        long total = 0L;
        for (Sample sample : samples)
        {
            total += sample.getDurationNanos();
        }
        return total;
    }

    /** Adds a note when the frame loop spent time outside recorded DHub sections. */
    private String externalNote()
    {
        // Example: a 40 ms delta with 5 ms measured leaves 35 ms external, more than four times 5
        // ms, so the note is added; with 10 ms measured, 30 ms is within 40 ms and no note is
        // added.
        if (lastFrameNanos >= SLOW_FRAME_NANOS && externalNanos >= 20_000_000L)
        {
            if (dhubNanos > 0L && externalNanos <= dhubNanos * 4L)
            {
                return "";
            }
            return " | mostly external/wait";
        }
        return "";
    }

    private boolean recordFrame(long frameNanos)
    {
        boolean drop = frameNanos >= SLOW_FRAME_NANOS;
        windowFrames++;
        if (drop)
        {
            droppedFrames++;
        }
        // Past eight frames a new window starts holding only this frame; a slow ninth frame resets
        // both counters to 1, a normal one resets them to 0.
        if (windowFrames > MAX_WINDOW)
        {
            windowFrames = drop ? 1 : 0;
            droppedFrames = drop ? 1 : 0;
        }
        // The panel is triggered only by a slow frame itself, once its window holds at least three
        // slow frames.
        return drop && droppedFrames >= DROP_THRESHOLD;
    }

    private Rectangle panelBounds()
    {
        // A fixed 104 px header plus 15 px per row, with at least one row for the placeholder;
        // four samples give 104 + 60 = 164.
        float height = 85f + 19f + Math.max(1, Math.min(MAX_ROWS, sortedSamples.size()))
                * ROW_HEIGHT;
        float x = Gdx.graphics.getWidth() - PANEL_WIDTH - 16f;
        float y = Gdx.graphics.getHeight() - height - 48f;
        // Placed 16 px from the right edge and 48 px below the top, but never closer than 8 px to
        // the left or bottom edge.
        return new Rectangle(Math.max(8f, x), Math.max(8f, y), PANEL_WIDTH, height);
    }

    private String formatMs(long nanos)
    {
        return String.format("%.2f", nanos / 1000000d);
    }

}
