/*
 * Checks AnimPlayer in two modes, frame animation built from Cell, Grid and Spawn data and
 * fixed-size cells cut from one sheet, by drawing into small images and comparing every pixel as
 * an ARGB array. The elements sit at 125, 115, which draws the region with its top left exactly at
 * the given draw point.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimPlayerTest {
    /**
     * Opaque ARGB colours; W is the white that a new mutable Image starts with, so W marks
     * untouched pixels.
     */
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, K = 0xFF000000, W = 0xFFFFFFFF;

    @BeforeClass
    public static void setUp() {
        Emu.init();
    }

    static Spawn element(int x, int y, int kind, int region) {
        Spawn s = new Spawn();
        s.posX = (short) x;
        s.posY = (short) y;
        s.kind = (byte) kind;
        s.region = region;
        return s;
    }

    static Grid frame(int duration, Spawn[] elements) {
        Grid f = new Grid();
        f.duration = (byte) duration;
        f.elementCount = (byte) elements.length;
        f.elements = elements;
        return f;
    }

    static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    /** One 2x2 region {R G / B K}; frame 0 draws it plain, frame 1 mirrored and turned 180 beside it; 2 ticks a frame. */
    static AnimPlayer player() {
        Cell anim = new Cell();
        anim.frameCount = 2;
        anim.frames = new Grid[] {frame(8, new Spawn[] {element(125, 115, 0, 0)}),
                frame(8, new Spawn[] {element(125, 115, 1, 0), element(127, 115, 2, 0)})};
        QuestTable group = new QuestTable();
        Rect r = new Rect();
        r.width = 2;
        r.height = 2;
        group.count = 1;
        group.entries = new Rect[] {r};
        Image art = Image.createRGBImage(new int[] {R, G, B, K}, 2, 2, false);
        return new AnimPlayer(new Cell[] {anim}, new QuestTable[] {group}, new Image[] {art});
    }

    @Test
    public void sequenceAdvancesLoopsAndStops() {
        AnimPlayer p = player();
        p.setAnimation((short) 0);
        p.setLooping(true);
        int[] seen = new int[10];
        for (int i = 0; i < 10; i++) {
            p.update();
            seen[i] = p.getFrame();
        }
        // The first update lands on frame 0 for one tick, and after that each frame holds for two,
        // so the readings alternate in pairs offset by one.
        assertEquals("[0, 1, 1, 0, 0, 1, 1, 0, 0, 1]", java.util.Arrays.toString(seen));
        p.setLooping(false); // the pass in progress finishes, then it rests on frame 0
        for (int i = 0; i < 10; i++) {
            p.update();
            seen[i] = p.getFrame();
        }
        assertEquals("[1, 0, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(seen));
    }

    @Test
    public void framesDrawRegionsPlainMirroredAndTurned() {
        AnimPlayer p = player();
        p.setAnimation((short) 0);
        Image img = Image.createImage(5, 2);
        p.draw(img.getGraphics(), 1, 0);
        // Drawn at x 1, the plain region fills columns 1 and 2 of both rows.
        assertEquals(java.util.Arrays.toString(new int[] {W, R, G, W, W, W, B, K, W, W}), java.util.Arrays.toString(pixels(img)));
        p.setFrame((byte) 1);
        p.draw(img.getGraphics(), 0, 0);
        // The mirrored element gives G R over K B at x 0; the element at 127 sits 2 pixels right
        // and turned 180 gives K B over G R.
        assertEquals(java.util.Arrays.toString(new int[] {G, R, K, B, W, K, B, G, R, W}), java.util.Arrays.toString(pixels(img)));
        p.setMirrored(true); // mirrored: the mirrored element comes out plain, the turned one flipped upside down
        p.draw(img.getGraphics(), 0, 0);
        // Redrawing into the same image is fine because each frame covers columns 0 to 3 in both
        // rows; column 4 stays white from creation.
        assertEquals(java.util.Arrays.toString(new int[] {R, G, B, K, W, B, K, R, G, W}), java.util.Arrays.toString(pixels(img)));
    }

    @Test
    public void sheetDrawsCellsAndSkipsNegativeOnes() {
        // 4x4 sheet of 2x2 cells: 0 red, 1 green, 2 blue, 3 black
        int[] art = new int[16];
        for (int i = 0; i < 16; i++) {
            // Row i / 8 picks the upper or lower cell row and (i % 4) / 2 the left or right one;
            // for i 10, row 2 col 2, the index is 1 * 2 + 1 = 3, black.
            art[i] = new int[] {R, G, B, K}[(i / 8) * 2 + (i % 4) / 2];
        }
        AnimPlayer sheet = new AnimPlayer(Image.createRGBImage(art, 4, 4, false), 2, 2);
        Image img = Image.createImage(2, 2);
        Graphics g = img.getGraphics();
        // Cell 2 is the lower left cell, so the whole 2 by 2 target turns blue.
        sheet.draw(g, 0, 0, 2);
        assertEquals(java.util.Arrays.toString(new int[] {B, B, B, B}), java.util.Arrays.toString(pixels(img)));
        // Cells -1 to -4 must draw nothing, so the blue from cell 2 remains.
        for (int cell = -1; cell >= -4; cell--) {
            sheet.draw(g, 0, 0, cell);
        }
        assertEquals(java.util.Arrays.toString(new int[] {B, B, B, B}), java.util.Arrays.toString(pixels(img)));
    }
}
