/*
 * Scans LE adverts for sensors that show the marker pattern, a pressure reading, a strong signal
 * and an air-pair field, and reports each hit as a scan broadcast with action 5. Every accepted
 * advert becomes the device used by connectToDevice, which opens a FirmwareGattSession with the
 * stored secret key, this scanner's sensor and position, encryption on and the given payload. A
 * known address gets state 7 with the air-pair text when it differs from the expected address and
 * state 0 when it matches. An unknown address is adopted and gets state 0.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Logger2;

import java.util.ArrayList;

public class SensorPairScanner extends ScanBase implements BluetoothAdapter.LeScanCallback {

    public static final String logTag = "SensorPairScanner";
    private BluetoothDevice device;
    private byte[] payload;
    private String macAddress;
    private String scannedAirPair;

    public SensorPairScanner(int sensor, int position, ArrayList<String> knownAddresses, String macAddress, byte[] longAirPairBytes) {
        this.position = position;
        this.sensor = sensor;
        this.payload = longAirPairBytes;
        this.macAddress = macAddress;
        // knownAddresses is static in ScanBase, so this assignment replaces the list for every
        // scanner and for ScanBase.addAddress, not just for this instance.
        this.knownAddresses = knownAddresses;
    }

    public Intent buildStateIntent(int state) {
        Intent intent = new Intent("com.norrarix.bike.scan");
        intent.putExtra("macAddr", macAddress);
        intent.putExtra("action", 5);
        intent.putExtra("state", state);
        return intent;
    }

    /**
     * Needs a prior accepted advert; this scanner's latest one wins.
     */
    public void connectToDevice() {
        device.connectGatt(Application.getAppContext(), false,
                new FirmwareGattSession(Application.getAppPreferences().getString("secretKey", null), scannedAirPair, sensor, position, true, payload));
    }

    /**
     * Finds the marker at an even hex index so it sits on a byte boundary, then copies the 16
     * bytes after its two bytes; a record too short for them gives null.
     */
    private static byte[] readAirPairBytes(byte[] bytes, String scanRecordRaw) {
        int index = scanRecordRaw.indexOf("E0FB");
        while (index != -1 && index % 2 != 0) {
            index = scanRecordRaw.indexOf("E0FB", index + 1);
        }
        if (index == -1) {
            return null;
        }
        int offset = index / 2 + 2;
        if (offset + 16 > bytes.length) {
            return null;
        }
        byte[] airPairBytes = new byte[16];
        System.arraycopy(bytes, offset, airPairBytes, 0, 16);
        return airPairBytes;
    }

    /**
     * 当检测到外设时的回调
     */
    @Override
    public void onLeScan(BluetoothDevice btdevice, int rssi, byte[] bytes) {

        String scanRecordRaw = BaseActivity.bytesToHex(bytes);
        Logger2.info(logTag, btdevice.getAddress() + ">>" + scanRecordRaw);

        // Signal must be above -55 dBm; e.g. -54 is accepted and -55 is not.
        if (scanRecordRaw.indexOf("464242696B65") != -1 && hasPressure(bytes) && rssi > -55) {
            byte[] airPairBytes = readAirPairBytes(bytes, scanRecordRaw);
            if (airPairBytes == null) {
                return;
            }
            // Stored before the known-address test, so an unknown sensor also becomes the connect
            // target.
            device = btdevice;

            if (isKnownAddress(device.getAddress())) {
                Intent intent;

                scannedAirPair = BaseActivity.printableChars(airPairBytes);

                // A null expected address counts as a change, so the first known sensor is
                // reported with state 7.
                if (macAddress == null || !macAddress.equals(device.getAddress())) {
                    macAddress = device.getAddress();
                    intent = buildStateIntent(7).putExtra("airpair", scannedAirPair);
                } else {
                    intent = buildStateIntent(0);
                }

                Application.sendIntent(intent);
            } else {
                // Unknown sensors replace the expected address and air-pair text but are reported
                // without the air-pair extra.
                macAddress = device.getAddress();
                scannedAirPair = BaseActivity.printableChars(airPairBytes);

                Intent intent = buildStateIntent(0);
                Application.sendIntent(intent);
            }
        }
    }

}
