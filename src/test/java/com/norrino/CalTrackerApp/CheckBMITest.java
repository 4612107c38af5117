/*
 * Unit tests of CheckBMI's formulas: BMI and its band text, BMR by sex, TDEE by activity level,
 * and the handling of non-numeric and NaN input.
 */
package com.norrino.CalTrackerApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckBMITest {

    @Test
    public void bmiBmrAndTdeeFollowSexAndActivityLevel() {
        CheckBMI male = new CheckBMI("70", "175", "30", "Male");
        // 70 / 1.75² is about 22.86, yet exactly 23.0 is expected, so calculateBMI returns a whole
        // number.
        assertEquals(23.0, male.calculateBMI(), 0);
        assertEquals("น้ำหนักเกิน\n(อ้วนระดับ 1)", male.checkBMIStandard(male.calculateBMI()));
        // 13.7*70 + 66 + 5*175 - 6.8*30 = 1696
        assertEquals(1696.0, male.calculateBMR(), 0);
        // Level 3 multiplies BMR by 1.55: 1696 × 1.55 = 2628.8, rounded to 2629.
        assertEquals(Math.round(1696 * 1.55), male.calculateTDEE(3), 0);

        CheckBMI female = new CheckBMI("70", "175", "30", "female");
        // anything but "Male" takes the female formula: 9.6*70 + 665 + 1.8*175 - 4.7*30 = 1511
        assertEquals(1511.0, female.calculateBMR(), 0);
        // Level 9 matches no factor, and TDEE equals BMR, as with a factor of 1.
        assertEquals(1511.0, female.calculateTDEE(9), 0);
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericInputIsRefused() {
        // The constructor parses its strings at once, so the bad weight throws here.
        new CheckBMI("seventy", "175", "30", "Male");
    }

    @Test
    public void bmiOutsideEveryBandHasNoStandard() {
        assertNull(new CheckBMI().checkBMIStandard(Double.NaN));
    }
}
