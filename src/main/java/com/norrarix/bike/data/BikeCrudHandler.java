/*
 * Keeps SharedPreferences entries, keyed by a bike's airpair plus a suffix, in step with Bike
 * create, update and delete events. A remotely created bike gets four placeholder BikeSensor rows,
 * one per tire position. A locally created bike is only flagged as installed. Deleting a bike
 * clears its preferences, its external file, its sensors with their per-sensor preferences, and
 * its Share rows, then broadcasts the sync intent.
 */
package com.norrarix.bike.data;

import android.content.Intent;
import android.util.Log;

import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;

public class BikeCrudHandler extends CrudHandler {

    @Override
    public void onCreate(BaseModel<?> instance, boolean remote) {
        super.onCreate(instance, remote);

        Bike bike = (Bike) instance;

        // Name and type are saved on every create, remote or not; onUpdate later rewrites only the
        // name.
        Application.getPreferencesEditor().putString(bike.airpair + "BIKENAME", bike.name).
                putInt(bike.airpair + "BIKETYPE", bike.type).
                commit();

        if (remote) {
            try {
                // The array needs at least four entries; a shorter one throws inside the loop, the
                // exception is printed, and no sensors are made for the later positions.
                String[] pos = Application.getStringArray("tirePosAcronym" + bike.type);
                for (int i = 0; i < 4; i++) {
                    BikeSensor bikeSensor = new BikeSensor();
                    bikeSensor.email = User.getCurrentUser().email;
                    bikeSensor.macAddr = "0";
                    bikeSensor.airpair = bike.airpair;
                    bikeSensor.tirePos = i + 1;
                    bikeSensor.tireId = 127;

                    // An empty acronym stores status 2. A named one gets status 3 and tireId 127,
                    // except type 10 at index 1 and type 18 at index 2, which get tireId 14 and 15
                    // (i + 13) and status 0.
                    if (pos[i].isEmpty()) {
                        bikeSensor.status = 2;
                    } else {
                        bikeSensor.status = 3;

                        if (bike.type == 10 && i == 1) {
                            bikeSensor.tireId = i + 13;
                            bikeSensor.status = 0;
                        }

                        if (bike.type == 18 && i == 2) {
                            bikeSensor.tireId = i + 13;
                            bikeSensor.status = 0;
                        }
                    }

                    bikeSensor.createAndNotify(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d("Share","Arrived.");
            // Only a bike created locally is marked INSTALLED; onDelete removes this key again.
            Application.getPreferencesEditor().putBoolean(bike.airpair + "INSTALLED", true).commit();
        }
    }

    @Override
    public void onUpdate(BaseModel<?> instance, boolean remote) {
        super.onUpdate(instance, remote);

        Bike bike = (Bike) instance;
        Application.getPreferencesEditor().putString(bike.airpair + "BIKENAME", bike.name).commit();
    }

    @Override
    public void onRead(BaseModel<?> instance, boolean remote) {
        super.onRead(instance, remote);
    }

    @Override
    public void onDelete(BaseModel<?> instance, boolean remote) {
        try {
            if (instance != null) {
                Bike bike = (Bike) instance;
                Application.getPreferencesEditor().remove(bike.airpair + "INSTALLED").
                        remove(bike.airpair + "BIKENAME").
                        remove(bike.airpair + "BIKETYPE").
                        commit();

                DeviceInfo.getExternalFile(bike.airpair).delete();

                for (BikeSensor bikeSensor : BikeSensor.listBy(false, false, "email", bike.email, "airpair", bike.airpair)) {
                    bikeSensor.delete();

                    // The tirePos - 1 index matches the key written by
                    // BikeSensorCrudHandler.onCreate, so airpair AB with tirePos 2 clears
                    // AB13shoots.
                    Application.getPreferencesEditor().
                            remove(bike.airpair + (bikeSensor.tirePos - 1) + "3shoots").
                            remove(bikeSensor.macAddr + "BATTERYAVERAGING").
                            remove(bikeSensor.macAddr + "BATTERYAVERAGINGLOGTIME").
                            commit();
                }

                // Ownership 0 removes only the current user's Share, through deleteAndNotify, and
                // skips the base audit logging. Any other value deletes every Share of the airpair
                // and logs through CrudHandler.onDelete.
                if (bike.ownership.equals(0)) {
                    String email = User.getCurrentUser().email;
                    Share share = Share.getOneBy(true, true, "airpair", bike.airpair, "email", email);
                    share.deleteAndNotify(remote);

                } else {
                    for (Share share : Share.listBy("airpair", bike.airpair)) {
                        share.delete();
                    }

                    super.onDelete(instance, remote);
                }
            }

            // Sent even for a null instance, but skipped when any step above throws.
            Application.sendIntent(new Intent("com.norrarix.bike.sync"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
