import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Game play through the running program: activation bought in the purchase dialog, Start, mission select, the story,
 * the game load, then play driven by key masks and ticks. The game's MIDlet is made the emulator's current one, so
 * every tick is painted as on a phone (the intro's wipe advances in paint). Each test gets to play by itself; the
 * name order only saves loads (the intro test starts the game, the enemy test leaves it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamePlayTest {
    static GameCanvas canvas;
    static GameScreen world;
    static MIDlet before;

    @BeforeClass
    public static void startPlay() throws Exception {
        MenuAndPurchaseTest.startGame();
        canvas = MenuAndPurchaseTest.canvas;
        world = canvas.gameData;
        before = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.setCurrentMIDlet(MenuAndPurchaseTest.midlet);
        toMenu();
        M_Midlet.purchased = false;
        SmsBilling billing = MenuAndPurchaseTest.midlet.billing;
        MenuAndPurchaseTest.midlet.billing = new MenuAndPurchaseTest.PaidBilling();
        try {
            MenuAndPurchaseTest.openRow(0);
            SmsFeeCanvas dialog = MenuAndPurchaseTest.midlet.dialog;
            for (int i = 0; i < 50 && dialog.running; i++) {
                dialog.keyPressed(-6);
            }
        } finally {
            MenuAndPurchaseTest.midlet.billing = billing;
        }
        assertTrue(M_Midlet.purchased);
        MenuAndPurchaseTest.waitFor(() -> Display.getDisplay(MenuAndPurchaseTest.midlet).getCurrent() == canvas);
    }

    /** Start, mission select page 0, the story skipped by the right soft key: the prologue loads. */
    static void startFromMenu() throws InterruptedException {
        toMenu();
        assertEquals(18, MenuAndPurchaseTest.openRow(0));
        press(-5);
        assertEquals(21, canvas.m_MenuScrn.state);
        press(-7);
        MenuAndPurchaseTest.waitFor(() -> canvas.currentScreen == world);
    }

    @AfterClass
    public static void backToMenu() throws Exception {
        toMenu();
        M_Midlet.purchased = false;
        canvas.soundManager.save(true);
        MIDletBridge.setCurrentMIDlet(before);
    }

    /** Leaves the game by the mission-failed screen's right soft key. */
    static void toMenu() throws InterruptedException {
        if (canvas.currentScreen == world) {
            toPlay();
            leave();
        }
        MenuAndPurchaseTest.waitFor(() -> canvas.currentScreen == canvas.m_MenuScrn);
    }

    static void leave() throws InterruptedException {
        world.gotoDeathScreen();
        press(-7);
        MenuAndPurchaseTest.waitFor(() -> canvas.currentScreen == canvas.m_MenuScrn);
    }

    static void press(int keyCode) throws InterruptedException {
        MenuAndPurchaseTest.press(keyCode);
    }

    static void hold(int keyCode, int ticks) throws InterruptedException {
        canvas.keyPressed(keyCode);
        MenuAndPurchaseTest.ticks(ticks);
        canvas.keyReleased(keyCode);
        MenuAndPurchaseTest.ticks(2);
    }

    /** Waits until the player can act: play state, no intro, ending or dialog running. */
    static void toPlay() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(canvas.currentScreen == world && world.state == 3
                && !world.questManager.active && !world.endingActive)) {
            press(world.state == 13 ? -5 : 0);
        }
        MenuAndPurchaseTest.waitFor(() -> canvas.currentScreen == world && world.state == 3
                && world.inputEnabled && !world.dialogOpen && world.player.alive);
    }

    /** Walks along the row, then along the column, one key held until the player's tile is reached. */
    static void walkTo(int row, int col) throws InterruptedException {
        PlayerCharacter player = world.player;
        for (int i = 0; i < 20 && player.tileCol2 != col; i++) {
            hold(player.tileCol2 < col ? -4 : -3, 4);
        }
        for (int i = 0; i < 20 && player.tileRow2 != row; i++) {
            hold(player.tileRow2 < row ? -2 : -1, 4);
        }
        assertEquals(row, player.tileRow2);
        assertEquals(col, player.tileCol2);
    }

    @Test
    public void afterTheIntroTitlePlayBegins() throws Exception {
        if (canvas.currentScreen == world && world.stageId == 11) {
            toPlay();
            world.gotoAnimate(); // what the menu calls before each load of the game screen
        } else {
            startFromMenu();
        }
        assertEquals(14, world.state);
        assertEquals(11, world.stageId);
        MenuAndPurchaseTest.ticks(20);
        assertEquals(14, world.state);
        toPlay();
        assertEquals(3, world.state);
    }

    /** The game is in play: started from the menu if a test left it there. */
    static void playing() throws InterruptedException {
        if (canvas.currentScreen != world) {
            startFromMenu();
        }
        toPlay();
    }

    @Test
    public void arrowKeysMoveThePlayer() throws Exception {
        playing();
        PlayerCharacter player = world.player;
        int row = player.tileRow2;
        hold(-1, 12);
        assertTrue(player.tileRow2 < row);
        assertEquals(0, player.moveCommand);
        int col = player.tileCol2;
        hold(-3, 12);
        assertTrue(player.tileCol2 < col);
    }

    static boolean playerShotFlying() {
        for (int i = 0; i < world.shotManager.shots.size(); i++) {
            int type = ((Actor) world.shotManager.shots.elementAt(i)).type;
            if (type == 6 || type == 9) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fireKeySendsAShotFromTheWeapon() throws Exception {
        playing();
        Weapon weapon = world.player.weapons[world.player.weaponType];
        int rounds = weapon.magazine + weapon.ammo * weapon.capacity;
        boolean flying = false;
        canvas.keyPressed(-5);
        for (int i = 0; i < 6; i++) {
            MenuAndPurchaseTest.ticks(1);
            flying |= playerShotFlying();
        }
        canvas.keyReleased(-5);
        MenuAndPurchaseTest.ticks(2);
        assertTrue(flying);
        assertTrue(weapon.magazine + weapon.ammo * weapon.capacity < rounds);
    }

    @Test
    public void monstersKilledTogetherDieOneAFrameAndEveryFramePaints() throws Exception {
        playing();
        // The prologue's kill leads on to stage 0 and its three grunts.
        ((Enemy) world.monsters.elementAt(0)).health = 0;
        MenuAndPurchaseTest.waitFor(() -> world.questManager.active);
        toPlay();
        assertEquals(0, world.stageId);
        assertTrue(world.monsters.size() > 2);
        MenuAndPurchaseTest.ticks(2); // the monsters' first update
        // The display prints what a frame's paint throws and paints on.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            for (int i = 0; i < world.monsters.size(); i++) { // all at once, as under a bomb
                ((Enemy) world.monsters.elementAt(i)).health = 0;
            }
            MenuAndPurchaseTest.waitFor(() -> world.questManager.active); // the last kill clears the stage
            MenuAndPurchaseTest.ticks(1);
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("GameCanvas.paint"));
        leave();
    }

    @Test
    public void rightSoftKeySwitchesToAPickedUpWeapon() throws Exception {
        playing();
        PlayerCharacter player = world.player;
        int weaponType = player.weaponType;
        // A weapon item (id 2: the slot-0 weapon when the player holds slot 1, else id 3) placed at the player's feet.
        ItemObject item = new ItemObject(canvas);
        item.createSprite();
        item.setItemId((short) (player.weaponSlots[0] == -1 ? 2 : 3));
        item.setPosition(player.tileCol2 * 24 + 12, player.tileRow2 * 24 + 12);
        world.addItem(item);
        MenuAndPurchaseTest.waitFor(() -> !world.items.contains(item));
        int picked = player.weaponType;
        assertTrue(picked != weaponType);
        assertEquals(picked, player.weaponSlots[picked]);
        // The new weapon shows for 30 frames, then the slot in use before comes back.
        MenuAndPurchaseTest.waitFor(() -> !player.switchingWeapon);
        int first = player.weaponType;
        press(-7);
        int second = player.weaponType;
        assertTrue(second != first);
        assertTrue(second == picked || first == picked);
        press(-7);
        assertEquals(first, player.weaponType);
    }

    @Test
    public void theEnemyActsAndDiesUnderFireWithItsReward() throws Exception {
        playing();
        PlayerCharacter player = world.player;
        Enemy enemy = (Enemy) world.monsters.elementAt(0);
        int x = enemy.getX();
        int y = enemy.getY();
        int gold = player.gold;
        boolean acted = false;
        // Three rows or more off the enemy, just left of its x (the gun is right of the body), face it and fire.
        for (int i = 0; i < 80 && world.monsters.contains(enemy); i++) {
            acted |= enemy.getX() != x || enemy.getY() != y || enemy.attackTimer > 0;
            int dr = player.tileRow2 - enemy.row;
            int dx = enemy.getX() - 8 - player.getX();
            if (Math.abs(dr) < 3) {
                hold((dr > 0 || enemy.row < 4) && player.tileRow2 < 14 ? -2 : -1, 4);
            } else if (Math.abs(dx) > 3) {
                hold(dx > 0 ? -4 : -3, Math.max(1, Math.abs(dx) / 3));
            } else {
                hold(dr > 0 ? -1 : -2, 1);
                hold(-5, 8);
            }
        }
        assertTrue(acted);
        assertFalse(world.monsters.contains(enemy));
        assertTrue(enemy.health <= 0);
        assertEquals(gold + (M_Midlet.purchasedItems[1] ? 2 : 1) * enemy.reward, player.gold);
        // The kill starts the stage's quest (a message, then the next stage or the prologue's ending): leave instead.
        leave();
    }

    @Test
    public void steppingOntoTheMapItemPicksItUp() throws Exception {
        playing();
        if (world.items.isEmpty()) {
            startFromMenu();
            toPlay();
        }
        PlayerCharacter player = world.player;
        ItemObject item = (ItemObject) world.items.elementAt(0);
        assertEquals(4, item.m_iItemID);
        player.health = player.limits[2] / 4; // hurt: the prologue deals no damage
        int health = player.health;
        walkTo(item.m_iItemY, item.m_iItemX);
        MenuAndPurchaseTest.waitFor(() -> !world.items.contains(item));
        assertTrue(player.health >= health + player.limits[2] / 2);
    }

    /** True when the pixel (x, y) of the last painted frame equals the pixel (ix, iy) of the image. */
    static boolean painted(Image image, int ix, int iy, int x, int y) {
        int[] shown = new int[1];
        int[] drawn = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(shown, 0, 1, x, y, 1, 1);
        image.getRGB(drawn, 0, 1, ix, iy, 1, 1);
        return (shown[0] & 0xFFFFFF) == (drawn[0] & 0xFFFFFF);
    }

    @Test
    public void hudIsPaintedOverTheMapEachFrame() throws Exception {
        playing();
        // A frame read while the next one is being painted can be torn: wait for a whole one.
        int barTop = 320 - world.imgHudBar.getHeight();
        MenuAndPurchaseTest.waitFor(() -> painted(world.imgMap, 120, 7, 120, 7)
                && painted(world.imgHudBar, 200, 310 - barTop, 200, 310));
    }

    @Test
    public void leftSoftKeyPausesAndTheFirstRowResumes() throws Exception {
        playing();
        press(-6);
        assertEquals(8, world.state);
        Enemy enemy = world.monsters.isEmpty() ? null : (Enemy) world.monsters.elementAt(0);
        int y = enemy == null ? 0 : enemy.getY();
        press(-2);
        press(-1);
        MenuAndPurchaseTest.ticks(10);
        assertEquals(8, world.state);
        assertTrue(enemy == null || enemy.getY() == y);
        press(-5);
        MenuAndPurchaseTest.waitFor(() -> world.state == 3);
    }
}
