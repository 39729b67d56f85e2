/*
 * Each test builds its objects on the shared screen gs, which setUp fills by hand, then drives
 * their update, effect or scene methods and checks model fields or painted pixels. Emu.init runs
 * once before any test. Items, decorations and monster effects are created from canvas, and
 * canvas.gameData points at gs, so these objects act on this same screen. paintedX turns a
 * Monster's painting into one number, so movement can be checked without knowing the effect's art.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Items, map spawns, decorations and effects against a game screen holding 103 three-frame animations (one tick a frame). */
public class ActorsTest {
    GameCanvas canvas;
    GameScreen gs;

    @BeforeClass
    public static void setUpEmu() {
        Emu.init();
    }

    @Before
    public void setUp() throws Exception {
        canvas = new GameCanvas(null); // its loop starts only when it is shown
        // Assigning gs to canvas.gameData is what lets objects built from canvas reach these
        // vectors, tables and the player.
        gs = canvas.gameData = new GameScreen(canvas);
        Grid frame = new Grid();
        // One Grid instance serves as all three frames of every animation, so its single element
        // at 125, 115 is what every sprite draws.
        frame.duration = 6;
        frame.elementCount = 1;
        frame.elements = new Spawn[] {new Spawn()};
        frame.elements[0].posX = 125;
        frame.elements[0].posY = 115;
        gs.animData = new Cell[103];
        for (int i = 0; i < 103; i++) {
            gs.animData[i] = new Cell();
            gs.animData[i].frameCount = 3;
            gs.animData[i].frames = new Grid[] {frame, frame, frame};
        }
        // One region group with one Rect and one 24 by 24 image are enough for region 0, the only
        // region the shared element names.
        gs.animImageData = new QuestTable[] {new QuestTable()};
        gs.animImageData[0].entries = new Rect[] {new Rect()};
        gs.animFrames = new Image[] {Image.createImage(24, 24)};
        gs.items = new Vector();
        gs.monsters = new Vector();
        gs.decorations = new Vector();
        gs.gameText = new GameText();
        gs.mapView = new MapLogic(canvas);
        gs.player = new PlayerCharacter(canvas);
        gs.player.limits = new int[9];
        gs.player.weapons = new Weapon[4];
        // All four weapon slots start at -1; pickUpsHealRefillAndFlag sets slot 1 to 1 before it
        // tests ammo.
        gs.player.weaponSlots = new byte[] {-1, -1, -1, -1};
    }

    ItemObject item(int id) {
        ItemObject item = new ItemObject(canvas);
        item.createSprite();
        item.setItemId((short) id);
        return item;
    }

    @Test
    public void pickUpsHealRefillAndFlag() {
        PlayerCharacter p = gs.player;
        // limits[2] is the health cap: 60 plus 37 would give 97, and the test expects the cap, 75.
        p.limits[2] = 75;
        p.health = 60;
        item(4).applyItemEffect();
        assertEquals(75, p.health); // +37, capped at the maximum
        gs.gameText.weaponTable = new int[1][4][9];
        gs.gameText.weaponTable[0][1] = new int[] {1, 50, 10, 0, 0, 0, 0, 0, 30};
        p.weapons[1] = new Weapon(canvas, gs.gameText.weaponTable[0][1]);
        // With weapon 1 in slot 1, item 3 is expected to leave ammo at 80 and weaponType at 1.
        p.weaponSlots[1] = 1;
        item(3).applyItemEffect();
        assertEquals(80, p.weapons[1].ammo);
        assertEquals(1, p.weaponType);
        item(6).applyItemEffect();
        assertTrue(p.doubleDamage);
        assertEquals(25, p.doubleDamageTime);
        item(9).applyItemEffect();
        // Item 9 is expected to store its own id, 9, in pendingKeys[1].
        assertEquals(9, p.pendingKeys[1]);
    }

    @Test
    public void itemTileFollowsItsPosition() {
        ItemObject item = item(0);
        item.setPosition(60, 36);
        // The expected positions fit 24-pixel tiles measured to tile centres: x 60 is col 2 and y
        // 36 is row 1, and moving the player to col 3 breaks the match.
        gs.player.tileRow2 = 1;
        gs.player.tileCol2 = 2;
        assertTrue(item.isAt(gs.player));
        assertEquals(60, item.originX);
        gs.player.tileCol2 = 3;
        assertFalse(item.isAt(gs.player));
    }

    /**
     * Builds a 3 by 4 layer with every cell set to fill, matching the rows and cols given to the
     * Record.
     */
    static byte[][] layer(int fill) {
        byte[][] t = new byte[3][4];
        for (int r = 0; r < 3; r++) {
            java.util.Arrays.fill(t[r], (byte) fill);
        }
        return t;
    }

    @Test
    public void mapLayersSpawnObjectsAndMarkStart() throws Exception {
        MapData data = new MapData();
        data.entries = new Record[13];
        Record rec = data.entries[12] = new Record(); // stage 12 loads no tile sheets
        rec.rows = 3;
        rec.cols = 4;
        rec.target = new Level();
        rec.target.sections = new SaveData[5];
        for (int i = 0; i < 5; i++) {
            rec.target.sections[i] = new SaveData();
            // Section 1 is all 0 and every other section all -1, so only the cells set below in
            // sections 3 and 4 stand out.
            rec.target.sections[i].table = layer(i == 1 ? 0 : -1);
        }
        byte[][] spawns = rec.target.sections[3].table;
        spawns[0][1] = 2; // item id 6
        spawns[1][0] = 12; // enemy, stat row 0
        spawns[2][3] = 24; // decoration kind 0
        spawns[2][2] = 11; // nothing
        rec.target.sections[4].table[2][1] = 25;
        // mapData is private, so reflection injects the built MapData before changeScene(12) reads
        // entry 12.
        Field f = MapLogic.class.getDeclaredField("mapData");
        f.setAccessible(true);
        MapLogic map = gs.mapView;
        f.set(map, data);
        map.changeScene(12);
        assertEquals(3, map.rows);
        assertEquals(4, map.cols);
        assertEquals(0, map.getLayer1At(1, 1));
        // Layer 1 holds only 0, so the -1 at (3, 0) comes from the position lying outside the 3 by
        // 4 table, not from the data.
        assertEquals(-1, map.getLayer1At(3, 0));
        assertEquals(1, gs.items.size());
        ItemObject item = (ItemObject) gs.items.elementAt(0);
        assertEquals(6, item.m_iItemID);
        // The spawn at row 0, col 1 lands at x 36, y 12, that is col times 24 plus 12 and row
        // times 24 plus 12.
        assertEquals("36 12", item.originX + " " + item.originY);
        assertEquals(1, gs.monsters.size());
        assertEquals(1, gs.decorations.size());
        Decoration d = (Decoration) gs.decorations.elementAt(0);
        assertEquals("0 84 60", d.state + " " + d.originX + " " + d.originY);
        assertEquals(97, d.sprite.getAnimation());
        assertEquals("2 1", map.findRowOf(25) + " " + map.findColOf(25));
    }

    @Test
    public void decorationKindsAndDebrisExpiry() {
        // Expected starting animation for each decoration kind 0 to 5; kinds 2 and 4 share 99.
        int[] anims = {97, 98, 99, 100, 99, 101};
        Decoration[] d = new Decoration[6];
        for (int k = 0; k < 6; k++) {
            d[k] = new Decoration(canvas);
            d[k].init();
            d[k].setType(k);
            d[k].setPosition(48, 48); // one update
            assertEquals(anims[k], d[k].sprite.getAnimation());
        }
        // Counting the update inside setPosition, kind 4 returns true for 200 updates and false on
        // the 201st, while kind 0 is still running then.
        for (int i = 1; i < 200; i++) {
            d[0].update();
            assertTrue(d[4].update());
        }
        assertFalse(d[4].update());
        assertTrue(d[0].update());
    }

    @Test
    public void effectEndsOnItsLastFrame() {
        Monster m = new Monster(canvas);
        m.initSprite();
        m.setState((short) 4);
        m.setPosition(48, 48); // first update: frame 1
        assertTrue(m.active);
        // The first update ran in setPosition, so this call reaches frame 2 of the three, and the
        // effect has not ended yet.
        assertFalse(m.updateState()); // frame 2 of 3
        m.setState((short) 0);
        m.setPosition(48, 48);
        assertFalse(m.updateState());
        assertEquals(0, m.sprite.getAnimation()); // state 0 rewinds to animation 0
    }

    @Test
    public void aFinishedDeathEffectOpensTheMissionFailedScreen() {
        // addExplosion and updateExplosions need the explosions vector, a created ShotManager and
        // a SoundManager on gs.
        gs.explosions = new Vector();
        gs.shotManager = new ShotManager(canvas);
        gs.shotManager.create();
        gs.sounds = new SoundManager(canvas);
        Monster m = new Monster(canvas);
        m.initSprite();
        m.setState((short) 4);
        m.setPosition(48, 48);
        gs.addExplosion(m);
        // Three updates carry the death effect past its last frame; the test expects screen state
        // 16 and the effect removed from the list.
        for (int i = 0; i < 3; i++) gs.updateExplosions();
        assertEquals(16, gs.state);
        assertEquals(0, gs.explosions.size());
    }

    /** Leftmost x where the effect paints its white frame on black. */
    int paintedX(Monster m) {
        // A black 240 by 320 canvas, so any pixel with non-zero RGB, alpha masked off, belongs to
        // the effect.
        Image screen = Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        m.paint(g);
        int[] column = new int[320];
        for (int x = 0; x < 240; x++) {
            // Reads column x as 320 pixels with scanlength 1 and returns the first column holding
            // any colour, or -1 when nothing was drawn.
            screen.getRGB(column, 0, 1, x, 0, 1, 320);
            for (int pixel : column) {
                if ((pixel & 0xFFFFFF) != 0) return x;
            }
        }
        return -1;
    }

    @Test
    public void rewardEffectTravelsTowardTheCounterFromEitherSide() {
        gs.animImageData[0].entries[0].width = 4; // a 4 x 4 piece of the white frame
        gs.animImageData[0].entries[0].height = 4;
        for (int start : new int[] {60, 230}) { // the counter point lies at x 205
            Monster m = new Monster(canvas);
            m.initSprite();
            m.setState((short) 1);
            m.setSpeedFactor(3);
            m.setPosition(start, 200);
            int before = paintedX(m);
            for (int i = 0; i < 5; i++) m.updateState();
            // Five updates at speed factor 3 move the painted edge 15 pixels toward x 205: right
            // when starting at 60, left when starting at 230.
            assertEquals(before + (start < 205 ? 15 : -15), paintedX(m));
        }
    }
}
