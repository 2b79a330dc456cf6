/*
 * On user deletion, clears the cached current user, deletes that user's bikes and log entries by
 * email, stops the BT scanner service and broadcasts a relogin intent.
 */
package com.norrarix.bike.data;

import android.content.Intent;

import com.norrarix.bike.services.BTScanner;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo.ServiceUtils;

import java.sql.SQLException;

public class UserCrudHandler extends CrudHandler {
    @Override
    public void onDelete(BaseModel<?> deletedModel, boolean localDeletion) {

        try {
            String email = ((User)deletedModel).email;
            User.setCurrentUser(null);
            Bike.deleteAndNotify("email", email, false);
            AppLog.deleteBy("email", email);
            ServiceUtils.stopServiceOf(BTScanner.class);
            Application.sendIntent(new Intent("com.norrarix.bike.relogin"));
        } catch (SQLException e){
            e.printStackTrace();
        }
    }
}
