/*
 * Holds the process-wide application context in a static field and exposes static helpers for
 * resources, preferences, broadcasts and database setup that all read it. setAppContext has to run
 * before any static helper, since each one dereferences that field. onCreate resets the "Start"
 * preference and forwards every Bluetooth adapter state broadcast to the NBTState service.
 * setupDatabase registers the data model classes with BaseModel and then opens the store.
 */
package com.norrarix.bike.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrarix.bike.data.AppLog;
import com.norrarix.bike.data.BaseModel;
import com.norrarix.bike.data.Bike;
import com.norrarix.bike.data.BikeSensor;
import com.norrarix.bike.data.DataLog;
import com.norrarix.bike.data.Share;
import com.norrarix.bike.data.User;
import com.norrarix.bike.services.NBTState;

public class Application extends android.app.Application {

    /**
     * Written only by setAppVersion and read by getAppVersion; it stays null until set.
     */
    private static String appVersion;
    private static Context appContext;

    public static String getStringRes(int i) {
        return appContext.getResources().getString(i);
    }

    /**
     * Looks the name up in this app's own package, so names from other packages are not found; an
     * unknown name yields 0.
     */
    public static int getResourceId(String resource, String type) {
        return appContext.getResources().getIdentifier(resource, type, getAppPackage());
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * All six model classes are passed to BaseModel.setModel before BaseModel.setupDb receives the
     * context, the database name and version 2.
     */
    public static void setupDatabase() {
        BaseModel.setModel(User.class);
        BaseModel.setModel(Bike.class);
        BaseModel.setModel(BikeSensor.class);
        BaseModel.setModel(Share.class);
        BaseModel.setModel(DataLog.class);
        BaseModel.setModel(AppLog.class);
        BaseModel.setupDb(appContext, "FBBikeDB.02", 2);
    }

    /**
     * Same preference file that onCreate writes "Start" into, distinct from the default
     * preferences returned by getDefaultPreferences.
     */
    public static SharedPreferences getAppPreferences() {
        return appContext.getSharedPreferences("com.norrarix.bike", Context.MODE_PRIVATE);
    }

    /**
     * An image name with no matching drawable gives resource id 0, for which getDrawable throws
     * Resources.NotFoundException.
     */
    public static Drawable getDrawableByName(String imageName) {
        return appContext.getResources().getDrawable(getResourceId(imageName, "drawable"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("Application", "OnCreate");
        // commit writes synchronously, so "Start" is 0 on disk before the receiver is registered.
        getApplicationContext().getSharedPreferences("com.norrarix.bike", Context.MODE_PRIVATE)
                .edit().putInt("Start", 0).commit();
        // NBTState reacts to Bluetooth turning on or off.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's extras, including the new adapter state, are copied onto the
                // service intent.
                context.startService(new Intent(context, NBTState.class).putExtras(intent));
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static SharedPreferences.Editor getPreferencesEditor() {
        return getAppPreferences().edit();
    }

    public static void sendIntent(Intent intent) {
        Application.getAppContext().sendBroadcast(intent);
    }

    public static void setAppContext(Context appContext) {
        Application.appContext = appContext;
    }

    public static String getAppPackage() {
        return appContext.getPackageName();
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String[] getStringArrayRes(int id) {
        return appContext.getResources().getStringArray(id);
    }

    public static int getArrayResId(String arrayName) {
        return getResourceId(arrayName, "array");
    }

    /**
     * Resolves the array by name through getResourceId with type "array", then loads it by that
     * id.
     */
    public static String[] getStringArray(String arrayName) {
        return getStringArrayRes(getArrayResId(arrayName));
    }

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
