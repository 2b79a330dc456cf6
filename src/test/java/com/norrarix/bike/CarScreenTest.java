/*
 * Checks how the bike screens react to a car head unit connected through MySpinServerSDK. On
 * connection Main turns to landscape and hands over to the grid screen MainMySpin, the grid
 * follows focus key events, and disconnecting leads back to Main. It also checks that the bike
 * form closes on connection and that a denied location permission leads to WarningActivity. setUp
 * signs in one user with two bikes, C1 Road and C2 City, and tearDown disconnects the SDK object
 * so no test starts connected.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.norrarix.bike.activities.BikeSettings;
import com.norrarix.bike.activities.Main;
import com.norrarix.bike.activities.MainMySpin;
import com.norrarix.bike.activities.SensorsActivity;
import com.norrarix.bike.activities.WarningActivity;
import com.norrarix.bike.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CarScreenTest {
    /**
     * Every test drives the head unit through this shared SDK object, calling connect, disconnect
     * and sendFocusEvent on it.
     */
    private final MySpinServerSDK headUnit = MySpinServerSDK.sharedInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneReady();
        User user = TestSupport.signedIn("anna@example.com");
        TestSupport.bike(user, "C1", "Road", 2);
        TestSupport.bike(user, "C2", "City", 2);
    }

    @After
    public void tearDown() {
        headUnit.disconnect();
    }

    private void key(int keyCode) throws InterruptedException {
        // A key press is sent as its down event followed by its up event, then waitFor is called
        // before the test reads the result.
        headUnit.sendFocusEvent(new MySpinFocusControlEvent(KeyEvent.ACTION_DOWN, keyCode));
        headUnit.sendFocusEvent(new MySpinFocusControlEvent(KeyEvent.ACTION_UP, keyCode));
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void theHeadUnitTurnsTheListIntoAGridDrivenByItsKnob() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Connecting while Main is shown is expected to request landscape orientation.
        headUnit.connect();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());
        // The screen turns, and the system creates the list again.
        main.pause().stop().destroy();
        // After the old Main is destroyed, TestSupport.launch creates a new one with the same
        // intent, as the system does after rotation. This new instance is expected to start
        // MainMySpin.
        Main turned = TestSupport.launch(Main.class, main.get().getIntent()).get();

        MainMySpin grid = TestSupport.next(turned);
        TestSupport.waitFor(() -> true);
        GridView tiles = grid.findViewById(R.id.bikeListGridView);
        assertEquals(2, tiles.getAdapter().getCount());
        // Two bikes give two tiles laid out in two columns.
        assertEquals(2, tiles.getNumColumns());

        // DPAD_RIGHT moves the selection from the first tile to the second, and DPAD_CENTER then
        // opens that bike, City, the second one added in setUp.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, tiles.getSelectedItemPosition());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        SensorsActivity sensors = TestSupport.next(grid);
        assertEquals("City", ((TextView) sensors.findViewById(R.id.bike_name)).getText().toString());

        // Disconnecting makes the grid start Main again.
        headUnit.disconnect();
        assertTrue(TestSupport.next(grid) instanceof Main);
    }

    @Test
    public void theBikeFormClosesWhenTheHeadUnitConnects() {
        BikeSettings form = TestSupport.launch(BikeSettings.class, new Intent().putExtra("airpair", "C1")).get();
        // Connecting while the form is shown makes it finish.
        headUnit.connect();
        assertTrue(form.isFinishing());
    }

    @Test
    public void whileConnectedAMissingPermissionShowsTheWarning() throws Exception {
        headUnit.connect();
        // Location permission is denied after connecting, so launching Main leads through one
        // screen in between to WarningActivity, with the permission text in the extra mySpin.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = TestSupport.launch(Main.class, new Intent()).get();
        WarningActivity warning = TestSupport.next(TestSupport.next(main));
        assertEquals(warning.getString(R.string.text_permission), warning.getIntent().getStringExtra("mySpin"));
    }
}
