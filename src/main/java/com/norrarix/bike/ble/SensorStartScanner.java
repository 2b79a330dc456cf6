/*
 * Scans LE adverts for sensors with the marker pattern, a pressure reading, a signal above -55 dBm
 * and a 16-byte air-pair field, and reports each hit as a scan broadcast with action 2. Each
 * accepted advert replaces the connect target, the address and the air-pair text together. Known
 * addresses get state 15 with the air-pair; unknown ones get state 0. connectToDevice then opens a
 * SensorGattSession with the stored secret key, this scanner's sensor and position, encryption on
 * and the payload given at construction.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Logger2;

import java.util.ArrayList;

public class SensorStartScanner extends ScanBase implements BluetoothAdapter.LeScanCallback {

    public static final String logTag = "SensorStartScanner";
    private BluetoothDevice device;
    private byte[] payload;
    private String macAddress;
    private String scannedAirPair;

    public SensorStartScanner(int sensor, int position, ArrayList<String> knownAddresses, byte[] longAirpairBytes) {
        this.position = position;
        this.sensor = sensor;
        this.payload = longAirpairBytes;
        // Replaces the static list that every scanner reads and that sessions append to through
        // ScanBase.addAddress.
        this.knownAddresses = knownAddresses;
    }

    /**
     * macAddr is null until the first accepted advert, because the constructor leaves macAddress
     * unset.
     */
    public Intent buildStateIntent(int scanState) {
        Intent intent = new Intent("com.norrarix.bike.scan");
        intent.putExtra("macAddr", macAddress);
        intent.putExtra("action", 2);
        intent.putExtra("state", scanState);
        return intent;
    }

    /**
     * Needs a prior accepted advert; this scanner's most recent one is used.
     */
    public void connectToDevice() {
        device.connectGatt(Application.getAppContext(), false,
                new SensorGattSession(Application.getAppPreferences().getString("secretKey", null), scannedAirPair, sensor, position, true, payload));
    }

    /**
     * Accepts only marker hits at even hex indexes, which fall on byte boundaries, and returns
     * null when fewer than 16 bytes follow the two marker bytes.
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
     * 当接收到广播时的回调
     */
    @Override
    public void onLeScan(BluetoothDevice btdevice, int rssi, byte[] bytes) {

        String scanRecordRaw = BaseActivity.bytesToHex(bytes);
        Logger2.info(logTag, btdevice.getAddress() + ">>" + scanRecordRaw);

        if (scanRecordRaw.indexOf("464242696B65") != -1 && hasPressure(bytes) && rssi > -55) {
            byte[] airPairBytes = readAirPairBytes(bytes, scanRecordRaw);
            if (airPairBytes == null) {
                return;
            }
            device = btdevice;

            // Every accepted advert is adopted here, so the target, address and air-pair always
            // come from the same advert.
            macAddress = device.getAddress();
            scannedAirPair = BaseActivity.printableChars(airPairBytes);

            Intent intent;

            // A known address gets state 15 with the air-pair text; an unknown one gets state 0
            // without it.
            if (isKnownAddress(device.getAddress())) {
                intent = buildStateIntent(15).putExtra("airpair", scannedAirPair);
            } else {
                intent = buildStateIntent(0);
            }

            Application.sendIntent(intent);
        }
    }

}
