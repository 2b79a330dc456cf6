/*
 * Answers questions about the phone and the app's runtime state through static helpers that all
 * reach the system via Application.getAppContext, so that context must be set first. The top level
 * reports identity and hardware: a colon-free MAC or Android id, the device name and sensor,
 * Bluetooth and network availability. ServiceUtils starts, stops and detects services and checks
 * what is in the foreground, and TimeUtils converts between seconds, milliseconds and formatted
 * strings and evaluates formulas in a variable i with exp4j. Most helpers catch their own
 * exceptions and return a neutral value such as null, false, 0 or an empty string.
 */
package com.norrarix.bike.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.norrarix.bike.services.FoboService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.congrace.exp4j.ExpressionBuilder;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Class that provides information about Android device
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceInfo {

    public static String getMacAddress() {
        String macAddress = null;
        try {
            WifiManager manager = (WifiManager) (Application.getAppContext().getApplicationContext())
                    .getSystemService(Context.WIFI_SERVICE);
            // Any failure from here on, including a null manager or a null MAC that makes equals
            // throw, is swallowed and leaves macAddress null, which normalizeMac turns into twelve
            // zeros.
            WifiInfo wifiInfo = manager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();

            // Newer Android versions hide the real MAC address, fall back to the Android id
            if (macAddress.equals("02:00:00:00:00:00"))
                try {
                    // The Android id contains no colons, so normalizeMac passes it through
                    // unchanged.
                    macAddress = Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception ex) {
                }
        } catch (Exception ex) {
        }
        return normalizeMac(macAddress);
    }

    /**
     * Removes every colon, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF";
     * Messages.formatMacAddress reverses this for 12-character input.
     */
    public static String normalizeMac(String mac) {
        if (mac == null || mac.isEmpty())
            return "000000000000";
        return mac.replaceAll("[:]", "");
    }

    /**
     * Only builds a path; no file is created. When getExternalFilesDir returns null, the File
     * constructor treats the name as a relative path.
     */
    public static File getExternalFile(String fileName) {
        try {
            File dataDir = Application.getAppContext().getExternalFilesDir(null);
            return new File(dataDir, fileName);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1"
        // from the model alone, while "acme" with "X1" gives "Acme X1" built from both parts.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, e.g. "acme corp" becomes
     * "Acme corp".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static boolean hasInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Reports only that the active network is connected; it does not test that any server is
        // reachable.
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Checks if Android device has pressure sensor
     *
     * @return true if device has pressure sensor
     */
    public static boolean hasPressureSensor() {
        SensorManager sensorManager = (SensorManager) Application.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    /**
     * Checks if Android device has BLE (Bluetooth Low Energy)
     *
     * @return true if device has BLE
     */
    public static boolean hasBleFeature() {
        return Application.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Checks if Bluetooth is enabled
     *
     * @return true if Bluetooth is enabled
     */
    public static boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device without Bluetooth hardware has no default adapter, so the null check
            // returns false there.
            return (btAdapter != null) && btAdapter.isEnabled();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Check if Google Play Services are available on device
     *
     * @return true if Google Play Services are available on device
     */
    public static boolean isGooglePlayAvailable() {
        // Any result other than SUCCESS, including one that an update could resolve, counts as
        // unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Application.getAppContext());
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Class with service utils
     */
    public static class ServiceUtils {

        /**
         * Gets Android application version
         *
         * @return App version
         */
        public static String getAppVersionName() {
            String appVersionName = null;
            Context ctx = Application.getAppContext();
            try {
                // Asks the package manager with flags 0; an unknown package yields null.
                appVersionName = ctx.getPackageManager().getPackageInfo(Application.getAppPackage(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersionName = null;
            }
            return appVersionName;
        }

        /**
         * Starts service if is not already ran
         *
         * @param service Service to start
         */
        public static void startServiceIfNeeded(Class<?> service) {
            // Compares by fully qualified class name, which is what getName returns and what
            // isServiceRunning matches against.
            if (!isServiceRunning(service.getName()))
                startServiceOf(service);
        }

        /**
         * Checks if service is running
         *
         * @param serviceName Class name of the service
         * @return true if service is running
         */
        public static boolean isServiceRunning(String serviceName) {
            ActivityManager manager = (ActivityManager) Application.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE sets no limit on how many running services are listed.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceName.equals(service.service.getClassName()))
                    return true;
            }
            return false;
        }

        /**
         * Starts (Fobo service)
         */
        public static void startFoboService() {
            startServiceOf(FoboService.class);
        }

        /**
         * Starts service
         *
         * @param service Service to start
         */
        public static void startServiceOf(Class<?> service) {
            // An explicit intent naming the class, so only that service of this app is started.
            Intent startIntent = new Intent(Application.getAppContext(), service);
            Application.getAppContext().startService(startIntent);
        }

        /**
         * Checks if given Activity of this app is on top
         *
         * @return true if Activity is on top
         */
        public static boolean isTopActivity(String cmdName) {
            ActivityManager am = (ActivityManager) Application.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
            // Only the first task is inspected; cmdName must be a fully qualified activity class
            // name, matched ignoring case. An empty task list throws IndexOutOfBoundsException.
            return tasks.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(Application.getAppContext().getPackageName().toString()) &&
                    tasks.get(0).topActivity.getClassName().equalsIgnoreCase(cmdName);
        }

        /**
         * Stops (Fobo service)
         */
        public static void stopFoboService() {
            stopServiceOf(FoboService.class);
        }

        /**
         * Stops service
         *
         * @param service Service to stop
         */
        public static void stopServiceOf(Class<?> service) {
            Intent stopIntent = new Intent(Application.getAppContext(), service);
            // stopService has no effect when the service is not running.
            Application.getAppContext().stopService(stopIntent);
        }

        /**
         * Checks if the screen is active and unlocked and this app is on top
         *
         * @return true if screen is active and unlocked and this app is on top
         */
        public static boolean isScreenActiveUnlocked() {
            // Without a stored context none of the system services can be reached, so the answer
            // is false.
            if (Application.getAppContext() == null) return false;

            PowerManager pm = (PowerManager) Application.getAppContext().getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) Application.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
            boolean unlocked = !km.inKeyguardRestrictedInputMode();
            boolean isScreenOn = pm.isScreenOn();
            // Screen state and keyguard are checked before the task list is queried, so a dark or
            // locked screen returns false without it.
            if (!isScreenOn) return false;

            if (!unlocked) return false;

            ActivityManager am = (ActivityManager) Application.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
            // Unlike isTopActivity, any activity of this package on top counts.
            return tasks.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(Application.getAppContext().getPackageName().toString());
        }
    }

    /**
     * Class that provides time formatting utils
     */
    public static class TimeUtils {

        /**
         * Gets current unix time
         *
         * @return Unix time
         */
        public static long currentUnixTime() {
            long milliseconds = System.currentTimeMillis();
            // Integer division truncates, e.g. 12999 ms becomes 12 s.
            return milliseconds / 1000;
        }

        /**
         * Evaluates given expression with variable "i" set to value, rounded to long
         *
         * @param expression Expression to evaluate
         * @param value      Value
         * @return Long value
         */
        public static long evaluateToLong(String expression, float value) {
            try {
                // Math.round on the double result rounds halves upward, e.g. "i*2.5" with i = 3
                // gives 7.5 and then 8. A bad expression returns 0, which looks the same as a real
                // zero result.
                return Math.round(new ExpressionBuilder(expression).withVariable("i", value).build().calculate());
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        /**
         * Formats given unix time in date, hours and minutes format
         *
         * @param unixtime Unix time
         * @return Datetime string
         */
        public static String formatDateTime(long unixtime) {
            return formatTime(unixtime, "yyyy-MM-dd HH:mm");
        }

        /**
         * Formats given unix time in given format
         *
         * @param unixtime Unix time
         * @param format   Format
         * @return Formatted time
         */
        public static String formatTime(long unixtime, String format) {
            try {
                Calendar calendar = Calendar.getInstance();
                // unixtime is in seconds; the default time zone and locale shape the result, and
                // an invalid pattern is caught and gives an empty string.
                calendar.setTimeInMillis(unixtime * 1000);
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(format,
                       java.util.Locale.getDefault());
                return formatter.format(calendar.getTime());
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }

        /**
         * Evaluates given expression with variable "i" set to value
         *
         * @param expression Expression to evaluate
         * @param value      Value
         * @return Float value
         */
        public static float evaluateToFloat(String expression, float value) {

            try {
                double result = new ExpressionBuilder(expression).withVariable("i", value).build().calculate();
                // Narrowing to float keeps about seven significant digits, with no rounding to a
                // whole number.
                return (float) result;
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        /**
         * Gets current time in seconds
         *
         * @return Time in seconds
         */
        public static long currentTimeSeconds() {
            // Same value as currentUnixTime, read through Calendar instead of System.
            long milliseconds = Calendar.getInstance().getTimeInMillis();
            return milliseconds / 1000;
        }

        /**
         * Evaluates given expression with variable "i" set to value, rounded to Integer
         *
         * @param expression Expression to evaluate
         * @param value      Value
         * @return Integer value
         */
        public static Integer evaluateToInteger(String expression, float value) {
            try {
                // The long from Math.round is narrowed to int, so results outside the int range
                // wrap around, e.g. 2147483648 becomes -2147483648.
                return (int) Math.round(new ExpressionBuilder(expression).withVariable("i", value).build().calculate());
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        /**
         * Gets current date time string
         *
         * @return Current date time string
         */
        public static String currentDateTimeString() {
            // Uses the same pattern as formatDateTime, with the current instant in the default
            // zone.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm",
                    java.util.Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(new Date());
        }
    }
}
