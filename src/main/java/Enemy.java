/*
 * The map monster that MapLogic spawns from layer-3 codes 12 to 22. Its stats come from a row of
 * GameText.monsterStats (see setStats). Each update it walks tile by tile toward the player over
 * walkable, wall-free tiles no other monster holds, and attacks once the player is in range: melee
 * through the player's takeHit, or shots through the GameScreen's ShotManager. Shots, mines and
 * bombs lower its health through takeDamage; GameScreen removes it at health 0 or below and hands
 * out the reward, effects and quest triggers. Type 10 is the boss, which fires three shots at once.
 * The sprite position is the world pixel of its feet; posX/posY, centerX/centerY and tileX/tileY
 * are the same screen position under the names their readers use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Widget {

    public GameCanvas game = null;
    public AnimPlayer sprite = null;
    public int type = 0;
    public int health = 0;
    public int maxHealth = 0;
    public int reward = 0;
    public boolean alive = true;
    /** World tile of the sprite position. */
    public int row, col;
    public int posX, posY;
    public int centerX, centerY;
    public int tileX, tileY;
    /** Hit box: from (centerX - offsetX, centerY - offsetY), offsetX + width wide, offsetY + height tall. */
    public int offsetX, offsetY, width, height;
    /** 7 flies over any ground; with trapType 7 as well, mines ignore it. */
    public int moveState, trapType;
    public int speed, shotType, damage, range, attackDelay;
    public int attackTimer = 0;
    /** Tile the monster is walking to; equal to row, col while it stands. */
    public int goalRow, goalCol;
    public int hurtTimer = 0;

    public Enemy(GameCanvas game) {
        this.game = game;
    }

    public void init() {
        sprite = new AnimPlayer(game.gameData.animData, game.gameData.animImageData, game.gameData.animFrames);
        alive = true;
        attackTimer = 0;
        hurtTimer = 0;
    }

    /**
     * Row layout: 0 type, 1 health, 2 reward, 3 animation, 4 move speed (px per tick), 5 shot type
     * (-1 melee, 0 to 2 straight, 4, 5, 10, 11 lobbed), 6 damage, 7 attack range (px), 8 frames
     * between attacks, 9 hit width, 10 hit height, 11 moveState, 12 trapType.
     */
    public void setStats(int[] stats) {
        type = stats[0];
        health = stats[1];
        maxHealth = stats[1];
        reward = stats[2];
        sprite.setAnimation((short) stats[3]);
        sprite.setLooping(true);
        speed = stats[4];
        shotType = stats[5];
        damage = stats[6];
        range = stats[7];
        attackDelay = stats[8];
        offsetX = stats[9] / 2;
        width = stats[9] - offsetX;
        offsetY = stats[10];
        height = 0;
        moveState = stats[11];
        trapType = stats[12];
    }

    /** World pixel, normally a tile centre. */
    public void setPosition(int x, int y) {
        sprite.setPosition(x, y);
        updatePosition();
        goalRow = row;
        goalCol = col;
    }

    public int getX() {
        return sprite.getX();
    }

    public int getY() {
        return sprite.getY();
    }

    void updatePosition() {
        originX = sprite.getX();
        originY = sprite.getY();
        row = originY / 24;
        col = originX / 24;
        posX = game.gameData.mapView.screenX(originX);
        posY = game.gameData.mapView.screenY(originY);
        centerX = posX;
        centerY = posY;
        tileX = posX;
        tileY = posY;
    }

    /**
     * Acts only while alive, with health left and on screen: counts the timers down, attacks a
     * living player within range when the attack timer allows, otherwise walks toward the player.
     */
    public void update() {
        updatePosition();
        if (!alive || health <= 0)
            return;
        sprite.update();
        if (hurtTimer > 0)
            hurtTimer--;
        if (attackTimer > 0)
            attackTimer--;
        if (!game.gameData.isOnScreen(posX - offsetX, posY - offsetY, offsetX + width, offsetY + height))
            return;
        PlayerCharacter player = game.gameData.player;
        if (!player.alive)
            return;
        int dx = player.getX() - getX();
        int dy = player.getY() - getY();
        if (dx * dx + dy * dy <= range * range) {
            if (attackTimer == 0) {
                attack(dx, dy);
                attackTimer = attackDelay;
            }
        } else if (speed > 0) {
            walk(player);
        }
        updatePosition();
    }

    /**
     * Melee hits the player at once; a straight shot flies from 20 px above the feet toward the
     * player's body (the boss adds two more 15 degrees to either side); a lobbed shot falls on the
     * player's position and blasts 24 px around it.
     */
    void attack(int dx, int dy) {
        if (shotType < 0) {
            game.gameData.player.takeHit(damage);
            return;
        }
        ShotManager shots = game.gameData.shotManager;
        if (shotType == 4 || shotType == 5 || shotType == 10 || shotType == 11) {
            shots.addShot(getX(), getY() - 20, shotType, damage, 4, game.gameData.player.getX(), game.gameData.player.getY(), 24, 20);
            return;
        }
        int angle = aimAngle(dx, dy + 5);
        shots.addShot(getX(), getY() - 20, 1, shotType, damage, range + 24, 4, 1, angle, false);
        if (type == 10) {
            shots.addShot(getX(), getY() - 20, 1, shotType, damage, range + 24, 4, 1, angle + 15, false);
            shots.addShot(getX(), getY() - 20, 1, shotType, damage, range + 24, 4, 1, angle + 345, false);
        }
    }

    /** The multiple of 15 degrees (clockwise from +x, y down) closest to the direction (dx, dy). */
    static int aimAngle(int dx, int dy) {
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        for (int a = 0; a < 360; a += 15) {
            int dot = dx * GraphicsUtil.cosScaled(a) + dy * GraphicsUtil.sinScaled(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /**
     * Steps toward the centre of the goal tile; once there, picks the neighbour tile toward the
     * player along the longer axis first, then along the other axis, then a side step when the
     * player is straight ahead behind an obstacle; it stands if none can be entered.
     */
    void walk(PlayerCharacter player) {
        int goalX = goalCol * 24 + 12;
        int goalY = goalRow * 24 + 12;
        if (getX() != goalX || getY() != goalY) {
            sprite.move(clamp(goalX - getX(), speed), clamp(goalY - getY(), speed));
            return;
        }
        int dr = clamp(player.tileRow2 - row, 1);
        int dc = clamp(player.tileCol2 - col, 1);
        if (Math.abs(player.tileCol2 - col) >= Math.abs(player.tileRow2 - row)) {
            if (!step(0, dc, player) && !step(dr, 0, player) && dr == 0 && !step(1, 0, player))
                step(-1, 0, player);
        } else {
            if (!step(dr, 0, player) && !step(0, dc, player) && dc == 0 && !step(0, 1, player))
                step(0, -1, player);
        }
    }

    /** Makes the neighbour (row + dr, col + dc) the goal if it is a real step that can be entered. */
    boolean step(int dr, int dc, PlayerCharacter player) {
        if (dr == 0 && dc == 0 || !canEnter(row + dr, col + dc, player))
            return false;
        goalRow = row + dr;
        goalCol = col + dc;
        return true;
    }

    static int clamp(int v, int limit) {
        if (v > limit)
            return limit;
        if (v < -limit)
            return -limit;
        return v;
    }

    /**
     * Inside the map, no wall (layer 1 negative), ground the player could walk on unless the
     * monster flies, not the player's tile and not held or claimed by another monster.
     */
    boolean canEnter(int r, int c, PlayerCharacter player) {
        MapLogic map = game.gameData.mapView;
        if (r < 0 || c < 0 || r >= map.rows || c >= map.cols)
            return false;
        if (map.getLayer1At(r, c) >= 0)
            return false;
        if (moveState != 7 && !player.isWalkable(map.getLayer0(r * map.cols + c)))
            return false;
        if (r == player.tileRow2 && c == player.tileCol2)
            return false;
        Vector monsters = game.gameData.monsters;
        for (int i = 0; i < monsters.size(); i++) {
            Enemy e = (Enemy) monsters.elementAt(i);
            if (e != this && (e.row == r && e.col == c || e.goalRow == r && e.goalCol == c))
                return false;
        }
        return true;
    }

    public void takeDamage(int damage) {
        health -= damage;
        hurtTimer = 6;
    }

    /** Blinks for a few frames after a hit. */
    public void paint(Graphics g) {
        updatePosition();
        if (hurtTimer % 2 == 1)
            return;
        sprite.draw(g, posX, posY);
    }

    /** Health bar above a wounded monster, drawn over the HUD layer. */
    public void paintHealthBar(Graphics g) {
        if (health <= 0 || health >= maxHealth)
            return;
        g.setColor(0);
        g.fillRect(posX - 11, posY - offsetY - 7, 22, 4);
        g.setColor(type == 10 ? 0xFF00FF : 0xFF0000);
        g.fillRect(posX - 10, posY - offsetY - 6, 20 * health / maxHealth, 2);
    }
}
