import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** From the menu into the game and back: mission select, story, saved stages, death, the stage chain, game over. */
public class FlowTest {
    static GameCanvas canvas;
    static MenuScreen menu;
    static GameScreen world;
    static MIDlet testMidlet;

    @BeforeClass
    public static void start() throws Exception {
        MenuAndPurchaseTest.startGame();
        canvas = MenuAndPurchaseTest.canvas;
        menu = canvas.m_MenuScrn;
        world = canvas.gameData;
        // The display paints only the current MIDlet's screen, and paint moves the intro, the wipes and the endings on.
        if (MIDletBridge.getCurrentMIDlet() != MenuAndPurchaseTest.midlet) {
            testMidlet = MIDletBridge.getCurrentMIDlet();
        }
        MIDletBridge.setCurrentMIDlet(MenuAndPurchaseTest.midlet);
    }

    @AfterClass
    public static void backToMenu() throws Exception {
        toMenu();
        M_Midlet.purchased = false;
        canvas.soundManager.save(true);
        if (testMidlet != null) {
            MIDletBridge.setCurrentMIDlet(testMidlet);
        }
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        MenuAndPurchaseTest.waitFor(condition);
    }

    static void press(int keyCode) throws InterruptedException {
        MenuAndPurchaseTest.press(keyCode);
    }

    static void waitForPlay() throws InterruptedException {
        waitFor(() -> canvas.currentScreen == world && world.state == 3);
    }

    /** Leaves the game by the mission-failed screen's right soft key. */
    static void toMenu() throws InterruptedException {
        if (canvas.currentScreen == world) {
            waitForPlay();
            world.gotoDeathScreen();
            press(-7);
        }
        waitFor(() -> canvas.currentScreen == menu);
    }

    /** Opens mission select from Start, steps to the page and confirms it. */
    static void choosePage(int page) throws InterruptedException {
        toMenu();
        M_Midlet.purchased = true;
        assertEquals(18, MenuAndPurchaseTest.openRow(0));
        for (int i = 0; i < page; i++) {
            press(-4);
        }
        assertEquals(page, menu.selectedPage);
        press(-5);
    }

    /** Play in the prologue, entered through page 0 with the story skipped (a running prologue is kept). */
    static void playPrologue() throws InterruptedException {
        if (canvas.currentScreen == world && world.state == 3 && world.stageId == 11) {
            return;
        }
        choosePage(0);
        press(-7);
        waitForPlay();
        assertEquals(11, world.stageId);
    }

    /** What the quest engine does to change stage: the stage id, the marker, the stage load. */
    static void loadStage(int stageId) throws InterruptedException {
        world.stageId = stageId;
        GameScreen.startMarker = 25;
        world.gotoGameLoad();
        waitForPlay();
    }

    static Enemy monsterOfType(int type) {
        for (int i = 0; i < world.monsters.size(); i++) {
            Enemy enemy = (Enemy) world.monsters.elementAt(i);
            if (enemy.type == type) {
                return enemy;
            }
        }
        throw new AssertionError("no monster of type " + type);
    }

    /** The progress store, left open: the in-memory store is one object, and the menu holds it open too. */
    static RecordStore progress() throws Exception {
        return RecordStore.openRecordStore("H486837", true);
    }

    static int savedStage(int recordId) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(progress().getRecord(recordId))).readInt();
    }

    @Test
    public void pageZeroPlaysTheFourStoryPagesThenLoadsThePrologue() throws Exception {
        choosePage(0);
        for (int page = 0; page < 4; page++) {
            assertEquals(21, menu.state);
            assertEquals(page, menu.storyPage);
            press(-5);
        }
        waitForPlay();
        assertEquals(11, world.stageId);
    }

    @Test
    public void aSavedPageLoadsItsStageWithThePlayerAsSaved() throws Exception {
        playPrologue();
        world.stageId = 1;
        canvas.inputHandler.save();
        world.stageId = 2;
        world.player.gold = 654;
        canvas.inputHandler.save();
        world.stageId = 11;
        choosePage(2);
        waitForPlay();
        assertEquals(2, world.stageId);
        assertEquals(654, world.player.gold);
    }

    @Test
    public void missionSelectHasOnePagePerRecordPlusTheStory() throws Exception {
        toMenu();
        M_Midlet.purchased = true;
        MenuAndPurchaseTest.openRow(0);
        press(-3);
        assertEquals(progress().getNumRecords(), menu.selectedPage);
        press(-7);
        assertEquals(1, menu.state);
    }

    @Test
    public void deathOffersRetryOfTheStageOrTheMenu() throws Exception {
        playPrologue();
        loadStage(1);
        world.player.lives = 0;
        world.player.takeHit(100000);
        waitFor(() -> world.state == 16);
        press(-6);
        waitForPlay();
        assertEquals(1, world.stageId);
        world.gotoDeathScreen();
        press(-7);
        waitFor(() -> canvas.currentScreen == menu && menu.state == 1);
    }

    @Test
    public void retryOfThePrologueUsesPageZero() throws Exception {
        playPrologue();
        world.gotoDeathScreen();
        press(-6);
        assertEquals(0, menu.selectedPage);
        waitForPlay();
        assertEquals(11, world.stageId);
    }

    @Test
    public void thePrologueEndsIntoStageZeroWhichLeadsToStageOneAndSavesIt() throws Exception {
        playPrologue();
        monsterOfType(0).health = 0;
        waitFor(() -> world.state == 13);
        press(-5);
        waitFor(() -> world.state == 12);
        waitForPlay();
        assertEquals(0, world.stageId);
        MenuAndPurchaseTest.ticks(2); // the monsters' first update
        while (!world.questManager.active) { // every grunt of the stage
            monsterOfType(0).health = 0;
            MenuAndPurchaseTest.ticks(2);
        }
        waitFor(() -> world.state == 13);
        press(-5);
        waitFor(() -> world.state == 12);
        waitForPlay();
        assertEquals(1, world.stageId);
        assertEquals(1, savedStage(1));
    }

    @Test
    public void theBossFallsToTheRifleAndTheBombThenTheGameEndsAndReturnsToTheMenu() throws Exception {
        playPrologue();
        loadStage(0); // the rifle alone, as stage 0 leaves it
        loadStage(9);
        PlayerCharacter player = world.player;
        Enemy boss = monsterOfType(10);
        assertEquals(0, player.weaponType);
        // Face the boss, drop the stage's bomb once it stands in range and shoots, then keep firing.
        press(-1);
        waitFor(() -> boss.attackTimer > 0);
        press('7');
        assertEquals(0, player.bombCount);
        canvas.keyPressed(-5);
        waitFor(() -> !world.monsters.contains(boss) || !player.alive);
        canvas.keyReleased(-5);
        assertTrue(player.alive);
        waitFor(() -> player.state == 2);
        waitFor(() -> world.state == 19);
        world.gameOverTimer = 590;
        waitFor(() -> canvas.currentScreen == menu && menu.state == 1);
    }

    @Test
    public void activationSurvivesARestart() {
        M_Midlet.instance.grantItem(1);
        M_Midlet.purchased = false;
        SaveStore restarted = new SaveStore(canvas);
        restarted.openIfNeeded();
        restarted.load(true);
        assertTrue(M_Midlet.purchased);
    }
}
