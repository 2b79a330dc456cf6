/*
 * Drives one GATT exchange that pushes an air-pair payload to a device after the inherited handler
 * has authenticated. When that handler reports it is waiting, a two-byte write to FAB2 starts the
 * chain. Its completion either reads EE0F for a signal value or, if EE0F is missing, writes the
 * payload straight to EE05. Each later read result picks the next write: EE05 leads to the ack
 * bytes on EE07, and EE07 leads to the EE0B flag plus a state 10 broadcast. An EE0B read marks the
 * pairing done and disconnects, and any exception logs, disconnects and closes.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.BleUuids;
import com.norrarix.bike.utils.Logger2;

import java.util.UUID;

public class AirPairGattSession extends AuthGattHandler {

    public static final String logTag = "AirPairGattSession";

    private boolean useEncryption = false;
    /**
     * Fixed eight bytes written to EE07 once the EE05 read comes back; the sensor and firmware
     * sessions write the same table.
     */
    private byte[] ackPayload = new byte[]{0, 68, 26, 0, 24, 0, 22, 0};
    private byte[] payload;
    /**
     * Stays 0 when the device has no EE0F, so the broadcast flag is then false.
     */
    private Integer signalStrength;

    /**
     * AirPairGattSession的构造函数
     */
    public AirPairGattSession(String secretKey, String airPair, boolean useEncryption, byte[] longAirPairBytes) {
        this.challengeA = secretKey;
        this.challengeB = airPair;
        this.payload = longAirPairBytes;
        this.useEncryption = useEncryption;
        this.signalStrength = 0;
    }

    @Override
    protected void notifyAuthenticated(BluetoothGatt gatt) {
        // On success this only starts the inherited key update; the characteristic chain below
        // begins from notifyAuthWaiting.
        startKeyUpdate(gatt);
    }

    @Override
    protected void notifyAuthWaiting(BluetoothGatt gatt) {
        try {
            writeCharacteristicWithType(gatt, BleUuids.SERVICE_FAB0, BleUuids.SERVICE_FAB2, new byte[]{0x0B, 0x13}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        } catch (Exception e) {
            Logger2.writeExceptionLog(e);
            // Disconnect comes before close so the link is dropped before the client handle is
            // released; after close this GATT object cannot be used again.
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    protected void notifyFailure(BluetoothGatt gatt) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        try {
            UUID nextService = null;
            UUID nextCharacteristic = null;
            byte[] valueToWrite = null;

            if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0F)) {
                // Reads four bytes at offset 0 as an unsigned little-endian value; the later > 800
                // test turns it into fobosignalplus, e.g. 801 gives true and 800 gives false.
                signalStrength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                nextService = BleUuids.SERVICE_EEFE;
                nextCharacteristic = BleUuids.CHARACTERISTIC_EE05;
                valueToWrite = payload;

            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE05)) {
                nextService = BleUuids.SERVICE_EEFE;
                nextCharacteristic = BleUuids.CHARACTERISTIC_EE07;
                valueToWrite = ackPayload;

            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE07)) {
                byte[] on = {0x01};
                byte[] off = {0x00};

                // The flag write is issued before the result broadcast, and this branch returns so
                // the shared write at the end is skipped.
                writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0B, useEncryption ? on : off);
                scanIntent.putExtra("state", 10);
                scanIntent.putExtra("action", 3);
                scanIntent.putExtra("macAddr", gatt.getDevice().getAddress());
                scanIntent.putExtra("airpair", challengeB);
                scanIntent.putExtra("fobosignalplus", signalStrength > 800);
                Application.sendIntent(scanIntent);
                return;
            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0B)) {
                // Last step of the chain: the pairing is marked done before the link is dropped.
                airPaired = true;
                gatt.disconnect();
                return;
            } else {
                // Reads of any other characteristic end here without a follow-up write.
                return;
            }

            writeCharacteristic(gatt, nextService, nextCharacteristic, valueToWrite);

        } catch (Exception e) {
            Logger2.writeExceptionLog(e);
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Only the completion of the FAB2 write from notifyAuthWaiting continues the chain; other
        // write completions do nothing more here.
        if (characteristic.getUuid().equals(BleUuids.SERVICE_FAB2)) {
            // Devices without EE0F skip the signal read and get the payload on EE05 at once.
            if (gatt.getService(BleUuids.SERVICE_EEFE).getCharacteristic(BleUuids.CHARACTERISTIC_EE0F) == null) {
                writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE05, payload);
            } else {
                readCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0F);
            }
        }
    }
}
