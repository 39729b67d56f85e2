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
}
