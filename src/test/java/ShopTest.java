/*
 * Drives the running game through its canvas with key codes and touches to check the pause panel,
 * the shop rows, purchase dialog outcomes, the upgrade panel, the touch bands and the sound
 * toggles. The static midlet, canvas and world are taken once in start and shared by every test,
 * so tests put back what they change (stage id, bombs, purchased flags, weapon slot, upgrade
 * level) in finally blocks or at their end. The helpers build on one another: pause calls play,
 * resume backs out of any sub-panel before choosing row 0, and answer swaps in a billing for one
 * dialog only.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** In play and back: the pause menu, the shop and the in-game purchase prompts, upgrades, touch, sound. */
public class ShopTest {
    static M_Midlet midlet;
    static GameCanvas canvas;
    static GameScreen world;

    @BeforeClass
    public static void start() throws Exception {
        FlowTest.start();
        midlet = MenuAndPurchaseTest.midlet;
        canvas = midlet.canvas;
        world = canvas.gameData;
        // FlowTest.start makes the game's MIDlet current, so the loop's repaint paints the canvas as
        // on the device and the panels that close from paint (pause menu, upgrades) return to play.
    }

    @AfterClass
    public static void end() throws Exception {
        // Puts a fresh SmsBilling back in case a test ended before answer could restore it.
        midlet.billing = new SmsBilling();
        FlowTest.backToMenu();
    }

    static void press(int keyCode) throws InterruptedException {
        MenuAndPurchaseTest.press(keyCode);
    }

    static void touch(int x, int y) throws InterruptedException {
        // Press and release at the same point, then three ticks, so the game loop handles the
        // touch before a test asserts.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        MenuAndPurchaseTest.ticks(3);
    }

    /** Play in the prologue (entered once and kept between tests). */
    static void play() throws InterruptedException {
        // The prologue is entered only when another screen is current; otherwise the running game
        // is reused.
        if (canvas.currentScreen != world) {
            FlowTest.playPrologue();
        }
        FlowTest.waitForPlay();
    }

    static void pause() throws InterruptedException {
        play();
        // Key -6 opens the pause panel on its first row: state 8, sub-state 0, cursor 0.
        press(-6);
        assertEquals(8, world.state);
        assertEquals(0, world.subState);
        assertEquals(0, world.cursorIndex);
    }

    /** Moves the pause panel's cursor down (wrapping) to the row and confirms it. */
    static void choose(int row) throws InterruptedException {
        // The row must be one the cursor can reach, or this loop never ends.
        while (world.cursorIndex != row) {
            press(-2);
        }
        press(-5);
    }

    static void resume() throws InterruptedException {
        // A sub-panel is left with -7 first, so that choose(0) acts on the main pause rows.
        if (world.subState != 0) {
            press(-7);
        }
        choose(0);
        FlowTest.waitForPlay();
    }

    /** Waits for the purchase dialog, confirms until it closes and returns the item it was for. */
    static int answer(SmsBilling billing) throws InterruptedException {
        // Waits until the dialog is running and is the current Displayable, so the key presses
        // below reach it.
        MenuAndPurchaseTest.waitFor(() -> midlet.dialog != null && midlet.dialog.running
                && Display.getDisplay(midlet).getCurrent() == midlet.dialog);
        midlet.billing = billing;
        SmsFeeCanvas dialog = midlet.dialog;
        // At most 50 presses, so a dialog that never closes fails at assertFalse instead of
        // hanging the test.
        for (int i = 0; i < 50 && dialog.running; i++) {
            dialog.keyPressed(-6);
        }
        assertFalse(dialog.running);
        midlet.billing = new SmsBilling();
        // The canvas must be current again, and three ticks let the game act on the outcome before
        // the item id is read.
        MenuAndPurchaseTest.waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas);
        MenuAndPurchaseTest.ticks(3);
        return midlet.itemId;
    }

    static int soundState(SoundManager sounds, int index) {
        // -1 stands for a player that was never created, unlike any Player state.
        return sounds.players[index] == null ? -1 : sounds.players[index].getState();
    }

    @Test
    public void pauseMenuOpensSettingsAndHelpAndResumesPlay() throws Exception {
        pause();
        // Row 1 opens sub-state 1 here, and row 2 opens sub-state 2; -7 from either returns to
        // sub-state 0.
        choose(1);
        assertEquals(1, world.subState);
        press(-7);
        choose(2);
        assertEquals(2, world.subState);
        press(-7);
        assertEquals(0, world.subState);
        choose(0);
        FlowTest.waitForPlay();
        assertEquals(-1, world.dialogType); // short texts show again at the top
    }

    @Test
    public void pauseMenuQuitsToTheMainMenu() throws Exception {
        pause();
        choose(3);
        assertEquals(3, world.subState);
        // In the quit sub-state, -5 confirms and the canvas goes to the main menu.
        press(-5);
        MenuAndPurchaseTest.waitFor(() -> canvas.currentScreen == canvas.m_MenuScrn);
    }

    @Test
    public void eachShopItemOpensThePurchaseDialogAndNotSentReturnsToTheShop() throws Exception {
        play();
        byte bombs = world.player.bombCount;
        int ammo = world.player.weapons[1].ammo;
        // With stage 0, pause row 1 opens the shop (sub-state 4), while the first test reaches
        // sub-state 1 from the same row; finally puts 11 back.
        world.stageId = 0;
        try {
            pause();
            choose(1);
            for (int row = 0; row < 3; row++) {
                assertEquals(4, world.subState);
                choose(row);
                // Each shop row opens the dialog for item row + 2 (row 0 gives 2, row 2 gives 4),
                // and after "not sent" the game stays paused in the shop.
                assertEquals(row + 2, answer(new SmsBilling()));
                assertEquals(8, world.state);
            }
            assertEquals(4, world.subState);
            // A purchase that was not sent grants nothing: the bombs, SMG ammo and purchased flags
            // are unchanged.
            assertEquals(bombs, world.player.bombCount);
            assertEquals(ammo, world.player.weapons[1].ammo);
            assertFalse(M_Midlet.purchasedItems[1] || M_Midlet.purchasedItems[2]);
            resume();
        } finally {
            world.stageId = 11;
        }
    }

    @Test
    public void shopSkipsBoughtItemsAndTheSmgAmmoWithoutTheSmg() throws Exception {
        play();
        byte smg = world.player.weaponSlots[1];
        world.stageId = 0;
        SmsFeeCanvas last = midlet.dialog;
        try {
            pause();
            choose(1);
            M_Midlet.purchasedItems[1] = true;
            choose(1);
            // Slot 1 set to -1 is the case without an SMG; finally restores the saved slot.
            world.player.weaponSlots[1] = -1;
            choose(2);
            // The same dialog object means that neither the bought row nor the SMG-ammo row opened
            // a new dialog.
            assertSame(last, midlet.dialog);
            resume();
        } finally {
            world.stageId = 11;
            world.player.weaponSlots[1] = smg;
            M_Midlet.purchasedItems[1] = false;
        }
    }

    @Test
    public void noBombsLeftAndAnEmptySmgOpenThePurchaseDialog() throws Exception {
        play();
        byte bombs = world.player.bombCount;
        world.player.bombCount = 0;
        // The bomb key with zero bombs opens the dialog for item 2 instead of throwing.
        press('7');
        assertEquals(2, answer(new SmsBilling()));
        assertEquals(4, world.subState);
        assertEquals(0, world.player.bombCount);
        resume();
        world.player.bombCount = bombs;

        Weapon smg = world.player.weapons[1];
        int ammo = smg.ammo;
        int magazine = smg.magazine;
        // With the SMG selected and both ammo and magazine at 0, the fire key -5 opens the dialog
        // for item 4.
        world.player.weaponType = 1;
        smg.ammo = 0;
        smg.magazine = 0;
        press(-5);
        assertEquals(4, answer(new SmsBilling()));
        assertEquals(4, world.subState);
        assertEquals(0, smg.ammo);
        smg.ammo = ammo;
        smg.magazine = magazine;
        resume();
    }

    @Test
    public void paidShopItemsGrantTwoBombsDoubleMeritAndEndlessSmgAmmo() throws Exception {
        play();
        byte bombs = world.player.bombCount;
        world.stageId = 0;
        try {
            pause();
            choose(1);
            choose(0);
            // PaidBilling makes the send succeed: item 2 adds two bombs, item 3 sets purchased
            // flag 1 and item 4 sets flag 2.
            assertEquals(2, answer(new MenuAndPurchaseTest.PaidBilling()));
            assertEquals(bombs + 2, world.player.bombCount);
            choose(1);
            assertEquals(3, answer(new MenuAndPurchaseTest.PaidBilling()));
            assertTrue(M_Midlet.purchasedItems[1]);
            choose(2);
            assertEquals(4, answer(new MenuAndPurchaseTest.PaidBilling()));
            assertTrue(M_Midlet.purchasedItems[2]);
            assertEquals(9999999, world.player.weapons[1].ammo);
            // A weapon built and loaded anew from weapon table row [0][1] also gets 999999 ammo
            // while flag 2 is set.
            Weapon refilled = new Weapon(canvas, world.gameText.weaponTable[0][1]);
            refilled.loadAttributes();
            assertEquals(999999, refilled.ammo);
            assertEquals(4, world.subState);
            resume();
        } finally {
            world.stageId = 11;
            world.player.bombCount = bombs;
            M_Midlet.purchasedItems[1] = false;
            M_Midlet.purchasedItems[2] = false;
            canvas.soundManager.save(true);
        }
    }

    @Test
    public void doubleMeritDoublesAKillsReward() throws Exception {
        play();
        final Enemy enemy = new Enemy(canvas);
        enemy.init();
        enemy.setStats(world.gameText.monsterStats[11][2]);
        Enemy placed = (Enemy) world.monsters.elementAt(0);
        enemy.setPosition(placed.getX(), placed.getY());
        assertTrue(enemy.type != 0 && enemy.reward > 0);
        int gold = world.player.gold;
        M_Midlet.purchasedItems[1] = true;
        try {
            // In the place of a monster of the stage: the update keeps arrays sized by the stage's count.
            world.monsters.setElementAt(enemy, 0);
            // At zero health the game update removes the enemy and pays its reward, doubled by
            // flag 1: a reward of 15 adds 30 gold.
            enemy.health = 0;
            MenuAndPurchaseTest.waitFor(() -> !world.monsters.contains(enemy));
            assertEquals(gold + 2 * enemy.reward, world.player.gold);
        } finally {
            M_Midlet.purchasedItems[1] = false;
        }
    }

    @Test
    public void upgradesSpendMedalsOnTheListedLevelsWithinTheCostTable() throws Exception {
        play();
        // These arrays belong to the game itself, so writing to them changes its state directly.
        int[] levels = world.player.upgradeLevels;
        int[] costs = world.gameText.costs[2];
        int level = levels[2];
        levels[2] = 3;
        // Key '0' opens the upgrade panel (state 17), and -2 moves to the row this test upgrades.
        press('0');
        assertEquals(17, world.state);
        press(-2);
        // Buying from level 3 costs costs[3], so the gold left is 5; with a cost of 40, 45 gold
        // becomes 5 and the limit becomes statValues[2][4].
        world.player.gold = costs[3] + 5;
        press(-5);
        assertEquals(4, levels[2]);
        assertEquals(5, world.player.gold);
        assertEquals(world.gameText.statValues[2][4], world.player.limits[2]);

        // A second confirm with only 5 gold left buys nothing.
        press(-5);
        assertEquals(4, levels[2]);
        // At the last index of the cost table, no further level is bought even with 500 gold.
        levels[2] = costs.length - 1;
        world.player.gold = 500;
        press(-5);
        assertEquals(costs.length - 1, levels[2]);
        assertEquals(500, world.player.gold);
        // The panel changed both the level and the limit, so both are put back by hand.
        levels[2] = level;
        world.player.limits[2] = world.gameText.statValues[2][level];
        press(-7);
        FlowTest.waitForPlay();
    }

    @Test
    public void touchInTheWeaponStripAndSoftKeyBandsActsAsKeys() throws Exception {
        play();
        byte bombs = world.player.bombCount;
        int mode = world.player.state;
        // The strip at y 30 maps to keys: x 40 toggles the player between two modes, x 120 throws
        // a bomb, and x 200 opens the upgrade panel.
        touch(40, 30);
        assertEquals(1 - mode, world.player.state);
        assertEquals(0, canvas.m_iKeysDown & 2); // key 1 is let go with the touch
        // A second touch on the same spot switches the mode back before the bomb touch.
        touch(40, 30);
        touch(120, 30);
        assertEquals(bombs - 1, world.player.bombCount);
        world.player.bombCount = bombs;
        touch(200, 30);
        assertEquals(17, world.state);
        press(-7);
        FlowTest.waitForPlay();
        // A touch near the bottom-left corner opens the pause panel, state 8.
        touch(10, 300);
        assertEquals(8, world.state);
        resume();
    }

    @Test
    public void settingsSoundToggleStopsAndRestartsTheMenuMusic() throws Exception {
        FlowTest.toMenu();
        // soundMenu is private, so it is read through reflection.
        java.lang.reflect.Field field = MenuScreen.class.getDeclaredField("soundMenu");
        field.setAccessible(true);
        SoundManager music = (SoundManager) field.get(canvas.m_MenuScrn);
        assertEquals(9, MenuAndPurchaseTest.openRow(1));
        // The setting may still be off from earlier, so it is turned on first; each -6 toggles it.
        if (!canvas.soundEnabled) {
            press(-6);
        }
        assertEquals(Player.STARTED, soundState(music, 0));
        press(-6);
        assertFalse(canvas.soundEnabled);
        // With sound off, the menu music player is in any state except STARTED.
        assertTrue(Player.STARTED != soundState(music, 0));
        press(-6);
        assertTrue(canvas.soundEnabled);
        assertEquals(Player.STARTED, soundState(music, 0));
        press(-7);
    }

    @Test
    public void effectsPlayOnlyWhileTheGameSettingsLeaveSoundOn() throws Exception {
        pause();
        choose(1);
        // Sound is made to start on here too, so the first -6 below always turns it off.
        if (!canvas.soundEnabled) {
            press(-6);
        }
        press(-6);
        assertFalse(canvas.soundEnabled);
        world.sounds.play(7);
        // With sound off, play(7) leaves effect 7 not started.
        assertTrue(Player.STARTED != soundState(world.sounds, 7));
        press(-6);
        world.sounds.play(7);
        assertEquals(Player.STARTED, soundState(world.sounds, 7));
        // Stops the effect so that it does not keep playing into later tests.
        world.sounds.stop2(7);
        resume();
    }
}
