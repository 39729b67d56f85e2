/*
 * Checks single player and weapon rules in isolation on the canvas of a shared MIDlet: walkable
 * tiles per stage, damage after defence, spare lives, magazine refills, picking up a laid mine and
 * choosing targets. Each test builds its own PlayerCharacter or Weapon and sets only the state the
 * rule reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerRulesTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        Emu.init();
        // Another test class in the same JVM may already have built the MIDlet; M_Midlet.instance
        // is reused rather than built twice.
        if (M_Midlet.instance == null) {
            new M_Midlet();
        }
        game = M_Midlet.instance.canvas;
        // A fresh SoundManager and an empty monster list, so these rules run without state left by
        // a running game.
        game.gameData.sounds = new SoundManager(game);
        game.gameData.monsters = new Vector();
    }

    @Test
    public void walkableGroundFollowsTheStage() {
        PlayerCharacter p = new PlayerCharacter(game);
        // Which tile codes can be walked on depends on stageId: -1 is blocked on stage 2 but
        // walkable on stage 11, and 17 is walkable on stage 5 but not on stage 6.
        game.gameData.stageId = 0;
        assertFalse(p.isWalkable(0));
        assertFalse(p.isWalkable(25));
        assertTrue(p.isWalkable(5));
        game.gameData.stageId = 2;
        assertFalse(p.isWalkable(-1));
        assertTrue(p.isWalkable(12));
        game.gameData.stageId = 5;
        assertTrue(p.isWalkable(17));
        game.gameData.stageId = 6;
        assertFalse(p.isWalkable(17));
        game.gameData.stageId = 11;
        assertTrue(p.isWalkable(-1));
        assertFalse(p.isWalkable(12));
        assertTrue(p.isFlagPassable(-1));
        assertFalse(p.isFlagPassable(0));
    }

    @Test
    public void defenceIsTakenOffEveryHitAndASpareLifeRefillsHealth() {
        PlayerCharacter p = new PlayerCharacter(game);
        p.limits = new int[] {0, 0, 100, 0, 5, 0, 0, 0, 0};
        // With 5 in limits[4], every hit loses 5: a hit of 12 takes health from 50 to 43, and a
        // hit of 5 costs nothing.
        p.updateDefence();
        p.health = 50;
        game.gameData.stageId = 3;
        p.takeHit(12);
        assertEquals(43, p.health);
        p.takeHit(5);
        assertEquals(43, p.health);
        // A hit that would kill spends the spare life instead, refills health to limits[2], here
        // 100, and leaves the player alive.
        p.lives = 1;
        p.takeHit(100);
        assertEquals(0, p.lives);
        assertEquals(100, p.health);
        assertTrue(p.alive);
    }

    @Test
    public void thePrologueCostsNoHealth() {
        PlayerCharacter p = new PlayerCharacter(game);
        p.limits = new int[] {0, 0, 100, 0, 0, 0, 0, 0, 0};
        p.health = 50;
        // On stage 11 a hit sets hurt but takes no health.
        game.gameData.stageId = 11;
        p.takeHit(30);
        assertEquals(50, p.health);
        assertTrue(p.hurt);
    }

    @Test
    public void anEmptyMagazineRefillsAfterTheCooldownFromOneAmmo() {
        // type, ammo, magazine, cooldown, range, speed, shot delay, damage, refill
        Weapon w = new Weapon(game, new int[] {0, 2, 6, 2, 40, 5, 0, 10, 4});
        // The first reload of a full magazine only sets the cooldown, to 2.
        w.reload();
        assertEquals(2, w.cooldown);
        w.magazine = 0;
        // With the magazine empty, two reloads count the cooldown down. The third refills the
        // magazine to 6, spends one ammo (2 to 1) and starts the cooldown again.
        w.reload();
        w.reload();
        assertEquals(0, w.magazine);
        w.reload();
        assertEquals(6, w.magazine);
        assertEquals(2, w.cooldown);
        assertEquals(1, w.ammo);
        w.ammo = 0;
        w.magazine = 0;
        w.cooldown = 0;
        // With no ammo left, the magazine stays empty.
        w.reload();
        assertEquals(0, w.magazine);
    }

    @Test
    public void firingMinesOnALaidMinePicksItUp() {
        PlayerCharacter p = new PlayerCharacter(game);
        p.sprite = new AnimPlayer();
        p.tileRow2 = 3;
        p.tileCol2 = 2;
        game.gameData.player = p;
        ShotManager shots = new ShotManager(game);
        shots.create();
        Actor mine = new Actor(game, 7);
        mine.worldX = 50;
        mine.worldY = 75;
        shots.shots.addElement(mine);
        game.gameData.shotManager = shots;
        Weapon w = new Weapon(game, new int[] {2, 0, 3, 0, 40, 0, 0, 10, 1});
        w.magazine = 2;
        game.cycleReset = false;
        Weapon.lastFireTime = 0;
        // Firing the mine weapon with the player on the laid mine's tile takes the mine back: it
        // leaves the shot list and the magazine goes from 2 to 3.
        w.fire();
        assertEquals(3, w.magazine);
        assertEquals(0, shots.shots.size());
    }

    @Test
    public void targetsCycleThroughTheEnemiesInRange() {
        game.gameData.monsters.removeAllElements();
        // Enemies stand straight below the origin at these distances. Only indices 0, 1 and 3 lie
        // within 50, and index 3, at 20, is nearest; within range 10 none qualifies, so -1 comes
        // back.
        int[] distances = {40, 30, 90, 20};
        for (int i = 0; i < distances.length; i++) {
            Enemy e = new Enemy(game);
            e.posX = 0;
            e.posY = distances[i];
            game.gameData.monsters.addElement(e);
        }
        Weapon w = new Weapon(game, new int[] {3, 1, 1, 0, 50, 0, 0, 10, 0});
        assertEquals(3, w.findNearestTarget(0, 0, 50));
        assertEquals(-1, w.findNearestTarget(0, 0, 10));
        // in range: 0, 1, 3 — stepping wraps at both ends
        assertEquals(3, w.findNextTarget(0, 0, 50, 0, 0));
        assertEquals(0, w.findNextTarget(0, 0, 50, 3, 1));
        assertEquals(3, w.findNextTarget(0, 0, 50, 2, 0));
    }
}
