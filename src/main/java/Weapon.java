/*
 * Models one player weapon from a nine-entry attribute array. It fires projectiles for three
 * weapon types, refills the magazine after a cooldown, picks and cycles enemy targets within a
 * radius, and draws a cooldown ring and an aiming reticle. fire spends magazine rounds and reload
 * refills them from ammo; both read attributes[2], [3] and [6] and the game's frameCounter. The
 * targeting methods return indices into game.gameData.enemies, and paintAim stores its choice in
 * the midlet canvas's gameData.targetIndex.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Weapon {
   

    public int type = 0;
    /**
     * Reserve count that reload spends one at a time per magazine refill, not per shot.
     */
    public int ammo = 0;
    /**
     * Rounds left in the current magazine; fire decrements it and reload resets it to
     * attributes[2].
     */
    public int magazine = 0;
    /**
     * Number of reload calls still to wait, while the magazine is empty, before the next refill.
     */
    public int cooldown = 0;
    public int range = 0;
    public int speed = 0;
    public int delay = 0;
    public int damage = 0;
    /**
     * Frame of the last shot; it is static, so one firing delay is shared by every Weapon
     * instance.
     */
    public static int lastFireTime = 0;
    public boolean enabled = false;
    /**
     * Layout: 0 type, 1 ammo, 2 magazine size, 3 cooldown, 4 range, 5 speed, 6 frames between
     * shots, 7 damage, 8 extra; at least nine entries are required.
     */
    public int[] attributes;
    public int capacity = 0;
    public int extra = 0;
    GameCanvas game = null;
    /**
     * Scratch list that findNextTarget rebuilds on each call; each element is a one-element int
     * array holding an enemy index.
     */
    public Vector targetsInRange;

    
    /**
     * setAttributes must run first because loadAttributes reads the attributes field it assigns;
     * loadAttributes then also fills ammo and magazine.
     */
    public Weapon(GameCanvas game, int[] attribute)
    {
         GraphicsUtil.logMessage("********M_Weapon********");
         this.game = game;
         targetsInRange = new Vector();
         setAttributes(attribute);
         loadAttributes();
    }


    /**
     * Copies the tuning values without touching ammo or magazine, so a retune does not refill the
     * weapon. The array reference itself is kept, so later writes to arr show up in fire and
     * reload.
     */
    public void setAttributes(int[] arr)
    {
        GraphicsUtil.logMessage("********set_weapon_attribute*****");
        attributes = arr;
        type = attributes[0];
        cooldown = attributes[3];
        range = attributes[4];
        speed = attributes[5];
        delay = attributes[6];
        damage = attributes[7];
        capacity = attributes[2];
        extra = attributes[8];
    }

     /**
      * Resets every field, including a full magazine and the starting ammo; for type 1, ammo
      * becomes 999999 instead of attributes[1] when M_Midlet.purchasedItems[2] is set.
      */
     public void loadAttributes()
    {
        type = attributes[0];
        if (type==1 && M_Midlet.purchasedItems[2])
            ammo =999999;
        else ammo = attributes[1];
        magazine = attributes[2];
        cooldown = attributes[3];
        range = attributes[4];
        speed = attributes[5];
        delay = attributes[6];
        damage = attributes[7];
        capacity = attributes[2];
        extra = attributes[8];
    }

    public void paint(Graphics g)
    {
    }

    /**
     * Draws a green outline, a full red disc, then a green-yellow sector; the negative sweep runs
     * it clockwise. Sweep = (attributes[3] - sliceAngle) * 360 / totalTime, multiplied before
     * dividing so integer division loses little; e.g. 100, 25 and 100 give -270 degrees. The clip
     * is reset first so earlier clipping cannot cut the ring.
     */
    public void paintRange(Graphics g,int posX, int posY, int strokeThickness, int sliceAngle, int totalTime)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x00ff00);
        g.drawArc(posX-1, posY-1, strokeThickness+2, strokeThickness+2, 0, 360);
        g.setColor(0xED1B23); //ringcolor1
        g.fillArc(posX, posY, strokeThickness, strokeThickness, 0, 360);
        g.setColor(0x98FA02); //ringcolor2
        g.fillArc(posX, posY, strokeThickness, strokeThickness, 0, -(attributes[3]-sliceAngle)*360/totalTime);
    }

    /**
     * Returns the index of the closest enemy within radius, or -1 if none. minDis shrinks to each
     * hit's truncated distance, so later enemies must be at least as close; with <= an equal
     * distance goes to the later index. E.g. radius 50 with enemies at 40 then 30 returns 1.
     */
    public int findNearestTarget(int posX, int posY, int radius)
    {
        Enemy e = null;
        int minDis = radius;
        int targetID = -1;

        for (int i = 0; i < game.gameData.monsters.size(); i++) {
            e = (Enemy) game.gameData.monsters.elementAt(i);
            if (((posX - e.posX) * (posX - e.posX) + (posY - e.posY) * (posY - e.posY)) <= minDis * minDis) {
                minDis = (int)Math.sqrt((posX - e.posX) * (posX - e.posX) + (posY - e.posY) * (posY - e.posY));
                targetID = i;
            }
        }
        return targetID;
    }

    /**
     * Collects in-range indices in ascending order, then steps from lastTarget to the previous
     * entry (rotation 0) or the next (rotation 1), wrapping at the ends. E.g. range [2, 5, 7],
     * lastTarget 2, rotation 0 gives enemy 7. An out-of-range lastTarget, an empty list or another
     * rotation falls back to findNearestTarget.
     */
    public int findNextTarget(int posX, int posY, int radius, int lastTarget, int rotation)
    {
        targetsInRange.removeAllElements();
        Enemy e = null;
        int i = lastTarget;
        int[] elem;
        int minDis = radius;

        for (i = 0; i < game.gameData.monsters.size(); i++) {
            e = (Enemy) game.gameData.monsters.elementAt(i);
            if (((posX - e.posX) * (posX - e.posX) + (posY - e.posY) * (posY - e.posY)) <= radius * radius) {
                elem = new int[1];
                elem[0] = i;
                targetsInRange.addElement(elem);
            }
        }

        switch (rotation) {
            case 0:
                for (i = 0; i < targetsInRange.size(); i++) {
                    if (((int[]) targetsInRange.elementAt(i))[0] == lastTarget) {
                        // Adding size keeps the left side of % non-negative when i is 0.
                        i = ((i - 1 + targetsInRange.size()) % targetsInRange.size());
                        return ((int[]) targetsInRange.elementAt(i))[0];
                    }
                }
                break;
            case 1:
                for (i = 0; i < targetsInRange.size(); i++) {
                    if (((int[]) targetsInRange.elementAt(i))[0] == lastTarget) {
                        i = ((i + 1 + targetsInRange.size()) % targetsInRange.size());
                        return ((int[]) targetsInRange.elementAt(i))[0];
                    }
                }
                break;
            default:
                break;
        }
        return findNearestTarget(posX, posY, radius);
    }

    /**
     * Draws the sensor circle 15 pixels above posY. With index -1, or a target now outside radius,
     * it stores findNearestTarget's result in the canvas's targetIndex instead of drawing a
     * reticle. Exceptions, such as an index past the end of the enemy Vector, are caught so
     * painting continues.
     */
    public void paintAim(Graphics g, int radius, int targetType, int posX, int posY)
    {
        int offSet = 15;
        g.setColor(0x8CEB9C);
        g.drawArc(posX - radius, posY - radius - 15, radius * 2, radius * 2, 0, 360);
        if (targetType != -1) {
            try
            {
            Enemy target = (Enemy) game.gameData.monsters.elementAt(targetType);

            if (((posX - target.posX) * (posX - target.posX) + (posY - target.posY) * (posY - target.posY)) > radius * radius) {
                M_Midlet.instance.canvas.gameData.targetIndex = findNearestTarget(posX, posY, radius);
            } else {
                //센서에 가까이에 접근한 목표가 있을때
                if (game.frameCounter / 10 % 2 == 0) {
                    // Alternates every 10 frames: frames 0-9 white, 10-19 red, and so on.
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0xFC021A);
                }
                // The reticle is centred 15 pixels above the enemy, the same upward shift as the
                // range circle.
                g.drawLine(target.posX - offSet, target.posY - 15, target.posX + offSet, target.posY - 15);
                g.drawLine(target.posX, target.posY - 15 - offSet, target.posX, target.posY - 15 + offSet);
                g.drawArc(target.posX - offSet, target.posY - 15 - offSet, 2 * offSet, 2 * offSet, 0, 360);
            }
            }
            catch(Exception e)
            {
              System.out.println("fdffffff");
            }
        } else {

             try
                {
            M_Midlet.instance.canvas.gameData.targetIndex = findNearestTarget(posX, posY, radius);
                }
                catch(Exception e)
                {
                   System.out.println("  ddddddd");
                }
        }    }

    /**
     * Spawns at most one projectile per call: one branch needs cycleReset false, the other needs
     * it true, and neither sets it true. A shot is allowed once the frames since lastFireTime
     * reach attributes[6], and damage doubles under the player's doubleDamage.
     */
    public void fire() {
        int startX = 0;
        int startY = 0;
        int modifier = 0;

        switch (type) {
            case 0:
                // Muzzle offset from the player for each facing; in type 0, modifier is subtracted
                // from range.
                switch (game.gameData.player.lastAction) {
                    case 1:
                        startX = game.gameData.player.getX() - 25;
                        startY = game.gameData.player.getY() - 20;
                        modifier = -15;
                        break;
                    case 2:
                        startX = game.gameData.player.getX() + 27;
                        startY = game.gameData.player.getY() - 20;
                        modifier = -15;
                        break;
                    case 3:
                        startX = game.gameData.player.getX() + 10;
                        startY = game.gameData.player.getY() - 55;
                        break;
                    case 4:
                        startX = game.gameData.player.getX() - 3;
                        startY = game.gameData.player.getY() - 7;
                        modifier = -28;
                        break;
                    default:
                        break;
                }
                if (magazine > 0) {
                    if (!game.cycleReset&&(game.frameCounter - lastFireTime - attributes[6]) >= 0) {
                        game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 9, game.gameData.player.doubleDamage?damage * 2:damage, range - modifier, speed, 1, 0,game.gameData.player.doubleDamage);
                        --magazine;
                        game.gameData.sounds.play(4);
                        lastFireTime = game.frameCounter;
                    }
                    // After a reset, 1200 is added before the comparison; e.g. frameCounter 5,
                    // lastFireTime 1190, delay 10 gives 5 >= 0, so the shot fires. Only this
                    // branch clears cycleReset.
                    if (game.cycleReset&&(game.frameCounter + 1200 - lastFireTime - attributes[6]) >= 0) {
                        game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 9, game.gameData.player.doubleDamage?damage * 2:damage, range - modifier, speed, 1, 0,game.gameData.player.doubleDamage);
                        --magazine;
                        game.gameData.sounds.play(4);
                        lastFireTime = game.frameCounter;
                        game.cycleReset=false;
                    }
                }
                break;
            case 1:
                switch (game.gameData.player.lastAction) {
                    case 1:
                        startX = game.gameData.player.getX() - 25;
                        startY = game.gameData.player.getY() - 20;
                        modifier = -15;
                        break;
                    case 2:
                        startX = game.gameData.player.getX() + 27;
                        startY = game.gameData.player.getY() - 20;
                        modifier = -15;
                        break;
                    case 3:
                        startX = game.gameData.player.getX() + 10;
                        startY = game.gameData.player.getY() - 55;
                        break;
                    case 4:
                        startX = game.gameData.player.getX() - 3;
                        startY = game.gameData.player.getY() - 7;
                        modifier = -28;
                        break;
                    default:
                        break;
                }
                if (magazine > 0) {
                    if (!game.cycleReset&&(game.frameCounter - lastFireTime - attributes[6]) >= 0) {
                        // Magazine parity switches the eighth spawn argument between -1 and 1, so
                        // consecutive shots alternate that value.
                        if (magazine % 2 == 0) {
                            game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 6, game.gameData.player.doubleDamage?damage * 2:damage, range, speed, -1, 0,game.gameData.player.doubleDamage);
                        } else {
                            game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 6, game.gameData.player.doubleDamage?damage * 2:damage, range, speed, 1, 0,game.gameData.player.doubleDamage);
                        }
                        --magazine;
                        game.gameData.sounds.play(3);
                        lastFireTime = game.frameCounter;
                    }
                    if (game.cycleReset&&(game.frameCounter + 1200 - lastFireTime - attributes[6]) >= 0) {
                        if (magazine % 2 == 0) {
                            game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 6, game.gameData.player.doubleDamage?damage * 2:damage, range, speed, -1, 0,game.gameData.player.doubleDamage);
                        } else {
                            game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 6, game.gameData.player.doubleDamage?damage * 2:damage, range, speed, 1, 0,game.gameData.player.doubleDamage);
                        }
                        
                        --magazine;
                        game.gameData.sounds.play(3);
                        lastFireTime = game.frameCounter;
                        game.cycleReset=false;
                    }
                }
                break;
            // Probes the player's target point with no outer magazine check. Result -1 spawns a
            // shot if rounds remain, 0 returns one round, and other results change nothing.
            // lastFireTime advances in every case. The last spawn argument is false even when
            // damage doubles, and no sound is played.
            case 2:
                startX = game.gameData.player.getX();
                startY = game.gameData.player.getY();
                if (!game.cycleReset&&(game.frameCounter - lastFireTime - attributes[6]) >= 0) {
                    switch (game.gameData.shotManager.triggerMine(game.gameData.player.tileRow2, game.gameData.player.tileCol2))
                    {
                        case -1:
                            if (magazine > 0) {
                                game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 7, game.gameData.player.doubleDamage?damage * 2:damage, range, speed, 1,0,false);
                                --magazine;
                            }
                            break;
                        case 0:
                            ++magazine;
                            break;
                    }
                    lastFireTime = game.frameCounter;
                }
                if (game.cycleReset&&(game.frameCounter + 1200 - lastFireTime - attributes[6]) >= 0) {
                    switch (game.gameData.shotManager.triggerMine(game.gameData.player.tileRow2, game.gameData.player.tileCol2))
                    {
                        case -1:
                            if (magazine > 0) {
                                game.gameData.shotManager.addShot(startX, startY, game.gameData.player.lastAction, 7, game.gameData.player.doubleDamage?damage * 2:damage, range, speed, 1,0,false);
                                --magazine;
                            }
                            break;
                        case 0:
                            ++magazine;
                            break;
                    }
                    lastFireTime = game.frameCounter;
                    game.cycleReset=false;
                }
                break;
        }
    }

    /**
     * Acts only while the magazine is empty and ammo remains. Each call lowers cooldown by one.
     * The call that finds it at 0 refills the magazine, resets cooldown from attributes[3], spends
     * one ammo and plays sound 2. E.g. a cooldown of 3 needs three waiting calls, and the fourth
     * refills.
     */
    public void reload() {
        if (magazine <= 0 && ammo > 0) {
            if (cooldown > 0) {
                --cooldown;
            } else {
                magazine = attributes[2];
                cooldown = attributes[3];
                --ammo;
                game.gameData.sounds.play(2);
            }
        }
    }
}
