/*
 * Shared helpers that give a Robolectric device what a user's phone has, sign users in directly or
 * through Login against a local BackendServer, and follow the app through the screens and services
 * it starts. phoneReady runs first in each test: it grants permissions, turns on location and
 * Bluetooth, registers the tone lengths, clears the static service state, and rebuilds the
 * database. The services map is shared by runServices, isRunning and the notification helpers.
 * waitFor and pass move both the looper clock and real time, so background threads make progress
 * too.
 */
package com.norrarix.bike;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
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
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.User;
import com.norrarix.bike.services.BTScanner;
import com.norrarix.bike.services.FoboService;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Resource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What a user's phone has before the app runs: the permissions granted, location and Bluetooth
 * on. And the waits and screen changes a test follows the app through.
 */
public class TestSupport {

    public static void phoneReady() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted up front, so no permission request interrupts a screen under
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone plays the app's tones, 300 ms each.
        for (int tone : new int[]{R.raw.fobo_spectra, R.raw.alarm_beep}) {
            // MediaInfo(300, 0) gives each tone a 300 ms length and no preparation delay, keyed by
            // its android.resource uri.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + tone),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // The app is in front on a lit, unlocked screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, Main.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // A new process: no service runs yet.
        services.clear();
        ShadowProcess.clearKilledProcesses();
        FoboService.instance = null;
        BTScanner.instance = null;
        User.setCurrentUser(null);
        Application.setAppContext(app);
        Application.setupDatabase();
    }

    /** A signed-in user who agreed the terms, as Login and TC leave it. */
    public static User signedIn(String email) throws Exception {
        User user = new User();
        user.email = email;
        // The token and key are built from the e-mail and exist only on this phone; tests that
        // reach the server sign in with signInAt instead.
        user.token = "token-" + email;
        user.secretKey = "key-" + email;
        user.activate();
        Application.getPreferencesEditor().putString("email", email).putString(email + "BIKEID", "B" + email.length())
                .putBoolean(email + "TCAGREEMENT", true).commit();
        return user;
    }

    /** Starts the backend stand-in on a free port of this machine and points the app at it. */
    public static BackendServer backend() throws IOException {
        // Port 0 lets the operating system choose a free port, and getPort reads back the one
        // chosen.
        BackendServer backend = BackendServer.start(0);
        // Every endpoint in Resource is built on this url from now on, so the app talks to this
        // server.
        Resource.setUrl("http://127.0.0.1:" + backend.getPort() + "/api");
        return backend;
    }

    /** Types the e-mail and password on a new Login screen and taps sign in. */
    public static ActivityController<Login> signIn(String email, String password) {
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class).setup();
        Login login = screen.get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        // The controller is returned so the caller can wait on the screen and tear it down.
        login.findViewById(R.id.loginSignIn).performClick();
        return screen;
    }

    /** Signs in on the Login screen against the backend and agrees the terms. */
    public static User signInAt(String email, String password) throws Exception {
        ActivityController<Login> screen = signIn(email, password);
        Login login = screen.get();
        // Login finishing is the sign of a completed sign-in. waitFor gives up silently after ten
        // seconds, so a failed sign-in shows only in what getCurrentUser returns.
        waitFor(login::isFinishing);
        screen.pause().stop().destroy();
        // Stores the terms agreement directly, as accepting the terms would.
        Application.getPreferencesEditor().putBoolean(email + "TCAGREEMENT", true).commit();
        return User.getCurrentUser();
    }

    public static Bike bike(User user, String airpair, String name, int type) throws Exception {
        Bike bike = new Bike();
        bike.airpair = airpair;
        bike.name = name;
        bike.email = user.email;
        bike.type = type;
        // Only airpair, name, owner e-mail and type are set; ownership, picName and every other
        // field keep Bike's defaults.
        bike.createAndNotify(true);
        return bike;
    }

    /**
     * One controller per service class name, as the system runs one instance of each; emptied by
     * phoneReady and when the process is killed.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Creates and starts the services the app asked for, and stops those it stopped, as the OS does. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Up to five rounds, because a service may start or stop others while it runs. The loop
        // ends at the first round with no change, and anything still pending after five rounds
        // stays queued.
        for (int round = 0; round < 5; round++) {
            // Drains the looper first, so start and stop requests posted by earlier work reach the
            // shadow queues.
            waitFor(() -> true);
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                // The process ended: nothing of it runs on, and nothing is destroyed.
                services.clear();
                return;
            }
            boolean changed = false;
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                 intent = shadowOf(app).getNextStartedService()) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // A service is created only on its first start intent; later starts reuse the
                    // same instance.
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                }
                // Every start intent, repeats included, reaches onStartCommand with flags 0 and
                // start id 1.
                services.get(name).withIntent(intent).startCommand(0, 1);
                changed = true;
            }
            for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null;
                 intent = shadowOf(app).getNextStoppedService()) {
                ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
                // A stop for a service that was never started is ignored, but it still counts as a
                // change.
                if (running != null) {
                    running.destroy();
                }
                changed = true;
            }
            // Iterates over a copy of the keys because matching entries are removed during the
            // loop.
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    public static boolean isRunning(Class<? extends Service> service) {
        // Reflects only services that runServices has picked up, so it stays false until
        // runServices has seen the start.
        return services.containsKey(service.getName());
    }

    /** The texts of the notifications that the running services show. */
    public static List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (ServiceController<? extends Service> service : services.values()) {
            for (Notification notification : shadowOf((NotificationManager) service.get()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                // Each entry reads "title: text", for example "Tyre: Low". A missing extra shows
                // as "null" through string concatenation.
                texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return texts;
    }

    /** The notifications that a running service posted. */
    public static List<Notification> notificationsOf(Class<? extends Service> service) {
        // The service must be in the map; otherwise get returns null and the call throws a
        // NullPointerException.
        return shadowOf((NotificationManager) services.get(service.getName()).get()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Lets time pass on the main thread until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. The condition is checked before each round, so
        // one that already holds costs no time. A timeout does not fail; callers assert
        // afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            pass(50);
        }
        // A final idle runs whatever is due even if the condition never held, which makes
        // waitFor(() -> true) a plain looper drain.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass, for the main thread's clock and the background tasks alike. */
    public static void pass(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Advancing only the looper clock would leave real background threads behind, so the
        // thread also sleeps the same real time.
        Thread.sleep(millis);
    }

    /** The first text field in a view, such as a dialog's. */
    public static EditText firstEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth first in child order and returns the first match; a view that is neither
        // EditText nor ViewGroup yields null.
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
        // The position is also passed as the row id. The row may be null when the screen reads
        // only the position.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
        // The proxy answers only getItemId and getMenuInfo; any other method returns null, so one
        // with a primitive return type throws a NullPointerException on unboxing.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id
                        : method.getName().equals("getMenuInfo") ? info : null);
    }

    /** Starts a screen as the system does: one that finishes in onCreate goes no further. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        // An activity that finishes in onCreate is left only created; any other activity runs
        // through start, postCreate, resume and visible.
        return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible();
    }

    /** The screen the app opened last (the started screens come newest first), started as the system starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent last = null;
        // All started intents are drained, so a later call sees none of these. Only the first one
        // naming a component in the app's own package is kept; choosers and other components are
        // skipped.
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null;
             intent = shadowOf(from).getNextStartedActivity()) {
            if (last == null && intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(from.getPackageName())) {
                last = intent;
            }
        }
        if (last == null) {
            // Returns null when the app opened no screen of its own.
            return null;
        }
        try {
            Class<T> screen = (Class<T>) Class.forName(last.getComponent().getClassName());
            return launch(screen, last).get();
        } catch (ClassNotFoundException e) {
            // The class name comes from the app's own intent; the checked exception is wrapped so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
