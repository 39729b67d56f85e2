/*
 * Represents a moving game object whose movement, lifetime and drawing all branch on the integer
 * type code, which covers types 0 to 13. createSprite must run before setupTimed or setupTarget,
 * because both configure the AnimPlayer it creates. After setup, update runs once per tick to move
 * that sprite and return whether the object is still active. paint routes through drawEntity,
 * which converts the sprite position through world.gameData.mapView into screenX and screenY, then
 * draws it. Those cached screen coordinates feed back into update's phase thresholds and into
 * overlaps, so they reflect the last paint rather than the current tick; types 0, 1, 2 and 6 store
 * sprite positions in 13-bit fixed point, all others plain pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Extends Widget, whose originX and originY are zeroed at setup and overwritten on every paint
 * from this object's anchor or sprite position.
 */
public class Actor extends Widget {

    /**
     * Read only by update: when it is 1, a frames value at or below 0 also deactivates types 0, 1,
     * 2, 3, 6 and 9, whatever health remains.
     */
    public int mode = 0;
    /**
     * Selects the branch taken in createSprite, both setup methods, update, drawEntity and
     * drawFrame; the constructor replaces this default with its argument.
     */
    public int type = 1;
    /**
     * Two-step state for types 4, 5, 10 and 11: 0 while climbing, 1 once the climb threshold is
     * passed. Both setup methods reset it to 0 for those types.
     */
    public byte phase = (byte) 0;
    /**
     * Per-tick step size and the divisor for health in both setup methods, so it must be non-zero
     * when they run. Types 4 and 5 divide it by 100 while descending, and type 5 grows it by
     * accel.
     */
    public int speed = 2;
    /**
     * Remaining move budget, set to lifetime / speed and lowered by one on every moveBy call;
     * lifetime 30 with speed 4 gives 7 moves.
     */
    public int health = 2;
    public int lifetime = 2;


    /**
     * Cleared by update when the type's end condition is met, and set again by both setup methods.
     * overlaps and touches report false while it is cleared.
     */
    public boolean active = true;
    /**
     * Start position recorded at setup for the climbing types. In phase 1 drawing is shifted by
     * target minus this origin, and the pause length comes from its X distance to targetX.
     */
    public int originX2 = 0;
    public int originY2 = 0;

    /**
     * Screen position cached by drawEntity on every paint. update's climb and descent checks and
     * the overlap tests read these cached values, not a fresh conversion.
     */
    public int screenX;
    public int screenY;
    /**
     * Hit box set in setupTimed: chosen per direction for types 6 and 9, fixed at offset (5, 5)
     * and size 8 by 2 for type 7.
     */
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;
    public final int cellWidth = 8;
    public final int cellHeight = 8;
    /**
     * Pixel position taken from the sprite in drawEntity, shifted right 13 bits for the
     * fixed-point types. Type 13's update compares the Y against its target.
     */
    public int worldX;
    public int worldY;
    /**
     * Static, so every instance shares it: the centre of the circle that type 3 draws once frames
     * is 10 or less.
     */
    public static int centerX = 0;
    public static int centerY = 0;
    /**
     * Draw point and world anchor. For types 0, 1, 2, 6 and 9, directions 1 and 2 add 21 to the Y
     * of both, and the anchor is copied into Widget's origin on each paint.
     */
    public int drawX;
    public int drawY;
    public int anchorX;
    public int anchorY;
    public AnimPlayer sprite = null;
    public AnimPlayer secondSprite = null;
    /**
     * Directions 1 to 8 move types 0 to 3. Types 6 and 9 use 1 to 4, where 1 and 2 move along X
     * and 3 and 4 move along Y.
     */
    public int direction;
    /**
     * Added to speed on every phase-1 tick of type 5, including the ticks spent pausing.
     */
    public int accel;
    public int damage;
    /**
     * Multiplies only the sine component of type 6 movement.
     */
    public int speedScale = 1;
    public GameCanvas world = null;
    public boolean mirrored = false;
    /**
     * Table index passed to GraphicsUtil.cos and sin to pick the heading of types 0 to 3.
     */
    public int angleIndex = 0;
    /**
     * Destination from setupTarget. targetY bounds the phase-1 descent, and together with targetX
     * it sets the drawing shift for types 4, 5, 10 and 11.
     */
    public int targetX;
    public int targetY = 0;
    /**
     * Phase-1 wait before descending. It counts down by 6 for types 4 and 5, by 2 for type 10 and
     * by 8 for type 11.
     */
    public int pauseTimer = 0;
    /**
     * Set only by setupTimed, to 1, 10 or 20. Type 3 picks what it draws from this value, type 8
     * ends at exactly 0, and the moving types end on it when mode is 1.
     */
    int frames = 1;

    /**
     * Stores the canvas and type only. sprite stays null until createSprite runs, so setting up,
     * updating or drawing before then throws NullPointerException.
     */
    public Actor(GameCanvas canvas, int entityType) {
        this.world = canvas;
        this.type = entityType;
    }

    /**
     * Builds the AnimPlayer for the current type from world.gameData, so type must already hold
     * its final value. Types 6 and 9 use imgGlow cut into 16 by 16 frames, and type 11 also
     * builds secondSprite. A type outside 0 to 13 leaves sprite null.
     */
    public void createSprite() {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                // Reference point (0, 4) is shared by types 0 to 3.
                sprite.setReferencePoint(0, 4);
                break;
            case 4:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
            case 5:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
            case 6:
                // 16 by 16 frames with the reference point at (8, 8), the centre of a frame.
                sprite = new AnimPlayer(world.gameData.imgGlow, 16, 16);
                sprite.setReferencePoint(8, 8);
                break;
            case 7:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
            case 8:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
            case 9:
                sprite = new AnimPlayer(world.gameData.imgGlow, 16, 16);
                sprite.setReferencePoint(8, 8);
                break;
            case 10:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
            case 11:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                // Type 11 keeps a second player, which setupTarget places at the destination.
                secondSprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
            case 12:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
            case 13:
                sprite = new AnimPlayer(world.gameData.animData, world.gameData.animImageData, world.gameData.animFrames);
                break;
        }
    }

    /**
     * Configures an object that ends by its move budget or frame count rather than by reaching a
     * destination. The switch sets animation, position and per-type state. There is no case 11, so
     * type 11 needs setupTarget to receive its animations and position, and type 8 receives only
     * its frame count.
     */
    public void setupTimed(int x, int y, int dir, int damage, int life, int speed, int scale, int angle, boolean mirror) {
        this.speedScale = scale;
        this.direction = dir;
        this.angleIndex = angle;
        this.speed = speed;
        this.lifetime = life;
        this.damage = damage;
        this.mirrored = mirror;
        // Integer division: life 25 with speed 4 gives 6, and speed 0 throws ArithmeticException.
        this.health = this.lifetime / this.speed;
        switch (this.type) {
            case 0:
                this.sprite.setAnimation((short) 50);
                this.sprite.setLooping(true);
                // positions of these types are kept in 13-bit fixed point
                setPosition(x << 13, y << 13);
                this.frames = 1;
                break;
            case 1:
                this.sprite.setAnimation((short) 51);
                this.sprite.setLooping(true);
                setPosition(x << 13, y << 13);
                this.frames = 1;
                break;
            case 2:
                this.sprite.setAnimation((short) 52);
                this.sprite.setLooping(true);
                setPosition(x << 13, y << 13);
                this.frames = 1;
                break;
            case 3:
                this.sprite.setAnimation((short) 53);
                this.sprite.setLooping(true);
                // Type 3 is placed only for directions 1 to 4, offset by (-18, -20) in plain
                // pixels. Any other direction leaves the sprite at its previous position.
                switch (this.direction) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setPosition(x - 18, y - 20);
                        break;
                }
                // 20 keeps type 3 above 15, the threshold above which drawEntity draws the sprite
                // rather than the circle.
                this.frames = 20;
                break;
            case 4:
                this.sprite.setAnimation((short) 47);
                this.sprite.setLooping(true);
                setPosition(x, y);
                this.phase = (byte) 0;
                // Records the start so that phase 1 can shift drawing by target minus start.
                this.originX2 = x;
                this.originY2 = y;
                this.pauseTimer = 0;
                break;
            case 5:
                this.sprite.setAnimation((short) 82);
                this.sprite.setLooping(true);
                setPosition(x, y);
                this.phase = (byte) 0;
                break;
            case 6:
                // Directions 1 and 2 get a 2 by 2 box at (0, 8) or (8, 8). Directions 3 and 4 get
                // an 8 by 8 box at (2, 2).
                switch (this.direction) {
                    case 1:
                        this.hitOffsetX = 0;
                        this.hitOffsetY = 8;
                        this.hitWidth = 2;
                        this.hitHeight = 2;
                        break;
                    case 2:
                        this.hitOffsetX = 8;
                        this.hitOffsetY = 8;
                        this.hitWidth = 2;
                        this.hitHeight = 2;
                        break;
                    case 3:
                        this.hitOffsetX = 2;
                        this.hitOffsetY = 2;
                        this.hitWidth = 8;
                        this.hitHeight = 8;
                        break;
                    case 4:
                        this.hitOffsetX = 2;
                        this.hitOffsetY = 2;
                        this.hitWidth = 8;
                        this.hitHeight = 8;
                        break;
                }
                // Type 6 shares type 9's hit boxes but stores its position in 13-bit fixed point,
                // while type 9 uses pixels.
                setPosition(x << 13, y << 13);
                this.frames = 1;
                break;
            case 7:
                this.hitOffsetX = 5;
                this.hitOffsetY = 5;
                this.hitWidth = 8;
                this.hitHeight = 2;
                this.sprite.setAnimation((short) 20);
                this.sprite.setLooping(true);
                setPosition(x, y);
                this.frames = 1;
                break;
            case 8:
                // Type 8 gets no animation or position. update ends it only when frames equals 0,
                // and drawEntity draws nothing for it.
                this.frames = 10;
                break;
            case 9:
                switch (this.direction) {
                    case 1:
                        this.hitOffsetX = 0;
                        this.hitOffsetY = 8;
                        this.hitWidth = 2;
                        this.hitHeight = 2;
                        break;
                    case 2:
                        this.hitOffsetX = 8;
                        this.hitOffsetY = 8;
                        this.hitWidth = 2;
                        this.hitHeight = 2;
                        break;
                    case 3:
                        this.hitOffsetX = 2;
                        this.hitOffsetY = 2;
                        this.hitWidth = 8;
                        this.hitHeight = 8;
                        break;
                    case 4:
                        this.hitOffsetX = 2;
                        this.hitOffsetY = 2;
                        this.hitWidth = 8;
                        this.hitHeight = 8;
                        break;
                }
                // Plain pixel position, so update's axis-aligned steps of speed move it by whole
                // pixels.
                setPosition(x, y);
                this.frames = 1;
                break;
            case 10:
                this.sprite.setAnimation((short) 48);
                this.sprite.setLooping(true);
                setPosition(x, y);
                this.phase = (byte) 0;
                break;
            case 12:
                // No setLooping call here, unlike the neighbouring types.
                this.sprite.setAnimation((short) 93);
                setPosition(x, y);
                break;
            case 13:
                this.sprite.setAnimation((short) 94);
                this.sprite.setLooping(true);
                setPosition(x, y);
                break;
        }
        // Zeroes Widget's origin; drawEntity refills it on the next paint.
        this.active = true;
        this.originX = 0;
        this.originY = 0;
    }

    /**
     * Configures an object that travels towards a destination, for types 4, 5, 10, 11, 12 and 13.
     * Other types still get their fields set, but no animation or position. Stores accel for type
     * 5 and derives health the same way setupTimed does.
     */
    public void setupTarget(int x, int y, int damage, int speed, int destX, int destY, int life, int accel) {
        this.speed = speed;
        this.targetX = destX;
        this.targetY = destY;
        this.damage = damage;
        this.lifetime = life;
        this.accel = accel;
        // Integer division as in setupTimed, so speed must be non-zero.
        this.health = this.lifetime / this.speed;
        switch (this.type) {
            case 4:
                this.sprite.setAnimation((short) 47);
                this.sprite.setLooping(true);
                setPosition(x, y);
                this.phase = (byte) 0;
                // All four climbing types record their start and reset the pause here, which phase
                // 1 relies on for both its drawing shift and its pause length.
                this.originX2 = x;
                this.originY2 = y;
                this.pauseTimer = 0;
                break;
            case 5:
                this.sprite.setAnimation((short) 82);
                this.sprite.setLooping(true);
                setPosition(x, y);
                this.phase = (byte) 0;
                this.originX2 = x;
                this.originY2 = y;
                this.pauseTimer = 0;
                break;
            case 10:
                this.sprite.setAnimation((short) 48);
                this.sprite.setLooping(true);
                setPosition(x, y);
                this.phase = (byte) 0;
                this.originX2 = x;
                this.originY2 = y;
                this.pauseTimer = 0;
                break;
            case 11:
                this.sprite.setAnimation((short) 86);
                this.sprite.setLooping(true);
                // Loops animation 88 on the second player, which is positioned directly at the
                // destination in plain pixels.
                this.secondSprite.setAnimation((short) 88);
                this.secondSprite.setLooping(true);
                this.secondSprite.setPosition(destX, destY);
                setPosition(x, y);
                this.phase = (byte) 0;
                this.originX2 = x;
                this.originY2 = y;
                this.pauseTimer = 0;
                break;
            case 12:
                this.sprite.setAnimation((short) 93);
                setPosition(x, y);
                break;
            case 13:
                this.sprite.setAnimation((short) 94);
                this.sprite.setLooping(true);
                setPosition(x, y);
                break;
        }
        this.active = true;
        this.originX = 0;
        this.originY = 0;
    }

    /**
     * Advances one tick for the current type and returns active. Movement goes through moveBy,
     * which also spends health. The climbing types and type 13 compare positions cached by the
     * last paint, so drawEntity must run between updates for their phases to change.
     */
    public boolean update(ShotManager shotManager) {
        switch (this.type) {
            case 0:
                // Only directions 1 to 8 move. Any other direction skips moveBy, so health never
                // drops and only the mode-1 frame check can end the object.
                switch (this.direction) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Cosine and sine of angleIndex, scaled by speed, are added straight to
                        // the 13-bit fixed-point coordinates set in setupTimed.
                        moveBy(this.speed * GraphicsUtil.cosScaled(this.angleIndex), this.speed * GraphicsUtil.sinScaled(this.angleIndex));
                        break;
                }
                // Checked after the move, so with health 6 the sixth tick both moves and
                // deactivates.
                if (this.health <= 0) {
                    this.active = false;
                }
                if (this.mode == 1 && this.frames <= 0) {
                    this.active = false;
                }
                return this.active;
            case 1:
                switch (this.direction) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        moveBy(this.speed * GraphicsUtil.cosScaled(this.angleIndex), this.speed * GraphicsUtil.sinScaled(this.angleIndex));
                        break;
                }
                if (this.health <= 0) {
                    this.active = false;
                }
                if (this.mode == 1 && this.frames <= 0) {
                    this.active = false;
                }
                return this.active;
            case 2:
                switch (this.direction) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        moveBy(this.speed * GraphicsUtil.cosScaled(this.angleIndex), this.speed * GraphicsUtil.sinScaled(this.angleIndex));
                        break;
                }
                if (this.health <= 0) {
                    this.active = false;
                }
                if (this.mode == 1 && this.frames <= 0) {
                    this.active = false;
                }
                return this.active;
            case 3:
                switch (this.direction) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Type 3 was positioned in plain pixels, so the same scaled sine and
                        // cosine move it in pixel units.
                        moveBy(this.speed * GraphicsUtil.cosScaled(this.angleIndex), this.speed * GraphicsUtil.sinScaled(this.angleIndex));
                        break;
                }
                if (this.health <= 0) {
                    this.active = false;
                }
                if (this.mode == 1 && this.frames <= 0) {
                    this.active = false;
                }
                return this.active;
            case 4:
                switch (this.phase) {
                    case 0:
                        // Climbs by speed each tick until the cached screenY reaches -150, then
                        // switches to animation 83. It then pauses for the X distance to the
                        // target; targetX 100 with start 40 gives 60.
                        if (this.screenY <= -150) {
                            this.phase = (byte) 1;
                            this.sprite.setAnimation((short) 83);
                            this.sprite.setLooping(true);
                            this.pauseTimer = Math.abs(this.targetX - this.originX2);
                            break;
                        } else {
                            moveBy(0, -this.speed);
                            break;
                        }
                    case 1:
                        if (this.pauseTimer <= 0) {
                            // Descends while the cached screenY is still at or above the target's
                            // screen Y. The first tick past it deactivates the object.
                            if (this.screenY <= this.world.gameData.mapView.screenY(this.targetY)) {
                                // Integer division: speed 250 descends 2 per tick, and any speed
                                // below 100 does not move but still spends health.
                                moveBy(0, this.speed / 100);
                                break;
                            } else {
                                this.active = false;
                                break;
                            }
                        } else {
                            // Each pause tick subtracts 6, and the check is <= 0, so a pause of 61
                            // lasts 11 ticks.
                            this.pauseTimer -= 6;
                            break;
                        }
                }
                return this.active;
            case 5:
                switch (this.phase) {
                    case 0:
                        // Same climb as type 4, but the threshold is mapView.screenY(-120), so it
                        // follows the view rather than a fixed screen row.
                        if (this.screenY <= this.world.gameData.mapView.screenY(-120)) {
                            this.phase = (byte) 1;
                            this.sprite.setAnimation((short) 83);
                            this.sprite.setLooping(true);
                            this.pauseTimer = Math.abs(this.targetX - this.originX2);
                            break;
                        } else {
                            moveBy(0, -this.speed);
                            break;
                        }
                    case 1:
                        // accel accumulates during the pause too. Speed 100 with accel 20 reaches
                        // 220 after 6 ticks, which gives a descent step of 2.
                        this.speed += this.accel;
                        if (this.pauseTimer <= 0) {
                            if (this.screenY <= this.world.gameData.mapView.screenY(this.targetY)) {
                                moveBy(0, this.speed / 100);
                                break;
                            } else {
                                this.active = false;
                                break;
                            }
                        } else {
                            this.pauseTimer -= 6;
                            break;
                        }
                }
                return this.active;
            case 6:
                int offsetX = 0;
                int offsetY = 0;
                // Always uses table index 2 rather than angleIndex, so every type 6 object moves
                // at the same slant.
                int sinValue = GraphicsUtil.sinScaled(2);
                int cosValue = GraphicsUtil.cosScaled(2);
                switch (this.direction) {
                    case 1:
                        // Directions 1 and 2 move along X by the cosine term and drift in Y by the
                        // sine term times speedScale. Directions 3 and 4 swap the two axes.
                        moveBy(-1 * this.speed * cosValue, this.speed * sinValue * this.speedScale);
                        break;
                    case 2:
                        moveBy(1 * this.speed * cosValue, this.speed * sinValue * this.speedScale);
                        break;
                    case 3:
                        moveBy(this.speed * sinValue * this.speedScale, -1 * this.speed * cosValue);
                        break;
                    case 4:
                        moveBy(this.speed * sinValue * this.speedScale, 1 * this.speed * cosValue);
                        break;
                }
                if (this.health <= 0) {
                    this.active = false;
                }
                if (this.mode == 1 && this.frames <= 0) {
                    this.active = false;
                }
                return this.active;
            case 8:
                // Ends only when frames is exactly 0, so a negative count keeps it active.
                if (this.frames == 0) {
                    this.active = false;
                }
                return this.active;
            case 9:
                switch (this.direction) {
                    case 1:
                        // Axis-aligned step of speed pixels: 1 to negative X, 2 to positive X, 3
                        // to negative Y, 4 to positive Y.
                        moveBy(-1 * this.speed, 0);
                        break;
                    case 2:
                        moveBy(1 * this.speed, 0);
                        break;
                    case 3:
                        moveBy(0, -1 * this.speed);
                        break;
                    case 4:
                        moveBy(0, 1 * this.speed);
                        break;
                }
                if (this.health <= 0) {
                    this.active = false;
                }
                if (this.mode == 1 && this.frames <= 0) {
                    this.active = false;
                }
                return this.active;
            case 10:
                switch (this.phase) {
                    case 0:
                        // Type 10 climbs to the fixed row -120, counts its pause down by 2 and
                        // descends by speed plus 2, so speed 3 steps 5 per tick.
                        if (this.screenY <= -120) {
                            this.phase = (byte) 1;
                            this.sprite.setAnimation((short) 90);
                            this.sprite.setLooping(true);
                            this.pauseTimer = Math.abs(this.targetX - this.originX2);
                            break;
                        } else {
                            moveBy(0, -this.speed);
                            break;
                        }
                    case 1:
                        if (this.pauseTimer <= 0) {
                            if (this.screenY <= this.world.gameData.mapView.screenY(this.targetY)) {
                                moveBy(0, this.speed + 2);
                                break;
                            } else {
                                this.active = false;
                                break;
                            }
                        } else {
                            this.pauseTimer -= 2;
                            break;
                        }
                }
                return this.active;
            case 11:
                switch (this.phase) {
                    case 0:
                        // Type 11 counts its pause down by 8 and descends a fixed 4 per tick,
                        // whatever speed holds. Its second player is not moved here.
                        if (this.screenY <= this.world.gameData.mapView.screenY(-120)) {
                            this.phase = (byte) 1;
                            this.sprite.setAnimation((short) 87);
                            this.sprite.setLooping(true);
                            this.pauseTimer = Math.abs(this.targetX - this.originX2);
                            break;
                        } else {
                            moveBy(0, -this.speed);
                            break;
                        }
                    case 1:
                        if (this.pauseTimer <= 0) {
                            if (this.screenY <= this.world.gameData.mapView.screenY(this.targetY)) {
                                moveBy(0, 4);
                                break;
                            } else {
                                this.active = false;
                                break;
                            }
                        } else {
                            this.pauseTimer -= 8;
                            break;
                        }
                }
                return this.active;
            case 12:
                // Steps by speed along X and by minus speed along Y each tick, ending when health
                // runs out. Speed 3 with life 30 gives 10 steps.
                moveBy(this.speed, -this.speed);
                if (this.health <= 0) {
                    this.active = false;
                }
                return this.active;
            case 13:
                // Compares worldY, cached by the last paint, against the target's screen Y, and
                // steps 10 per tick until it passes.
                if (this.worldY <= this.world.gameData.mapView.screenY(this.targetY)) {
                    moveBy(0, 10);
                    return this.active;
                } else {
                    this.active = false;
                    return this.active;
                }
            default:
                // Unhandled types always report true.
                return true;
        }
    }

    /**
     * Every move costs one health whatever its length, so health counts moving ticks rather than
     * distance. The delta is in the sprite's own units, which are fixed point for types 0, 1, 2
     * and 6.
     */
    void moveBy(int dx, int dy) {
        --this.health;
        this.sprite.move(dx, dy);
    }

    /**
     * Draws this object through drawEntity; paint delegates here.
     */
    public void paintShot(Graphics g) {
        drawEntity(g);
    }

    /**
     * Recomputes world and screen positions from the sprite, copies an anchor or the sprite
     * position into Widget's originX and originY, then draws. update reads the values cached here,
     * so the positions it sees are those of the last paint.
     */
    public void drawEntity(Graphics gc) {
        switch (this.type) {
            case 0:
                // Shifting right 13 bits turns the fixed-point position into pixels, so a position
                // stored as 800 << 13 reads back as 800.
                this.worldX = this.sprite.getX() >> 13;
                this.worldY = this.sprite.getY() >> 13;
                this.screenX = this.world.gameData.mapView.screenX(this.worldX);
                this.screenY = this.world.gameData.mapView.screenY(this.worldY);
                switch (this.direction) {
                    case 1:
                    case 2:
                        this.drawX = this.screenX;
                        // The 21-pixel offset goes only into drawX, drawY and the anchor;
                        // drawFrame receives screenX and screenY.
                        this.drawY = this.screenY + 21;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY + 21;
                        break;
                    case 3:
                    case 4:
                        this.drawX = this.screenX;
                        // Directions 3 and 4, like any other direction, keep the draw point and
                        // anchor at the cached position.
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                    default:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                }
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, false);
                return;
            case 1:
                this.worldX = this.sprite.getX() >> 13;
                this.worldY = this.sprite.getY() >> 13;
                this.screenX = this.world.gameData.mapView.screenX(this.worldX);
                this.screenY = this.world.gameData.mapView.screenY(this.worldY);
                switch (this.direction) {
                    case 1:
                    case 2:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY + 21;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY + 21;
                        break;
                    case 3:
                    case 4:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                    default:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                }
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, false);
                return;
            case 2:
                this.worldX = this.sprite.getX() >> 13;
                this.worldY = this.sprite.getY() >> 13;
                this.screenX = this.world.gameData.mapView.screenX(this.worldX);
                this.screenY = this.world.gameData.mapView.screenY(this.worldY);
                switch (this.direction) {
                    case 1:
                    case 2:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY + 21;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY + 21;
                        break;
                    case 3:
                    case 4:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                    default:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                }
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, false);
                return;
            case 3:
                // Type 3 positions are plain pixels, so no shift is applied.
                this.worldX = this.sprite.getX();
                this.worldY = this.sprite.getY();
                this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                // Frames above 15 draw the sprite. Frames of 10 or less draw a black circle of
                // radius frames centred on the shared centerX and centerY, so frames 6 gives a
                // 12-pixel-wide circle. Frames 11 to 15 draw nothing.
                if (this.frames > 15) {
                    this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, false);
                    return;
                } else if (this.frames <= 10) {
                    gc.setColor(0);
                    gc.drawArc(centerX - this.frames, centerY - this.frames, 2 * this.frames, 2 * this.frames, 0, 360);
                    return;
                } else if (this.frames < 0) {
                    return;
                } else {
                    return;
                }
            case 4:
            case 5:
                switch (this.phase) {
                    case 0:
                        this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                        this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                        this.worldX = this.sprite.getX();
                        this.worldY = this.sprite.getY();
                        this.originX = this.anchorX;
                        this.originY = this.anchorY;
                        // Phase 0 draws where the sprite actually is, passing the mirrored flag
                        // through.
                        this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                        return;
                    case 1:
                        // Phase 1 moves the drawn position from the start to the target: X becomes
                        // sprite X plus targetX minus originX2, so start 40, target 100 and sprite
                        // X 40 draw at 100. Y likewise carries the distance climbed over to
                        // targetY.
                        this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX() + this.targetX - this.originX2);
                        this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY() + this.targetY - this.originY2);
                        this.worldX = this.sprite.getX() + this.targetX - this.originX2;
                        this.worldY = this.sprite.getY() + this.targetY - this.originY2;
                        this.originX = this.anchorX;
                        this.originY = this.anchorY;
                        this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                        return;
                    default:
                        return;
                }
            case 6:
                // Same fixed-point conversion as types 0 to 2, but mirrored is passed so that
                // drawFrame picks from the mirrored frames.
                this.worldX = this.sprite.getX() >> 13;
                this.worldY = this.sprite.getY() >> 13;
                this.screenX = this.world.gameData.mapView.screenX(this.worldX);
                this.screenY = this.world.gameData.mapView.screenY(this.worldY);
                switch (this.direction) {
                    case 1:
                    case 2:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY + 21;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY + 21;
                        break;
                    case 3:
                    case 4:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                }
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                return;
            case 7:
                this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                this.worldX = this.sprite.getX();
                this.worldY = this.sprite.getY();
                // Type 7 takes its origin straight from the sprite rather than from an anchor.
                this.originX = this.sprite.getX();
                this.originY = this.sprite.getY();
                this.drawX = this.screenX;
                this.drawY = this.screenY;
                this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, false);
                return;
            case 8:
            // Type 8 and unknown types draw nothing.
            default:
                return;
            case 9:
                // Type 9 applies type 6's offsets in plain pixels, with no shift.
                this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                this.worldX = this.sprite.getX();
                this.worldY = this.sprite.getY();
                switch (this.direction) {
                    case 1:
                    case 2:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY + 21;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY + 21;
                        break;
                    case 3:
                    case 4:
                        this.drawX = this.screenX;
                        this.drawY = this.screenY;
                        this.anchorX = this.worldX;
                        this.anchorY = this.worldY;
                        break;
                }
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                return;
            case 10:
                switch (this.phase) {
                    case 0:
                        this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                        this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                        this.worldX = this.sprite.getX();
                        this.worldY = this.sprite.getY();
                        this.originX = this.anchorX;
                        this.originY = this.anchorY;
                        this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                        return;
                    case 1:
                        // Same target shift as types 4 and 5.
                        this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX() + this.targetX - this.originX2);
                        this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY() + this.targetY - this.originY2);
                        this.worldX = this.sprite.getX() + this.targetX - this.originX2;
                        this.worldY = this.sprite.getY() + this.targetY - this.originY2;
                        this.originX = this.anchorX;
                        this.originY = this.anchorY;
                        this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                        return;
                    default:
                        return;
                }
            case 11:
                switch (this.phase) {
                    case 0:
                        this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                        this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                        this.worldX = this.sprite.getX();
                        this.worldY = this.sprite.getY();
                        this.originX = this.anchorX;
                        this.originY = this.anchorY;
                        this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                        return;
                    case 1:
                        this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX() + this.targetX - this.originX2);
                        this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY() + this.targetY - this.originY2);
                        this.worldX = this.sprite.getX() + this.targetX - this.originX2;
                        this.worldY = this.sprite.getY() + this.targetY - this.originY2;
                        this.originX = this.anchorX;
                        this.originY = this.anchorY;
                        this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                        return;
                    default:
                        return;
                }
            case 12:
                this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                this.worldX = this.sprite.getX();
                this.worldY = this.sprite.getY();
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                // Type 12 paints its sprite directly, because drawFrame has no drawing for it.
                this.sprite.draw(gc, this.screenX, this.screenY);
                return;
            case 13:
                this.screenX = this.world.gameData.mapView.screenX(this.sprite.getX());
                this.screenY = this.world.gameData.mapView.screenY(this.sprite.getY());
                this.worldX = this.sprite.getX();
                this.worldY = this.sprite.getY();
                this.originX = this.anchorX;
                this.originY = this.anchorY;
                this.drawFrame(gc, this.screenX, this.screenY, this.type, this.direction, this.mirrored);
                return;
        }
    }

    /**
     * Writes straight to the sprite, so x and y must already be in the type's units: shifted left
     * 13 bits for the fixed-point types.
     */
    void setPosition(int x, int y) {
        this.sprite.setPosition(x, y);
    }

    /**
     * True only while active and when the cached point (screenX, screenY) lies inside the
     * rectangle, edges included; x 10 with w 5 accepts screenX 10 through 15. The hit box fields
     * play no part.
     */
    public boolean overlaps(int x, int y, int w, int h) {
        return !this.active ? false : x + w >= this.screenX && y + h >= this.screenY && x <= this.screenX && y <= this.screenY;
    }

    /**
     * Same inclusive point-in-rectangle test as overlaps, also against the cached screen position
     * and also false while inactive.
     */
    public boolean touches(int tx, int ty, int tw, int th) {
        return !this.active ? false : tx + tw >= this.screenX && ty + th >= this.screenY && tx <= this.screenX && ty <= this.screenY;
    }

    @Override
    public void paint(Graphics gc) {
        this.paintShot(gc);
    }

    /**
     * Draws at (px, py). Most types advance the animation one frame and paint it. Types 6 and 9
     * paint a still frame picked from direction and mirrored, and type 8 paints a frame picked
     * from direction alone.
     */
    private void drawFrame(Graphics gc, int px, int py, int entityType, int direction, boolean mirrored) {
        int frame = 0;
        switch (entityType) {
            case 0:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 1:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 2:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 3:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 4:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 5:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 6:
                // frame index chosen by direction; mirrored sprites use the first four frames
                if (mirrored) {
                    switch (direction) {
                        case 1:
                            frame = 1;
                            break;
                        case 2:
                            frame = 0;
                            break;
                        case 3:
                            frame = 2;
                            break;
                        case 4:
                            frame = 3;
                            break;
                    }
                } else {
                    // Unmirrored frames are the mirrored ones plus 4, so direction 3 gives frame 2
                    // when mirrored and 6 otherwise. A direction outside 1 to 4 leaves frame 0.
                    switch (direction) {
                        case 1:
                            frame = 5;
                            break;
                        case 2:
                            frame = 4;
                            break;
                        case 3:
                            frame = 6;
                            break;
                        case 4:
                            frame = 7;
                            break;
                    }
                }
                this.sprite.draw(gc, px, py, frame);
                break;
            case 7:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 8:
                // Direction minus 1 selects the frame, so direction 1 shows frame 0.
                this.sprite.draw(gc, px, py, direction - 1);
                break;
            case 9:
                if (mirrored) {
                    switch (direction) {
                        case 1:
                            frame = 1;
                            break;
                        case 2:
                            frame = 0;
                            break;
                        case 3:
                            frame = 2;
                            break;
                        case 4:
                            frame = 3;
                            break;
                    }
                } else {
                    switch (direction) {
                        case 1:
                            frame = 5;
                            break;
                        case 2:
                            frame = 4;
                            break;
                        case 3:
                            frame = 6;
                            break;
                        case 4:
                            frame = 7;
                            break;
                    }
                }
                this.sprite.draw(gc, px, py, frame);
                break;
            case 10:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 11:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
            case 12:
            // Type 12 and unknown types draw nothing here; drawEntity paints type 12 itself.
            default:
                break;
            case 13:
                this.sprite.update();
                this.sprite.draw(gc, px, py);
                break;
        }
    }
}
