import javax.microedition.lcdui.Graphics;

public class SpriteActor extends Actor {

    public AnimatedSprite sprite = null;
    public GameModel game = null;
    public int state = 0;
    //the position of Sprite
    public int spriteX = 0;
    public int spriteY = 0;
    //the position of actor(in screen)
    public int screenX = 0;
    public int screenY = 0;
    public byte boundsOffsetX = 0;
    public byte boundsWidth = 0;
    public byte boundsOffsetY = 0;
    public byte boundsHeight = 0;
    public boolean alive = true;
    public int lifetime = 0;

    public SpriteActor(GameModel game) {
        this.game = game;
    }

    public void initSprite() {

        sprite = null;
        sprite = new AnimatedSprite(game.world.spriteImage, game.world.spriteCellWidth, game.world.spriteCellHeight);
        alive = true;
        this.clearPosition();
    }

    public void clearPosition() {
        spriteX = 0;
        spriteY = 0;
        screenX = 0;
        screenY = 0;
        this.worldX = 0;
        this.worldY = 0;
    }

    /**
     * Every state sets lifetime to 200 and restarts its sequence as repeating; states 2 and 4
     * share sequence 99. The sequence indices need the 103-slot table from the no-argument
     * AnimatedSprite constructor, not the one made in initSprite.
     */
    public void setState(int state) {
        this.state = state;
        // Lifetime counts down only in state 4, one per update call, so that state ends after 200
        // updates plus one.
        lifetime = 200;
        switch (this.state) {
            case 0:
                sprite.setSequenceIndex((short) 97);
                sprite.setRepeat(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 1:
                sprite.setSequenceIndex((short) 98);
                sprite.setRepeat(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 2:
                sprite.setSequenceIndex((short) 99);
                sprite.setRepeat(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 3:
                sprite.setSequenceIndex((short) 100);
                sprite.setRepeat(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;

            case 4:
                sprite.setSequenceIndex((short) 99);
                sprite.setRepeat(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 5:
                sprite.setSequenceIndex((short) 101);
                sprite.setRepeat(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
        }
    }

    /**
     * Setting the position then calling update keeps the screen and world coordinates in step
     * right away.
     */
    public void moveTo(int x, int y) {
        this.sprite.setPosition(x, y);
        this.update();
    }

    public void render(Graphics g) {
        if (game.world.overlaps((screenX - boundsOffsetX),
                (screenY - boundsOffsetY),
                (boundsOffsetX + boundsWidth),
                (boundsOffsetY + boundsHeight))) {
            sprite.drawCurrentFrame(g, screenX, screenY);
        }
    }

    /**
     * Returns false once the actor should be removed; until then the animation advances only while
     * its bounds overlap the visible area.
     */
    public boolean update() {

        //the position in the map
        this.spriteX = sprite.getPositionX();
        this.spriteY = sprite.getPositionY();
        //the position in the screen
        screenX = game.world.camera.toScreenX(spriteX);
        screenY = game.world.camera.toScreenY(spriteY);

        this.worldX = this.spriteX;
        this.worldY = this.spriteY;
        // With all bounds zero this tests a zero-size box at screenX, screenY, so the result
        // depends on how overlaps treats an empty area.
        if (game.world.overlaps(screenX - boundsOffsetX,
                screenY - boundsOffsetY,
                (boundsOffsetX + boundsWidth),
                (boundsOffsetY + boundsHeight))) {
            sprite.advance();
        }
        switch (state) {
            case 4:
                if (lifetime > 0) {
                    lifetime--;
                } else {
                    alive = false;
                }
                break;
        }
        return alive;
    }

    public void draw(Graphics g) {
        render(g);
    }
}
