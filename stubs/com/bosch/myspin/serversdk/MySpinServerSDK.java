// Stand-in for the mySPIN SDK (the car head unit, a device): connect(), disconnect() and
// sendFocusEvent(...) do what the head unit does; the rest is what the app calls.
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;

import java.util.ArrayList;
import java.util.List;

public class MySpinServerSDK {
    private static final MySpinServerSDK instance = new MySpinServerSDK();

    private final List<ConnectionStateListener> listeners = new ArrayList<>();
    private MySpinFocusControlListener focusControlListener;
    private boolean connected;

    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }

    public static MySpinServerSDK sharedInstance() {
        return instance;
    }

    /** The head unit reaches the application through its listeners; nothing more is kept. */
    public void registerApplication(android.app.Application application) {
    }

    public boolean isConnected() {
        return connected;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) {
        listeners.remove(listener);
    }

    public void setFocusControlListener(MySpinFocusControlListener listener) {
        focusControlListener = listener;
    }

    public void removeFocusControlListener() {
        focusControlListener = null;
    }

    /** The head unit connects: every registered listener is told. */
    public void connect() {
        setConnected(true);
    }

    /** The head unit disconnects. */
    public void disconnect() {
        setConnected(false);
    }

    /** A knob or key of the head unit; it reaches the listener that the foreground screen set. */
    public void sendFocusEvent(MySpinFocusControlEvent event) {
        if (connected && focusControlListener != null) {
            focusControlListener.onFocusControlEvent(event);
        }
    }

    private void setConnected(boolean connected) {
        this.connected = connected;
        for (ConnectionStateListener listener : new ArrayList<>(listeners)) {
            listener.onConnectionStateChanged(connected);
        }
    }
}
