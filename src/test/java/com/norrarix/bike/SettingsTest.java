/*
 * Drives the general settings screen under Robolectric and checks what its choices change
 * elsewhere in the app. A pressure unit picked there shows on a bike's settings screen. A picked
 * alarm tone plays at once and is stored on OK. Signing out makes the next start open Login, and
 * sending the log attaches the error log through a share chooser. Automatic night mode dims Main
 * only where it is night. Every test starts from setUp's ready phone with one signed-in user, and
 * tearDown puts back the default time zone that brightnessWhereItIs changes.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import com.norrarix.bike.utils.SoundPlayer;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.norrarix.bike.activities.BikeSettings;
import com.norrarix.bike.activities.GSettings;
import com.norrarix.bike.activities.Login;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.User;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Read when the test instance is built, before any test changes the default zone, so tearDown
     * restores the machine's own zone and later tests are not shifted by hours.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private User user;

    @Before
    public void setUp() throws Exception {
        // phoneReady clears the current user and rebuilds the database, so it must run before
        // signedIn or the sign-in would be undone.
        TestSupport.phoneReady();
        user = TestSupport.signedIn("anna@example.com");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static PreferenceFragment settings(GSettings screen) {
        // GSettings shows its preferences as a fragment placed in the window's content view, so
        // the fragment is found by android.R.id.content rather than by a layout id.
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment fragment, String key) throws InterruptedException {
        // Calls the preference's click listener directly instead of tapping a list row; the
        // preference is looked up twice because onPreferenceClick needs it as its argument.
        fragment.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference(key));
        // With an always-true condition, waitFor only drains the main looper, so dialogs and
        // posted work are in place before the caller looks for them.
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void unitsAreShownEverywhereAndTheTonePlays() throws Exception {
        GSettings screen = Robolectric.buildActivity(GSettings.class).setup().get();
        PreferenceFragment fragment = settings(screen);
        click(fragment, "pressureUnit");
        AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id 2 pick the third entry of the unit list, which the next assertion
        // expects to be psi.
        units.getListView().performItemClick(null, 2, 2);
        TestSupport.waitFor(() -> true);
        assertEquals("psi", fragment.findPreference("pressureUnit").getTitle().toString());

        Bike road = TestSupport.bike(user, "U1", "Road", 2);
        // rrRec is set after the bike is created and is saved with update. With psi chosen, the
        // expected 29.0 is 200 divided by about 6.895, the kPa-to-psi factor, rounded to one
        // decimal.
        road.rrRec = 200L;
        road.update();
        BikeSettings bike = Robolectric.buildActivity(BikeSettings.class,
                new Intent().putExtra("airpair", "U1")).setup().get();
        assertEquals("psi", ((TextView) bike.findViewById(R.id.pressureUnitValue)).getText().toString());
        // The comma is replaced so the check also holds under locales that print a decimal comma.
        assertEquals("29.0", ((TextView) bike.findViewById(R.id.pressureRecRR)).getText().toString().replace(',', '.'));

        click(fragment, "alarmTone");
        AlertDialog tones = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the second entry plays it as a preview while the dialog is still open, before
        // anything is stored.
        tones.getListView().performItemClick(null, 1, 1);
        assertTrue(SoundPlayer.isPlaying());
        tones.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        // Only the positive button stores the chosen index, here 1, under alarmTone in the app
        // preferences.
        assertEquals(1, Application.getAppPreferences().getInt("alarmTone", 0));
    }

    @Test
    public void signOutLeadsToLoginOnTheNextStart() throws Exception {
        GSettings screen = Robolectric.buildActivity(GSettings.class).setup().get();
        click(settings(screen), "accountSignout");
        assertTrue(screen.isFinishing());
        // Clears the in-memory user, so the new Main must decide from what sign-out left stored,
        // and it is expected to pass on to Login.
        User.setCurrentUser(null);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(TestSupport.next(main) instanceof Login);
    }

    @Test
    public void sendLogAttachesTheLogFiles() throws Exception {
        // The error log is written to external storage before the screen opens, so there is one
        // file to attach.
        Files.write(DeviceInfo.getExternalFile("errorLog.csv").toPath(), "error".getBytes());
        GSettings screen = Robolectric.buildActivity(GSettings.class).setup().get();
        click(settings(screen), "sendLog");
        // The started intent is a chooser; the send intent with the attachments is carried inside
        // it as EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The attachment is shared as a content uri through the app's own provider, not as a file
        // path.
        assertEquals("content://com.norrarix.bike/files/errorLog.csv", files.get(0).toString());
    }

    /** The screen's brightness after a network fix at a place where it is noon or midnight now. */
    private float brightnessWhereItIs(int hour) throws Exception {
        // Finds a whole-hour GMT offset at which the local clock now shows the wanted hour. For
        // example, at 18:30 UTC, hour 0 gives Math.round(-18.5) = -18, which is below -11 and so
        // becomes 6, giving GMT+06:00, where it is now 00:30. Offsets stay between -11 and +12.
        double utcHours = System.currentTimeMillis() % 86400000L / 3600000.0;
        int offset = (int) Math.round(hour - utcHours);
        offset = offset > 12 ? offset - 24 : offset < -11 ? offset + 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        Application.getDefaultPreferences().edit().putBoolean("ISAUTONIGHTMODEENABLED", true).commit();
        // The stored sunrise is removed so it is not reused from an earlier computation.
        Application.getPreferencesEditor().remove("SUNRISETIME").commit();

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(0);
        // Each hour of offset is 15 degrees of longitude, so on the equator the local sun time
        // roughly matches the clock set above.
        fix.setLongitude(offset * 15);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        TestSupport.waitFor(() -> true);
        // A stored sunset shows the sun times were computed from this location before the
        // brightness is read.
        assertTrue(Application.getAppPreferences().getLong("SUNSETTIME", 0) > 0);
        return main.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void nightModeDimsTheScreenOnlyAfterSunset() throws Exception {
        // At midnight the window is dimmed to 0.15; at noon it keeps -1, the window's default of
        // no brightness override.
        assertEquals(0.15f, brightnessWhereItIs(0), 0.001);
        assertEquals(-1f, brightnessWhereItIs(12), 0.001);
    }
}
