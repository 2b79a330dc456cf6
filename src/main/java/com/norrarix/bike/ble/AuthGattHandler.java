/*
 * Runs a step-driven authentication handshake with the peripheral over GATT, on top of the read,
 * write and notify helpers of BikeGattCallback. Each phase first stores step and then enables or
 * disables notifications on FBE2. When that descriptor write completes, onDescriptorWrite calls
 * advanceStep, which acts on the step just stored. Result codes notified on FBE2 choose the next
 * step. Reads of FBE4 and of the device information characteristics carry the handshake forward.
 * Progress is broadcast through the shared scanIntent with a numeric "state" extra.
 */
package com.norrarix.bike.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.norrarix.bike.activities.BaseActivity;
import com.norrarix.bike.crypto.SecureCipher;
import com.norrarix.bike.utils.Application;
import com.norrarix.bike.utils.BleUuids;
import com.norrarix.bike.utils.Logger2;

import java.util.UUID;

/**
 * setStep is public, so code outside the callback chain can also choose which action the next FBE2
 * descriptor write triggers in advanceStep.
 */
abstract public class AuthGattHandler extends BikeGattCallback {
  public static final String TAG = "AuthGattHandler";
  /**
   * Single-byte payloads written to SERVICE_FBE7.
   **/
  private static final byte[] zeroPayload = new byte[] { 0x00 }, onePayload = new byte[] { 0x01 };
  /**
   * Fixed 16-byte value sent, encrypted, as a challenge.
   */
  static final private byte[] challenge = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
  /**
   * challengeA and challengeB are sent encrypted under sessionKey to FBE3 and FBE1, and challengeB
   * is also put in the "airpair" extra. fwVersion and hwVersion are filled from the device
   * information reads before notifyAuthenticated runs.
   */
  protected String challengeA, challengeB, fwVersion, hwVersion;
  /**
   * step has an effect only when an FBE2 descriptor write follows it, because that write's
   * completion is what calls advanceStep.
   */
  protected int step = 0;

  private int retryCount = 0;
  /**
   * The result codes notified on SERVICE_FBE2.
   */
  protected enum AuthState {
    /**
     * The constants are declared in the same order as their codes 0x00 to 0x10, so each ordinal
     * equals its code, and handleResultCode relies on this when it indexes values() directly.
     */
    SUCCESSFUL(0x00), FAIL(0x01), NODE_ID_NOTFOUND(
        0x02), ANGEL_ID_NOTFOUND(0x03), ANGEL_SECCESSFUL(0x04), ANGEL_FAIL(0x05), ID_NOTMATCH(
            0x06), PENDING_ID(0x07), USER_ID_MATCH(0x08), USER_ID_NOTMATCH(0x09), USER_ID_INVALID(
                0x0a), RELEASE_SUCCESSFUL(0x0b), RELEASE_FAIL(0x0c), RELEASE_KEY_NOTFOUND(
                    0x0d), UPDATE_AES_KEY_SECCESSFUL(0x0e), UPDATE_AES_KEY_FAIL(
                        0x0f), UPDATE_OWNED_BY_USER(0x10);
    private final int code;

    AuthState(int code) {
      this.code = code;
    }
  }

  /**
   * initSessionKey sets this from the decrypted FBE4 value, and all three challenge writes encrypt
   * with it, so it must be set before any of them.
   */
  private byte[] sessionKey;

  public void setStep(int step) {
    this.step = step;
  }
  protected void notifyAuthenticated(BluetoothGatt gatt) {
    scanIntent.putExtra("state", 4);
    Application.sendIntent(scanIntent);
  }

  public void handleResultCode(BluetoothGatt gatt, int resultCode) {
    // A byte above 0x10 indexes past the 17 constants and throws ArrayIndexOutOfBoundsException;
    // for example, code 0x11 gives index 17.
    AuthState whichState = AuthState.values()[resultCode];
    Logger2.debug(TAG, "characteristicChanged() - whichState = " + whichState);
    switch (whichState) {
      case SUCCESSFUL:
        // Each terminal code stores the next step and then disables FBE2 notifications. The
        // resulting descriptor write reaches advanceStep; for example, SUCCESSFUL stores 5, which
        // starts the firmware revision read.
        setStep(5);
        enableNotifications(gatt, false);
        return;
      case FAIL:
        setStep(9);
        enableNotifications(gatt, false);
        return;
      // This case and the others that only return leave step unchanged and write no descriptor, so
      // nothing moves until another result code is notified.
      case NODE_ID_NOTFOUND:
      case ANGEL_ID_NOTFOUND:
        return;
      case ID_NOTMATCH:
      case USER_ID_NOTMATCH:
        setStep(13);
        enableNotifications(gatt, false);
        return;
      case RELEASE_SUCCESSFUL:
        setStep(7);
        enableNotifications(gatt, false);
        return;
      case RELEASE_FAIL:
      case ANGEL_SECCESSFUL:
      case ANGEL_FAIL:
        return;
      // Notifications stay enabled here, so a further result code can still arrive after
      // challengeB is written.
      case PENDING_ID:
      case USER_ID_MATCH:
        writeChallengeB(gatt);
        return;
      case USER_ID_INVALID:
      case RELEASE_KEY_NOTFOUND:
        return;
      case UPDATE_AES_KEY_SECCESSFUL:
        return;
      case UPDATE_AES_KEY_FAIL:
        return;
      case UPDATE_OWNED_BY_USER:
        setStep(11);
        enableNotifications(gatt, false);
    }

  }

  protected void setDescriptorNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
    super.setNotification(gatt, characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR), enable);
  }

  protected void enableNotifications(BluetoothGatt gatt, boolean enable) {
    setDescriptorNotification(gatt, gatt.getService(BleUuids.SERVICE_FBE0).getCharacteristic(BleUuids.SERVICE_FBE2), enable);
  }

  protected void initSessionKey(BluetoothGattCharacteristic characteristic) {
    // The cipher is keyed with SecureCipher.defaultKey, not sessionKey, because the FBE4 value is
    // stored encrypted and becomes sessionKey only after this decryption.
    SecureCipher.Builder cipher = new SecureCipher.Builder(SecureCipher.defaultKey).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null);
    sessionKey = cipher.decrypt(characteristic.getValue());
  }

  protected void notifyAuthWaiting(BluetoothGatt gatt) {
    scanIntent.putExtra("state", 5);
    Application.sendIntent(scanIntent);
  }

  protected void notifyReleaseReady(BluetoothGatt gatt) {
    scanIntent.putExtra("macAddr", gatt.getDevice().getAddress());
    // scanIntent is reused, so extras put here, such as macAddr, stay on every later broadcast
    // until they are overwritten.
    scanIntent.putExtra("airpair", challengeB);
    scanIntent.putExtra("state", 7);
    Application.sendIntent(scanIntent);
  }

  protected void notifyAirPairing(BluetoothGatt gatt) {
    // Once airPaired is set, BikeGattCallback reports state 11 instead of 17 on a clean
    // disconnect, and it sends no failure broadcast on status 19.
    airPaired = true;
    scanIntent.putExtra("airpair", challengeB);
    scanIntent.putExtra("state", 16);
    Application.sendIntent(scanIntent);
  }

  protected void notifyFailure(BluetoothGatt gatt) {
    scanIntent.putExtra("state", 6);
    Application.sendIntent(scanIntent);
  }

  public void startAuthentication(BluetoothGatt gatt) {
    // With a null FBE4 value there is nothing to decrypt, so the link is dropped instead of
    // writing challengeA with an unset sessionKey.
    if (gatt.getService(BleUuids.SERVICE_FBE0).getCharacteristic(BleUuids.SERVICE_FBE4).getValue() != null) {
      initSessionKey(gatt.getService(BleUuids.SERVICE_FBE0).getCharacteristic(BleUuids.SERVICE_FBE4));
      writeChallengeA(gatt);
    } else {
      Logger2.info(TAG, "AES Key is null!");
      gatt.disconnect();
    }
  }

  public void advanceStep(BluetoothGatt gatt) {
    UUID service, characteristic;
    byte[] payload;
    switch (step) {
      case 4:
        // Step 4 comes from startKeyExchange. The read result goes to onCharacteristicRead, which
        // calls startAuthentication.
        readCharacteristic(gatt, BleUuids.SERVICE_FBE0, BleUuids.SERVICE_FBE4);// read
                                                                               // aesKey
        break;

      case 5:
        // Step 5 follows SUCCESSFUL. onCharacteristicRead chains this read into the hardware
        // revision read and then calls notifyAuthenticated.
        readCharacteristic(gatt, BleUuids.DEVICE_INFORMATION_SERVICE, BleUuids.FIRMWARE_REVISION_CHARACTERISTIC);// read
                                                                                                                 // firmware
                                                                                                                 // revision
        break;
      case 6:
        writeFixedChallenge(gatt);
        break;
      case 7:
        notifyAirPairing(gatt);
        break;
      case 8:
        service = BleUuids.SERVICE_FBE0;
        characteristic = BleUuids.SERVICE_FBE7;
        payload = onePayload;
        writeCharacteristic(gatt, service, characteristic, payload);
        break;
      case 9:
        // Step 14 has no case, so any later FBE2 descriptor write does nothing and the failure is
        // broadcast only once. Step 11 moves to 12 for the same reason.
        setStep(14);
        notifyFailure(gatt);
        break;
      case 10:
        service = BleUuids.SERVICE_FBE0;
        characteristic = BleUuids.SERVICE_FBE7;
        // Step 10 comes from startKeyUpdate and writes the single zero byte to FBE7, while step 8
        // writes the single one byte instead.
        payload = zeroPayload;
        writeCharacteristic(gatt, service, characteristic, payload);
        break;
      case 11: {
        setStep(12);
        notifyAuthWaiting(gatt);
        break;
      }
      case 13:
        notifyReleaseReady(gatt);
        break;
      default:
        // NoOp
    }
  }

  protected void writeChallengeA(BluetoothGatt gatt) {
    // Each challenge write builds a fresh cipher keyed by sessionKey and writes without response.
    // BikeGattCallback then reads the characteristic back in onCharacteristicWrite.
    SecureCipher.Builder cipher = new SecureCipher.Builder(sessionKey).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null);
    writeCharacteristic(gatt, BleUuids.SERVICE_FBE0, BleUuids.SERVICE_FBE3, cipher.encrypt(challengeA));
  }

  protected void writeChallengeB(BluetoothGatt gatt) {
    SecureCipher.Builder cipher = new SecureCipher.Builder(sessionKey).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null);
    writeCharacteristic(gatt, BleUuids.SERVICE_FBE0, BleUuids.SERVICE_FBE1, cipher.encrypt(challengeB));
  }

  protected void writeFixedChallenge(BluetoothGatt gatt) {
    // challenge is 16 bytes, exactly one AES block, so the NoPadding transformation takes it as it
    // is.
    SecureCipher.Builder cipher = new SecureCipher.Builder(sessionKey).setTransformation("AES/ECB/NoPadding").setAlgorithm("sha256").setIv(null);
    writeCharacteristic(gatt, BleUuids.SERVICE_FBE0, BleUuids.SERVICE_FBE5, cipher.encrypt(challenge));
  }

  protected void startKeyExchange(BluetoothGatt gatt) {
    // step is stored before the descriptor write is issued, because the write's completion
    // callback reads step straight away.
    setStep(4);
    enableNotifications(gatt, true);
  }

  protected void startKeyUpdate(BluetoothGatt gatt) {
    setStep(10);
    enableNotifications(gatt, true);
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    if (characteristic.getUuid().equals(BleUuids.SERVICE_FBE2)) {
      // Result code notification
      int resultCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
      // FORMAT_UINT8 at offset 0 gives a value from 0 to 255, and only 0 to 16 map to an
      // AuthState.
      handleResultCode(gatt, resultCode);
    } else {
      super.onCharacteristicChanged(gatt, characteristic);
    }
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    if (status != BluetoothGatt.GATT_SUCCESS) {
      gatt.disconnect();
    } else if (characteristic.getValue() == null) {
      // A successful read that returns no value is requested again rather than acted on, and each
      // retry comes back through this method.
      gatt.readCharacteristic(characteristic);
    } else if (characteristic.getUuid().equals(BleUuids.SERVICE_FBE4)) {
      startAuthentication(gatt);
    } else if (characteristic.getUuid().equals(BleUuids.FIRMWARE_REVISION_CHARACTERISTIC)) {
      fwVersion = BaseActivity.printableChars(characteristic.getValue());
      // The hardware revision is requested only after the firmware revision arrives, so only one
      // version read is outstanding at a time.
      readCharacteristic(gatt, BleUuids.DEVICE_INFORMATION_SERVICE, BleUuids.HARDWARE_REVISION_CHARACTERISTIC);
    } else if (characteristic.getUuid().equals(BleUuids.HARDWARE_REVISION_CHARACTERISTIC)) {
      hwVersion = BaseActivity.printableChars(characteristic.getValue());
      notifyAuthenticated(gatt);
      // connection successfully authenticated
    }
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
    // Only FBE2 descriptor writes drive the handshake. Both the enable from startKeyExchange or
    // startKeyUpdate and the disable after a result code arrive here.
    if (characteristic.getUuid().equals(BleUuids.SERVICE_FBE2)) {
      advanceStep(gatt);
    } else {
      super.onDescriptorWrite(gatt, descriptor, status);
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    servicesDiscovered = true;
    scanIntent.putExtra("state", 2);
    Application.sendIntent(scanIntent);
    // State 2 is broadcast first, and then the handshake starts at step 4.
    startKeyExchange(gatt);
  }

}
