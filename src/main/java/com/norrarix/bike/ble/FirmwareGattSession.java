/*
 * Runs the post-authentication write chain for a sensor given by id and position, then reports the
 * result and records the device's address in the shared ScanBase list. A FAB2 write starts it, and
 * its completion reads EE0F for a signal value or, when EE0F is missing, writes the sensor id to
 * EE04. Read results then lead from EE04 to the payload on EE05, from EE05 to the ack bytes on
 * EE07, and from EE07 to the EE0B flag plus a state 10 broadcast. An EE0B read ends the chain by
 * marking the pairing and disconnecting.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.BleUuids;
import com.norrarix.bike.utils.Logger2;

import java.util.UUID;

public class FirmwareGattSession extends AuthGattHandler {

    public static final String logTag = "FirmwareGattSession";
    private boolean useEncryption = false;
    private Integer position;
    private Integer sensorId;
    private Integer signalStrength;
    private byte[] payload;
    /**
     * Same fixed eight-byte table the other sessions write to EE07.
     */
    private byte[] ackPayload = new byte[]{0, 68, 26, 0, 24, 0, 22, 0};

    public FirmwareGattSession(String secretKey, String airPair, int sensorId, int position,
                               boolean useEncryption, byte[] longAirPairBytes) {
        this.challengeA = secretKey;
        this.challengeB = airPair;
        this.sensorId = sensorId;
        this.position = position;
        this.payload = longAirPairBytes;
        this.useEncryption = useEncryption;
        this.signalStrength = 0;
    }

    @Override
    protected void notifyAuthenticated(BluetoothGatt gatt) {
        startKeyUpdate(gatt);
    }

    @Override
    protected void notifyAuthWaiting(BluetoothGatt gatt) {
        try {
            // Any exception from this write logs, disconnects and closes, so the chain never
            // starts.
            writeCharacteristicWithType(gatt, BleUuids.SERVICE_FAB0, BleUuids.SERVICE_FAB2, new byte[]{0x0B, 0x13}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        } catch (Exception e) {
            Logger2.writeExceptionLog(e);
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        try {
            UUID nextService = null;
            UUID nextCharacteristic = null;
            byte[] valueToWrite = null;

            if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0F)) {
                // Reads an unsigned 32-bit little-endian value at offset 0; only whether it
                // exceeds 800 is passed on.
                signalStrength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                nextService = BleUuids.SERVICE_EEFE;
                nextCharacteristic = BleUuids.CHARACTERISTIC_EE04;
                // byteValue keeps only the low eight bits, so an id of 300 is written as 44.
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

                // The flag write goes out before the broadcast, and the return skips the shared
                // write at the end.
                writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0B, useEncryption ? on : off);

                scanIntent.putExtra("state", 10);
                // The version fields come from the inherited handler, as it holds them at this
                // point.
                scanIntent.putExtra("fwVersion", fwVersion);
                scanIntent.putExtra("hwVersion", hwVersion);
                scanIntent.putExtra("macAddr", gatt.getDevice().getAddress());
                scanIntent.putExtra("position", position);
                scanIntent.putExtra("sensor", sensorId);
                scanIntent.putExtra("airpair", challengeB);
                scanIntent.putExtra("fobosignalplus", signalStrength > 800);

                // This puts the address into whichever static list the most recent scanner
                // constructor installed, so later scans treat the device as known.
                ScanBase.addAddress(gatt.getDevice().getAddress());

                Application.sendIntent(scanIntent);
                return;
            } else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0B)) {
                // Final step: pairing is marked done before the link is dropped.
                airPaired = true;
                gatt.disconnect();
                return;
            } else {
                return;
            }

            writeCharacteristic(gatt, nextService, nextCharacteristic, valueToWrite);

        } catch (Exception e) {
            Logger2.writeExceptionLog(e);
            // Disconnect before close so the link is dropped before the handle is released.
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Only completion of the FAB2 write continues the chain; any other write completion is
        // ignored here.
        if (characteristic.getUuid().equals(BleUuids.SERVICE_FAB2)) {
            if (gatt.getService(BleUuids.SERVICE_EEFE).getCharacteristic(BleUuids.CHARACTERISTIC_EE0F) == null) {
                // Without EE0F the signal read is skipped, so signalStrength stays 0 and
                // fobosignalplus is sent as false.
                writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE04, new byte[]{sensorId.byteValue()});
            } else {
                readCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0F);
            }
        }
    }
}
