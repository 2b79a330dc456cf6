/*
 * Drives the app inside Robolectric as an interactive session. run opens the launcher screen, then
 * repeats one step per input line: command applies the line, settle lets half a second of
 * main-thread and task time pass, follow opens and closes screens as the system would, and show
 * prints the front screen. screens is a stack of activity controllers with the front screen on
 * top. requests, picker and pickerCode remember who waits for a result so follow and the gallery
 * command can deliver it. An error in one line is printed and the session goes on until quit or
 * the end of input.
 */
package com.norrarix.bike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.wearable.view.WearableListView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.norrarix.bike.utils.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The app on a phone whose user granted its permissions and drawing over other apps, driven by commands read from the
 * terminal, one a line: show | type ID TEXT | click ID | menu ID | row N | longrow N MENU_ID |
 * dialog ok|cancel|N | enter TEXT (into the dialog) | pick ID N (a number picker's row) | back |
 * pull (the list's pull to refresh) | gallery FILE (the phone's gallery answers the open picker) | advertise MAC HEX (a sensor's advertisement) | bluetooth on|off | pref KEY (a setting) | launch Main|BikeListActivity (the phone's or the watch's launcher) | headunit connect|disconnect | knob DPAD_RIGHT|DPAD_CENTER|... (the car's focus control) |
 * wait [SECONDS] | quit. IDs are resource names, as in layouts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    /**
     * Pushed and peeked at the head, so the head is always the front screen.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * How many toasts show has already printed, so each step prints only a newer one.
     */
    private int toasts;
    /**
     * Texts already printed, so each notification text appears once per session even if it stays
     * posted.
     */
    private final java.util.Set<String> notifications = new java.util.HashSet<>();
    /** The screens opened for a result, with the request's code. */
    private final Map<Activity, Integer> requests = new HashMap<>();
    /** The screen that asked the phone's picker for a picture, and the request's code. */
    private Activity picker;
    private int pickerCode;

    @Test
    public void run() throws Exception {
        TestSupport.phoneReady();
        ShadowSettings.setCanDrawOverlays(true);
        // The backend comes from -Dbackend, defaulting to a server on this machine.
        Resource.setUrl(System.getProperty("backend", "http://127.0.0.1:8080/api"));
        open(launcher(System.getProperty("launcher", "Main")));
        // Settling and following before the first print opens whatever the launcher screen starts
        // as it comes up.
        settle();
        follow();
        show();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                // At most three words, so the last keeps its spaces: "type name Big bike" gives
                // ["type", "name", "Big bike"].
                command(line.trim().split(" ", 3));
                settle();
                follow();
            } catch (Exception e) {
                // The screen is still printed after an error, showing the state the failed line
                // left behind.
                System.out.println("! " + e);
            }
            show();
        }
    }

    /** The launcher's entry of that name: Main for the phone, BikeListActivity for the watch. */
    private static Intent launcher(String name) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            // Matching is by class-name suffix; if several entries match the last wins, and if
            // none does the intent has no component and open throws.
            if (entry.activityInfo.name.endsWith("." + name)) {
                launch.setClassName(launch.getPackage(), entry.activityInfo.name);
            }
        }
        return launch;
    }

    private Activity current() {
        // Fails on an empty stack; follow and show check isEmpty before calling it.
        return screens.peek().get();
    }

    private View view(String id) {
        // An unknown name gives identifier 0, which finds no view and ends in the exception below.
        int res = current().getResources().getIdentifier(id, "id", current().getPackageName());
        View view = current().findViewById(res);
        if (view == null) {
            throw new IllegalArgumentException("no view " + id);
        }
        return view;
    }

    /** The screen's first list: a list or grid view, or the watch's list. */
    private ViewGroup list(ViewGroup group) {
        // Depth-first in child order, so the first list in layout order wins and lists nested
        // inside it are never reached.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AbsListView || child instanceof WearableListView) {
                return (ViewGroup) child;
            }
            ViewGroup found = child instanceof ViewGroup ? list((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void command(String[] words) throws Exception {
        // Taken before the switch, so the dialog commands act on the dialog that was latest when
        // the line was read, showing or not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (words[0]) {
            // "type ID" with no text clears the field.
            case "type":
                ((EditText) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                view(words[1]).performClick();
                break;
            case "menu":
                shadowOf(current()).clickMenuItem(current().getResources().getIdentifier(words[1], "id",
                        current().getPackageName()));
                break;
            case "row": {
                ViewGroup found = list((ViewGroup) current().getWindow().getDecorView());
                int row = Integer.parseInt(words[1]);
                if (found instanceof AbsListView) {
                    AbsListView list = (AbsListView) found;
                    // A list view gets an item click at that adapter position with a fresh row
                    // view; the watch's list has its visible child at index row clicked instead,
                    // which is not the adapter position once it scrolls.
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                } else {
                    found.getChildAt(row).performClick();
                }
                break;
            }
            case "longrow": {
                ViewGroup list = list((ViewGroup) current().getWindow().getDecorView());
                int row = Integer.parseInt(words[1]);
                // The context menu is never shown; its item is built for that row and handed
                // straight to the screen's handler.
                current().onContextItemSelected(TestSupport.contextItem(current().getResources().getIdentifier(
                        words[2], "id", current().getPackageName()), list.getChildAt(row), row));
                break;
            }
            case "dialog":
                if (dialog == null || !dialog.isShowing()) {
                    throw new IllegalStateException("no dialog is showing");
                }
                // "ok" presses the positive button and "cancel" the negative one; any other word
                // must be a row number of the dialog's list.
                if (words[1].equals("ok") || words[1].equals("cancel")) {
                    ((AlertDialog) dialog).getButton(words[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE
                            : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    AbsListView items = ((AlertDialog) dialog).getListView();
                    int item = Integer.parseInt(words[1]);
                    items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
                }
                break;
            case "enter":
                // Rejoins everything after the command word: "enter my new bike" splits into
                // ["enter", "my", "new bike"] and is set as "my new bike".
                TestSupport.firstEdit(dialog.getWindow().getDecorView()).setText(words.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)) : "");
                break;
            // The picker is looked up in the showing dialog first and otherwise in the screen,
            // always by an id of the app's package.
            case "pick":
                ((NumberPicker) (dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView())
                        .findViewById(current().getResources().getIdentifier(words[1], "id", current().getPackageName())))
                        .setValue(Integer.parseInt(words[2]));
                break;
            // The layout's spinner is set before onRefresh is called, as a real pull would do; the
            // screen itself must implement the refresh listener.
            case "pull":
                ((SwipeRefreshLayout) view("refreshLayout")).setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) current()).onRefresh();
                break;
            case "pref": {
                // Expects the screen's content to be a PreferenceFragment, as the settings screens
                // put theirs.
                PreferenceFragment settings = (PreferenceFragment) current().getFragmentManager()
                        .findFragmentById(android.R.id.content);
                Preference preference = settings.findPreference(words[1]);
                if (preference instanceof CheckBoxPreference) {
                    CheckBoxPreference box = (CheckBoxPreference) preference;
                    // The checkbox flips only when it has no change listener or its listener
                    // accepts the new value, as a real tap would.
                    if (box.getOnPreferenceChangeListener() == null
                            || box.getOnPreferenceChangeListener().onPreferenceChange(box, !box.isChecked())) {
                        box.setChecked(!box.isChecked());
                    }
                } else {
                    // Other preferences must have a click listener; it is called directly.
                    preference.getOnPreferenceClickListener().onPreferenceClick(preference);
                }
                break;
            }
            case "advertise": {
                // A sensor's advertisement, as hex bytes, from its address.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Two hex digits make one byte: "0201" gives {0x02, 0x01}, and an odd last digit
                // is ignored.
                byte[] record = new byte[words[2].length() / 2];
                for (int i = 0; i < record.length; i++) {
                    record[i] = (byte) Integer.parseInt(words[2].substring(2 * i, 2 * i + 2), 16);
                }
                // Every advertisement arrives with signal strength -60 and the current time.
                ScanResult result = new ScanResult(adapter.getRemoteDevice(words[1]), ScanRecord.parseFromBytes(record),
                        -60, SystemClock.elapsedRealtimeNanos());
                // The callbacks are copied first, so a callback that stops or starts a scan does
                // not change the list being walked.
                for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                break;
            }
            case "bluetooth":
                // The adapter's state is changed and the state-change broadcast sent, so both
                // polling code and receivers see the switch.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(words[1].equals("on"));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, words[1].equals("on") ? BluetoothAdapter.STATE_ON
                                : BluetoothAdapter.STATE_OFF));
                break;
            case "launch":
                // The current screen is paused and stopped but stays on the stack under the
                // launched one.
                screens.peek().pause().stop();
                open(launcher(words[1]));
                break;
            case "headunit":
                // Any word other than "connect" disconnects.
                if (words[1].equals("connect")) {
                    MySpinServerSDK.sharedInstance().connect();
                } else {
                    MySpinServerSDK.sharedInstance().disconnect();
                }
                break;
            case "knob": {
                // The key name gets the KEYCODE_ prefix, so "DPAD_RIGHT" becomes
                // KEYCODE_DPAD_RIGHT; a down then an up event make one press.
                int key = KeyEvent.keyCodeFromString("KEYCODE_" + words[1]);
                MySpinServerSDK.sharedInstance().sendFocusEvent(new MySpinFocusControlEvent(KeyEvent.ACTION_DOWN, key));
                MySpinServerSDK.sharedInstance().sendFocusEvent(new MySpinFocusControlEvent(KeyEvent.ACTION_UP, key));
                break;
            }
            case "gallery":
                // The phone's gallery answers the open picker with that picture file.
                if (picker == null) {
                    throw new IllegalStateException("no picker is open");
                }
                // The result goes to the screen and request code that follow recorded, always as
                // RESULT_OK with the file's URI.
                shadowOf(picker).callOnActivityResult(pickerCode, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(words[1]))));
                // Cleared after one answer, so a second gallery line fails until the screen asks
                // again.
                picker = null;
                break;
            case "back":
                current().onBackPressed();
                break;
            case "wait":
                // Each settle is half a second, so "wait 3" settles 6 times and a bare "wait"
                // settles 4 times.
                for (int i = 0; i < 2 * (words.length > 1 ? Integer.parseInt(words[1]) : 2); i++) {
                    settle();
                }
                break;
            case "show":
                break;
            default:
                // Unknown commands are only reported; show still prints the screen.
                System.out.println("? " + words[0]);
        }
    }

    /** Opens the screen on top; the one below was stopped already. */
    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.push(TestSupport.launch(screen, intent));
    }

    /** Opens what the screen started and closes what finished, as the system would. */
    private void follow() throws Exception {
        // Only a screen asking for landscape while the configuration is not landscape is
        // recreated, so this happens once per turn.
        if (!screens.isEmpty() && current().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && current().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // The screen turns: the system creates the screen again.
            RuntimeEnvironment.setQualifiers("+land");
            // The turned screen is recreated from its intent; anything it kept only in fields is
            // lost, as on a real rotation.
            Intent intent = current().getIntent();
            close(screens.pop());
            open(intent);
            settle();
        }
        // At most 20 rounds per step, so screens that keep starting or finishing one another
        // cannot loop forever.
        for (int guard = 0; guard < 20 && !screens.isEmpty(); guard++) {
            // The screen started last is the one in front; the started screens come newest first.
            Intent next = null;
            // All started intents are drained, so none is left to be opened in a later step; only
            // the first one in the app becomes the next screen.
            for (Intent started = shadowOf(current()).getNextStartedActivity(); started != null;
                 started = shadowOf(current()).getNextStartedActivity()) {
                if (started.getComponent() == null || !started.getComponent().getPackageName().equals(current().getPackageName())) {
                    System.out.println("(opens outside the app: " + started.getAction() + ")");
                } else if (next == null) {
                    next = started;
                }
            }
            Integer code = null;
            for (ShadowActivity.IntentForResult asked = shadowOf(current()).getNextStartedActivityForResult(); asked != null;
                 asked = shadowOf(current()).getNextStartedActivityForResult()) {
                // A result request with no component, such as the phone's picture picker, is kept
                // for the gallery command; one matching the next screen keeps its code for that
                // screen.
                if (asked.intent.getComponent() == null) {
                    picker = current();
                    pickerCode = asked.requestCode;
                } else if (next != null && asked.intent.filterEquals(next)) {
                    code = asked.requestCode;
                }
            }
            // A finishing screen is closed before anything it started is opened, so the screen
            // that comes up sits on the screen below it.
            if (current().isFinishing()) {
                ActivityController<? extends Activity> finished = screens.pop();
                close(finished);
                Integer asked = requests.remove(finished.get());
                // Only a screen opened for a result sends one back, with the code, result and data
                // it set before finishing.
                if (asked != null && !screens.isEmpty()) {
                    // The screen's result goes back to the screen that asked for it.
                    shadowOf(current()).callOnActivityResult(asked, shadowOf(finished.get()).getResultCode(),
                            shadowOf(finished.get()).getResultIntent());
                }
                // With nothing new started, the screen below comes to the front, and the loop runs
                // again to follow what it starts as it resumes.
                if (next == null && !screens.isEmpty()) {
                    // What the screen below starts as it resumes is followed in the same step.
                    screens.peek().restart().resume();
                    settle();
                    continue;
                }
            } else if (next != null) {
                // A screen that started another and stays open is paused and stopped before the
                // new one covers it.
                screens.peek().pause().stop();
            }
            if (next == null) {
                return;
            }
            open(next);
            if (code != null) {
                // Recorded against the new screen so its result can go back when it finishes.
                requests.put(current(), code);
            }
            settle();
        }
    }

    /** Ends a screen; one that finished in onCreate never started, so it is only destroyed. */
    private static void close(ActivityController<? extends Activity> screen) {
        // A screen that never reached the window cannot be paused or stopped, so only destroy is
        // called.
        if (screen.get().getWindow().getDecorView().isAttachedToWindow()) {
            screen.pause().stop();
        }
        screen.destroy();
    }

    /** Lets the main thread and the background tasks run for half a second. */
    private static void settle() throws Exception {
        // Ten steps of 50 ms, half a second in all, so timers and posted work run in order; the
        // services run after the clock has moved.
        for (int i = 0; i < 10; i++) {
            TestSupport.pass(50);
        }
        TestSupport.runServices();
    }

    private void show() {
        if (screens.isEmpty()) {
            System.out.println("== the app is closed");
            return;
        }
        Activity activity = current();
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        WindowManager windows = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Only windows of a system type, at or above FIRST_SYSTEM_WINDOW, are printed; the
        // screen's own windows were printed above.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // A window over other apps, such as the overlay's.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                System.out.println("  [overlay]");
                print(window, "    ");
            }
        }
        for (String notification : TestSupport.notificationTexts()) {
            // add returns false for a text already printed, so a lasting notification is shown
            // once.
            if (notifications.add(notification)) {
                System.out.println("  [notification] " + notification);
            }
        }
        // Only the latest toast's text is printed, so of several toasts in one step only the last
        // appears.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The picture that an image view shows: its size and the colour at its middle. */
    private static String picture(View view) {
        if (!(view instanceof ImageView) || !(((ImageView) view).getDrawable() instanceof BitmapDrawable)) {
            return "";
        }
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        // Alpha is dropped from the middle pixel, so 0xff336699 prints as #336699.
        return String.format(" (picture %dx%d, #%06x)", bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff);
    }

    private void print(View view, String indent) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids of the app's own resources, whose top byte is 0x7f, get a name; framework and
        // generated ids print none.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A text view is printed when it has text or a name; other views only when named, with the
        // focused row of a focused list and any picture.
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || !id.isEmpty())) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " #" + id + (view instanceof AbsListView
                    && ((AbsListView) view).getSelectedItemPosition() >= 0 && view.hasFocus()
                    ? " (focus on " + ((AbsListView) view).getSelectedItemPosition() + ")" : "") + picture(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Indentation grows only under named views, so unnamed wrapper layouts do not push
                // their children to the right.
                print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }
}
