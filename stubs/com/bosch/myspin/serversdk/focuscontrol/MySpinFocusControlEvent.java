// Stand-in for the mySPIN SDK (the car head unit, a device): a focus control event, carrying a
// KeyEvent action and key code.
package com.bosch.myspin.serversdk.focuscontrol;

public class MySpinFocusControlEvent {
    private final int action;
    private final int keyCode;

    public MySpinFocusControlEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
