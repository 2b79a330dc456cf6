/*
 * Authenticates with a secret key and air-pair text, then starts the inherited key update; it runs
 * no characteristic chain of its own.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothGatt;

public class SimpleGattSession extends AuthGattHandler {

    public static final String logTag = "SimpleGattSession";

    public SimpleGattSession(String secretKey, String airPair) {
        this.challengeB = airPair;
        this.challengeA = secretKey;
    }

    /**
     * 执行更新
     */
    @Override
    protected void notifyAuthenticated(BluetoothGatt gatt) {
        super.notifyAuthenticated(gatt);
        startKeyUpdate(gatt);
    }

    /**
     * 开启通知
     */
    @Override
    protected void notifyAuthWaiting(BluetoothGatt gatt) {
        // Moves the inherited handler to step 6 and turns on notifications instead of writing
        // FAB2.
        this.setStep(6);
        enableNotifications(gatt, true);
    }

}
