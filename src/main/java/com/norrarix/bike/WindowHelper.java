/*
 * Routes head-unit focus control into an Android window. prepareWindow must run first: it searches
 * the decor view depth first for a focusable view and lets that view take focus even in touch
 * mode. After that, handleFocusEvent's key events, sent to the decor view, have a focused view to
 * move from or press.
 */
package com.norrarix.bike;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

/**
 * Lets the car head unit's focus control drive a window: its key events go to the focused view,
 * so that they move the focus and press the focused item.
 */
public class WindowHelper {

    /**
     * Gives the focus to the window's first focusable view, also while the screen is in touch
     * mode.
     */
    public static void prepareWindow(Window window) {
        View focusable = firstFocusable(window.getDecorView());
        if (focusable != null) {
            focusable.setFocusableInTouchMode(true);
            focusable.requestFocus();
        }
    }

    /**
     * Only the action and key code are copied into a new KeyEvent, and the decor view dispatches
     * it along its focus path.
     */
    public static void handleFocusEvent(MySpinFocusControlEvent event, Window window) {
        window.getDecorView().dispatchKeyEvent(new KeyEvent(event.getAction(), event.getKeyCode()));
    }

    /**
     * Depth first: a parent is checked before its children, and children in index order. Returns
     * null when no view in the subtree is focusable.
     */
    private static View firstFocusable(View view) {
        if (view.isFocusable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstFocusable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
