/*
 * Drives the real game on an emulated device: one MIDlet is started for the whole class, and every
 * test reuses its canvas, menu and record stores. For that reason tests first bring the menu back
 * to its main list and restore any static flag or store they change. Keys go through keyPressed
 * and keyReleased on the canvas, and the helpers wait on the canvas frame counter so the game loop
 * thread has handled a key before the next one. Purchase tests build a separate Host MIDlet and
 * press keys on its SmsFeeCanvas directly, and they assert right after each press with no frame
 * waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/** The menu driven by keys through the running game loop, the SMS purchase dialog, and the two record stores. */
public class MenuAndPurchaseTest {
    static M_Midlet midlet;
    static GameCanvas canvas;
    static MenuScreen menu;

    /** Test host of the purchase dialog: records which item was granted or cancelled. */
    public static class Host extends BaseMidlet {
        /**
         * -1 means grantItem was never called; the item id 7 passed by showDialog below replaces
         * it.
         */
        int granted = -1;
        int cancelled = -1;

        public Host() {
            super(240, 320, -6, -7);
        }

        public void grantItem(int itemId) {
            granted = itemId;
        }

        public void cancelPurchase(int itemId) {
            cancelled = itemId;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Billing that reports every message as sent, and counts them. */
    static class PaidBilling extends SmsBilling {
        /**
         * Counts send calls; each test builds its own instance.
         */
        int sent;

        public boolean send(int message) {
            sent++;
            return true;
        }
    }

    /** Each MIDlet gets its own emulator context when built on its own thread. */
    static <T> T onOwnThread(Callable<T> maker) throws Exception {
        // FutureTask.get blocks until the constructor finishes on the new thread and rethrows any
        // failure wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(maker);
        new Thread(task).start();
        return task.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for at most 20 s. The final assert evaluates the condition once more,
        // so one that turns true right at the deadline still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // The counter is read afresh for each frame, so n passes wait for n separate changes
            // of it, that is n frames of the loop.
            final int frame = canvas.frameCounter;
            waitFor(() -> canvas.frameCounter != frame);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // Three frames give the loop time to see both the press and the release before the next
        // key.
        ticks(3);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        if (midlet != null) {
            return;
        }
        // The emulator has to be set up before any MIDlet is built.
        Emu.init();
        midlet = onOwnThread(M_Midlet::new);
        canvas = midlet.canvas;
        menu = canvas.m_MenuScrn;
        // The splash hands over to the menu from paint, which the in-process display never calls:
        // make the same two calls once the splash is up.
        waitFor(() -> canvas.currentScreen == canvas.m_SplashSrcn);
        menu.exitMenu();
        canvas.m_LoadScrn.start(canvas.m_SplashSrcn, menu);
        waitFor(() -> canvas.currentScreen == menu);
    }

    static void toMainList() throws InterruptedException {
        // State 20 is left with the '5' key first. Then back is pressed up to five times until the
        // menu reports state 1, and the helper fails otherwise.
        if (menu.state == 20) {
            press('5');
        }
        for (int i = 0; i < 5 && menu.state != 1; i++) {
            press(-7);
        }
        assertEquals(1, menu.state);
    }

    /** Moves the cursor down `row` rows from the top and confirms; returns the state reached. */
    static int openRow(int row) throws InterruptedException {
        toMainList();
        for (int i = 0; i < row; i++) {
            // -2 moves the cursor down one row; twelve more frames pass after each move before the
            // next key.
            press(-2);
            ticks(12);
        }
        press(-5);
        return menu.state;
    }

    @Test
    public void menuContinuesAndOpensEachListEntryFromKeys() throws Exception {
        toMainList();
        // Row 1 opens state 9, where -6 flips the sound setting; comparing with the value read
        // beforehand proves a toggle whichever way it started.
        boolean sound = canvas.soundEnabled;
        assertEquals(9, openRow(1));
        press(-6);
        assertEquals(!sound, canvas.soundEnabled);
        // Rows 2, 3 and 4 open states 5, 6 and 11, and one back press from state 11 returns to the
        // list.
        assertEquals(5, openRow(2));
        assertEquals(6, openRow(3));
        assertEquals(11, openRow(4));
        press(-7);
        assertEquals(1, menu.state);
    }

    @Test
    public void startWithoutActivationOpensTheDialogAndReturnsToTheMenu() throws Exception {
        // With nothing purchased, confirming row 0 leaves the menu in state 1 and puts the
        // purchase dialog for item 1 on screen.
        M_Midlet.purchased = false;
        assertEquals(1, openRow(0));
        waitFor(() -> midlet.dialog != null && Display.getDisplay(midlet).getCurrent() == midlet.dialog);
        SmsFeeCanvas dialog = midlet.dialog;
        assertEquals(1, midlet.itemId);
        // With the plain SmsBilling no message counts as sent, so confirming ends in a cancel. The
        // key is pressed at most 50 times to page through the dialog, and the loop stops once the
        // dialog closes.
        for (int i = 0; i < 50 && dialog.running; i++) {
            dialog.keyPressed(-6);
        }
        assertFalse(dialog.running);
        // Closing the dialog must give the display back to the game canvas, with the purchase flag
        // still false.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas);
        assertFalse(M_Midlet.purchased);
        assertEquals(1, menu.state);
    }

    static Host showDialog(final String body, int smsCount, SmsBilling billing) throws Exception {
        Host host = onOwnThread(Host::new);
        // Billing is set before the dialog opens, because the dialog's sends go through the host's
        // billing.
        host.billing = billing;
        // Item id 7 is what grantItem or cancelPurchase later receives, and smsCount is how many
        // sends must succeed before a grant.
        host.showDialog("title", body, new Form("back"), "7", 7, 2, false, smsCount, null);
        return host;
    }

    @Test
    public void dialogPagesAndGrantsAfterEveryMessageIsSent() throws Exception {
        PaidBilling billing = new PaidBilling();
        // The body splits on "/n" into two pages, so lines has length 2.
        Host host = showDialog("page one/npage two", 2, billing);
        SmsFeeCanvas dialog = host.dialog;
        assertEquals(2, dialog.lines.length);
        // -6 on page 0 turns to page 1, and LEFT steps back to page 0.
        dialog.keyPressed(-6);
        assertEquals(1, dialog.cursor);
        dialog.keyPressed(dialog.getKeyCode(Canvas.LEFT));
        assertEquals(0, dialog.cursor);
        // From page 0, the first -6 turns to the last page and the second sends message 1 of 2;
        // nothing is granted until the second send succeeds.
        dialog.keyPressed(-6);
        dialog.keyPressed(-6);
        assertEquals(1, billing.sent);
        assertEquals(-1, host.granted);
        assertTrue(dialog.running);
        // The last successful send grants item 7, clears the global input block and stops the
        // dialog.
        dialog.keyPressed(-6);
        assertEquals(2, billing.sent);
        assertEquals(7, host.granted);
        assertEquals(-1, host.cancelled);
        assertFalse(BaseMidlet.blockInput);
        assertFalse(dialog.running);
    }

    @Test
    public void dialogCancelsWhenTheMessageIsNotSent() throws Exception {
        // A failed send cancels item 7 at once, grants nothing and still releases the input block.
        Host host = showDialog("body", 1, new SmsBilling());
        host.dialog.keyPressed(-6);
        assertEquals(7, host.cancelled);
        assertEquals(-1, host.granted);
        assertFalse(BaseMidlet.blockInput);
        assertFalse(host.dialog.running);
    }

    @Test
    public void dialogBackCancelsWithoutSending() throws Exception {
        PaidBilling billing = new PaidBilling();
        Host host = showDialog("body", 1, billing);
        // Back cancels without calling send.
        host.dialog.keyPressed(-7);
        assertEquals(7, host.cancelled);
        assertEquals(0, billing.sent);
        assertFalse(host.dialog.running);
    }

    @Test
    public void purchaseFlagsAreSavedAndLoaded() {
        try {
            M_Midlet.purchased = true;
            M_Midlet.purchasedItems[1] = true;
            // save(true) and load(true) write and read the purchase flags; clearing them in
            // between proves the loaded values come from the store.
            canvas.soundManager.save(true);
            M_Midlet.purchased = false;
            M_Midlet.purchasedItems[1] = false;
            canvas.soundManager.load(true);
            assertTrue(M_Midlet.purchased);
            assertTrue(M_Midlet.purchasedItems[1]);
            assertFalse(M_Midlet.purchasedItems[2]);
        } finally {
            M_Midlet.purchased = false;
            M_Midlet.purchasedItems[1] = false;
            canvas.soundManager.save(true);
        }
    }

    @Test
    public void progressStoreSavesAStageRecordAndLoadsTheChosenPage() {
        GameScreen world = canvas.gameData;
        // The player gets four weapons, nine upgrade levels and slot bytes so that save has every
        // field it writes.
        PlayerCharacter player = world.player = new PlayerCharacter(canvas);
        player.weapons = new Weapon[4];
        for (int i = 0; i < 4; i++) {
            player.weapons[i] = new Weapon(canvas, new int[9]);
        }
        player.upgradeLevels = new int[9];
        player.weaponSlots = new byte[] {0, 1, -1, -1};
        world.stageId = 1;
        player.gold = 123;
        player.weapons[1].ammo = 77;
        player.upgradeLevels[2] = 4;
        world.killCounts[12] = 6;
        player.bombCount = 3;
        // Saves stage 1 with these values. Each value is then changed, so the load below must
        // restore every one of them.
        canvas.inputHandler.save();

        world.stageId = 11;
        player.gold = 0;
        player.weapons[1].ammo = 0;
        player.upgradeLevels[2] = 0;
        world.killCounts[12] = 0;
        player.bombCount = 0;
        try {
            // With page 0 selected, the load leaves the stage at 11. With page 1 selected, every
            // saved field comes back.
            menu.selectedPage = 0;
            canvas.inputHandler.load();
            assertEquals(11, world.stageId);
            menu.selectedPage = 1;
            canvas.inputHandler.load();
        } finally {
            // selectedPage is shared menu state, so it is reset for the later tests.
            menu.selectedPage = 0;
        }
        assertEquals(1, world.stageId);
        assertEquals(123, player.gold);
        assertEquals(77, player.weapons[1].ammo);
        assertEquals(4, player.upgradeLevels[2]);
        assertEquals(6, world.killCounts[12]);
        assertEquals(3, player.bombCount);
    }

    @Test
    public void progressStoreThatWillNotOpenLeavesSavingAndLoadingQuiet() {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // Every open of a record store throws RecordStoreNotFoundException here, and the original
        // manager is put back in finally.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException(name);
            }
        });
        try {
            // Neither call may throw when no store opens, and no record store is kept afterwards.
            canvas.inputHandler.save();
            canvas.inputHandler.load(); // the load that every game load runs
        } finally {
            emulator.setRecordStoreManager(stores);
        }
        assertNull(canvas.inputHandler.recordStore);
    }
}
