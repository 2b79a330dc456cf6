/*
 * Reloads the signed-in user's row, stamps it with the OS version, app version and language, and
 * writes it back. The result then becomes the current user.
 */
package com.norrarix.bike.internet;

import android.os.Build;

import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.Logger2;

import java.util.Locale;

/**
 * Brings the signed-in user's device fields up to date; a change is logged for the cloud sync.
 */
public class ProfileUpdateTask {

    public static void update() {
        try {
            User current = User.getCurrentUser();
            if (current == null) {
                return;
            }
            // The row is read again by email rather than using the cached current user, and
            // setCurrentUser afterwards replaces the cache with the written copy.
            User user = User.getOneAndNotify("email", current.email, true);
            user.osVersion = Build.VERSION.RELEASE;
            user.appVersion = DeviceInfo.ServiceUtils.getAppVersionName();
            user.lang = Locale.getDefault().getLanguage();
            user.updateAndNotify(true);
            User.setCurrentUser(user);
        } catch (Exception e) {
            Logger2.writeExceptionLog(e);
        }
    }
}
