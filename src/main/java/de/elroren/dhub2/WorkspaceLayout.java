package de.elroren.dhub2;

import com.badlogic.gdx.math.Rectangle;

/** Calculates the split DHub workspace regions for the current window size. */
public class WorkspaceLayout
{
    private static final float BAR_HEIGHT = 48f;
    private static final float MAX_LEFT_WIDTH = 232f;
    private static final float MAX_RIGHT_WIDTH = 274f;
    private static final float MAX_BOTTOM_HEIGHT = 158f;
    private static final float MIN_BOTTOM_HEIGHT = 86f;
    private static final float RESERVED_HEIGHT = 180f;

    private final Rectangle topBar = new Rectangle();
    private final Rectangle leftPanel = new Rectangle();
    private final Rectangle rightPanel = new Rectangle();
    private final Rectangle bottomBar = new Rectangle();
    private final Rectangle centerArea = new Rectangle();

    /** Recomputes all panel rectangles using the default bottom-bar height. */
    public void layout(int width, int height)
    {
        layoutWithBottom(width, height, bottomHeight(height));
    }

    /** Recomputes panel rectangles with an explicit user/default bottom-bar height. */
    public void layoutWithBottom(int width, int height, float requestedBottom)
    {
        // The left panel is 20% of the width, at least 190 and at most 232; at 1000 px that gives
        // 200.
        float left = Math.min(MAX_LEFT_WIDTH, Math.max(190f, width * 0.20f));
        // The right panel is 23% of the width, kept within 230 to 274; at 1000 px that gives 230.
        float right = Math.min(MAX_RIGHT_WIDTH, Math.max(230f, width * 0.23f));
        float bottom = clampBottomY(height, requestedBottom);

        topBar.set(0f, height - BAR_HEIGHT, width, BAR_HEIGHT);
        // The side panels and center fill the band between the bottom bar and the top bar.
        leftPanel.set(0f, bottom, left, height - BAR_HEIGHT - bottom);
        rightPanel.set(width - right, bottom, right, height - BAR_HEIGHT - bottom);
        bottomBar.set(0f, 0f, width, bottom);
        // At 1000 px the center is 1000 - 200 - 230 = 570 wide; in narrow windows the width can go
        // negative because the side minimums are fixed.
        centerArea.set(left, bottom, width - left - right, height - BAR_HEIGHT - bottom);
    }

    /** Returns the default bottom-bar height for a window height. */
    public float bottomHeight(int height)
    {
        // The default is 22% of the height, kept within 120 to 158; at 600 px that gives 132.
        return Math.min(MAX_BOTTOM_HEIGHT, Math.max(120f, height * 0.22f));
    }

    /** Clamps a requested bottom-bar y/height while preserving a useful center area. */
    public float clampBottomY(int height, float requested)
    {
        // The bar never rises into the last 180 px under the top bar, and it never goes below 86
        // px even in short windows.
        float max = Math.max(MIN_BOTTOM_HEIGHT, height - BAR_HEIGHT - RESERVED_HEIGHT);
        return Math.max(MIN_BOTTOM_HEIGHT, Math.min(max, requested));
    }

    public Rectangle getTopBar()
    {
        return topBar;
    }

    public Rectangle getLeftPanel()
    {
        return leftPanel;
    }

    public Rectangle getRightPanel()
    {
        return rightPanel;
    }

    public Rectangle getBottomBar()
    {
        return bottomBar;
    }

    public Rectangle getCenterArea()
    {
        return centerArea;
    }
}
