import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsUtilTest {
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, K = 0xFF000000, W = 0xFFFFFFFF;

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    static String blit(int transform, int w, int h) {
        // 3x2 source {W R G / W B K}; the region is its right 2x2 block
        Image src = Image.createRGBImage(new int[] {W, R, G, W, B, K}, 3, 2, false);
        Image img = Image.createImage(w, h);
        GraphicsUtil.drawImageTransformed(img.getGraphics(), 1, 1, 2, 2, 1, 0, src, transform);
        int[] p = new int[w * h];
        img.getRGB(p, 0, w, 0, 0, w, h);
        return Arrays.toString(p);
    }

    @Test
    public void transformedBlitLandsTheRegionAtTheTarget() {
        assertEquals(Arrays.toString(new int[] {W, W, W, W, W, G, R, W, W, K, B, W, W, W, W, W}), blit(1, 4, 4));
        assertEquals(Arrays.toString(new int[] {W, W, W, W, W, B, K, W, W, R, G, W, W, W, W, W}), blit(2, 4, 4));
        assertEquals(Arrays.toString(new int[] {W, W, W, W, W, K, B, W, W, G, R, W, W, W, W, W}), blit(4, 4, 4));
        // quarter turns: 8 turns clockwise, 16 counter-clockwise
        assertEquals(Arrays.toString(new int[] {W, W, W, W, W, B, R, W, W, K, G, W, W, W, W, W}), blit(8, 4, 4));
        assertEquals(Arrays.toString(new int[] {W, W, W, W, W, G, K, W, W, R, B, W, W, W, W, W}), blit(16, 4, 4));
    }

    @Test
    public void wideImagesKeepTheirAxesWhenTurnedOrSlicedIntoColumns() {
        Image src = Image.createRGBImage(new int[] {W, R, G, W, B, K}, 3, 2, false);
        Image img = Image.createImage(4, 4);
        // GameUtil's type 17 mirrors across the diagonal: the left 2x2 block {W R / W B} lands as {W W / R B}
        GameUtil.drawTransformed(img.getGraphics(), 1, 1, 2, 2, 0, 0, src, 17);
        assertEquals(Arrays.toString(new int[] {W, W, W, W, W, W, W, W, W, R, B, W, W, W, W, W}), Arrays.toString(AnimPlayerTest.pixels(img)));
        // a finished column wave (either helper) shows the whole image, one slice per image column
        String whole = Arrays.toString(new int[] {W, R, G, W, W, B, K, W, W, W, W, W});
        img = Image.createImage(4, 3);
        GraphicsUtil.drawWaveImage(img.getGraphics(), 5, 5, 1, src, 0, 0, 1);
        assertEquals(whole, Arrays.toString(AnimPlayerTest.pixels(img)));
        img = Image.createImage(4, 3);
        GameUtil.drawSwipe(img.getGraphics(), 5, 5, 1, src, 0, 0, 1);
        assertEquals(whole, Arrays.toString(AnimPlayerTest.pixels(img)));
    }
}
