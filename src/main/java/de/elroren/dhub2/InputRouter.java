/*
 * Receives libGDX input events and passes them to an InputHandler, converting y from top-down
 * window coordinates to the y-up space used for rendering. Every forwarded call is wrapped in a
 * catch of Throwable that reports the failure through target.reportError with a label naming the
 * event. After a failure the method still returns true, so the event counts as handled. Shift
 * state in ModifierKeys is updated before the handler sees a key press or release. The pointer
 * index is dropped everywhere, touchUp also drops the button, and scrolling forwards only the
 * vertical amount.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;

/**
 * Forwards input to the handler, flipping screen y so it grows upward like the render coordinates.
 */
public class InputRouter extends InputAdapter {

    /**
     * All events and error reports go to this single handler.
     */
    private final InputHandler target;

    public InputRouter(InputHandler target) {
        this.target = target;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {

        try {
            return target.onTouchDown(x, flipY(y), button);
        } catch (Throwable error) {
            target.reportError("Input touchDown", error);
            // Returning true after an error marks the event as handled, so it is not passed
            // further down a processor chain.
            return true;
        }
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {

        try {
            return target.onTouchDragged(x, flipY(y));
        } catch (Throwable error) {
            target.reportError("Input touchDragged", error);
            return true;
        }
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {

        try {
            return target.onTouchUp(x, flipY(y));
        } catch (Throwable error) {
            target.reportError("Input touchUp", error);
            return true;
        }
    }

    @Override
    public boolean mouseMoved(int x, int y) {

        try {
            target.onMouseMoved(x, flipY(y));
        } catch (Throwable error) {
            target.reportError("Input mouseMoved", error);
        }

        // Mouse moves are always reported as handled, whatever the handler does.
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {

        try {
            return target.onScrolled(amountY);
        } catch (Throwable error) {
            target.reportError("Input scrolled", error);
            return true;
        }
    }

    @Override
    public boolean keyDown(int keycode) {

        try {
            // The modifier update runs before the handler, so the handler already sees the new
            // Shift state for this keycode.
            ModifierKeys.onShiftKeyDown(keycode);
            return target.onKeyDown(keycode);
        } catch (Throwable error) {
            target.reportError("Input keyDown", error);
            return true;
        }
    }

    @Override
    public boolean keyUp(int keycode) {

        try {
            ModifierKeys.onShiftKeyUp(keycode);
            return target.onKeyUp(keycode);
        } catch (Throwable error) {
            target.reportError("Input keyUp", error);
            return true;
        }
    }

    @Override
    public boolean keyTyped(char character) {

        try {
            return target.onKeyTyped(character);
        } catch (Throwable error) {
            target.reportError("Input keyTyped", error);
            return true;
        }
    }

    private float flipY(int rawY) {
        // Subtracts from the current window height: with a 720 px window, raw y 0 (top) becomes
        // 720 and raw y 700 becomes 20.
        return Gdx.graphics.getHeight() - rawY;
    }
}
