// Stand-in for the mySPIN SDK (the car head unit, a device).
package com.bosch.myspin.serversdk.focuscontrol;

public interface MySpinFocusControlListener {
    void onFocusControlEvent(MySpinFocusControlEvent event);
}
