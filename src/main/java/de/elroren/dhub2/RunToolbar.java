/*
 * Lays out, draws and hit-tests the toolbar of a flow-graph editor. layoutToolbar writes every
 * control rectangle from the toolbar area into fields that the draw passes and hit tests read.
 * Drawing is split by renderer: fills, outlines and label text, plus background, outline and text
 * passes for the tooltip, each of which rebuilds the tooltip from the mouse position. handleClick
 * acts on the FlowGraph directly for run and edit controls, while save, load, new, generate,
 * overview and options are only reported through the is...Hit methods for the caller to handle.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;

public class RunToolbar {
    private static final float buttonHeight = 24f;
    private static final float undoWidth = 52f;
    private static final float runWidth = 62f;
    private static final float resetRunWidth = 86f;
    private static final float clearAllWidth = 128f;
    private static final float tooltipHeight = 66f;
    private static final float saveAsWidth = 74f;
    /**
     * Space left of the slider reserved for the "Step interval" caption; layoutToolbar and
     * drawToolbarLabels both use it, so they stay aligned.
     */
    private static final float stepLabelOffset = 104f;
    /**
     * Gap right of the slider that holds the millisecond readout; the Undo group cannot start
     * inside it.
     */
    private static final float stepSliderGap = 58f;
    private static final float edgePadding = 16f;
    private static final float checkboxSize = 16f;
    private static final float animatedLabelWidth = 82f;
    /**
     * Slider range in seconds: the left end is 10 ms and the right end is 2000 ms.
     */
    private static final float minStepInterval = 0.01f;
    private static final float maxStepInterval = 2f;
    private static final float tooltipPadding = 12f;
    private static final float cornerRadius = 6f;

    /**
     * These rectangles are reused and overwritten by every layoutToolbar call, so they always hold
     * the last area laid out.
     */
    private final Rectangle undoBounds = new Rectangle();
    private final Rectangle redoBounds = new Rectangle();
    private final Rectangle stepBounds = new Rectangle();
    private final Rectangle resetRunBounds = new Rectangle();
    private final Rectangle runBounds = new Rectangle();
    private final Rectangle animatedCheckBounds = new Rectangle();
    private final Rectangle animatedLabelBounds = new Rectangle();
    private final Rectangle clearAllBounds = new Rectangle();
    private final Rectangle saveBounds = new Rectangle();
    private final Rectangle saveAsBounds = new Rectangle();
    private final Rectangle loadBounds = new Rectangle();
    private final Rectangle newBounds = new Rectangle();
    private final Rectangle generateBounds = new Rectangle();
    private final Rectangle overviewBounds = new Rectangle();
    private final Rectangle optionsBounds = new Rectangle();
    private final Rectangle stepIntervalBounds = new Rectangle();

    /**
     * Geometry and three text lines of a tooltip; a new one is built on every tooltip draw call
     * and is never stored.
     */
    private static class TooltipData {
        private final Rectangle bounds;
        private final String title;
        private final String shortcut;
        private final String description;

        private TooltipData(Rectangle bounds, String title, String shortcut, String description) {
            this.bounds = bounds;
            this.title = title;
            this.shortcut = shortcut;
            this.description = description;
        }
    }

    public void drawToolbar(ShapeRenderer shapes, Rectangle area, FlowGraph graph, boolean dirty,
                            float mouseX, float mouseY) {
        // Must run first in a frame: drawToolbarHover, drawToolbarLabels, handleClick and
        // isStepIntervalHit read the bounds without laying out again.
        layoutToolbar(area);

        shapes.setColor(Theme.canvas);
        shapes.rect(area.x, area.y, area.width, area.height);

        ButtonRenderer.drawFill(shapes, undoBounds, false, undoBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawFill(shapes, redoBounds, false, redoBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawFill(shapes, stepBounds, false, stepBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawFill(shapes, resetRunBounds, false, resetRunBounds.contains(mouseX, mouseY));
        // While running, the Run button is filled solid in the success colour with no hover state,
        // matching its "Stop" label.
        if (graph.isRunning()) {
            shapes.setColor(Theme.success);
            RoundedShapes.fillRounded(shapes, runBounds, cornerRadius);
        } else {
            ButtonRenderer.drawFill(shapes, runBounds, false, runBounds.contains(mouseX, mouseY));
        }
        CheckboxRenderer.drawFill(shapes, animatedCheckBounds, graph.isAnimated());
        ButtonRenderer.drawFill(shapes, clearAllBounds, false, clearAllBounds.contains(mouseX, mouseY));
        // With unsaved changes, the hover fill is replaced by a flat input-coloured fill, paired
        // with the warning outline and the "Save *" label in later passes.
        if (graph.hasUnsavedChanges()) {
            shapes.setColor(Theme.inputBackground);
            RoundedShapes.fillRounded(shapes, saveBounds, cornerRadius);
        } else {
            ButtonRenderer.drawFill(shapes, saveBounds, false, saveBounds.contains(mouseX, mouseY));
        }
        ButtonRenderer.drawFill(shapes, saveAsBounds, false, saveAsBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawFill(shapes, loadBounds, false, loadBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawFill(shapes, newBounds, false, newBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawFill(shapes, generateBounds, false, generateBounds.contains(mouseX, mouseY));
        // The Overview highlight follows the dirty flag passed in by the caller, not the graph's
        // unsaved state.
        if (dirty) {
            shapes.setColor(Theme.inputBackground);
            RoundedShapes.fillRounded(shapes, overviewBounds, cornerRadius);
        } else {
            ButtonRenderer.drawFill(shapes, overviewBounds, false, overviewBounds.contains(mouseX, mouseY));
        }
        ButtonRenderer.drawFill(shapes, optionsBounds, false, optionsBounds.contains(mouseX, mouseY));
        SliderRenderer.drawFill(shapes, stepIntervalBounds, graph.getStepInterval(), minStepInterval, maxStepInterval, isStepIntervalHit(mouseX, mouseY));
    }

    public void drawToolbarHover(ShapeRenderer shapes, Rectangle area, FlowGraph graph, float mouseX, float mouseY) {
        // Traces the toolbar rectangle in the text colour, then each control's outline. This pass
        // does no layout, so drawToolbar must already have run for the same area.
        shapes.setColor(Theme.textPrimary);
        shapes.rect(area.x, area.y, area.width, area.height);

        ButtonRenderer.drawOutline(shapes, undoBounds, undoBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, redoBounds, redoBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, stepBounds, stepBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, resetRunBounds, resetRunBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, runBounds, runBounds.contains(mouseX, mouseY));
        // Hover is tested against animatedLabelBounds, the wider area that also takes clicks, so
        // pointing at the caption also highlights the box.
        CheckboxRenderer.drawOutline(shapes, animatedCheckBounds, graph.isAnimated(), animatedLabelBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, clearAllBounds, clearAllBounds.contains(mouseX, mouseY));
        if (graph.hasUnsavedChanges()) {
            // The Save outline with unsaved changes is warning-coloured and turns accent-coloured
            // when hovered.
            shapes.setColor(saveBounds.contains(mouseX, mouseY) ? Theme.accent : Theme.warning);
            RoundedShapes.strokeRounded(shapes, saveBounds, cornerRadius);
        } else {
            ButtonRenderer.drawOutline(shapes, saveBounds, saveBounds.contains(mouseX, mouseY));
        }
        ButtonRenderer.drawOutline(shapes, saveAsBounds, saveAsBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, loadBounds, loadBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, newBounds, newBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, generateBounds, generateBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, overviewBounds, overviewBounds.contains(mouseX, mouseY));
        ButtonRenderer.drawOutline(shapes, optionsBounds, optionsBounds.contains(mouseX, mouseY));
        SliderRenderer.drawOutline(shapes, stepIntervalBounds, graph.getStepInterval(), minStepInterval, maxStepInterval, isStepIntervalHit(mouseX, mouseY));
    }

    public void drawToolbarLabels(SpriteBatch batch, BitmapFont font, Rectangle area, FlowGraph graph) {
        // Centred labels sit on the toolbar's vertical middle, and left-aligned texts are placed 5
        // units above it.
        float labelY = area.y + area.height * 0.5f;

        TextRenderer.drawCentered(batch, font, "Undo", undoBounds.x + undoBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Redo", redoBounds.x + redoBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Step", stepBounds.x + stepBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Reset Run", resetRunBounds.x + resetRunBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, graph.isRunning() ? "Stop" : "Run", runBounds.x + runBounds.width * 0.5f, labelY, Theme.textBright);
        CheckboxRenderer.drawCheckMark(batch, font, animatedCheckBounds, graph.isAnimated());
        TextRenderer.draw(batch, font, "Animated", animatedCheckBounds.x + animatedCheckBounds.width + 7f, labelY + 5f, Theme.textMuted);
        TextRenderer.drawCentered(batch, font, "Clear All Values", clearAllBounds.x + clearAllBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, graph.hasUnsavedChanges() ? "Save *" : "Save", saveBounds.x + saveBounds.width * 0.5f, labelY, graph.hasUnsavedChanges() ? Theme.warning : Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Save As", saveAsBounds.x + saveAsBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Load", loadBounds.x + loadBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "New", newBounds.x + newBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Generate", generateBounds.x + generateBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Overview", overviewBounds.x + overviewBounds.width * 0.5f, labelY, Theme.textBright);
        TextRenderer.drawCentered(batch, font, "Options", optionsBounds.x + optionsBounds.width * 0.5f, labelY, Theme.textBright);

        TextRenderer.draw(batch, font, "Step interval", stepIntervalBounds.x - stepLabelOffset, labelY + 5f, Theme.textMuted);
        // The readout appears only when the slider has width; 0.25 seconds prints as "250 ms". The
        // caption above is drawn even when the slider width is zero.
        if (stepIntervalBounds.width > 0f) {
            TextRenderer.draw(batch, font, String.format("%d ms", Math.round(graph.getStepInterval() * 1000f)), stepIntervalBounds.x + stepIntervalBounds.width + 14f, labelY + 5f, Theme.textBright);
        }
    }

    public void drawTooltipBackground(ShapeRenderer shapes, BitmapFont font, Rectangle area, FlowGraph graph, float mouseX, float mouseY) {
        // Only Run, Step and Reset Run have tooltips; elsewhere the result is null and nothing is
        // drawn.
        TooltipData tooltip = buildTooltip(font, area, graph, mouseX, mouseY);
        if (tooltip == null) {
            return;
        }

        shapes.setColor(Theme.sidebar);
        // A copy offset 5 right and 5 down is filled first in the sidebar colour as a drop shadow
        // behind the panel.
        RoundedShapes.fillRoundedAt(shapes, tooltip.bounds.x + 5f, tooltip.bounds.y - 5f, tooltip.bounds.width, tooltip.bounds.height, cornerRadius);

        shapes.setColor(Theme.panel);
        RoundedShapes.fillRounded(shapes, tooltip.bounds, cornerRadius);
    }

    public void drawTooltipOutline(ShapeRenderer shapes, BitmapFont font, Rectangle area, FlowGraph graph, float mouseX, float mouseY) {
        TooltipData tooltip = buildTooltip(font, area, graph, mouseX, mouseY);
        if (tooltip == null) {
            return;
        }

        shapes.setColor(Theme.accent);
        RoundedShapes.strokeRounded(shapes, tooltip.bounds, cornerRadius);
    }

    public void drawTooltipText(SpriteBatch batch, BitmapFont font, Rectangle area, FlowGraph graph, float mouseX, float mouseY) {
        TooltipData tooltip = buildTooltip(font, area, graph, mouseX, mouseY);
        if (tooltip == null) {
            return;
        }

        float textX = tooltip.bounds.x + tooltipPadding;
        // The first line sits 15 units below the top edge, and later lines step down 18 units
        // each: the title, then the shortcut in accent, then the muted description.
        float textY = tooltip.bounds.y + tooltip.bounds.height - 15f;
        TextRenderer.draw(batch, font, tooltip.title, textX, textY, Theme.textBright);
        TextRenderer.draw(batch, font, "Shortcut: " + tooltip.shortcut, textX, textY - 18f, Theme.accent);
        TextRenderer.draw(batch, font, tooltip.description, textX, textY - 36f, Theme.textMuted);
    }

    /**
     * Tests controls in a fixed order, and the first whose stored bounds contain the point wins.
     * Returns false otherwise, including for the buttons handled through the is...Hit methods.
     */
    public boolean handleClick(float mouseX, float mouseY, FlowGraph graph) {
        if (undoBounds.contains(mouseX, mouseY)) {
            graph.undo();
            return true;
        } else if (redoBounds.contains(mouseX, mouseY)) {
            graph.redo();
            return true;
        } else if (stepBounds.contains(mouseX, mouseY)) {
            graph.step();
            return true;
        } else if (resetRunBounds.contains(mouseX, mouseY)) {
            graph.resetRun();
            return true;
        } else if (runBounds.contains(mouseX, mouseY)) {
            graph.setRunning(!graph.isRunning());
            return true;
        } else if (animatedLabelBounds.contains(mouseX, mouseY)) {
            graph.toggleAnimated();
            return true;
        } else if (clearAllBounds.contains(mouseX, mouseY)) {
            graph.clearAllValues();
            return true;
        } else if (isStepIntervalHit(mouseX, mouseY)) {
            // A single click sets the interval to the clicked position on the slider.
            applyStepInterval(mouseX, graph);
            return true;
        }
        return false;
    }

    /**
     * Each is...Hit method lays out first, so it is correct for the given area even before any
     * drawing.
     */
    public boolean isSaveHit(Rectangle area, float x, float y) {
        layoutToolbar(area);
        return saveBounds.contains(x, y);
    }

    public boolean isLoadHit(Rectangle area, float x, float y) {
        layoutToolbar(area);
        return loadBounds.contains(x, y);
    }

    public boolean isSaveAsHit(Rectangle area, float x, float y) {
        layoutToolbar(area);
        return saveAsBounds.contains(x, y);
    }

    public boolean isNewHit(Rectangle area, float x, float y) {
        layoutToolbar(area);
        return newBounds.contains(x, y);
    }

    public boolean isGenerateHit(Rectangle area, float x, float y) {
        layoutToolbar(area);
        return generateBounds.contains(x, y);
    }

    public boolean isOverviewHit(Rectangle area, float x, float y) {
        layoutToolbar(area);
        return overviewBounds.contains(x, y);
    }

    public boolean isOptionsHit(Rectangle area, float x, float y) {
        layoutToolbar(area);
        return optionsBounds.contains(x, y);
    }

    /**
     * Unlike the other hit tests, this one does no layout and relies on the last area laid out.
     */
    public boolean isStepIntervalHit(float x, float y) {
        return SliderRenderer.hitTest(stepIntervalBounds, x, y);
    }

    /**
     * Converts the x position into an interval between 0.01 and 2 seconds using the slider's
     * mapping and stores it on the graph.
     */
    public void applyStepInterval(float mouseX, FlowGraph graph) {
        graph.setStepInterval(SliderRenderer.valueAt(stepIntervalBounds, mouseX, minStepInterval, maxStepInterval));
    }

    private TooltipData buildTooltip(BitmapFont font, Rectangle area, FlowGraph graph, float mouseX, float mouseY) {
        layoutToolbar(area);

        String title = null;
        String shortcut = null;
        String description = null;
        if (runBounds.contains(mouseX, mouseY)) {
            title = graph.isRunning() ? "Stop Run" : "Run";
            shortcut = "F9";
            description = "Toggle program execution.";
        } else if (stepBounds.contains(mouseX, mouseY)) {
            title = "Step";
            shortcut = "F10";
            description = "Execute one step if no run is active.";
        } else if (resetRunBounds.contains(mouseX, mouseY)) {
            title = "Reset Run";
            shortcut = "F11";
            description = "Clear run counters and runtime state.";
        }
        if (title == null) {
            return null;
        }

        // Width is at least 188; otherwise it is the wider of the description and shortcut lines
        // plus 12 padding on each side. The title is not measured.
        float width = Math.max(188f, Math.max(TextRenderer.measureWidth(font, description), TextRenderer.measureWidth(font, "Shortcut: " + shortcut)) + tooltipPadding * 2f);
        float height = tooltipHeight;
        // Prefers 12 units right of the cursor but stays 8 inside both toolbar edges. With the
        // area at x 0 and width 1800, a 188-wide tooltip sits at 1012 for mouse x 1000 and is
        // clamped to 1604 for mouse x 1700.
        float tooltipX = Math.max(area.x + 8f, Math.min(area.x + area.width - width - 8f, mouseX + 12f));
        // Placed 7 units below the toolbar's bottom edge, but never lower than y 8.
        float tooltipY = Math.max(8f, area.y - height - 7f);
        return new TooltipData(new Rectangle(tooltipX, tooltipY, width, height), title, shortcut, description);
    }

    private void layoutToolbar(Rectangle area) {
        // Centres the 24-high buttons vertically; for example, area y 0 and height 40 gives y 8.
        float y = area.y + (area.height - buttonHeight) * 0.5f;

        // The left group flows rightwards: with area x 0, Run spans 16 to 78, the checkbox starts
        // at 94, its label area spans 90 to 172, Step spans 188 to 250 and Reset Run spans 258 to
        // 344.
        runBounds.set(area.x + edgePadding, y, runWidth, buttonHeight);
        animatedCheckBounds.set(runBounds.x + runBounds.width + 16f, area.y + (area.height - checkboxSize) * 0.5f, checkboxSize, checkboxSize);
        animatedLabelBounds.set(animatedCheckBounds.x - 4f, y, animatedLabelWidth, buttonHeight);

        float optionsWidth = 68f;
        // The right group flows leftwards from the right edge: for width 1800, Options starts at
        // 1716, Overview at 1626, Generate at 1536, New at 1478, Load at 1404, Save As at 1322 and
        // Save at 1258.
        optionsBounds.set(area.x + area.width - edgePadding - optionsWidth, y, optionsWidth, buttonHeight);
        overviewBounds.set(optionsBounds.x - 14f - 76f, y, 76f, buttonHeight);
        generateBounds.set(overviewBounds.x - 14f - 76f, y, 76f, buttonHeight);
        newBounds.set(generateBounds.x - 8f - 50f, y, 50f, buttonHeight);
        loadBounds.set(newBounds.x - 8f - 66f, y, 66f, buttonHeight);
        saveAsBounds.set(loadBounds.x - 8f - saveAsWidth, y, saveAsWidth, buttonHeight);
        saveBounds.set(saveAsBounds.x - 8f - 56f, y, 56f, buttonHeight);

        stepBounds.set(animatedLabelBounds.x + animatedLabelBounds.width + 16f, y, 62f, buttonHeight);
        resetRunBounds.set(stepBounds.x + stepBounds.width + 8f, y, resetRunWidth, buttonHeight);

        float sliderLeft = resetRunBounds.x + resetRunBounds.width + 16f + stepLabelOffset;
        // The slider gets the space between the left group and Save after the gaps and 260 more
        // units, capped at 180 and floored at 0. Width 1800 gives min(180, 1258 - 464 - 58 - 260 =
        // 476) = 180, while a narrow area gives 0 and hides the readout.
        float sliderWidth = Math.max(0f, Math.min(180f, saveBounds.x - sliderLeft - stepSliderGap - 260f));
        // A strip 4 units high placed 22 above the area's bottom edge, independent of the buttons'
        // y.
        stepIntervalBounds.set(sliderLeft, area.y + 22f, sliderWidth, 4f);

        // Undo, Redo and Clear All Values form one centered group
        float editWidth = undoWidth + 16f + undoWidth + 16f + clearAllWidth;
        // The lower bound keeps the group right of the slider readout and is applied last, so it
        // wins over the 14-unit limit left of Save. For width 1800, the minimum is 726, the
        // centred position 768 and the maximum 980, so Undo starts at 768.
        float minUndoX = stepIntervalBounds.x + stepIntervalBounds.width + stepSliderGap + 24f;
        float centeredUndoX = area.x + area.width * 0.5f - editWidth * 0.5f;
        float undoX = Math.max(minUndoX, Math.min(saveBounds.x - 14f - editWidth, centeredUndoX));
        undoBounds.set(undoX, y, undoWidth, buttonHeight);
        redoBounds.set(undoBounds.x + undoBounds.width + 16f, y, undoWidth, buttonHeight);
        clearAllBounds.set(redoBounds.x + redoBounds.width + 16f, y, clearAllWidth, buttonHeight);
    }
}
