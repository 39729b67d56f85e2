/*
 * Manages the hero's weapon: a stat array sets ammo, reload delay, shot speed, power and damage,
 * and fire spawns shots into the world in one of three patterns chosen by level. Shots come out of
 * the current clip, and tickCooldown refills it after a delay while using up the clip count.
 * Targeting helpers scan the HUD monster list for enemies within a radius, then pick the nearest
 * one or cycle through them, and drawAim draws the range circle and a blinking crosshair. Fire
 * timing is shared by every turret through the static lastFireTime and the canvas frame counter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Turret {
    /**
     * Selects the firing pattern in fire; only 0, 1 and 2 spawn anything.
     */
    public int level = 0;
    public int clips = 0;
    /**
     * Rounds left in the current clip; fire spends them and tickCooldown refills them from
     * stats[2].
     */
    public int shots = 0;
    public int cooldown = 0;
    public int speed = 0;
    public int power = 0;
    /**
     * Copied from stats[6]; fire reads stats[6] directly as the minimum frame gap between shots.
     */
    public int range = 0;
    public int damage = 0;
    /**
     * Static, so every Turret shares one fire timer, holding the frame counter value of the last
     * shot.
     */
    public static int lastFireTime = 0;
    public boolean active = false;
    public int[] stats;
    public int reload = 0;
    public int pickup = 0;
    GameCanvas game = null;
    /**
     * One-element int arrays holding monster list indices, rebuilt on each findNext call.
     */
    public Vector candidates;

    public Turret(GameCanvas game, int[] initialStats) {
        this.game = game;
        this.candidates = new Vector();
        this.setStats(initialStats);
        this.applyStats();
    }

    /**
     * Stores the array without copying it and loads the per-shot stats, but leaves clips and shots
     * as they are, so a stat change keeps the ammo already held; stats needs at least nine
     * entries.
     */
    public void setStats(int[] newStats) {
        this.stats = newStats;
        this.level = this.stats[0];
        this.cooldown = this.stats[3];
        this.speed = this.stats[4];
        this.power = this.stats[5];
        this.range = this.stats[6];
        this.damage = this.stats[7];
        this.reload = this.stats[2];
        this.pickup = this.stats[8];
    }

    /**
     * Same as setStats but also resets clips and shots from stats[1] and stats[2]; the constructor
     * runs both, so a new turret starts with a full clip.
     */
    public void applyStats() {
        this.level = this.stats[0];
        this.clips = this.stats[1];
        this.shots = this.stats[2];
        this.cooldown = this.stats[3];
        this.speed = this.stats[4];
        this.power = this.stats[5];
        this.range = this.stats[6];
        this.damage = this.stats[7];
        this.reload = this.stats[2];
        this.pickup = this.stats[8];
        System.out.println("this.bulletHurt=" + this.damage);
        System.out.println("this.bulletpick=" + this.pickup);
    }

    public void drawBase(Graphics g) {
    }

    public void drawCooldown(Graphics g, int x, int y, int size, int remaining, int total) {
        // Resets the clip to the full screen first so a clip left by earlier drawing cannot cut
        // the dial.
        g.setClip(0, 0, 128, 160);
        g.setColor(65280);
        g.drawArc(x - 1, y - 1, size + 2, size + 2, 0, 360);
        g.setColor(15538979);
        g.fillArc(x, y, size, size, 0, 360);
        g.setColor(10025474);
        // Negative sweep fills the part of the cooldown already elapsed; with stats[3] 20,
        // remaining 5 and total 20 it sweeps -(15)*360/20 = -270 degrees, and total must be
        // nonzero or the division throws.
        g.fillArc(x, y, size, size, 0, -(this.stats[3] - remaining) * 360 / total);
    }

    /**
     * Returns the monster list index of the closest enemy within radius of (x, y), or -1 if none
     * qualify or the list is empty.
     */
    public int findNearest(int x, int y, int radius) {
        Object unused = null;
        int bestDistance = radius;
        int bestIndex = -1;

        for(int index = 0; index < this.game.hud.monsterList.size(); ++index) {
            Enemy enemy = (Enemy)this.game.hud.monsterList.elementAt(index);
            // Compares squared distances, so no root is taken until an enemy passes; radius 40 and
            // an enemy offset 3,4 gives 25 <= 1600.
            if ((x - enemy.x) * (x - enemy.x) + (y - enemy.y) * (y - enemy.y) <= bestDistance * bestDistance) {
                // Shrinks the cap to this enemy's distance, so later enemies must be at least as
                // close; on an exact tie the later index wins.
                bestDistance = GameUtil.isqrt((x - enemy.x) * (x - enemy.x) + (y - enemy.y) * (y - enemy.y));
                bestIndex = index;
            }
        }

        return bestIndex;
    }

    /**
     * Cycles the selection among enemies in range: direction 0 steps to the previous one, 1 to the
     * next, both wrapping in list order.
     */
    public int findNext(int x, int y, int radius, int current, int direction) {
        this.candidates.removeAllElements();
        Object unused = null;
        int[] unusedEntry = new int[1];
        int unusedRadius = radius;

        for(int index = 0; index < this.game.hud.monsterList.size(); ++index) {
            Enemy enemy = (Enemy)this.game.hud.monsterList.elementAt(index);
            if ((x - enemy.x) * (x - enemy.x) + (y - enemy.y) * (y - enemy.y) <= radius * radius) {
                int[] entry = new int[1];
                entry[0] = index;
                this.candidates.addElement(entry);
            }
        }

        // 0 cycles to the previous candidate in range, 1 to the next one
        switch(direction) {
        case 0:
            for(int previous = 0; previous < this.candidates.size(); ++previous) {
                if (((int[])this.candidates.elementAt(previous))[0] == current) {
                    // Wraps backwards; with candidates [2, 5, 7] and current 2 this gives
                    // (0-1+3)%3 = 2, so index 7 is chosen.
                    previous = (previous - 1 + this.candidates.size()) % this.candidates.size();
                    return ((int[])this.candidates.elementAt(previous))[0];
                }
            }
            break;
        case 1:
            for(int next = 0; next < this.candidates.size(); ++next) {
                if (((int[])this.candidates.elementAt(next))[0] == current) {
                    // With candidates [2, 5, 7] and current 7 this gives (2+1+3)%3 = 0, so
                    // selection wraps to index 2; a lone candidate returns itself.
                    next = (next + 1 + this.candidates.size()) % this.candidates.size();
                    return ((int[])this.candidates.elementAt(next))[0];
                }
            }
        }

        // Reached when current is not in range, the list is empty, or direction is neither 0 nor
        // 1.
        return this.findNearest(x, y, radius);
    }

    public void drawAim(Graphics g, int radius, int targetIndex, int x, int y) {
        int crossSize = 15;
        g.setColor(9235356);
        // The range circle is centred 15 pixels above (x, y), matching the crosshair's upward
        // offset.
        g.drawArc(x - radius, y - radius - 15, radius * 2, radius * 2, 0, 360);
        if (targetIndex != -1) {
            try {
                Object unused = null;
                Enemy target = (Enemy)this.game.hud.monsterList.elementAt(targetIndex);
                // The range check uses (x, y) itself, not the raised circle centre.
                if ((x - target.x) * (x - target.x) + (y - target.y) * (y - target.y) > radius * radius) {
                    // Writes the new target into the HUD reached through the midlet's game screen
                    // rather than this.game.
                    M_Midlet.instance.gameScreen.hud.targetIndex = this.findNearest(x, y, radius);
                } else {
                    // Alternates the crosshair colour every 10 frames to make it blink.
                    if (this.game.frameCounter / 10 % 2 == 0) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(16515610);
                    }

                    g.drawLine(target.x - crossSize, target.y - 15, target.x + crossSize, target.y - 15);
                    g.drawLine(target.x, target.y - 15 - crossSize, target.x, target.y - 15 + crossSize);
                    g.drawArc(target.x - crossSize, target.y - 15 - crossSize, 2 * crossSize, 2 * crossSize, 0, 360);
                }
            } catch (Exception e) {
                System.out.println("fdffffff");
            }
        } else {
            try {
                M_Midlet.instance.gameScreen.hud.targetIndex = this.findNearest(x, y, radius);
            } catch (Exception e) {
                System.out.println("  ddddddd");
            }
        }

    }

    public void fire() {
        switch(this.level) {
        case 0: {
            int shotX = 0;
            int shotY = 0;
            int speedOffset = 0;
            // Hero directions 1 to 4 pick the muzzle offset and a speed adjustment; any other
            // value spawns at (0, 0) with no adjustment.
            switch(this.game.hud.hero.direction) {
            case 1:
                shotX = this.game.hud.hero.getX() - 15;
                shotY = this.game.hud.hero.getY() - 12;
                speedOffset = -15;
                break;
            case 2:
                shotX = this.game.hud.hero.getX() + 17;
                shotY = this.game.hud.hero.getY() - 12;
                speedOffset = -15;
                break;
            case 3:
                shotX = this.game.hud.hero.getX() + 5;
                shotY = this.game.hud.hero.getY() - 25;
                speedOffset = 0;
                break;
            case 4:
                shotX = this.game.hud.hero.getX() - 3;
                shotY = this.game.hud.hero.getY() - 3;
                speedOffset = -28;
            }

            if (this.shots > 0) {
                // Fires once at least stats[6] frames have passed since the last shot; this branch
                // and the next are exclusive because this one leaves frameReset unchanged.
                if (!this.game.frameReset && this.game.frameCounter - lastFireTime - this.stats[6] >= 0) {
                    // Damage doubles while the hero is mirrored; subtracting the negative offset
                    // speeds shots up by 15 sideways and 28 for direction 4.
                    this.game.hud.world.spawnShot(shotX, shotY, this.game.hud.hero.direction, 9, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed - speedOffset, this.power, 1, 0, this.game.hud.hero.mirrored);
                    --this.shots;
                    lastFireTime = this.game.frameCounter;
                }

                // After the frame counter restarts, adding 1200 keeps the gap positive:
                // lastFireTime 1195, stats[6] 10 and counter 5 give 5+1200-1195-10 = 0, so it
                // fires.
                if (this.game.frameReset && this.game.frameCounter + 1200 - lastFireTime - this.stats[6] >= 0) {
                    this.game.hud.world.spawnShot(shotX, shotY, this.game.hud.hero.direction, 9, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed - speedOffset, this.power, 1, 0, this.game.hud.hero.mirrored);
                    this.game.hud.hero.anim.startOverlay((byte)0);
                    --this.shots;
                    lastFireTime = this.game.frameCounter;
                    // Clearing the flag means the 1200 adjustment is applied only to the first
                    // shot after a restart.
                    this.game.frameReset = false;
                }
            }
            break;
        }
        case 1: {
            int shotX = 0;
            int shotY = 0;
            int speedOffset = 0;
            switch(this.game.hud.hero.direction) {
            case 1:
                shotX = this.game.hud.hero.getX() - 15;
                shotY = this.game.hud.hero.getY() - 12;
                speedOffset = -15;
                break;
            case 2:
                shotX = this.game.hud.hero.getX() + 17;
                shotY = this.game.hud.hero.getY() - 12;
                speedOffset = -15;
                break;
            case 3:
                shotX = this.game.hud.hero.getX() + 5;
                shotY = this.game.hud.hero.getY() - 25;
                speedOffset = 0;
                break;
            case 4:
                shotX = this.game.hud.hero.getX() - 3;
                shotY = this.game.hud.hero.getY() - 3;
                speedOffset = -28;
            }

            if (this.shots > 0) {
                if (!this.game.frameReset && this.game.frameCounter - lastFireTime - this.stats[6] >= 0) {
                    // Alternates the spread argument between -1 and 1 by shot parity, so
                    // consecutive shots in a clip split to either side.
                    if (this.shots % 2 == 0) {
                        this.game.hud.world.spawnShot(shotX, shotY, this.game.hud.hero.direction, 6, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed, this.power, -1, 0, this.game.hud.hero.mirrored);
                    } else {
                        this.game.hud.world.spawnShot(shotX, shotY, this.game.hud.hero.direction, 6, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed, this.power, 1, 0, this.game.hud.hero.mirrored);
                    }

                    --this.shots;
                    lastFireTime = this.game.frameCounter;
                }

                if (this.game.frameReset && this.game.frameCounter + 1200 - lastFireTime - this.stats[6] >= 0) {
                    if (this.shots % 2 == 0) {
                        this.game.hud.world.spawnShot(shotX, shotY, this.game.hud.hero.direction, 6, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed, this.power, -1, 0, this.game.hud.hero.mirrored);
                    } else {
                        this.game.hud.world.spawnShot(shotX, shotY, this.game.hud.hero.direction, 6, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed, this.power, 1, 0, this.game.hud.hero.mirrored);
                    }

                    this.game.hud.hero.anim.startOverlay((byte)0);
                    --this.shots;
                    lastFireTime = this.game.frameCounter;
                    this.game.frameReset = false;
                }
            }
            break;
        }
        // Spawns from the hero's own position and passes false for mirroring, though mirrored
        // damage still doubles.
        case 2:
            int heroX = this.game.hud.hero.getX();
            int heroY = this.game.hud.hero.getY();
            if (!this.game.frameReset && this.game.frameCounter - lastFireTime - this.stats[6] >= 0) {
                // findTarget on the hero's aim point decides the action: -1 fires if ammo remains,
                // 0 gives back a shot, any other result does nothing.
                switch(this.game.hud.world.findTarget(this.game.hud.hero.targetX, this.game.hud.hero.targetY)) {
                case -1:
                    if (this.shots > 0) {
                        this.game.hud.world.spawnShot(heroX, heroY, this.game.hud.hero.direction, 7, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed, this.power, 1, 0, false);
                        --this.shots;
                    }
                    break;
                case 0:
                    ++this.shots;
                }

                // The timer resets even when nothing was spawned, so a blocked attempt still waits
                // a full gap.
                lastFireTime = this.game.frameCounter;
            }

            if (this.game.frameReset && this.game.frameCounter + 1200 - lastFireTime - this.stats[6] >= 0) {
                switch(this.game.hud.world.findTarget(this.game.hud.hero.targetX, this.game.hud.hero.targetY)) {
                case -1:
                    if (this.shots > 0) {
                        this.game.hud.world.spawnShot(heroX, heroY, this.game.hud.hero.direction, 7, this.game.hud.hero.mirrored ? this.damage * 2 : this.damage, this.speed, this.power, 1, 0, false);
                        --this.shots;
                    }
                    break;
                case 0:
                    ++this.shots;
                }

                lastFireTime = this.game.frameCounter;
                this.game.frameReset = false;
            }
        }

    }

    /**
     * Runs only when the clip is empty and spare clips remain; cooldown 3 takes three calls to
     * reach 0 and the fourth refills, so each reload takes stats[3] + 1 calls.
     */
    public void tickCooldown() {
        if (this.shots <= 0 && this.clips > 0) {
            if (this.cooldown > 0) {
                --this.cooldown;
            } else {
                this.shots = this.stats[2];
                this.cooldown = this.stats[3];
                // Each refill uses up one clip; at zero clips, shots stays 0 and the turret can no
                // longer fire at levels 0 and 1.
                --this.clips;
            }
        }

    }
}
