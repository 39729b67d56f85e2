/*
 * Loads the shipped resources through ResourceLoader, QuestReader, DialogLoader and GameText and
 * checks the cross-references the code relies on. Animation regions must lie inside their images.
 * Each stage needs five layers, one start marker, and at least one item and one enemy spawn. Every
 * weapon item must appear somewhere, kill quests must be affordable, quest steps must point at
 * real dialog rows and stages, and each resource path written in the sources must resolve. The
 * tests run from the project root, because one of them reads source files by relative path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped resources load through the game's own loaders and hold what the code indexes. */
public class ResourcesTest {
    @BeforeClass
    public static void emulator() {
        Emu.init();
    }

    @Test
    public void animationsUseRegionsThatFitTheirImages() throws Exception {
        Cell[] anims = new ResourceLoader().loadAnimations("/Anim.data");
        QuestTable[] groups = new ResourceLoader().loadImageGroups("/Animimage.data");
        assertEquals(103, anims.length); // ids 0-102
        assertEquals(23, groups.length);
        for (int a = 0; a < anims.length; a++) {
            // Every animation needs at least one frame and an image group below 23, and each
            // element's region must be below that group's entry count.
            assertTrue("anim " + a, anims[a].frameCount >= 1 && anims[a].imageGroup >= 0 && anims[a].imageGroup < groups.length);
            for (int f = 0; f < anims[a].frameCount; f++) {
                for (int e = 0; e < anims[a].frames[f].elementCount; e++) {
                    assertTrue("anim " + a, anims[a].frames[f].elements[e].region < groups[anims[a].imageGroup].count);
                }
            }
        }
        for (int g = 0; g < groups.length; g++) {
            // Group g draws from "/Anim<g>.png"; each of its regions must have a positive size and
            // end inside that image.
            Image img = Image.createImage("/Anim" + g + ".png");
            for (int r = 0; r < groups[g].count; r++) {
                Rect q = groups[g].entries[r];
                assertTrue("group " + g, q.width > 0 && q.height > 0 && q.left + q.width <= img.getWidth() && q.top + q.height <= img.getHeight());
            }
        }
    }

    @Test
    public void everyStageHasFiveLayersAStartAnItemAndAnEnemy() {
        MapData maps = new ResourceLoader().loadMapData("/map.data");
        assertEquals(12, maps.count);
        for (int s = 0; s < 12; s++) {
            Record m = maps.entries[s];
            // Layer 3 holds spawn codes and layer 4 holds markers, so layer 4 must have one row
            // per map row.
            assertTrue("stage " + s, m.rows >= 13 && m.cols >= 11 && m.target.sections.length == 5);
            assertEquals(m.rows, m.target.sections[4].table.length);
            String spawns = "", markers = "";
            for (int r = 0; r < m.rows; r++) {
                for (int c = 0; c < m.cols; c++) {
                    int code = m.target.sections[3].table[r][c];
                    // Codes 0 to 10 are items and 12 to 22 enemies. One letter per cell lets
                    // indexOf test for at least one of each, and a markers string of exactly "s"
                    // means a single start marker 25.
                    spawns += code >= 0 && code <= 10 ? "i" : code >= 12 && code <= 22 ? "e" : "";
                    markers += m.target.sections[4].table[r][c] == 25 ? "s" : "";
                }
            }
            assertTrue("stage " + s, spawns.indexOf('i') >= 0 && spawns.indexOf('e') >= 0);
            assertEquals("stage " + s, "s", markers);
        }
    }

    @Test
    public void everyWeaponItemLiesOnSomeStage() {
        MapData maps = new ResourceLoader().loadMapData("/map.data");
        short[] itemTypes = new MapLogic(null).itemTypes;
        boolean[] found = new boolean[4]; // mines, lock-on rocket, rifle, machine gun (ItemObject.applyItemEffect)
        for (int s = 0; s < maps.count; s++) {
            byte[][] spawns = maps.entries[s].target.sections[3].table;
            for (int r = 0; r < spawns.length; r++) {
                for (int c = 0; c < spawns[r].length; c++) {
                    // Item spawn codes map through MapLogic.itemTypes; ids outside 0 to 3 are not
                    // weapon items and are ignored.
                    int id = spawns[r][c] >= 0 && spawns[r][c] <= 10 ? itemTypes[spawns[r][c]] : -1;
                    if (id >= 0 && id < found.length) {
                        found[id] = true;
                    }
                }
            }
        }
        for (int id = 0; id < found.length; id++) {
            assertTrue("weapon item " + id, found[id]);
        }
    }

    /** The kill quest of stages 0-8 fires on the last kill it counts: the kills before it pay for an upgrade. */
    @Test
    public void stagesZeroToEightPayTheCheapestUpgradeBeforeTheirQuestEndsThem() {
        MapData maps = new ResourceLoader().loadMapData("/map.data");
        byte[] quests = new QuestReader().loadQuests().definitions.pixels;
        GameText text = new GameText();
        int cheapest = Integer.MAX_VALUE;
        for (int i = 0; i < text.costs.length; i++) {
            // Only cost rows with more than one entry count, each by its first price; the smallest
            // of those prices is the bar.
            cheapest = text.costs[i].length > 1 ? Math.min(cheapest, text.costs[i][0]) : cheapest;
        }
        for (int s = 0; s < 9; s++) {
            int type = -1, kills = 0;
            for (int q = 0; q < quests.length; q += 5) {
                // The stage's kill quest is its definition of kind 5, with byte 2 the monster type
                // and byte 3 the kills needed; a later match overrides an earlier one.
                if (quests[q] == s && quests[q + 1] == 5) {
                    type = quests[q + 2];
                    kills = quests[q + 3];
                }
            }
            // Starts from the medals in stats[5]. Monsters of other types add their whole reward,
            // while those of the quest's type are counted and keep the reward of the last one
            // found.
            int medals = text.stats[5], counted = 0, reward = 0;
            byte[][] spawns = maps.entries[s].target.sections[3].table;
            for (int r = 0; r < spawns.length; r++) {
                for (int c = 0; c < spawns[r].length; c++) {
                    if (spawns[r][c] >= 12 && spawns[r][c] <= 22) {
                        int[] monster = text.monsterStats[s][spawns[r][c] - 12];
                        if (monster[0] == type) {
                            counted++;
                            reward = monster[2];
                        } else {
                            medals += monster[2];
                        }
                    }
                }
            }
            assertTrue("stage " + s, kills > 0 && counted >= kills);
            // The kill that fires the quest ends the stage, so only kills - 1 counted rewards are
            // earned before it. With 10 to start, 20 from other monsters and 3 kills at 15, the
            // total is 60, which must reach the cheapest price.
            assertTrue("stage " + s, medals + (kills - 1) * reward >= cheapest);
        }
    }

    @Test
    public void questStepsReachDialogRowsAndStages() {
        String[][] rows = new DialogLoader().loadDialogs();
        assertTrue(rows.length >= 1);
        for (int i = 0; i < rows.length; i++) {
            assertTrue(rows[i].length >= 1 && rows[i][0].length() > 0);
        }
        QuestContext q = new QuestReader().loadQuests();
        assertTrue(q.definitions.width >= 18 && q.steps.width >= 1);
        for (int r = 0; r < q.steps.width; r++) { // {questId, op, p1, p2, ...}: op 1 message row p1, op 2 stage p1 at marker p2
            byte[] d = q.steps.data;
            // Each 6-byte step must name a quest below definitions.width and must not end in -1,
            // which QuestReader leaves in bytes a short file never supplied.
            assertTrue("step " + r, d[r * 6] >= 0 && d[r * 6] < q.definitions.width && d[r * 6 + 5] != -1);
            // Dialog rows and stage numbers live in other files, so these bounds check that the
            // steps line up with them. Marker 25 is the single start marker every stage was shown
            // to have above.
            assertTrue("step " + r, d[r * 6 + 1] != 1 || d[r * 6 + 2] < rows.length);
            assertTrue("step " + r, d[r * 6 + 1] != 2 || d[r * 6 + 2] >= 0 && d[r * 6 + 2] < 12 && d[r * 6 + 3] == 25);
        }
    }

    @Test
    public void everyImageAndSoundTheCodeNamesResolves() throws Exception {
        String[] files = {"GameCanvas", "SplashScreen", "LoadingScreen", "MenuScreen", "GameScreen", "MapLogic", "SoundManager"};
        // Matches a quoted absolute path to a png, mid or wav file right after an opening
        // parenthesis, brace or comma, which covers method arguments and array initialisers.
        Pattern path = Pattern.compile("[({,]\\s*\"(/\\w+\\.(png|mid|wav|WAV))\"");
        int count = 0;
        for (int i = 0; i < files.length; i++) {
            Matcher m = path.matcher(new String(Files.readAllBytes(new File("src/main/java/" + files[i] + ".java").toPath()), "UTF-8"));
            for (; m.find(); count++) {
                // Images must decode through Image.createImage, while sounds only need to exist as
                // class path resources.
                if (m.group(2).equals("png")) {
                    assertNotNull(m.group(1), Image.createImage(m.group(1)));
                } else {
                    assertNotNull(m.group(1), ResourcesTest.class.getResourceAsStream(m.group(1)));
                }
            }
        }
        // A floor on the match count, so a source change that stops the pattern from matching
        // cannot pass with nothing checked.
        assertTrue(count > 60);
        for (int i = 0; i < 4; i++) {
            // Image.createImage throws for a missing file, so loading each page is the whole
            // check.
            Image.createImage("/scren_" + i + ".png"); // story pages, named by number
        }
    }
}
