/*
 * Watches LE adverts for a nearby device that carries both marker patterns and a 16-byte air-pair
 * field, and reports each hit as a scan broadcast with action 6. The expected address decides the
 * outcome. A match stores the device for connectToDevice and sends state 0. Any other address
 * becomes the new expected one and is reported with state 7 and the air-pair text, so a second
 * advert from it is needed before a connection can be made.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.Logger2;

/**
 * 空中配对
 */
public class AirPairScanner extends ScanBase implements BluetoothAdapter.LeScanCallback {

    public static final String logTag = "AirPairScanner";
    private BluetoothDevice device;
    private String macAddress;
    private String scannedAirPair;

    /**
     * 构造器
     */
    public AirPairScanner(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * 构建Intent
     */
    public Intent buildStateIntent(int state) {
        Intent intent = new Intent("com.norrarix.bike.scan");
        intent.putExtra("state", state);
        intent.putExtra("macAddr", macAddress);
        intent.putExtra("action", 6);
        return intent;
    }

    /**
     * Requires an advert from the expected address first, because device is set only in that
     * branch.
     */
    public void connectToDevice() {
        device.connectGatt(Application.getAppContext(), false,
                new SimpleGattSession(Application.getAppPreferences().getString("secretKey", null), scannedAirPair));
    }

    /**
     * Searches the hex text for the marker at an even index, because each byte is two hex digits
     * and an odd hit would straddle two bytes. It then copies the 16 bytes that follow the two
     * marker bytes. Example: a hit at hex index 10 puts the marker in bytes 5 and 6, so data
     * starts at byte 7 and at least 23 bytes are needed; otherwise it returns null.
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

    @Override
    public void onLeScan(BluetoothDevice btdevice, int rssi, byte[] bytes) {

        String scanRecordRaw = BaseActivity.bytesToHex(bytes);
        Logger2.info(logTag, btdevice.getAddress() + ">>" + scanRecordRaw);

        // The signal must be above -55 dBm, so -50 passes and -60 is ignored; unlike the other
        // scanners there is no pressure test here.
        if (scanRecordRaw.indexOf("FEEE") != -1 && scanRecordRaw.indexOf("464242696B65") != -1 && rssi > -55) {
            byte[] airPairBytes = readAirPairBytes(bytes, scanRecordRaw);
            if (airPairBytes == null) {
                return;
            }
            Intent intent;
            // Overwritten by every accepted advert, so connectToDevice uses the latest air-pair
            // text.
            scannedAirPair = BaseActivity.printableChars(airPairBytes);

            if (!(btdevice.getAddress()).equals(macAddress)) {
                macAddress = btdevice.getAddress();
                intent = buildStateIntent(7).putExtra("airpair", scannedAirPair);
            } else {
                // The device is stored only on a match, so a state 7 report leaves the connect
                // target unchanged.
                device = btdevice;
                intent = buildStateIntent(0); //"com.norrarix.bike.scan", 0
            }

            Application.sendIntent(intent);
        }
    }


}
