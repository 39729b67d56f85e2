/*
 * Checks BoundsUtil's two cell tests at 24-pixel cells: isInView against the screen area, and
 * isInMap against a 20 by 15 map whose edges keep margins.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundsUtilTest {
    @Test
    public void viewKeepsCellsOnTheScreenAboveTheHud() {
        // 24-pixel cells: columns 0..9 and rows 1..11 lie in the 240x284 play area
        assertTrue(BoundsUtil.isInView(1, 0, 24, 24));
        assertTrue(BoundsUtil.isInView(11, 9, 24, 24));
        assertFalse(BoundsUtil.isInView(0, 5, 24, 24));
        assertFalse(BoundsUtil.isInView(12, 5, 24, 24));
        assertFalse(BoundsUtil.isInView(5, -1, 24, 24));
        assertFalse(BoundsUtil.isInView(5, 10, 24, 24));
    }

    @Test
    public void mapKeepsTheEdgeMargins() {
        // Accepted here: first argument 1 to 17, second 0 to 12; each false case below steps one
        // past one of those bounds.
        assertTrue(BoundsUtil.isInMap(1, 0, 24, 24, 20, 15));
        assertTrue(BoundsUtil.isInMap(17, 12, 24, 24, 20, 15));
        assertFalse(BoundsUtil.isInMap(0, 5, 24, 24, 20, 15));
        assertFalse(BoundsUtil.isInMap(18, 5, 24, 24, 20, 15));
        assertFalse(BoundsUtil.isInMap(5, 13, 24, 24, 20, 15));
    }
}
