/*
 * Runs the post-authentication write chain for a sensor given by id and position, reports the
 * result with a state 10 broadcast, and adds the address to the shared ScanBase list. A two-byte
 * FAB2 write starts the chain; its completion reads EE0F when present, or writes the sensor id to
 * EE04 at once. Each read result picks the next write: EE0F or EE04 leads to the id and then the
 * payload, EE05 to the ack bytes on EE07, and EE07 to the EE0B flag. Reading EE0B marks the
 * pairing and disconnects.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.BleUuids;
import com.norrarix.bike.utils.Logger2;

import java.util.UUID;

public class SensorGattSession extends AuthGattHandler {

    public static final String logTag = "SensorGattSession";
    private boolean useEncryption = false;
    private byte[] payload;
    /**
     * Fixed eight-byte table written to EE07 after the EE05 read.
     */
    private byte[] ackPayload = new byte[]{0, 68, 26, 0, 24, 0, 22, 0};
    private Integer sensorId;
    private Integer position;
    /**
     * Stays 0 when EE0F is absent, which makes the fobosignalplus flag false.
     */
    private Integer signalStrength;

    /**
     * SensorGattSession的构造函数
     */
    public SensorGattSession(String secretKey, String airPair, int sensorId, int position,
                             boolean useEncryption, byte[] longAirPairBytes) {
        this.challengeA = secretKey;
        this.challengeB = airPair;
        this.sensorId = sensorId;
        this.position = position;
        this.payload = longAirPairBytes;
        this.useEncryption = useEncryption;
        this.signalStrength = 0; // 默认0
    }

    @Override
    protected void notifyAuthenticated(BluetoothGatt gatt) {
        // Authentication success only starts the inherited key update; the chain starts from
        // notifyAuthWaiting.
        startKeyUpdate(gatt);
    }

    @Override
    protected void notifyAuthWaiting(BluetoothGatt gatt) {
        try {
            // Written without response; the completion still arrives in onCharacteristicWrite,
            // where it starts the chain.
            writeCharacteristicWithType(gatt, BleUuids.SERVICE_FAB0, BleUuids.SERVICE_FAB2, new byte[]{0x0B, 0x13}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        } catch (Exception e) {
            Logger2.writeExceptionLog(e);
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * 重写读特征值
     *
     * @param status 是否完成
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        try {
            UUID nextService = null;
            UUID nextCharacteristic = null;
            byte[] valueToWrite = null;

            // 根据读到的特征值决定下一步写入的特征值
            if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0F)) {
                // Unsigned 32-bit little-endian read at offset 0; e.g. 900 later gives
                // fobosignalplus true and 800 gives false.
                signalStrength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                nextService = BleUuids.SERVICE_EEFE;
                nextCharacteristic = BleUuids.CHARACTERISTIC_EE04;
                // Only the low eight bits of the id are sent, so 256 is written as 0.
                valueToWrite = new byte[]{sensorId.byteValue()};

            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE04)) {
                nextService = BleUuids.SERVICE_EEFE;
                nextCharacteristic = BleUuids.CHARACTERISTIC_EE05;
                valueToWrite = payload;

            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE05)) {
                nextService = BleUuids.SERVICE_EEFE;
                nextCharacteristic = BleUuids.CHARACTERISTIC_EE07;
                valueToWrite = ackPayload;

            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE07)) {
                byte[] on = {1};
                byte[] off = {0};

                // The flag is written before the broadcast, and the branch returns so the shared
                // write below is skipped.
                writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0B, useEncryption ? on : off);

                scanIntent.putExtra("state", 10);
                scanIntent.putExtra("fwVersion", fwVersion);
                scanIntent.putExtra("hwVersion", hwVersion);
                scanIntent.putExtra("macAddr", gatt.getDevice().getAddress());
                scanIntent.putExtra("position", position);
                scanIntent.putExtra("sensor", sensorId);
                scanIntent.putExtra("airpair", challengeB);
                scanIntent.putExtra("fobosignalplus", signalStrength > 800);

                // Appends to whichever static list the last scanner constructor installed, so this
                // sensor counts as known in later scans.
                ScanBase.addAddress(gatt.getDevice().getAddress());

                Application.sendIntent(scanIntent);
                return;
            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0B)) {
                // Last step of the chain: the pairing is marked done before disconnecting.
                airPaired = true;
                gatt.disconnect();
                return;
            } else {
                // Reads of other characteristics end here without a follow-up write.
                return;
            }

            writeCharacteristic(gatt, nextService, nextCharacteristic, valueToWrite);

        } catch (Exception e) {
            // Logging, then disconnect before close, so the link is dropped before the client
            // handle is released.
            Logger2.writeExceptionLog(e);
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * 写特征值完成
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Only the completion of the FAB2 write continues the chain; other completions do nothing
        // further here.
        if (characteristic.getUuid().equals(BleUuids.SERVICE_FAB2)) {
            // Without EE0F the signal read is skipped and the sensor id goes to EE04 directly.
            if (gatt.getService(BleUuids.SERVICE_EEFE).getCharacteristic(BleUuids.CHARACTERISTIC_EE0F) == null) {
                writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE04, new byte[]{sensorId.byteValue()});
            } else {
                readCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0F);
            }
        }
    }
}
