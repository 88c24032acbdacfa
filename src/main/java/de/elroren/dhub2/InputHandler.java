package de.elroren.dhub2;

/**
 * What InputRouter hands input to. Coordinates are in render space, y growing upward; an error a
 * method throws is handed back through reportError.
 */
public interface InputHandler {
    boolean onTouchDown(float x, float y, int button);

    boolean onTouchDragged(float x, float y);

    boolean onTouchUp(float x, float y);

    /**
     * Moves return nothing, unlike the other events; scrolling carries only a vertical amount.
     */
    void onMouseMoved(float x, float y);

    boolean onScrolled(float amountY);

    boolean onKeyDown(int keycode);

    boolean onKeyUp(int keycode);

    boolean onKeyTyped(char character);

    void reportError(String source, Throwable error);
}
