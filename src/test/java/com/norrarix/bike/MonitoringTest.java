/*
 * Follows tire monitoring from Bluetooth advertisements through to screens, notifications, the
 * overlay and stored sensor values, using Robolectric's Bluetooth, alarm, window and notification
 * shadows. setUp first leaves the services stopped after a launch with no user, then signs in and
 * pairs the front sensor SENSOR of bike M1. Tests launch Main to start the services, feed
 * advertisements through advertise, and then check what each part shows. The helpers reading and
 * alert build advertisement records, and frontRow reads the front tire's row on the sensors
 * screen.
 */
package com.norrarix.bike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrarix.bike.activities.SensorsActivity;
import com.norrarix.bike.ble.AirPairGattSession;
import com.norrarix.bike.ble.AirPairStartScanner;
import com.norrarix.bike.ble.SensorConnection;
import com.norrarix.bike.ble.TireScanner;
import com.norrarix.bike.data.AppLog;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.User;
import com.norrarix.bike.services.AlarmMng;
import com.norrarix.bike.services.BTScanner;
import com.norrarix.bike.services.FoboService;
import com.norrarix.bike.services.NBTState;
import com.norrarix.bike.services.OverlayService;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.BleUuids;
import com.norrarix.bike.activities.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    /**
     * The MAC address paired with M1's front sensor in setUp; a reading from another address is
     * expected to leave the screen unchanged.
     */
    private static final String SENSOR = "AA:BB:CC:DD:EE:01";
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.phoneReady();
        // A new install: the first launch has no user, so the service it starts stops itself.
        TestSupport.next(Robolectric.buildActivity(Main.class).setup().get());
        // runServices runs what that launch started; with no user, FoboService is expected to have
        // stopped itself.
        TestSupport.runServices();
        assertFalse(TestSupport.isRunning(FoboService.class));
        User user = TestSupport.signedIn("anna@example.com");
        Bike bike = TestSupport.bike(user, "M1", "Road", 2);
        // Recommended, minimum and maximum pressure are set on the rr fields and saved with update
        // before the sensor is set up.
        bike.rrRec = 200L;
        bike.rrMin = 185L;
        bike.rrMax = 250L;
        bike.update();
        // The front sensor, paired as it arrives from sync.
        BikeSensor front = BikeSensor.getOneBy(false, true, "airpair", "M1", "tirePos", 2);
        // Status 1, this MAC address and tireId 1 mark the row that the readings below are matched
        // to.
        front.status = 1;
        front.macAddr = SENSOR;
        front.tireId = 1;
        front.update();
    }

    /** A sensor's regular advertisement: position, temperature + 50, battery and pressure. */
    private static byte[] reading(int temperature, int battery, int pressure) {
        // The record is 22 bytes long: the fixed header at the start, the position at 17, the raw
        // temperature at 18, and the packed battery and pressure at 19 and 20.
        byte[] record = new byte[22];
        byte[] head = {2, 1, 6, 18, (byte) 0xFF, (byte) 0xFE, (byte) 0xEE};
        System.arraycopy(head, 0, record, 0, head.length);
        // Battery goes from bit 10 up and pressure into the low 10 bits, and the value is then
        // split high byte first. For battery 30 and pressure 200, 30 << 10 is 30720, and or-ing in
        // 200 gives 30920, so byte 19 is 120 and byte 20 is 200 read as unsigned.
        int value = (battery << 10) | pressure;
        record[17] = 1;
        record[18] = (byte) temperature;
        record[19] = (byte) (value >> 8);
        record[20] = (byte) value;
        return record;
    }

    /** A sensor's alert advertisement, in the beacon format. */
    private static byte[] alert() {
        // Only the header is filled in; the other 21 bytes stay zero.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        return record;
    }

    private void advertise(String address, byte[] record) throws InterruptedException {
        // Wraps the record in a ScanResult for the given address, with signal strength -60 and the
        // current elapsed time.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record),
                -60, SystemClock.elapsedRealtimeNanos());
        // The callbacks are copied first, so a callback that stops or starts a scan while it
        // handles the result cannot disturb the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        TestSupport.waitFor(() -> true);
    }

    private String frontRow(SensorsActivity screen) {
        // Child 1 of sensorList is expected to be the front tire's row and a TextView.
        return ((TextView) ((LinearLayout) screen.findViewById(R.id.sensorList)).getChildAt(1)).getText().toString();
    }


    @Test
    public void readingsAlertsAndBluetoothOff() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.runServices();
        // With a user and a paired bike, the launch leaves FoboService and AlarmMng running and
        // BTScanner scanning.
        assertTrue(TestSupport.isRunning(FoboService.class));
        assertTrue(TestSupport.isRunning(AlarmMng.class));
        assertTrue(BTScanner.instance.isScanning());

        SensorsActivity screen = Robolectric.buildActivity(SensorsActivity.class,
                new Intent().putExtra("airpair", "M1")).setup().get();
        // Raw temperature 70 is expected to appear as 20°C and pressure 200 as 200 kPa.
        advertise(SENSOR, reading(70, 30, 200));
        assertTrue(frontRow(screen), frontRow(screen).contains("200 kPa"));
        assertTrue(frontRow(screen), frontRow(screen).contains("20°C"));

        // A reading from an unpaired address leaves the front row at 200 kPa, so the notification
        // count taken here is the baseline for the alert.
        advertise("AA:BB:CC:DD:EE:99", reading(70, 30, 120));
        assertTrue(frontRow(screen).contains("200 kPa"));
        int shown = TestSupport.notificationsOf(AlarmMng.class).size();

        // The alert record from the paired sensor adds exactly one AlarmMng notification. Its text
        // names the bike and the tire, and its content intent opens SensorsActivity for M1.
        advertise(SENSOR, alert());
        assertEquals(shown + 1, TestSupport.notificationsOf(AlarmMng.class).size());
        Notification flat = TestSupport.notificationsOf(AlarmMng.class).stream().filter(notification ->
                "Road: flat tire at front tire (F)".equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + "")).findFirst().get();
        Intent opens = shadowOf(flat.contentIntent).getSavedIntent();
        assertEquals(SensorsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("M1", opens.getStringExtra("airpair"));

        // The daily alarm stores the latest reading into the sensor, logged for sync.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is fired by sending its PendingIntent. It is expected to store
        // pressure 200 in the sensor row and to log an update with action 2.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestSupport.waitFor(() -> true);
        assertEquals(Integer.valueOf(200), BikeSensor.getOneBy("macAddr", SENSOR).pressure);
        assertFalse(AppLog.listBy("action", 2).isEmpty());

        // An overheated and then a weak-battery reading of the front sensor; a normal one clears both alerts.
        for (int[] reading : new int[][]{{130, 30}, {70, 20}, {70, 30}}) {
            // Readings are sent as scan intents, with the sensor's fields as extras: first
            // temperature 130, then battery 20, then values in range. After the last one, no key
            // starting with M11 is left in AlarmMng.alerts.
            Application.sendIntent(new Intent("com.norrarix.bike.scan").putExtra("macAddr", SENSOR).putExtra("airpair", "M1")
                    .putExtra("position", 1).putExtra("category", 1).putExtra("pressure", 10)
                    .putExtra("temperature", reading[0]).putExtra("battery", reading[1]));
            TestSupport.waitFor(() -> true);
        }
        assertFalse(AlarmMng.alerts.keySet().stream().anyMatch(key -> key.startsWith("M11")));

        // Bluetooth turns off while the phone is in the pocket.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        // With the screen off, the STATE_OFF broadcast is expected to stop FoboService and
        // BTScanner and to make NBTState post msg_disabledBle.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestSupport.runServices();
        assertFalse(TestSupport.isRunning(FoboService.class));
        assertFalse(TestSupport.isRunning(BTScanner.class));
        assertTrue(TestSupport.notificationsOf(NBTState.class).stream().anyMatch(notification ->
                app.getString(R.string.msg_disabledBle).equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + "")));
        // The system restarts the sticky service without the broadcast's extras.
        Robolectric.buildService(NBTState.class).create().startCommand(0, 2);
    }

    @Test
    public void theOverlayShowsReadingsAndDisableStopsTheServices() throws Exception {
        // Both the preference and the overlay permission are set before Main starts the services,
        // and OverlayService is then expected to run.
        Application.getDefaultPreferences().edit().putBoolean("ISOVERLAYSERVICEENABLED", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.runServices();
        assertTrue(TestSupport.isRunning(OverlayService.class));

        advertise(SENSOR, reading(72, 30, 210));
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The overlay's view is found among all views added to the WindowManager by looking for
        // one that contains tire_1. That view is visible after a reading from the paired sensor.
        View tire = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                .map(view -> (View) view.findViewById(R.id.tire_1)).filter(view -> view != null).findFirst().get();
        assertEquals(View.VISIBLE, tire.getVisibility());

        Notification running = shadowOf(FoboService.instance).getLastForegroundNotification();
        // The first action of FoboService's foreground notification is fired; it is expected to
        // stop both FoboService and OverlayService.
        running.actions[0].actionIntent.send();
        TestSupport.runServices();
        assertFalse(TestSupport.isRunning(FoboService.class));
        assertFalse(TestSupport.isRunning(OverlayService.class));
    }

    @Test
    public void aPairingScannerOpensItsGattSessionWhenTheSensorAnswers() throws Exception {
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.runServices();
        // The regular scan is stopped so that only the pairing scanner, built for this address and
        // a 16-byte array, is registered.
        BTScanner.instance.stopScan();
        String address = "AA:BB:CC:DD:EE:02";
        BTScanner.instance.startScan(new AirPairStartScanner(address, new byte[16]));

        // The sensor's pairing advertisement: its name, a pressure, and its airpair after E0 FB.
        byte[] record = new byte[24];
        System.arraycopy("FBBike".getBytes(), 0, record, 0, 6);
        record[6] = (byte) 0xE0;
        record[7] = (byte) 0xFB;
        System.arraycopy("A1B2C3D4E5F6G7H8".getBytes(), 0, record, 8, 16);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice sensor = adapter.getRemoteDevice(address);
        // This scanner is reached through the older LeScanCallback list, unlike advertise, which
        // goes through the LE scanner's ScanCallback list.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(sensor, -50, record);
        }
        TestSupport.waitFor(() -> true);

        // When the sensor answers, scanning stops and a GATT connection is opened with an
        // AirPairGattSession as its callback.
        assertFalse(BTScanner.instance.isScanning());
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).getGattCallback() instanceof AirPairGattSession);

        // A refused read ends the session, reported as a failed connection, instead of asking again.
        shadowOf(gatt).notifyConnection(address);
        // A read on SERVICE_FBE4 that fails with GATT_INSUFFICIENT_AUTHORIZATION is expected to
        // close the GATT.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                new BluetoothGattCharacteristic(BleUuids.SERVICE_FBE4, 0, 0), BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aSensorSessionWritesTheStoredSubscription() {
        // The stored preference M12 is set to true before the session starts.
        Application.getPreferencesEditor().putBoolean("M12", true).commit();
        // A GATT for the sensor's address that offers one service, with a readable EE0B and a
        // writable EE0F characteristic, found through discoverServices.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR));
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_EEFE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic subscribed = new BluetoothGattCharacteristic(BleUuids.CHARACTERISTIC_EE0B,
                BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(subscribed);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.CHARACTERISTIC_EE0F,
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        shadowOf(gatt).setGattCallback(new SensorConnection("key", "A1B2", 1, 2, true, new byte[16], "M1"));

        subscribed.setValue(new byte[]{1});
        // Once EE0B is read with value 1, the session is expected to have written the byte 1.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, subscribed, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void olderPhonesStoreTheReadingsOfOtherBikesAfterABikesReset() throws Exception {
        TestSupport.bike(User.getCurrentUser(), "M2", "City", 2);
        BikeSensor rear = BikeSensor.getOneBy(false, true, "airpair", "M2", "tirePos", 2);
        rear.status = 1;
        rear.macAddr = "AA:BB:CC:DD:EE:03";
        rear.tireId = 1;
        rear.update();
        // The scanner resets the sensors of M1 only. An intent queued under the key M21 then
        // reaches M2's paired sensor, which is expected to store pressure 190 after
        // updateSensors(true).
        TireScanner scanner = new TireScanner();
        scanner.resetSensors("M1");
        TireScanner.getIntents().put("M21", new Intent().putExtra("pressure", 190));
        scanner.updateSensors(true);
        assertEquals(Integer.valueOf(190), BikeSensor.getOneBy("macAddr", "AA:BB:CC:DD:EE:03").pressure);
    }
}
