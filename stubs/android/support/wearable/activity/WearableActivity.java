// Stand-in for the wearable support UI (not served): a watch activity.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public boolean isAmbientEnabled() {
        return ambientEnabled;
    }
}
