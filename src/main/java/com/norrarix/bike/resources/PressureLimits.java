/*
 * Derives three nested pressure bands for one tire from a bike's stored values, returned as {min1,
 * max1, min2, max2, min3, max3}. Level 1 is the bike's own minimum and maximum. Levels 2 and 3 are
 * percentage offsets from the target, pushed outside the inner band when they overlap and clamped
 * to fixed bounds.
 */
package com.norrarix.bike.resources;

import com.norrarix.bike.data.Bike;
import com.norrarix.bike.utils.DeviceInfo;

public class PressureLimits {
    public static long[] computeLimits(Bike bike, int tirePos) {
        long PTarget;
        long PMaxL1 = 0;
        long PMinL1 = 0;

        // Positions 0 to 3 pick the fr, rr, rl and fl fields. Any other position leaves target and
        // level 1 at 0, which ends as {0, 0, 32, 0, 30, 0}.
        switch (tirePos) {
            case 0:
                PTarget = bike.frRec;
                PMinL1 = bike.frMin;
                PMaxL1 = bike.frMax;
                break;
            case 1:
                PTarget = bike.rrRec;
                PMinL1 = bike.rrMin;
                PMaxL1 = bike.rrMax;
                break;
            case 2:
                PTarget = bike.rlRec;
                PMinL1 = bike.rlMin;
                PMaxL1 = bike.rlMax;
                break;
            case 3:
                PTarget = bike.flRec;
                PMinL1 = bike.flMin;
                PMaxL1 = bike.flMax;
                break;
            default:
                PTarget = 0;
                break;
        }

        // Reads as target minus 15 percent. If that is not below min1, it is reset to 95 percent
        // of min1. Example: target 200 with min1 180 keeps 170, while min1 160 gives round(152.0)
        // = 152.
        long PMinL2 = DeviceInfo.TimeUtils.evaluateToLong("i - (i * 15 / 100)", PTarget);
        if (PMinL2 >= PMinL1) {
            // increase separation
            PMinL2 = Math.round(PMinL1 * .95);
        }
        if (PMinL2 < 32) {
            PMinL2 = 32;
        }

        long PMinL3 = DeviceInfo.TimeUtils.evaluateToLong("i - (i * 25 / 100)", PTarget);
        if (PMinL3 >= PMinL2) {
            // increase separation
            PMinL3 = Math.round(PMinL2 * .95);
        }
        if (PMinL3 < 30) {
            PMinL3 = 30;
        }
        // The upper limits mirror this with plus 35 and 45 percent. Overlaps are pushed to 105
        // percent of the inner band, and the results are capped at 597 and 599.
        long PMaxL2 = DeviceInfo.TimeUtils.evaluateToLong("i + (i * 35 / 100)", PTarget);
        if (PMaxL2 <= PMaxL1) {
            // increase separation
            PMaxL2 = Math.round(PMaxL1 * 1.05);
        }
        if (PMaxL2 > 597) {
            PMaxL2 = 597;
        }

        long PMaxL3 = DeviceInfo.TimeUtils.evaluateToLong("i + (i * 45 / 100)", PTarget);
        if (PMaxL3 <= PMaxL2) {
            // increase separation
            PMaxL3 = Math.round(PMaxL2 * 1.05);
        }
        if (PMaxL3 > 599) {
            PMaxL3 = 599;
        }

        return new long[]{ PMinL1, PMaxL1, PMinL2, PMaxL2, PMinL3, PMaxL3 };
    }
}
