/*
 * Share listener that runs the base audit logging and then broadcasts the sync intent, on both
 * create and delete. Deleting a share also deletes the current user's bike with that airpair, and
 * that bike's sensors, when the bike has ownership 0.
 */
package com.norrarix.bike.data;

import android.content.Intent;

import com.norrarix.bike.utils.Application;

public class ShareCrudHandler extends CrudHandler {

    @Override
    public void onCreate(BaseModel<?> instance, boolean remote) {
        super.onCreate(instance, remote);

        Application.sendIntent(new Intent("com.norrarix.bike.sync"));
    }

    @Override
    public void onDelete(BaseModel<?> instance, boolean remote) {
        try {
            if (instance != null) {
                // Lookup and delete errors are printed and swallowed, so the base onDelete and the
                // sync broadcast below still run.
                Bike bike = Bike.getOneBy(false, false, "airpair", ((Share) instance).airpair, "email", User.getCurrentUser().email);

                if (bike != null && bike.ownership.equals(0)) {
                    for (BikeSensor bikeSensor : BikeSensor.listBy(false, false, "email", User.getCurrentUser().email, "airpair", bike.airpair)) {
                        bikeSensor.delete();
                    }
                    bike.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDelete(instance, remote);

        Application.sendIntent(new Intent("com.norrarix.bike.sync"));
    }
}
