package com.norrarix.bike;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.norrarix.bike.activities.Login;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/**
 * What a user's phone has before the app runs: the permissions granted, location and Bluetooth
 * on. And the waits and screen changes a test follows the app through.
 */
public class TestSupport {

    public static void phoneReady() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone plays the app's tones, 300 ms each.
        for (int tone : new int[]{R.raw.fobo_spectra, R.raw.alarm_beep}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + tone),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        User.setCurrentUser(null);
        Application.setAppContext(app);
        Application.setupDatabase();
    }

    /** A signed-in user who agreed the terms, as Login and TC leave it. */
    public static User signedIn(String email) throws Exception {
        User user = new User();
        user.email = email;
        user.token = "token-" + email;
        user.secretKey = "key-" + email;
        user.activate();
        Application.getPreferencesEditor().putString("email", email).putString(email + "BIKEID", "B" + email.length())
                .putBoolean(email + "TCAGREEMENT", true).commit();
        return user;
    }

    /** Signs in on the Login screen against the backend and agrees the terms. */
    public static User signInAt(String email, String password) throws Exception {
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class).setup();
        Login login = screen.get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginSignIn).performClick();
        waitFor(login::isFinishing);
        screen.pause().stop().destroy();
        Application.getPreferencesEditor().putBoolean(email + "TCAGREEMENT", true).commit();
        return User.getCurrentUser();
    }

    public static Bike bike(User user, String airpair, String name, int type) throws Exception {
        Bike bike = new Bike();
        bike.airpair = airpair;
        bike.name = name;
        bike.email = user.email;
        bike.type = type;
        bike.createAndNotify(true);
        return bike;
    }

    /** Runs the main thread until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text field in a view, such as a dialog's. */
    public static EditText firstEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEdit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A context menu's item chosen on a list row, as the list hands it to the screen. */
    public static MenuItem contextItem(int id, View row, int position) {
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id
                        : method.getName().equals("getMenuInfo") ? info : null);
    }

    /** The screen the app opened last (the started screens come newest first), started as the system starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent last = null;
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null;
             intent = shadowOf(from).getNextStartedActivity()) {
            if (last == null && intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(from.getPackageName())) {
                last = intent;
            }
        }
        if (last == null) {
            return null;
        }
        try {
            Class<T> screen = (Class<T>) Class.forName(last.getComponent().getClassName());
            return Robolectric.buildActivity(screen, last).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
