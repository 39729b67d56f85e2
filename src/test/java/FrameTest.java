/*
 * Exercises GameCanvas without its loop thread by calling update, paint and latchKeys by hand. A
 * fresh canvas per test is ticked until its splash is current. switchTo then drives the load
 * screen, which pops the source screen's items and pushes the target's one per tick, and Probe
 * records what its load reads back from the object stack. Other tests check the key bit masks, the
 * object cursor and the splash's hand-over to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FrameTest {
    GameCanvas c;

    /** Records what its load role reads back from the object stack. */
    static class Probe extends BaseScreen {
        Object[] got;

        /**
         * Sets game and resources directly, with n fresh objects whose identity is later compared
         * with what load reads back.
         */
        Probe(GameCanvas canvas, int n) {
            game = canvas;
            resources = new Vector();
            for (int i = 0; i < n; i++) resources.addElement(new Object());
        }

        public void load() {
            got = new Object[resources.size()];
            for (int i = 0; i < got.length; i++) got[i] = game.nextObject();
        }

        public void release() {}
        public void handleInput() {}
        public void update() {}
        public void paint(Graphics g) {}
        public void onPause() {}
        public void onResume() {}
    }

    @BeforeClass
    public static void emu() {
        Emu.init();
    }

    /** A canvas whose loop thread is not started (it starts when the canvas is shown), with the splash loaded and current. */
    @Before
    public void canvas() {
        c = new GameCanvas(null);
        while (c.currentScreen == c.m_LoadScrn) c.currentScreen.update();
        assertSame(c.m_SplashSrcn, c.currentScreen);
    }

    /**
     * Counts the ticks until dst becomes current; it loops forever if the switch never completes.
     */
    int switchTo(BaseScreen dst) {
        c.m_LoadScrn.start(c.currentScreen, dst);
        int ticks = 0;
        for (; c.currentScreen != dst; ticks++) c.currentScreen.update();
        return ticks;
    }

    @Test
    public void keysLatchOnTheNextTickAsOneBitMasks() {
        for (int k = 48; k <= 57; k++) {
            c.keyPressed(k);
            c.latchKeys();
            assertEquals(1 << (k - 48), c.pressedKeys);
        }
        for (int k = -1; k >= -7; k--) {
            c.keyPressed(k);
            c.latchKeys();
            // -1 gives 1024 and -7 gives 1024 << 6 = 65536.
            assertEquals(1024 << (-1 - k), c.pressedKeys);
        }
        c.keyPressed('*');
        c.latchKeys();
        assertEquals(0, c.pressedKeys);
        // between two ticks the last press wins; releases clear the held mask
        c.keyPressed(-6);
        c.keyPressed(-1);
        c.keyReleased(-5);
        c.latchKeys();
        assertEquals(1024, c.pressedKeys);
        assertEquals(16384, c.releasedKeys);
        // Held mask: the digits (1023) and every negative key pressed above, minus 16384 for the
        // released -5.
        assertEquals(1023 | 1024 | 2048 | 4096 | 8192 | 32768 | 65536, c.m_iKeysDown);
        // A latch with no events in between leaves no press or release.
        c.latchKeys();
        assertEquals(0, c.pressedKeys);
        assertEquals(0, c.releasedKeys);
    }

    @Test
    public void aSwitchPopsTheSourceAndLoadsTheTargetInQueueOrder() {
        Probe a = new Probe(c, 3), b = new Probe(c, 2);
        assertEquals(2, c.m_iCurrStackNum); // the splash's two logos
        assertEquals(2 + 3 + 1, switchTo(a)); // one item per tick, then the hand-over
        assertEquals(0, c.m_iCurrStackNum);
        assertNull(c.nextImage()); // the splash's logos are let go
        for (int i = 0; i < 3; i++) assertSame(a.resources.elementAt(i), a.got[i]);
        assertEquals(3 + 2 + 1, switchTo(b));
        // b's two items are on the object stack after a's three were popped.
        assertEquals(2, c.m_iCurrobjectStackNum);
        for (int i = 0; i < 2; i++) assertSame(b.resources.elementAt(i), b.got[i]);
        c.m_LoadScrn.start(null, a); // no source: the target's items alone
        while (c.currentScreen != a) c.currentScreen.update();
        // Nothing is popped, so a's three items sit on top of b's two.
        assertEquals(2 + 3, c.m_iCurrobjectStackNum);
    }

    @Test
    public void theCursorCyclesThePushedObjectsAndAReleaseLetsGoOfTheTop() {
        Object o = new Object();
        c.loadResource(o);
        assertSame(o, c.nextObject());
        assertSame(o, c.nextObject()); // the cursor wraps after the count
        c.releaseResource(o);
        // The pushed object was the top, so releasing it leaves the cursor nothing to return.
        assertNull(c.nextObject());
    }

    @Test
    public void splashHandsOverToTheMenuAfter160Frames() {
        for (int i = 0; i < 160; i++) c.currentScreen.update();
        assertSame(c.m_SplashSrcn, c.currentScreen);
        // The switch comes only from paint: one painted frame after the 160 updates starts the
        // load screen from splash to menu.
        c.paint(Image.createImage(240, 320).getGraphics());
        assertSame(c.m_LoadScrn, c.currentScreen);
        assertSame(c.m_SplashSrcn, c.m_LoadScrn.sourceState);
        assertSame(c.m_MenuScrn, c.m_LoadScrn.targetState);
        assertEquals(20, c.m_MenuScrn.state);
    }
}
