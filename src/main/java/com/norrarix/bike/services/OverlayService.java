/*
 * Draws a floating tire-status overlay for one bike at a time, as a small draggable window and an
 * optional detail panel anchored beside it. Sensor broadcasts on the "com.norrarix.bike.scan"
 * action reach SensorReceiver, which follows whichever bike's pairing sent the newest packet. When
 * that bike changes, the receiver loads the bike and its sensors, rebuilds the detail layout and
 * shows a status for each sensor. It then passes packets that carry a pressure to updateSensor,
 * which fills in pressure, battery and temperature for one box. onCreate must run first, because
 * every other method uses the windows, layout params and receiver it sets up, and receiver.bike is
 * shared between the receiver and the view helpers.
 */
package com.norrarix.bike.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.bike.R;
import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.ConversionFormulas;
import com.norrarix.bike.utils.DeviceInfo;
import com.norrarix.bike.utils.ScanDataAnalyzer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class OverlayService extends Service {
    /**
     * Set in onCreate so that other components can reach the running service.
     */
    public static OverlayService instance;
    private View sensorsView;
    private View detailView;
    /**
     * True while detailView is attached to the window manager. Every addView and removeView of the
     * detail panel is paired with this flag, so attaching it twice or removing it when it is
     * absent never happens.
     */
    private boolean overlayVisible;
    private SensorReceiver receiver;
    private WindowManager windowManager;
    private WindowManager.LayoutParams compactParams;
    private WindowManager.LayoutParams detailParams;
    private HashMap<String, Integer> positionIndex = new HashMap<>();
    /**
     * Pairing of the bike whose packet has the newest read time. onReceive drops packets from
     * every other pairing.
     */
    private String activePairing;

    /**
     * Show "no measurement" placeholders for a sensor box
     * @param boxPos Position of sensor box (0-3)
     */
    private void showNoMeasurement(int boxPos) {
        // A two-box bike uses only the middle positions 1 and 2, so positions 0 and 3 are left
        // untouched.
        if (isTwoBoxBike() && (boxPos == 0 || boxPos == 3))
            return;

        // View ids are looked up by names built from the position. For example, boxPos 2 gives
        // "box_2", "tire_2", "pressure_2", "battery_2" and "temperature_2". The tire icon sits in
        // the compact window and the rest sit in the detail panel.
        int boxResId = Application.getResourceId("box_" + boxPos, "id");
        int tireResId = Application.getResourceId("tire_" + boxPos, "id");
        int pressureResId = Application.getResourceId("pressure_" + boxPos, "id");
        int battResId = Application.getResourceId("battery_" + boxPos, "id");
        int tempResId = Application.getResourceId("temperature_" + boxPos, "id");

        View boxView = detailView.findViewById(boxResId);
        ImageView tireView = sensorsView.findViewById(tireResId);
        TextView pressureView = boxView.findViewById(pressureResId);
        View battView = boxView.findViewById(battResId);
        TextView tempView = boxView.findViewById(tempResId);

        // Unlike showStatusText, this keeps the tire icon, battery and temperature visible, and
        // shows placeholder text where a value would be.
        boxView.setVisibility(View.VISIBLE);
        tireView.setVisibility(View.VISIBLE);
        tireView.setImageResource(R.drawable.status_gok);
        pressureView.setText(R.string.text_noMeasurement);
        pressureView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        battView.setVisibility(View.VISIBLE);
        tempView.setVisibility(View.VISIBLE);
        tempView.setText(R.string.text_noMeasurement);
    }

    /**
     * Show one of the warning texts (Rlsd, N'inst, N'syn etc.) for a layout
     * @param boxPos Sensor box position (0-3)
     * @param text Status text to show
     */
    private void showStatusText(int boxPos, String text) {
        if (isTwoBoxBike() && (boxPos == 0 || boxPos == 3))
            return;

        int boxResId = Application.getResourceId("box_" + boxPos, "id");
        int tireResId = Application.getResourceId("tire_" + boxPos, "id");
        int pressureResId = Application.getResourceId("pressure_" + boxPos, "id");
        int battResId = Application.getResourceId("battery_" + boxPos, "id");
        int tempResId = Application.getResourceId("temperature_" + boxPos, "id");

        View boxView = detailView.findViewById(boxResId);
        View tireView = sensorsView.findViewById(tireResId);
        TextView pressureView = boxView.findViewById(pressureResId);
        View battView = boxView.findViewById(battResId);
        View tempView = boxView.findViewById(tempResId);

        // Only the grey status text stays visible. The tire icon, battery and temperature are
        // hidden so that old values aren't mistaken for current ones.
        boxView.setVisibility(View.VISIBLE);
        tireView.setVisibility(View.INVISIBLE);
        pressureView.setText(text);
        pressureView.setTextColor(Color.GRAY);
        battView.setVisibility(View.INVISIBLE);
        tempView.setVisibility(View.INVISIBLE);
    }

    /**
     * Update sensor values and warning flags
     * @param intent Broadcast Intent
     */
    private void updateSensor(Intent intent) {
        int pos = intent.getIntExtra("position", -1);

        // Only positions 0 to 3 exist in the layouts. A packet with no position (-1) or an
        // out-of-range position is ignored.
        if (pos < 0 || pos > 3)
            return;

        int boxResId = Application.getResourceId("box_" + pos, "id");
        int tireResId = Application.getResourceId("tire_" + pos, "id");
        int pressureResId = Application.getResourceId("pressure_" + pos, "id");
        int battResId = Application.getResourceId("battery_" + pos, "id");
        int tempResId = Application.getResourceId("temperature_" + pos, "id");

        View boxView = detailView.findViewById(boxResId);
        ImageView tireView = sensorsView.findViewById(tireResId);
        tireView.setVisibility(View.VISIBLE);

        // boxView can be null when the loaded layout has no box for this position, for example the
        // two-box layout. In that case only the tire icon is shown and an error is logged.
        if (boxView != null) {
            TextView pressureView = boxView.findViewById(pressureResId);
            ImageView battView = boxView.findViewById(battResId);
            TextView tempView = boxView.findViewById(tempResId);
            battView.setVisibility(View.VISIBLE);
            tempView.setVisibility(View.VISIBLE);
            ScanDataAnalyzer analyzer = new ScanDataAnalyzer();
            analyzer.setIntent(intent);
            int c;

            // Any one of the four analyzer alarms turns the icon to danger and the pressure text
            // red, whatever the packet's age.
            if (analyzer.isLevel1() || analyzer.isOverheated() ||
                analyzer.isCategory2() || analyzer.isLowBattery())
            {
                tireView.setImageResource(R.drawable.status_danger);
                c = Color.rgb(237, 28, 36);
            } else {
                // Grey out if the last update from the device is stale
                if (intent.getLongExtra("lastreadtime", -1) + 200 < DeviceInfo.TimeUtils.currentTimeSeconds()) {
                    tireView.setImageResource(R.drawable.status_gok);
                    // c holds a single grey channel here (0xAA light, 0x33 dark) and becomes a
                    // packed colour at the Color.rgb call below.
                    c = 0xAA;
                } else {
                    tireView.setImageResource(R.drawable.status_ok);
                    c = 0x33;
                }
                c = Color.rgb(c, c, c);
            }
            pressureView.setTextColor(c);

            // The altitude offset is computed only when the GAUGEPRESSURE preference is on.
            // Otherwise 0 is added.
            float atmPress = 0f;
            if (Application.getAppPreferences().getBoolean("GAUGEPRESSURE", false)) {
                atmPress = analyzer.calculateAltitudeOffset(Application.getAppPreferences().getInt("ALTITUDE", 0));
            }

            long uPress = intent.getIntExtra("pressure", -1);
            // A sensor counts as relative when a reference pressure is stored under its MAC
            // address plus "REFERENCEPRESSURE". The default of -1 means none is stored. Only
            // relative sensors get the altitude offset added.
            boolean isRelPress = Application.getAppPreferences().getFloat(intent.getStringExtra("macAddr") + "REFERENCEPRESSURE", -1) != -1;
            float shownPress = isRelPress ? (atmPress + uPress) : uPress;

            pressureView.setText(formatPressure(shownPress));

            // The battery icon is picked by name from the analyzer's percentage. For example, 80
            // selects the drawable "btr_80", so a matching drawable must exist for every value it
            // returns.
            battView.setImageDrawable(Application.getDrawableByName("btr_" + analyzer.getBatteryPercent()));

            tempView.setText(formatTemperature(intent.getIntExtra("temperature", -1)));
        } else
            Log.e("OverlayService", "boxView == null");
    }

    /**
     * Decides which layout and which boxes are used. With no bike loaded the four-box layout is
     * assumed.
     */
    private boolean isTwoBoxBike() {
        if (receiver.bike != null) {
            int type = receiver.bike.type;
            return (type == 1 || type == 2 || type == 8 ||
                    type == 11 || type == 19);
        }
        return false;
    }

    /**
     * Format temperature according to preference
     * @param degC Temperature in degC
     * @return Formatted temperature string
     */
    private String formatTemperature(float degC) {
        // -1 is the default when the packet carries no temperature, and shows as "--".
        if (degC == -1)
            return "--";

        int unit = Application.getAppPreferences().getInt("tempUnit", 0);
        // The unit preference indexes both the formula table and the tempUnit string array, so the
        // two must stay in the same order. The converted value is truncated to a whole number
        // before the unit suffix is appended.
        long temp = DeviceInfo.TimeUtils.evaluateToLong(ConversionFormulas.temperatureFormulas[unit], degC);
        return temp + getResources().getStringArray(R.array.tempUnit)[unit];
    }

    /**
     * Format pressure according to preference
     * @param mBar Raw pressure value
     * @return Formatted pressure string
     */
    private String formatPressure(float mBar) {
        // -1 is the missing-value default and shows as "--". Values of 10 or less show as "0".
        // Values from 599 upward are clamped to 599 before conversion.
        if (mBar == -1)
            return "--";

        if (mBar <= 10)
            return "0";

        if ((int) mBar >= 599)
            mBar = 599f;
        int unit = Application.getAppPreferences().getInt("pressureUnit", 0);

        // Unit 0 shows the raw value as a whole number with no conversion.
        if (unit == 0) {
            return String.valueOf((int) mBar);
        } else if (unit == 2) {
            float bar = DeviceInfo.TimeUtils.evaluateToFloat(ConversionFormulas.unitIdentityFormulas[unit], mBar);
            // Rounds to the nearest 0.2. For example, 2.33 gives round(11.65) = 12, and 12 / 5 =
            // 2.4. The result is then capped at 87 and shown with one decimal.
            bar = Math.round(bar * 5f) / 5f;
            if (bar > 87f)
                bar = 87f;
            return String.format("%.1f", bar);
        }
        // Every other unit is converted and shown with two decimals. String.format uses the
        // default locale, so the decimal separator can be a comma.
        return String.format("%.2f", DeviceInfo.TimeUtils.evaluateToFloat(ConversionFormulas.unitIdentityFormulas[unit], mBar));
    }

    /**
     * Hide sensor details
     * @param pos Sensor position (0-3)
     */
    private void hideSensorBox(int pos) {
        if (isTwoBoxBike() && (pos == 0 || pos == 3))
            return;

        int boxResId = Application.getResourceId("box_" + pos, "id");
        int tireResId = Application.getResourceId("tire_" + pos, "id");

        View boxView = detailView.findViewById(boxResId);
        View tireView = sensorsView.findViewById(tireResId);
        // INVISIBLE rather than GONE keeps each box's space, so the other boxes don't shift.
        boxView.setVisibility(View.INVISIBLE);
        tireView.setVisibility(View.INVISIBLE);
    }

    private boolean hasFourTires() {
        if (receiver.bike != null) {
            int type = receiver.bike.type;
            // Both types are also in the isTwoBoxBike list, so this check only narrows a two-box
            // bike further.
            return (type == 11 || type == 19);
        }
        return false;
    }

    /**
     * Toggle view between compact and detail
     */
    private void toggleOverlay() {
        if (overlayVisible) {
            // When hiding, the panel is detached and an empty scan event is broadcast with the
            // current time and the bike's pairing, or an empty string when no bike is loaded.
            windowManager.removeView(detailView);
            overlayVisible = false;
            // Broadcast an empty event for the current bike before clearing it
            Intent playDataIntent = new Intent("com.norrarix.bike.scan");
            playDataIntent.putExtra("lastreadtime", DeviceInfo.TimeUtils.currentTimeSeconds());
            playDataIntent.putExtra("airpair", receiver.bike == null ? "" : receiver.bike.airpair);
            // Clearing bike makes the next accepted packet for the active pairing reload the bike,
            // its sensors and a fresh detail layout in onReceive.
            receiver.bike = null;
            Application.sendIntent(playDataIntent);
        } else {
            windowManager.addView(detailView, detailParams);
            overlayVisible = true;
        }
    }

    private void repositionOverlay() {
        // Get screen size
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        int screenWidth = size.x;

        // Horizontal positioning
        if (compactParams.x < screenWidth / 2) {
            detailParams.x = compactParams.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    55, getResources().getDisplayMetrics());
        } else {
            detailParams.x = compactParams.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    230, getResources().getDisplayMetrics());
        }

        // Vertical positioning
        detailParams.y = compactParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                isTwoBoxBike() ? 8 : 35, getResources().getDisplayMetrics());

        // While the panel is hidden, only detailParams is updated, and the next addView in
        // toggleOverlay uses it.
        if (overlayVisible) {
            windowManager.updateViewLayout(detailView, detailParams);
        }
    }

    /**
     * Reset everything if the active bike is removed
     * @param airPair Air pairing of removed bike
     */
    public void onBikeRemoved(String airPair) {
        // Only removing the currently loaded bike resets the overlay. Removing any other pairing
        // is ignored.
        if (receiver.bike == null || !receiver.bike.airpair.equals(airPair))
            return;

        activePairing = null;
        receiver.bike = null;

        if (overlayVisible) {
            overlayVisible = false;
            windowManager.removeView(detailView);
        }
        // All four tire icons are hidden, because none belong to a loaded bike any more.
        for (int pos = 0; pos < 4; pos++) {
            int tireResId = Application.getResourceId("tire_" + pos, "id");
            ImageView tireView = sensorsView.findViewById(tireResId);
            if (tireView != null)
                tireView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Required interface, but we won't bind the service to anything
     * @param intent Bind intent
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The panel starts hidden. Only the compact window is attached, at the end of this method.
        instance = this;
        overlayVisible = false;
        // Get window WindowManager
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // initiate views and params based on layouts
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sensorsView = inflater.inflate(R.layout.overlay_sensors, null);
        detailView = inflater.inflate(R.layout.overlay_sensors_detail, null);
        int layoutType;

        // Picks the overlay window type allowed on each Android API level. From Oreo on, apps may
        // only use TYPE_APPLICATION_OVERLAY for such windows.
        if (BaseActivity.isAtLeastOreo()) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (BaseActivity.isAtLeastNougat()) {
            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (BaseActivity.isAtLeastMarshmallow()) {
            layoutType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Both windows are non-focusable so that touches and key input outside them still reach
        // the apps underneath. TRANSLUCENT allows their transparent parts to show what is behind
        // them.
        compactParams = new WindowManager.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics()),
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        detailParams = new WindowManager.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        222, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        122, getResources().getDisplayMetrics()),
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Initial positions of the compact and detail windows
        compactParams.gravity = Gravity.TOP | Gravity.LEFT;
        compactParams.x = 0;
        compactParams.y = 100;
        detailParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The panel's starting spot differs from the offsets in repositionOverlay. The first drag,
        // tap or bike load recomputes it.
        detailParams.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                70, getResources().getDisplayMetrics());
        detailParams.y = compactParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                25, getResources().getDisplayMetrics());

        // Move small window around the screen with finger tracking
        sensorsView.setOnTouchListener(new View.OnTouchListener() {
            private Point size = new Point();
            private long downTime;
            private float touchX, touchY;
            private int screenWidth;
            private int startParamX, startParamY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // On touch down, the press time, the window's starting position and the
                        // raw finger position are recorded, so that later moves can be applied as
                        // offsets.
                        downTime = Calendar.getInstance().getTimeInMillis();
                        startParamX = compactParams.x;
                        startParamY = compactParams.y;
                        touchX = motionEvent.getRawX();
                        touchY = motionEvent.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Get dimensions of screen
                        size = new Point();
                        windowManager.getDefaultDisplay().getSize(size);
                        screenWidth = size.x;
                        // Snap the window to the nearer screen edge
                        if (motionEvent.getRawX() < screenWidth / 2) {
                            compactParams.x = 0;
                        } else {
                            compactParams.x = screenWidth - sensorsView.getMeasuredWidth();
                        }
                        windowManager.updateViewLayout(sensorsView, compactParams);
                        repositionOverlay();
                        // A short tap toggles the detail view
                        if (Calendar.getInstance().getTimeInMillis() - downTime <= 200) {
                            toggleOverlay();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The window follows the finger by its offset from the touch-down point.
                        // For example, starting at x 0 with the finger moving from 40 to 140 gives
                        // x 100. The panel is moved along with it.
                        compactParams.x = startParamX + (int) (motionEvent.getRawX() - touchX);
                        compactParams.y = startParamY + (int) (motionEvent.getRawY() - touchY);
                        windowManager.updateViewLayout(sensorsView, compactParams);
                        repositionOverlay();
                        return true;
                }

                return false;
            }
        });

        windowManager.addView(sensorsView, compactParams);

        receiver = new SensorReceiver();
        // From Android 13 a dynamically registered receiver needs an export flag.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("com.norrarix.bike.scan"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("com.norrarix.bike.scan"));
        }
    }

    /**
     * Receives sensor update intents
     */
    private class SensorReceiver extends BroadcastReceiver {
        /**
         * Sensors of the loaded bike, reloaded whenever the bike changes.
         */
        private List<BikeSensor> sensors;
        /**
         * Newest read time seen per sensor. The key is the pairing string joined with the
         * position, so pairing "AB" at position 2 gives "AB2".
         */
        private HashMap<String, Long> lastTimes = new HashMap<>();
        /**
         * Newest read time across all pairings. It decides which bike becomes the active pairing.
         */
        private long lastReadTime = 0;
        public Bike bike;

        /**
         * Update sensor content
         * @param context Context from caller
         * @param intent Broadcast Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String airPair = intent.getStringExtra("airpair");
            int pos = intent.getIntExtra("position", -1);

            // Ignore results older than the last one seen for this sensor
            if (lastTimes.get(airPair + pos) != null &&
                intent.getLongExtra("lastreadtime", -1) < lastTimes.get(airPair + pos))
                return;
            else
                lastTimes.put(airPair + pos, intent.getLongExtra("lastreadtime", -1));

            // update, unless we have received a more recent packet by another bike
            if (intent.getLongExtra("lastreadtime", -1) > lastReadTime) {
                activePairing = airPair;
                lastReadTime = intent.getLongExtra("lastreadtime", -1);
            }

            // Packets without a pairing, and packets from bikes that are not the active pairing,
            // stop here after updating the timestamps.
            if (airPair == null || activePairing == null || !airPair.equals(activePairing))
                return;

            if (bike == null || !bike.airpair.equals(airPair)) {
                try {
                    bike = Bike.getOneBy("airpair", airPair);

                    // The pairing has no stored bike. The panel is rebuilt with the four-box
                    // layout (isTwoBoxBike is false with no bike), all tire icons are hidden, and
                    // the packet is dropped.
                    if (bike == null) {
                        if (overlayVisible) {
                            windowManager.removeView(detailView);
                        }
                        detailView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                                .inflate(isTwoBoxBike() ? R.layout.overlay_sensors_detail_2box :
                                        R.layout.overlay_sensors_detail, null);
                        detailParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                isTwoBoxBike() ? 65 : 122, getResources().getDisplayMetrics());
                        detailParams.y = compactParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                isTwoBoxBike() ? 8 : 35, getResources().getDisplayMetrics());
                        if (overlayVisible) {
                            windowManager.addView(detailView, detailParams);
                        }
                        for (int tireIndex = 0; tireIndex < 4; tireIndex++) {
                            int tireResId = Application.getResourceId("tire_" + tireIndex, "id");
                            ImageView tireView = sensorsView.findViewById(tireResId);
                            if (tireView != null)
                                tireView.setVisibility(View.INVISIBLE);
                        }
                        return;
                    }

                    sensors = BikeSensor.listBy("airpair", bike.airpair);

                    // The old panel must be detached before detailView is replaced. Otherwise the
                    // window manager would keep the old view, and later removeView calls would
                    // target the new one.
                    if (overlayVisible) {
                        windowManager.removeView(detailView);
                    }
                    detailView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                            .inflate(isTwoBoxBike() ? R.layout.overlay_sensors_detail_2box :
                                    R.layout.overlay_sensors_detail, null);
                    detailView.setTag(isTwoBoxBike() ? R.layout.overlay_sensors_detail_2box : R.layout.overlay_sensors_detail);
                    detailParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            isTwoBoxBike() ? 65 : 122, getResources().getDisplayMetrics());
                    detailParams.y = compactParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            isTwoBoxBike() ? 8f : 35f, getResources().getDisplayMetrics());
                    if (overlayVisible) {
                        windowManager.addView(detailView, detailParams);
                    }

                    // Hide tire icons that this bike type doesn't use
                    if (isTwoBoxBike()) {
                        int tire0Id = Application.getResourceId("tire_0", "id");
                        int tire3Id = Application.getResourceId("tire_3", "id");
                        ImageView tire0View = sensorsView.findViewById(tire0Id);
                        ImageView tire3View = sensorsView.findViewById(tire3Id);
                        if (tire0View != null)
                            tire0View.setVisibility(View.INVISIBLE);
                        if (tire3View != null)
                            tire3View.setVisibility(View.INVISIBLE);
                        if (hasFourTires()) {
                            int tire1Id = Application.getResourceId("tire_1", "id");
                            ImageView tire1View = sensorsView.findViewById(tire1Id);
                            if (tire1View != null)
                                tire1View.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Sensor tire positions start at 1 and boxes at 0, so tirePos 3 fills box 2.
                    // Other status values leave the box as it was inflated.
                    for (BikeSensor sensor: sensors) {
                        int boxPos = sensor.tirePos - 1;
                        switch (sensor.status) {
                            case 0:
                                showStatusText(boxPos, "Dis");
                                // Stamping the current time makes any older packet for this sensor
                                // be dropped, so the status text isn't overwritten. The key uses
                                // boxPos, while incoming packets are keyed by their own position
                                // extra.
                                lastTimes.put(airPair + boxPos, DeviceInfo.TimeUtils.currentTimeSeconds());
                                break;
                            case 6:
                                showStatusText(boxPos, "N'rot");
                                lastTimes.put(airPair + boxPos, DeviceInfo.TimeUtils.currentTimeSeconds());
                                break;
                            case 4:
                                showStatusText(boxPos, "Rlsd");
                                lastTimes.put(airPair + boxPos, DeviceInfo.TimeUtils.currentTimeSeconds());
                                break;
                            case 3:
                                showStatusText(boxPos, "N'inst");
                                lastTimes.put(airPair + boxPos, DeviceInfo.TimeUtils.currentTimeSeconds());
                                break;
                            case 5:
                                showStatusText(boxPos, "N'syn");
                                lastTimes.put(airPair + boxPos, DeviceInfo.TimeUtils.currentTimeSeconds());
                                break;
                            case 1:
                                showNoMeasurement(boxPos);
                                break;
                            case 2:
                                hideSensorBox(boxPos);
                                break;
                        }
                    }
                    // Runs only after the new layout and statuses are in place, and calls the
                    // scanner service's instance directly.
                    BTScanner.instance.broadcastSensorData();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Packets without a pressure only refresh the layout. updateSensor is reached only
            // with a real pressure, so -1 never arrives there as a sentinel.
            if (intent.getIntExtra("pressure", -1) == -1)
                return;

            updateSensor(intent);
        }
    }

    /**
     * Clean up when destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (sensorsView != null) {
            // The compact window is always attached once onCreate has run. The panel is removed
            // only if it is showing, so removeView never runs on a detached view.
            windowManager.removeView(sensorsView);

            if (overlayVisible) {
                windowManager.removeView(detailView);
            }
        }
        // Unregistering stops broadcasts from reaching views that have just been detached.
        unregisterReceiver(receiver);
    }

    /**
     * The service is not restarted after being killed
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }
}
