/*
 * Scans LE adverts for a device with the marker pattern, a pressure above the ScanBase threshold,
 * a strong signal and a 16-byte air-pair field, and reports hits as scan broadcasts with action 3.
 * An advert from an unexpected address adopts that address and reports state 7 with the air-pair
 * text. An advert from the expected address stores the device and reports state 0. connectToDevice
 * then opens an AirPairGattSession with encryption on, the stored secret key, the last scanned
 * air-pair text and the payload given at construction.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Logger2;

public class AirPairStartScanner extends ScanBase implements BluetoothAdapter.LeScanCallback {

    public static final String logTag = "AirPairStartScanner";
    private BluetoothDevice device;
    private byte[] payload;
    private String macAddress;
    private String scannedAirPair;

    public AirPairStartScanner(String macAddress, byte[] longAirpairBytes) {
        this.payload = longAirpairBytes;
        this.macAddress = macAddress;
    }

    public Intent buildStateIntent(int scanState) {
        Intent intent = new Intent("com.norrarix.bike.scan");
        intent.putExtra("macAddr", macAddress);
        intent.putExtra("action", 3);
        intent.putExtra("state", scanState);
        return intent;
    }

    /**
     * Requires an advert from the expected address first, since device is stored only then.
     */
    public void connectToDevice() {
        device.connectGatt(Application.getAppContext(), false,
                new AirPairGattSession(Application.getAppPreferences().getString("secretKey", null), scannedAirPair, true, payload));
    }

    /**
     * The marker must start on a byte boundary of the hex text, so odd hits are skipped. The 16
     * data bytes start two bytes after the marker, and a record too short to hold them gives null.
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

        // Checks run left to right, so hasPressure, which also logs the pressure, runs for every
        // advert that has the marker, even weak ones.
        if (scanRecordRaw.indexOf("464242696B65") != -1 && hasPressure(bytes) && rssi > -55) {
            byte[] airPairBytes = readAirPairBytes(bytes, scanRecordRaw);
            if (airPairBytes == null) {
                return;
            }
            Intent intent;
            scannedAirPair = BaseActivity.printableChars(airPairBytes);

            if (!(btdevice.getAddress()).equals(macAddress)) {
                // The device is not stored here, so a connection needs a further advert from the
                // newly adopted address.
                macAddress = btdevice.getAddress();
                intent = buildStateIntent(7).putExtra("airpair", scannedAirPair);
            } else {
                device = btdevice;
                intent = buildStateIntent(0); //"com.norrarix.bike.scan", 0
            }

            Application.sendIntent(intent);
        }
    }

}
