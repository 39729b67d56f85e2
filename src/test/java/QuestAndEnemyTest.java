/*
 * Runs monsters and quest scripts on a small hand-built stage instead of shipped data. setUp gives
 * every one of the 103 animation ids a single one-element frame on one 24x24 image. It also makes
 * a 10x10 map whose base layer is 1 and whose upper layers are -1 everywhere, and puts a
 * full-health player on stage 5 with fresh monster, item, effect and quest state. Tests then place
 * the player and monsters by tile, feed QuestManager definition and step bytes, and call update or
 * checkQuest by hand, checking position, health, gold and stage changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Map monsters (GameText rows, walking, attacks, death) and quest triggers with their actions on a 10x10 open map. */
public class QuestAndEnemyTest {
    static GameCanvas game;
    GameScreen gs;
    PlayerCharacter player;

    @BeforeClass
    public static void start() {
        Emu.init();
        if (M_Midlet.instance == null) {
            new M_Midlet();
        }
        game = M_Midlet.instance.canvas;
    }

    @Before
    public void setUp() {
        gs = game.gameData;
        Grid frame = new Grid();
        frame.duration = 6;
        frame.elementCount = 1;
        frame.elements = new Spawn[] {new Spawn()};
        // 103 entries, so any animation id from 0 to 102 that a monster or effect asks for finds
        // the shared frame.
        gs.animData = new Cell[103];
        for (int i = 0; i < 103; i++) {
            gs.animData[i] = new Cell();
            gs.animData[i].frameCount = 1;
            gs.animData[i].frames = new Grid[] {frame};
        }
        gs.animImageData = new QuestTable[] {new QuestTable()};
        gs.animImageData[0].entries = new Rect[] {new Rect()};
        gs.animFrames = new Image[] {Image.createImage(24, 24)};
        gs.gameText = new GameText();
        gs.monsters = new Vector();
        gs.items = new Vector();
        gs.explosions = new Vector();
        gs.decorations = new Vector();
        gs.spriteOrder = new Widget[50];
        gs.monsterArray = null;
        gs.killCounts = new byte[26];
        gs.sounds = new SoundManager(game);
        gs.shotManager = new ShotManager(game);
        gs.shotManager.create();
        gs.questManager = new QuestManager(game);
        gs.stageId = 5;
        MapLogic map = gs.mapView = new MapLogic(game);
        map.rows = map.cols = 10;
        map.layer0 = new byte[10][10];
        map.layer1 = new byte[10][10];
        map.layer2 = new byte[10][10];
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                map.layer0[r][c] = 1;
                map.layer1[r][c] = -1;
                map.layer2[r][c] = -1;
            }
        }
        player = gs.player = new PlayerCharacter(game);
        player.sprite = new AnimPlayer();
        player.limits = new int[] {0, 0, 100, 0, 0, 0, 0, 0, 0};
        player.health = 100;
        player.alive = true;
    }

    void putPlayer(int row, int col) {
        // The sprite takes tile centres scaled by 100: row 1, column 8 becomes (20400, 3600).
        player.sprite.setPosition((col * 24 + 12) * 100, (row * 24 + 12) * 100);
        player.updatePosition();
    }

    Enemy enemy(int[] stats, int row, int col) {
        Enemy e = new Enemy(game);
        e.init();
        e.setStats(stats);
        // Enemies take unscaled pixel centres, e.g. column 1 becomes 36.
        e.setPosition(col * 24 + 12, row * 24 + 12);
        gs.addMonster(e);
        return e;
    }

    /** definitions: 5 bytes per quest id; steps: 6 bytes per action. */
    QuestManager quests(byte[] definitions, byte[] steps) {
        QuestContext q = new QuestContext();
        q.definitions = new Bitmap();
        // Widths count rows, 5 bytes per definition and 6 per step, so a 10-byte definition array
        // holds two quests.
        q.definitions.width = definitions.length / 5;
        q.definitions.pixels = definitions;
        q.steps = new ImageData();
        q.steps.width = steps.length / 6;
        q.steps.data = steps;
        gs.questManager.load(q);
        return gs.questManager;
    }

    @Test
    public void monsterWalksTowardThePlayerAndShootsInRange() {
        putPlayer(1, 8);
        Enemy e = enemy(gs.gameText.monsterStats[5][1], 1, 1); // rifleman: straight shots, range 110
        assertEquals(1, e.type);
        assertEquals(40, e.health);
        gs.mapView.layer1[1][2] = 0; // wall right of it: it goes round by row 2
        e.update();
        // Its first update picks tile (2, 1) as the next goal, to get round the wall.
        assertEquals(2, e.goalRow);
        assertEquals(1, e.goalCol);
        for (int i = 0; i < 24; i++) {
            e.update();
        }
        assertEquals(2, e.row);
        assertEquals(e.posX, gs.mapView.screenX(e.getX()));
        assertEquals(0, gs.shotManager.shots.size());
        // Up to 200 more updates until the first shot, which must be of type 0 and carry the
        // enemy's damage.
        for (int i = 0; i < 200 && gs.shotManager.shots.size() == 0; i++) {
            e.update();
        }
        assertEquals(1, gs.shotManager.shots.size());
        assertEquals(0, ((Actor) gs.shotManager.shots.elementAt(0)).type);
        assertEquals(e.damage, ((Actor) gs.shotManager.shots.elementAt(0)).damage);
    }

    @Test
    public void meleeMonsterHitsTheAdjacentPlayerOncePerDelay() {
        putPlayer(4, 5);
        Enemy e = enemy(gs.gameText.monsterStats[5][0], 4, 4); // grunt: melee 6, every 30 frames
        // Thirty updates land one hit of 6 and the next update lands another, 100 to 94 to 88,
        // while the grunt stays on column 4 beside the player.
        for (int i = 0; i < 30; i++) {
            e.update();
        }
        assertEquals(94, player.health);
        e.update();
        assertEquals(88, player.health);
        assertEquals(4, e.col); // it never steps onto the player's tile
    }

    @Test
    public void deathGivesTheRewardEffectsAndKillTrigger() {
        putPlayer(8, 8);
        // Quest 0 on stage 5 is kind 5 (the kill quest) for type 0 with count 1; its one step is
        // op 2 with stage 6 and marker 25.
        quests(new byte[] {5, 5, 0, 1, 0}, new byte[] {0, 2, 6, 25, 0, 0});
        Enemy e = enemy(gs.gameText.monsterStats[5][0], 1, 1);
        player.gold = 0;
        // 20 damage leaves 10 health, so the monster survives this update.
        e.takeDamage(20);
        gs.updateMonsters();
        assertEquals(10, e.health);
        assertEquals(1, gs.monsters.size());
        enemy(gs.gameText.monsterStats[5][0], 1, 3); // one more joins after the first update
        gs.updateMonsters();
        // A monster added after an update is kept, and targetIndex 1 locks on it; removing the
        // dead one at index 0 must shift the lock down to 0.
        gs.targetIndex = 1; // locked on the newcomer, which moves down to index 0
        e.takeDamage(10);
        gs.updateMonsters();
        assertEquals(1, gs.monsters.size());
        assertEquals(0, gs.targetIndex);
        // The kill pays the reward in gold, adds two explosions and starts the kill quest.
        assertEquals(e.reward, player.gold);
        assertEquals(2, gs.explosions.size());
        assertTrue(gs.questManager.active);
        assertEquals(0, gs.killCounts[0]); // the fired kill quest resets the count
    }

    @Test
    public void killCountQuestLoadsTheNextStageThenIsDone() {
        putPlayer(2, 2);
        // Quest 0 has stage -1 and cannot match; quest 1 needs 2 kills of type 0 on stage 0.
        QuestManager q = quests(new byte[] {-1, 0, 0, 0, 0, 0, 5, 0, 2, 0}, new byte[] {1, 2, 1, 25, 0, 0});
        gs.stageId = 0;
        // A count of 1 fails and 2 fires quest 1, which then runs as the one busy script.
        assertFalse(q.checkQuest(0, 0, 1, 0, 5));
        assertTrue(q.checkQuest(0, 0, 2, 0, 5));
        assertTrue(q.active && q.busy && q.isActive(1));
        assertFalse(q.isQuestDone(1));
        // The first advance runs the op 2 step: stage 1, start marker 25 and game state 12. The
        // second finds no further step and finishes the quest, which never fires again.
        q.advanceQuest(q.questId);
        assertEquals(1, gs.stageId);
        assertEquals(25, GameScreen.startMarker);
        assertEquals(12, gs.state);
        q.advanceQuest(q.questId);
        assertFalse(q.active || q.busy);
        assertTrue(q.isQuestDone(1));
        assertFalse(q.checkQuest(0, 0, 3, 0, 5)); // fires once
    }

    @Test
    public void eachKindMatchesOnlyItsRowAndOneScriptRunsAtATime() {
        putPlayer(2, 2);
        QuestManager q = quests(new byte[] {
                3, 0, 30, 0, 0,     // 0: tile probe, marker 30
                3, 1, 9, 0, 0,      // 1: item 9
                3, 4, 0, 1, -1,     // 2: quests 0 and 1 both started
                3, 6, 4, 0, 0,      // 3: type 4 died
                4, 2, 30, 0, 0},    // 4: other stage
                new byte[] {3, 6, 1, 0, 0, 0});
        // Marker 31 misses quest 0, and marker 30 with kind 2 misses because the kind must match
        // too; only the exact pair fires.
        assertFalse(q.checkQuest(3, 31, 0, 0, 0));
        assertFalse(q.checkQuest(3, 30, 0, 0, 2));
        assertTrue(q.checkQuest(3, 30, 0, 0, 0));
        // While quest 0 runs no other quest can start, and advancing it frees the slot.
        assertFalse(q.checkQuest(3, 9, 0, 0, 1)); // quest 0 still running
        q.advanceQuest(0);
        assertTrue(q.checkQuest(3, 9, 0, 0, 1));
        q.advanceQuest(1);
        // Quest 2 needs quests 0 and 1 both passed in. The second call fires because isActive
        // still reports both quests after they finished.
        assertFalse(q.checkQuest(3, 0, -1, -1, 4));
        assertTrue(q.checkQuest(3, q.isActive(0) ? 0 : -1, q.isActive(1) ? 1 : -1, -1, 4));
        q.advanceQuest(2);
        assertTrue(q.checkQuest(3, 4, 0, 0, 6));
        // Quest 3's one step, op 6 with parameter 1, drops item 1 at the recorded death point, so
        // deathX becomes the item's originX.
        gs.deathX = 100;
        gs.deathY = 60;
        q.advanceQuest(3);
        assertEquals(1, gs.items.size()); // item 1 dropped where the monster died
        assertEquals(100, ((ItemObject) gs.items.elementAt(0)).originX);
    }

    @Test
    public void purchaseCallsCloseAndRewriteQuests() {
        QuestManager q = quests(new byte[] {0, 0, 7, 0, 0}, new byte[0]);
        // Setting and then clearing state 0 marks quest 0 done, so its marker 7 trigger no longer
        // fires.
        q.setQuestState(0, (byte) 0);
        q.clearQuestState(0, (byte) 0);
        assertTrue(q.isQuestDone(0));
        assertFalse(q.checkQuest(0, 7, 0, 0, 0));
        // After setQuestRange, a kind 2 probe at marker 6 on stage 0 fires and reports quest id
        // 40.
        q.setQuestRange(40, 2, (byte) 0, (byte) 6, (byte) 0, (byte) 0, true);
        assertTrue(q.checkQuest(0, 6, 0, 0, 2));
        assertEquals(40, q.questId);
    }
}
