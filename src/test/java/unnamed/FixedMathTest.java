/*
 * Checks FixedMath.toInt, where 4096 maps to 1: halves round away from zero, so -6144 gives -2,
 * and -1 gives 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest {
    @Test
    public void toIntRoundsHalfAwayFromZeroOnBothSides() {
        assertEquals(1, FixedMath.toInt(4096));
        assertEquals(-1, FixedMath.toInt(-4096));
        assertEquals(-2, FixedMath.toInt(-6144));
        assertEquals(0, FixedMath.toInt(-1));
    }
}
