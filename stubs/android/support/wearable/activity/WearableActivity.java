// Stand-in for the wearable support UI (not served): a watch activity.
package android.support.wearable.activity;

import android.app.Activity;

/**
 * setAmbientEnabled does nothing here; the real one turns on ambient mode.
 */
public class WearableActivity extends Activity {
    /** The watch keeps the activity shown, dimmed, when idle: nothing to do on this host. */
    public void setAmbientEnabled() {
    }
}
