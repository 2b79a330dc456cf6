/*
 * Holds arithmetic expressions in the variable i as text, grouped into parallel arrays whose
 * same-index entries belong together, four per array except the temperature pair.
 */
package com.norrarix.bike.utils;

public class ConversionFormulas {

    /**
     * Example: entry 0 with i = 2 gives 30+10 = 40, and entry 2 with i = 2 gives 5.0.
     */
    public static final String[] offsetFormulas = {
            "30+(i*5)",
            "0.30+(i*0.05)",
            "4.0+(i*0.5)",
            "0.30+(i*0.05)",
    };
    /**
     * Scales i, subtracts a base and divides by a step, so entry 0 with i = 100 gives (92-35)/5 =
     * 11.4.
     */
    public static final String[] scale092Formulas = {
            "((i*0.92)-35)/5",
            "((i*0.92)-0.35)/0.05",
            "((i*0.92)-4.5)/0.5",
            "((i*0.92)-0.35)/0.05",
    };
    public static final String[] scale125Formulas =
            {
                    "((i*1.25)-35)/5",
                    "((i*1.25)-0.35)/0.05",
                    "((i*1.25)-4.5)/0.5",
                    "((i*1.25)-0.35)/0.05",
            };
    public static final String[] scale115Formulas =
            {
                    "((i*1.15)-35)/5",
                    "((i*1.15)-0.35)/0.05",
                    "((i*1.15)-4.5)/0.5",
                    "((i*1.15)-0.35)/0.05",
            };
    /**
     * Unlike its neighbours, this set divides i by 1.35 instead of multiplying.
     */
    public static final String[] scale135Formulas =
            {
                    "((i/1.35)-35)/5",
                    "((i/1.35)-0.35)/0.05",
                    "((i/1.35)-4.5)/0.5",
                    "((i/1.35)-0.35 )/0.05",
            };
    /**
     * Same text as scale092Formulas, entry for entry.
     */
    public static final String[] scale092AltFormulas =
            {
                    "((i*0.92)-35)/5",
                    "((i*0.92)-0.35)/0.05",
                    "((i*0.92)-4.5)/0.5",
                    "((i*0.92)-0.35)/0.05",
            };
    /**
     * Same text as scale125Formulas, entry for entry.
     */
    public static final String[] scale125AltFormulas =
            {
                    "((i*1.25)-35)/5",
                    "((i*1.25)-0.35)/0.05",
                    "((i*1.25)-4.5)/0.5",
                    "((i*1.25)-0.35)/0.05",
            };
    /**
     * Entry 0 with i = 45 gives (45-35)/5 = 2.
     */
    public static final String[] linearFormulas =
            {
                    "(i-35) / 5",
                    "((i/100)-0.35)/0.05",
                    "((i*0.145)-4.5)/0.5",
                    "((i*0.0101971621)-0.35)/0.05"
            };
    public static final String[] unitIdentityFormulas =
            {
                    "(i*1)",
                    "(i/100)",
                    "(i*0.145)",
                    "(i*0.0101971621)"
            };
    /**
     * Entries 0, 1 and 3 exactly undo the matching unitIdentityFormulas entry; for entry 2, 0.145
     * × 6.8947 is about 0.9997, so that round trip is close but not exact.
     */
    public static final String[] reverseFormulas =
            {
                    "(i*1)",
                    "(i*100)",
                    "(i*6.8947)",
                    "(i/0.0101971621)"
            };
    /**
     * Entry 0 subtracts 50, and entry 1 takes that through ×9/5+32, so i = 70 gives 20 and 68.
     */
    public static final String[] temperatureFormulas = {
            "(i-50)",
            "((i-50)*9)/5+32",
    };
}
