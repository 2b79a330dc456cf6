package com.norrarix.bike.data;

import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Messages;

public class BikeSensorCrudHandler extends CrudHandler {

    @Override
    public void onCreate(BaseModel<?> instance, boolean remote) {
        super.onCreate(instance, remote);

        BikeSensor bikeSensor = (BikeSensor) instance;

        // Stored under airpair plus the zero-based tire index; true only when bit 2 of mode is
        // set, as with mode 6 (6 & 2 = 2), and false for mode 5 or null.
        Application.getPreferencesEditor().
                putBoolean(bikeSensor.airpair + (bikeSensor.tirePos - 1) + "3shoots",
                        bikeSensor.mode == null ? false : ((bikeSensor.mode & 2) == 2)).
                commit();

        // Only local creates seed the battery average.
        if (!remote) {
            Application.getPreferencesEditor().
                    putInt(bikeSensor.macAddr + "BATTERYAVERAGING", bikeSensor.btrReadLevel).
                    commit();
        }
    }

    /**
     * Logs every non-null field rather than just the changed ones, and does not call the base
     * onUpdate. appLog must already exist from an earlier onCreate or onRead, or the update is
     * only logged as an error.
     */
    @Override
    public void onUpdate(BaseModel<?> instance, boolean remote) {
        if (remote) {
            // log this
            try {
                appLog.action = 2;
                appLog.jValues = ((BaseModel) instance).tokenize(returnEmpty = false, nullFieldsNotIncluded = true, forJConditions = false);
                appLog.create();

            } catch (Exception e) {
                Messages.logError(tag + ".onUpdate()", e);
            }
        }
    }
}
