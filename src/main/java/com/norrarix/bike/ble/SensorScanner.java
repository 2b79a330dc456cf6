/*
 * Scans LE adverts for sensors with the marker pattern, a pressure above the ScanBase threshold, a
 * signal above -55 dBm and a 16-byte air-pair field, and reports each hit as a scan broadcast with
 * action 8. Every accepted advert becomes the connect target. connectToDevice opens a
 * SensorConnection with the stored secret key, the latest scanned air-pair text, this scanner's
 * sensor and position, encryption on, and the record and air-pair given at construction. Known
 * addresses give state 7 with the air-pair when they differ from the expected address and state 0
 * otherwise; unknown ones are adopted with state 0.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Logger2;

import java.util.ArrayList;

/**
 * 对Sensor进行扫描
 */
public class SensorScanner extends ScanBase implements BluetoothAdapter.LeScanCallback {

    public static final String logTag = "SensorScanner";
    private BluetoothDevice device;
    private String macAddress, scannedAirPair;
    /**
     * Given at construction and passed unchanged to SensorConnection; adverts seen here never
     * replace it.
     */
    private byte[] scanRecord;
    /**
     * Passed to SensorConnection alongside scannedAirPair, which each accepted advert overwrites.
     */
    private String airPair;

    /**
     * 构造器
     */
    public SensorScanner(int sensor, int position, ArrayList<String> knownAddresses, String macAddress, byte[] scanRecord, String airPair) {
        this.position = position;
        this.sensor = sensor;
        this.scanRecord = scanRecord;
        this.macAddress = macAddress;
        // Replaces the static list shared by all scanners and by ScanBase.addAddress.
        this.knownAddresses = knownAddresses;
        this.airPair = airPair;
    }

    /**
     * 构建Intent
     */
    public Intent buildStateIntent(int state) {
        Intent intent = new Intent("com.norrarix.bike.scan");
        intent.putExtra("macAddr", macAddress);
        intent.putExtra("action", 8);
        intent.putExtra("state", state);
        return intent;
    }

    /**
     * Requires an earlier accepted advert; the most recent one of this scanner is used.
     */
    public void connectToDevice() {
        device.connectGatt(Application.getAppContext(), false,
                new SensorConnection(
                        Application.getAppPreferences().getString("secretKey", null),
                        scannedAirPair, sensor, position, true, scanRecord, airPair));
    }

    /**
     * Marker hits at odd hex indexes are skipped because they do not start on a byte. Data begins
     * two bytes after the marker, e.g. hex index 20 gives byte 10 and data from byte 12, so at
     * least 28 bytes are needed.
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

        // The marker check comes first, so hasPressure and its log run only for adverts that
        // contain the marker.
        if (scanRecordRaw.indexOf("464242696B65") != -1 && hasPressure(bytes) && rssi > -55) {
            byte[] airPairBytes = readAirPairBytes(bytes, scanRecordRaw);
            if (airPairBytes == null) {
                return;
            }
            // Set for both known and unknown sensors, so connectToDevice targets the latest
            // accepted advert.
            device = btdevice;

            if (isKnownAddress(device.getAddress())) {
                Intent intent;

                scannedAirPair = BaseActivity.printableChars(airPairBytes);

                // When macAddress is null or differs, the known sensor is adopted and reported
                // with state 7; a repeat from the same address gives state 0.
                if (macAddress == null || !macAddress.equals(device.getAddress())) {
                    macAddress = device.getAddress();
                    // 新的airpair
                    intent = buildStateIntent(7).putExtra("airpair", scannedAirPair);
                } else {
                    intent = buildStateIntent(0);
                }

                Application.sendIntent(intent);
            } else {
                // An unknown sensor is adopted as the expected address without the air-pair extra.
                macAddress = device.getAddress();
                scannedAirPair = BaseActivity.printableChars(airPairBytes);
                Intent intent = buildStateIntent(0); //"com.norrarix.bike.scan", 0
                Application.sendIntent(intent);
            }
        }
    }

}
