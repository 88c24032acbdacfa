/*
 * Answers modifier-key queries by polling libGDX key state, and also tracks Shift from key events
 * passed to onShiftKeyDown and onShiftKeyUp. isShiftDown is true if either source reports Shift,
 * and isAltDown treats left Ctrl plus left Alt as AltGr, so isCtrlWithoutAlt is false for that
 * combination.
 */
package de.elroren.dhub2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

public final class ModifierKeys
{
    /**
     * Event-tracked Shift state; each key-down call needs a matching key-up call, or isShiftDown
     * stays true.
     */
    private static boolean leftShift;
    private static boolean rightShift;

    private ModifierKeys()
    {
    }

    public static boolean isEnterKey(int keycode)
    {
        // Main and keypad Enter count the same.
        return keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER;
    }

    public static boolean isCtrlWithoutAlt()
    {
        return isCtrlDown() && !isAltDown();
    }

    public static boolean isCtrlDown()
    {
        return Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
    }

    public static boolean isShiftDown()
    {
        return leftShift || rightShift
                || Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT)
                || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
    }

    public static void onShiftKeyDown(int keycode)
    {
        if (keycode == Input.Keys.SHIFT_LEFT)
        {
            leftShift = true;
        }
        else if (keycode == Input.Keys.SHIFT_RIGHT)
        {
            rightShift = true;
        }
    }

    public static void onShiftKeyUp(int keycode)
    {
        if (keycode == Input.Keys.SHIFT_LEFT)
        {
            leftShift = false;
        }
        else if (keycode == Input.Keys.SHIFT_RIGHT)
        {
            rightShift = false;
        }
    }

    /** Right Alt, or left Ctrl together with left Alt (AltGr). */
    public static boolean isAltDown()
    {
        // Left Ctrl counts toward Alt here only when left Alt is also held.
        return Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT)
                || (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
                        && Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT));
    }
}
