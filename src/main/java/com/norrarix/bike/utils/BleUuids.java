/*
 * Gathers Bluetooth LE identifiers as shared constants, each built from a 16-bit value placed in
 * the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb. Names ending in hex digits
 * repeat the 16-bit value they hold, while the named ones use the standard GATT assigned numbers
 * for Link Loss, Immediate Alert, Tx Power, Battery and Device Information. All fields are built
 * once during class initialization, so a malformed string would fail the first access to the
 * class.
 */
package com.norrarix.bike.utils;

import java.util.UUID;

/**
 * Class that holds BLE UUIDs
 */
public class BleUuids {

    /**
     * UUID.fromString parses hex digits in either case and equals compares the numeric value, so
     * the upper-case digits here match UUIDs reported by the Bluetooth stack in lower case.
     */
    public static final UUID SERVICE_FBE0 = UUID.fromString("0000FBE0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBE1 = UUID.fromString("0000FBE1-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBE2 = UUID.fromString("0000FBE2-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBE3 = UUID.fromString("0000FBE3-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBE4 = UUID.fromString("0000FBE4-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBE5 = UUID.fromString("0000FBE5-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBE6 = UUID.fromString("0000FBE6-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBE7 = UUID.fromString("0000FBE7-0000-1000-8000-00805f9b34fb");
    /**
     * Declared outside numeric order; find a constant by the hex suffix of its name, which always
     * equals the 16-bit value it holds.
     */
    public static final UUID SERVICE_FBC0 = UUID.fromString("0000FBC0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBC1 = UUID.fromString("0000FBC1-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBD0 = UUID.fromString("0000FBD0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBD1 = UUID.fromString("0000FBD1-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBD2 = UUID.fromString("0000FBD2-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBD3 = UUID.fromString("0000FBD3-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBA0 = UUID.fromString("0000FBA0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBA1 = UUID.fromString("0000FBA1-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBB0 = UUID.fromString("0000FBB0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBB1 = UUID.fromString("0000FBB1-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBB2 = UUID.fromString("0000FBB2-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBB3 = UUID.fromString("0000FBB3-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FBB4 = UUID.fromString("0000FBB4-0000-1000-8000-00805f9b34fb");

    /**
     * Link Loss service; its Alert Level characteristic is ALERT_LEVEL_CHARACTERISTIC.
     */
    public static final UUID LINK_LOSS_SERVICE = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

    public static final UUID ALERT_LEVEL_CHARACTERISTIC = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    public static final UUID IMMEDIATE_ALERT_SERVICE = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the same value as ALERT_LEVEL_CHARACTERISTIC, because the Alert Level characteristic
     * appears under both the Link Loss and Immediate Alert services; the two constants are equal
     * under UUID.equals and interchangeable.
     */
    public static final UUID ALERT_LEVEL_CHARACTERISTIC_2 = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    public static final UUID TX_POWER_SERVICE = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");

    /**
     * Tx Power Level is read from TX_POWER_SERVICE.
     */
    public static final UUID TX_POWER_LEVEL_CHARACTERISTIC = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");

    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Battery Level characteristic inside BATTERY_SERVICE; by the GATT standard its value is one
     * byte giving a percentage from 0 to 100.
     */
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FAB0 = UUID.fromString("0000FAB0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_FAB2 = UUID.fromString("0000FAB2-0000-1000-8000-00805f9b34fb");

    // GATT Common UUIDs

    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * The characteristics from here to MANUFACTURER_NAME_CHARACTERISTIC belong to the Device
     * Information service by GATT numbering.
     */
    public static final UUID SYSTEM_ID_CHARACTERISTIC = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    public static final UUID MODEL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    public static final UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    public static final UUID FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public static final UUID HARDWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    public static final UUID SOFTWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    public static final UUID MANUFACTURER_NAME_CHARACTERISTIC = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration descriptor; by the GATT standard a client writes it on a
     * characteristic to switch that characteristic's notifications or indications on or off.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The EE-prefixed values below follow the same base-UUID pattern; EEFF, EE00 and EEFE are
     * named as services and EE01 onward as characteristics.
     */
    public static final UUID SERVICE_EEFF = UUID.fromString("0000eeff-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_EE00 = UUID.fromString("0000ee00-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_EEFE = UUID.fromString("0000eefe-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE01 = UUID.fromString("0000ee01-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE02 = UUID.fromString("0000ee02-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE03 = UUID.fromString("0000ee03-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE04 = UUID.fromString("0000ee04-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE05 = UUID.fromString("0000ee05-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE06 = UUID.fromString("0000ee06-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE07 = UUID.fromString("0000ee07-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE08 = UUID.fromString("0000ee08-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE09 = UUID.fromString("0000ee09-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE0A = UUID.fromString("0000ee0a-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE0B = UUID.fromString("0000ee0b-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE0C = UUID.fromString("0000ee0c-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE0D = UUID.fromString("0000ee0d-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_EE0F = UUID.fromString("0000ee0f-0000-1000-8000-00805f9b34fb");
}
