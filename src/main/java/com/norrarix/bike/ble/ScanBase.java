/*
 * Holds what the LE scanners share. A static address list is appended to by the sessions and
 * queried by the scanners. Subclasses pass on their sensor and position, and a pressure test reads
 * raw advert bytes.
 */
package com.norrarix.bike.ble;

import com.norrarix.bike.utils.Logger2;

import java.util.ArrayList;

public class ScanBase {

    protected static ArrayList<String> knownAddresses = new ArrayList<>();
    public static final String logTag = "ScanBase";

    protected int position;
    protected int sensor;

    /**
     * 添加地址
     */
    public static void addAddress(String address) {
        knownAddresses.add(address);
    }

    public static void clearAddresses() {
        knownAddresses.clear();
    }

    /**
     * 有压力值？
     */
    protected boolean hasPressure(byte[] bytes) {
        // A null or short record gives false. Otherwise bytes 19 and 20 form a big-endian value
        // whose low ten bits are the pressure; e.g. 0x05, 0x20 gives 0x520, masked to 288, so the
        // result is true.
        if (bytes == null || bytes.length < 21) {
            return false;
        }
        byte[] pressureBytes = new byte[2];
        System.arraycopy(bytes, 19, pressureBytes, 0, 2);
        int pressure = ((pressureBytes[0] & 0xFF) * 256) + (pressureBytes[1] & 0xFF);
        Logger2.info(logTag, "Pressure: " + (pressure & 0x3FF));

        return (pressure & 0x3FF) > 10;
    }

    protected boolean isKnownAddress(String address) { // 方法返回的是arraylist的contains方法的返回值，即boolean
        return knownAddresses.contains(address);
    }

}
