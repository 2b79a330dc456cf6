/*
 * Interprets one scanned sensor reading, carried as Intent extras (pressure, battery, temperature,
 * category, position, macAddr), against per-device limits stored in app preferences under keys
 * prefixed with the MAC address. setIntent must be called before any query that reads extras. The
 * isLevel methods run checkPressureRange, which also records in pressureResult why the reading was
 * out of range; isPressureAbove, isPressureBelowLimit and isPressureBelow report only the most
 * recent such check.
 */
package com.norrarix.bike.utils;

import android.content.Intent;

public class ScanDataAnalyzer {
    public static final String TAG = "ScanDataAnalyzer";
    private Intent intent;

    private int pressureResult;
    /**
     * Picks three raw-battery thresholds from the device's averaged temperature plus 50, then maps
     * the raw reading to 100, 75, 50 or 25. With the default 20 the sum is 70, so the thresholds
     * are 29/28/27 and a battery of 28 yields 75.
     */
    public static int getBatteryLevelPercent(int battery, String macAddr) {
        float temp = Application.getAppPreferences().getFloat(macAddr + "TEMPERATUREAVERAGING", 20);
        temp += 50.0f;
        // Rounds, whereas getBatteryPercent truncates: a stored 9.6 becomes 60 here (middle band)
        // but 59 there (lowest band).
        int temperature = Math.round(temp);
        int b3, b2, b1;
        if (temperature >= 80) {
            b3 = 30;
            b2 = 29;
            b1 = 28;
        } else if (temperature >= 60) {
            b3 = 29;
            b2 = 28;
            b1 = 27;
        } else {
            b3 = 28;
            b2 = 27;
            b1 = 26;
        }
        int batteryLevel = 25;
        if (battery >= b3) {
            batteryLevel = 100;
        } else if (battery >= b2) {
            batteryLevel = 75;
        } else if (battery >= b1) {
            batteryLevel = 50;
        }
        return batteryLevel;
    }

    /**
     * Piecewise-linear mapping of raw over 0 to 6096, where each band starts where the previous
     * one ends (152 × 0.009868421 ≈ 1.5). Example: raw 200 gives 1.5 + 48 × 0.011764705 ≈ 2.06.
     * Anything outside the range, including negatives, returns 0.
     */
    public float calculateAltitudeOffset(int raw) {
        float result;

        if (raw >= 0 && raw <= 152) {
            result = 0.0f + ((raw - 0) * 0.009868421f);
        } else if (raw > 152 && raw <= 305) {
            result = 1.5f + ((raw - 152) * 0.011764705f);
        } else if (raw > 305 && raw <= 457) {
            result = 3.3f + ((raw - 305) * 0.011184211f);
        } else if (raw > 457 && raw <= 610) {
            result = 5.0f + ((raw - 457) * 0.011764707f);
        } else if (raw > 610 && raw <= 762) {
            result = 6.8f + ((raw - 610) * 0.011184209f);
        } else if (raw > 762 && raw <= 914) {
            result = 8.5f + ((raw - 762) * 0.011184209f);
        } else if (raw > 914 && raw <= 1067) {
            result = 10.2f + ((raw - 914) * 0.011184209f);
        } else if (raw > 1067 && raw <= 1219) {
            result = 11.9f + ((raw - 1067) * 0.010526318f);
        } else if (raw > 1219 && raw <= 1372) {
            result = 13.5f + ((raw - 1219) * 0.0104575185f);
        } else if (raw > 1372 && raw <= 1524) {
            result = 15.1f + ((raw - 1372) * 0.010526318f);
        } else if (raw > 1524 && raw <= 1829) {
            result = 16.7f + ((raw - 1524) * 0.010163929f);
        } else if (raw > 1829 && raw <= 2134) {
            result = 19.8f + ((raw - 1829) * 0.009836066f);
        } else if (raw > 2134 && raw <= 2438) {
            result = 22.8f + ((raw - 2134) * 0.009539478f);
        } else if (raw > 2438 && raw <= 2743) {
            result = 25.7f + ((raw - 2438) * 0.009508195f);
        } else if (raw > 2743 && raw <= 3048) {
            result = 28.6f + ((raw - 2743) * 0.008852455f);
        } else if (raw > 3048 && raw <= 4572) {
            result = 31.3f + ((raw - 3048) * 0.0082021f);
        } else if (raw >= 4572 && raw <= 6096) {
            result = 43.8f + ((raw - 4572) * 0.006955382f);
        } else result = 0.0f;
        return result;
    }
    public void setIntent(Intent intent)
    {
        this.intent = intent;
    }
    public boolean isCategory1() {
        return intent.getIntExtra("category", 0) == 1;
    }

    public boolean checkPressureRange(String keyU_L, String keyL_L) {
        // Reset first, so a call that matches no case leaves 0 rather than an earlier result.
        pressureResult = 0;
        int pressure = intent.getIntExtra("pressure", 0);
        String macAddr = intent.getStringExtra("macAddr");
        // Missing limits default to 0, so with no stored upper limit any pressure above 10 counts
        // as above.
        long u_L = Application.getAppPreferences().getLong(macAddr + keyU_L, 0);
        long l_L = Application.getAppPreferences().getLong(macAddr + keyL_L, 0);
        Logger2.info("ScanDataAnalyzer", keyU_L + ":" + u_L + ">" + pressure  + ">" + keyL_L +":" + l_L);
        // The upper limit is tested before the lower one; a pressure of exactly 10 matches no case
        // and returns false with pressureResult 0.
        if(pressure > 10 && pressure > u_L)
        {
            pressureResult = 1;
            return true; //above upper limit
        }
        else if(pressure > 10 && pressure < l_L)
        {
            pressureResult = 2;
            return true; //below lower limit
        }
        else if(pressure < 10)
        {
            pressureResult = 3;
            return false;//below 10
        }
        return false;
    }
    public boolean isCategory2() {
        return intent.getIntExtra("category", 0) == 2;
    }
    public boolean isCategory4() {
        return intent.getIntExtra("category", 0) == 4;
    }

    public boolean isLowBattery() {
        // Compares the raw battery value, not the percentage from getBatteryPercent.
        return intent.getIntExtra("battery", 0) < 24;
    }
    public boolean isLevel3() {
         return checkPressureRange("FU_L3", "FL_L3");
    }
    public boolean isLevel2() {
        return checkPressureRange("FU_L2", "FL_L2");
    }
    public boolean isLevel1() {
        return checkPressureRange("FU_L1", "FL_L1");
    }
    public boolean isPressureAbove() {
        return pressureResult == 1;
    }
    public boolean isPressureBelowLimit() {return pressureResult == 2;}
    public boolean isPressureBelow() {return pressureResult == 3;}
    public boolean isOverheated() {
        return intent.getIntExtra("temperature", 0) >= 120;
    }
    public boolean isPositionFlat() {
        int pos = intent.getIntExtra("position", 0);
        return (pos == 0 || pos == 3);
    }
    public int getBatteryPercent() {
        int battery = intent.getIntExtra("battery", 0);
        int temperature = (int) Application.getAppPreferences().getFloat(intent.getStringExtra("macAddr") + "TEMPERATUREAVERAGING", 20);
        temperature += 50;
        int b3, b2, b1;
        if (temperature >= 80) {
            b3 = 30;
            b2 = 29;
            b1 = 28;
        } else if (temperature >= 60) {
            b3 = 29;
            b2 = 28;
            b1 = 27;
        } else {
            b3 = 28;
            b2 = 27;
            b1 = 26;
        }
        int batteryLevel = 25;
        if (battery >= b3) {
            batteryLevel = 100;
        } else if (battery >= b2) {
            batteryLevel = 75;
        } else if (battery >= b1) {
            batteryLevel = 50;
        }
        return batteryLevel;
    }

    public Intent getIntent()
    {
        return intent;
    }
}
