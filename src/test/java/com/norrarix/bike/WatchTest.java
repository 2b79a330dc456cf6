/*
 * Checks the watch screens end to end in one Robolectric process. setUp signs a user in, adds two
 * bikes, gives W1 a front and a rear sensor with MACs, turns on gauge pressure at 1000 m and
 * queues a scan for the rear sensor. The test opens the watch's bike list, expects Road first,
 * taps it to open W1's screen, then sends a front-sensor scan and reads it back.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.bike.activities.BikeActivity;
import com.norrarix.bike.activities.BikeListActivity;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.ble.BikeScanner;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.User;
import com.norrarix.bike.services.WearService;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.phoneReady();
        User user = TestSupport.signedIn("anna@example.com");
        TestSupport.bike(user, "W1", "Road", 2);
        TestSupport.bike(user, "W2", "City", 2);
        BikeSensor front = BikeSensor.getOneBy(false, true, "airpair", "W1", "tirePos", 2);
        // The MAC set here, ending 05, is the one the test's later scan intent carries.
        front.status = 1;
        front.macAddr = "AA:BB:CC:DD:EE:05";
        front.update();
        // The rear sensor has a reference pressure, the front none; gauge pressure at 1000 m adds
        // the height's offset to the rear only.
        BikeSensor rear = BikeSensor.getOneBy(false, true, "airpair", "W1", "tirePos", 3);
        rear.status = 1;
        rear.macAddr = "AA:BB:CC:DD:EE:06";
        rear.update();
        // The reference pressure's key is the rear sensor's MAC followed by REFERENCEPRESSURE;
        // commit() writes at once, so the values are there before any screen opens.
        Application.getPreferencesEditor().putBoolean("GAUGEPRESSURE", true).putInt("ALTITUDE", 1000)
                .putFloat("AA:BB:CC:DD:EE:06REFERENCEPRESSURE", 0.7f).commit();
        // Puts a rear-sensor scan with pressure 10 into BikeScanner's pending intents before any
        // screen is open.
        BikeScanner.getPendingIntents().put("W12", new Intent("com.norrarix.bike.scan").putExtra("airpair", "W1")
                .putExtra("macAddr", "AA:BB:CC:DD:EE:06").putExtra("pressure", 10).putExtra("temperature", 70)
                .putExtra("battery", 30).putExtra("lastreadtime", DeviceInfo.TimeUtils.currentUnixTime()));
    }

    @Test
    public void theWatchListsTheBikesAndShowsAReadingOfTheOneTapped() throws Exception {
        // With no watch yet, WearService stops each time the service's periodic check starts it.
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.runServices();
        TestSupport.pass(5000);
        TestSupport.runServices();
        assertFalse(TestSupport.isRunning(WearService.class));
        BikeListActivity watch = TestSupport.launch(BikeListActivity.class, new Intent()).get();
        TestSupport.pass(5000);
        TestSupport.runServices();

        // The stub list binds its rows only at its next measure, so right after launch it can
        // still have no children; two rows stand for the bikes W1 and W2.
        TestSupport.waitFor(() -> watch.findViewById(R.id.incar_list) != null
                && ((WearableListView) watch.findViewById(R.id.incar_list)).getChildCount() == 2);
        WearableListView list = watch.findViewById(R.id.incar_list);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Road", ((TextView) first.findViewById(R.id.bike_name)).getText().toString());
        // Robolectric's shadow gives the resource the drawable was created from, so the row's
        // picture is compared by resource id.
        assertEquals(R.mipmap.ic_bike_ok,
                shadowOf(((ImageView) first.findViewById(R.id.bike_picture)).getDrawable()).getCreatedFromResId());

        // In the stub list a row's click hands its holder to the list's click listener; the
        // activity started next is expected to be BikeActivity for W1.
        first.performClick();
        BikeActivity bike = TestSupport.next(watch);
        assertEquals("W1", bike.getIntent().getStringExtra("airpair"));

        // This scan names the front sensor's MAC, which has no stored reference pressure, so its
        // 200 is expected on screen unchanged.
        Application.sendIntent(new Intent("com.norrarix.bike.scan").putExtra("airpair", "W1").putExtra("position", 1)
                .putExtra("macAddr", "AA:BB:CC:DD:EE:05").putExtra("pressure", 200).putExtra("temperature", 70)
                .putExtra("battery", 30).putExtra("lastreadtime", DeviceInfo.TimeUtils.currentUnixTime()));
        TestSupport.waitFor(() -> bike.findViewById(R.id.pressureTextView) != null);
        assertEquals("200", ((TextView) bike.findViewById(R.id.pressureTextView)).getText().toString());
        assertEquals("20°C", ((TextView) bike.findViewById(R.id.temperatureTextView)).getText().toString());
    }
}
