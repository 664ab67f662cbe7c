/*
 * Integer fixed-point arithmetic with 12 fractional bits. It converts to and from whole numbers
 * and multiplies and divides, giving up low bits to gain headroom on large operands. It also gives
 * table-based sine and cosine for angles in fixed-point radians. sin folds any angle into one
 * quadrant and interpolates inside a degree, and cos reuses sin by shifting the angle. Every
 * member is static and the constructor is private.
 */
package unnamed;

/**
 * 12-bit fixed-point helpers (4096 == 1.0).
 */
public abstract class FixedMath {
    // Sine of 0..90 degrees in one-degree steps, in fixed point.
    private static final int[] SIN_TABLE = {
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
        711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
        1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
        2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
        2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
        3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
        3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
        3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
        4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };

    private FixedMath() {
    }

    public static int toFixed(int value) {
        // Only 19 integer bits remain after the shift, so inputs above 524287 or below -524288
        // wrap.
        return value << 12;
    }

    public static int toInt(int value) {
        if (value >= 0) {
            // Adding half a unit makes the shift round to nearest: 6144 (1.5) becomes 8192, and
            // 8192 >> 12 = 2.
            value += 2048;
        } else {
            // The shift floors, so a negative value is raised to its ceiling first.
            value += 2047;
        }
        return value >> 12;
    }

    public static int divide(int dividend, int divisor) {
        // Fast paths: a divisor of 1.0 returns the dividend, and a whole-number divisor needs only
        // an integer division, e.g. 8192 / 8192 gives 8192 / 2 = 4096 (1.0).
        if (divisor == 4096) {
            return dividend;
        }
        if ((divisor & 0xFFF) == 0) {
            return dividend / (divisor >> 12);
        }
        // Signs are stripped here and the quotient is negated at the end if exactly one operand
        // was negative.
        boolean negative = false;
        if (dividend < 0) {
            dividend = -dividend;
            negative = true;
        }
        if (divisor < 0) {
            divisor = -divisor;
            negative = !negative;
        }
        // Drop precision for large dividends so the shift below cannot overflow.
        int shift = 0;
        if (dividend > 413695) {
            shift = 3;
        }
        if (dividend > 4100095) {
            shift = 4;
        }
        if (dividend > 8257535) {
            shift = 6;
        }
        if (dividend > 32833535) {
            shift = 8;
        }
        if (dividend > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            // round is 2 << (shift - 1), that is 2 to the power shift (8 when shift is 3), added
            // to both operands before they lose their low bits.
            int round = 2 << shift - 1;
            dividend += round;
            divisor += round;
        }
        // The dividend moves up 12 - shift bits and the divisor down shift bits, so the quotient
        // keeps 12 fractional bits: 4096 / 6144 gives 16777216 / 6144 = 2730, about 0.667.
        int result = (dividend << 12 - shift) / (divisor >> shift);
        return negative ? -result : result;
    }

    public static int multiply(int left, int right) {
        // If either operand is a whole number, only its integer part multiplies the other: 8192
        // (2.0) times 6144 gives 2 * 6144 = 12288 (3.0).
        if ((left & 0xFFF) == 0) {
            return (left >> 12) * right;
        }
        if ((right & 0xFFF) == 0) {
            return left * (right >> 12);
        }
        boolean negative = false;
        if (left < 0 && right > 0 || left > 0 && right < 0) {
            negative = true;
        }
        if (left < 0) {
            left = -left;
        }
        if (right < 0) {
            right = -right;
        }
        // Drop precision for large operands so the partial products cannot overflow.
        int shift = 0;
        if (left > 413695 || right > 413695) {
            shift = 2;
        }
        if (left > 4100095 || right > 4100095) {
            shift = 4;
        }
        if (left > 41025535 || right > 41025535) {
            shift = 6;
        }
        if (shift > 0) {
            int round = 2 << shift - 1;
            left += round;
            right += round;
        }
        // Each operand splits into its integer bits and its 12 fraction bits, and the four cross
        // products are each rescaled to 12 bits. For 6144 * 6144 (1.5 * 1.5) this gives 4096 +
        // 1024 + 2048 + 2048 = 9216 (2.25). The mixed terms are pre-shifted by shift, so their
        // rescale is 2 * shift bits smaller.
        int result = ((left >> 12) * (right >> 12) << 12)
                + ((left & 0xFFF) * (right & 0xFFF) >> 12)
                + (((left & 0xFFFFF000) >> shift) * ((right & 0xFFF) >> shift) >> 12 - (shift << 1))
                + (((left & 0xFFF) >> shift) * ((right & 0xFFFFF000) >> shift) >> 12 - (shift << 1));
        // Both operands are non-negative at this point, so a negative sum signals that it wrapped.
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        return negative ? -result : result;
    }

    // The angle is in fixed-point radians; 25736 is a full turn.
    public static int sin(int value) {
        while (value < 0) {
            value += 25736;
        }
        if (value > 25736) {
            value %= 25736;
        }
        // index is whole degrees, at roughly 71.4 units per degree, and frac is the leftover
        // tenths. For 1050, index is 14 and frac is 147 - 140 = 7, which interpolates to 990 + 7 *
        // 7 = 1039.
        int index = value * 10 / 714;
        // At 0 and at each quarter turn, frac is forced to 0 so the result is exactly a table
        // entry; 6434 gives index 90 and returns 4096.
        int frac = value != 0 && value != 6434 && value != 12868 && value != 19302 && value != 25736
                ? value * 100 / 714 - index * 10
                : 0;
        // Quadrants two to four mirror the first-quadrant table; the third and fourth return
        // negated values.
        if (index <= 90) {
            return tableLookup(index, frac);
        }
        if (index <= 180) {
            return tableLookup(180 - index, frac);
        }
        if (index <= 270) {
            return -tableLookup(index - 180, frac);
        }
        return -tableLookup(360 - index, frac);
    }

    private static int tableLookup(int index, int frac) {
        if (frac > 0 && frac < 10 && index < 90) {
            // The step between neighbouring entries is divided by 10 before it is multiplied by
            // frac, so it is truncated first; index 90 never interpolates because the table ends
            // there.
            return SIN_TABLE[index] + (SIN_TABLE[index + 1] - SIN_TABLE[index]) / 10 * frac;
        }
        return SIN_TABLE[index];
    }

    public static int cos(int value) {
        // 6435 is one more than the quarter turn tested in sin; cos(0) looks up index 90 with frac
        // 1 and returns table[90] = 4096.
        return sin(value + 6435);
    }
}
