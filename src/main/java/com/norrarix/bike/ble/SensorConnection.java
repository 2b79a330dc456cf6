/*
 * Drives a GATT exchange with one tire sensor after the inherited authentication handling. When
 * authentication waits, an empty write to FAB2 leads onCharacteristicWrite to send the sensor id
 * to EE04. Each later read callback then picks the next write, in the order EE04, EE05, EE07,
 * EE0B, EE0F, EE0D, skipping the EE0F and EE0D steps when the EEFE service has no EE0F
 * characteristic. Finishing sends a state-10 Intent with versions, MAC, position, sensor and
 * airpair and resets the scanner's sensors for that MAC; the last step marks the pairing done and
 * disconnects.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.bike.utils.BleUuids;
import com.norrarix.bike.utils.Logger2;

import java.util.UUID;

public class SensorConnection extends AuthGattHandler {

	public static final String logTag = "SensorConnection";
	private boolean notifyEnabled = false;
	private String macKey;
	private byte[] payload, emptyPayload = {};
	private Integer sensorId, position;

	/**
	 * challengeA and challengeB are inherited fields, set here to the MAC address and the airpair;
	 * payload is written to EE05, and macKey prefixes the preference key read for the EE0F flag.
	 */
	public SensorConnection(String macAddress, String airpair, int sensorId, int position, boolean notifyEnabled, byte[] payload, String macKey) {
		this.challengeA = macAddress;
		this.challengeB = airpair;
		this.sensorId = sensorId;
		this.position = position;
		this.payload = payload;
		this.notifyEnabled = notifyEnabled;
		this.macKey = macKey;
	}

	@Override
	protected void notifyAuthenticated(BluetoothGatt gatt) {
		startKeyUpdate(gatt);
	}

	@Override
	protected void notifyAuthWaiting(BluetoothGatt gatt) {
		// A failed write ends the session by disconnecting and closing the GATT.
		try {
			writeCharacteristicWithType(gatt, BleUuids.SERVICE_FAB0, BleUuids.SERVICE_FAB2, new byte[] {},
					BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} catch (Exception ex) {
			Logger2.writeExceptionLog(ex);
			gatt.disconnect();
			gatt.close();
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);

		try {

			UUID service;
			UUID characteristicUUID;
			byte[] payload = {};
			if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE04)) {
				service = BleUuids.SERVICE_EEFE;
				characteristicUUID = BleUuids.CHARACTERISTIC_EE05;
				payload = this.payload;
			} else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE05)) {
				service = BleUuids.SERVICE_EEFE;
				characteristicUUID = BleUuids.CHARACTERISTIC_EE07;
				payload = emptyPayload;
			} else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE07)) {
				// Writes the notify flag as one byte; when EE0F exists, the exchange continues
				// from EE0B's read, otherwise it finishes here.
				byte[] yes = { 0x01 }, no = { 0x00 };
				writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0B, notifyEnabled ? yes : no);
				if (gatt.getService(BleUuids.SERVICE_EEFE).getCharacteristic(BleUuids.CHARACTERISTIC_EE0F) != null)
					return;

				scanIntent.putExtra("state", 10);
				scanIntent.putExtra("fwVersion", fwVersion);
				scanIntent.putExtra("hwVersion", hwVersion);
				scanIntent.putExtra("macAddr", gatt.getDevice().getAddress());
				scanIntent.putExtra("position", position);
				scanIntent.putExtra("sensor", sensorId);
				scanIntent.putExtra("airpair", challengeB);
				com.norrarix.bike.services.BTScanner.instance.resetSensors(gatt.getDevice().getAddress());
				com.norrarix.bike.utils.Application.sendIntent(scanIntent);
				return;
			} else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0B)) {
				if (gatt.getService(BleUuids.SERVICE_EEFE).getCharacteristic(BleUuids.CHARACTERISTIC_EE0F) == null) {
					airPaired = true;
					gatt.disconnect();
					return;
				}
				// Subscription flag stored under macKey followed by the position; false when
				// absent.
				boolean isSubscribed = com.norrarix.bike.utils.Application.getAppPreferences().getBoolean(macKey + position + "", false);
				byte[] yes = { 0x01 }, no = { 0x00 };
				writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0F, isSubscribed ? yes : no);
				return;
			} else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0F)) {
				byte[] reboot = {};
				writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE0D, reboot);
				scanIntent.putExtra("state", 10);
				scanIntent.putExtra("fwVersion", fwVersion);
				scanIntent.putExtra("hwVersion", hwVersion);
				scanIntent.putExtra("macAddr", gatt.getDevice().getAddress());
				scanIntent.putExtra("position", position);
				scanIntent.putExtra("sensor", sensorId);
				scanIntent.putExtra("airpair", challengeB);
				com.norrarix.bike.services.BTScanner.instance.resetSensors(gatt.getDevice().getAddress());
				com.norrarix.bike.utils.Application.sendIntent(scanIntent);
				return;
			} else if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_EE0D)) {
				airPaired = true;
				gatt.disconnect();
				return;
			} else {
				return;
			}
			// Only the EE04 and EE05 branches fall through to this write; every other branch
			// returns earlier.
			writeCharacteristic(gatt, service, characteristicUUID, payload);
		} catch (Exception ex) {
			Logger2.writeExceptionLog(ex);
			gatt.disconnect();
			gatt.close();
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		if (characteristic.getUuid().equals(BleUuids.SERVICE_FAB2)) {
			// byteValue keeps only the low 8 bits of the id, e.g. 258 is sent as 2.
			writeCharacteristic(gatt, BleUuids.SERVICE_EEFE, BleUuids.CHARACTERISTIC_EE04, new byte[] { sensorId.byteValue() });
		}
	}

}
