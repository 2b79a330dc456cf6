/*
 * Wraps the Android read, write and notification calls and turns connection changes into
 * broadcasts. A single Intent, scanIntent, is reused for every broadcast sent through
 * Application.sendIntent, and its "state" extra is overwritten each time. Subclasses share
 * scanIntent along with the servicesDiscovered and airPaired flags. Writes go out without response
 * and are read back on completion, so subclasses see the peripheral's value in
 * onCharacteristicRead.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.BleUuids;
import com.norrarix.bike.utils.Logger2;

import java.util.UUID;

public class BikeGattCallback extends BluetoothGattCallback {
  public static final String TAG = "BikeGattCallback";

  protected boolean servicesDiscovered = false;
  /**
   * Subclasses set airPaired, and onConnectionStateChange reads it to choose state 11 over 17.
   */
  protected boolean airPaired = false;

  protected Intent scanIntent = new Intent("com.norrarix.bike.scan");

  public void setNotification(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, boolean enable) {
    // Enabling notifications locally does not inform the peripheral. The client config descriptor
    // write is what starts or stops notifications, and its completion arrives in
    // onDescriptorWrite.
    gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable);
    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                               : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    gatt.writeDescriptor(descriptor);
  }

  public void readCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID) {
    gatt.readCharacteristic(gatt.getService(serviceUUID).getCharacteristic(characteristicUUID));
  }

  public void writeCharacteristic(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, final byte[] payload) {
    // Writes default to WRITE_TYPE_NO_RESPONSE, and writeCharacteristicWithType is the route for
    // any other write type.
    writeCharacteristicWithType(gatt, serviceUUID, characteristicUUID, payload,
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
  }

  public void writeCharacteristicWithType(BluetoothGatt gatt, UUID serviceUUID, UUID characteristicUUID, final byte[] payload, int writeType) {
    BluetoothGattCharacteristic characteristic = gatt.getService(serviceUUID).getCharacteristic(characteristicUUID);
    characteristic.setWriteType(writeType);
    characteristic.setValue(payload);
    gatt.writeCharacteristic(characteristic);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    if (characteristic.getUuid().equals(BleUuids.SERVICE_FAB2)) {
      Logger2.info(TAG, "--->>" + BaseActivity.bytesToHex(characteristic.getValue()));
    } else {
      // Every write except one to FAB2 is followed by a read of the same characteristic, whose
      // result goes to onCharacteristicRead. FAB2 writes are only logged as hex.
      gatt.readCharacteristic(characteristic);
    }
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    Logger2.info(TAG, "ConnectionStateChanged. Status: " + status + ", new state: " + newState);
    switch (status) {
      // These two status values close the link and report state 17 without looking at newState.
      case 8:
      case 133:
        gatt.close();
        scanIntent.putExtra("state", 17);
        Application.sendIntent(scanIntent);
        return;

      case BluetoothGatt.GATT_SUCCESS:
        switch (newState) {
          // A clean connect only starts service discovery, and onServicesDiscovered carries on
          // from there.
          case BluetoothProfile.STATE_CONNECTED:
            gatt.discoverServices();
            return;
          case BluetoothProfile.STATE_DISCONNECTED:
            if (airPaired) {
              scanIntent.putExtra("state", 11);
            } else {
              scanIntent.putExtra("state", 17);
            }
            Application.sendIntent(scanIntent);
            gatt.close();
            return;
          // Other states, such as connecting, are passed to the framework and are not broadcast.
          default:
            super.onConnectionStateChange(gatt, status, newState);
            return;
        }
      case 19:
        // Link closed by the peer: no failure is reported once air paired.
        if (!airPaired) {
          scanIntent.putExtra("state", 17);
          Application.sendIntent(scanIntent);
        }
        gatt.close();
        return;
      // Any other status counts as a failure: state 17 is broadcast before the link is closed.
      default:
        scanIntent.putExtra("state", 17);
        Application.sendIntent(scanIntent);
        gatt.close();
        return;
    }
  }

}
