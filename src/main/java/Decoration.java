import javax.microedition.lcdui.Graphics;

public class Decoration extends Widget {

    public AnimPlayer sprite = null;
    public GameCanvas game = null;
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

    public Decoration(GameCanvas game) {
        this.game = game;
    }

    public void init() {

        sprite = null;
        sprite = new AnimPlayer(game.gameData.animData, game.gameData.animImageData, game.gameData.animFrames);
        alive = true;
        this.clearPosition();
    }

    public void clearPosition() {
        spriteX = 0;
        spriteY = 0;
        screenX = 0;
        screenY = 0;
        this.originX = 0;
        this.originY = 0;
    }

    /**
     * Every state sets lifetime to 200 and restarts its sequence as repeating; states 2 and 4
     * share sequence 99.
     */
    public void setType(int state) {
        this.state = state;
        // Lifetime counts down only in state 4, one per update call, so that state ends after 200
        // updates plus one.
        lifetime = 200;
        switch (this.state) {
            case 0:
                sprite.setAnimation((short) 97);
                sprite.setLooping(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 1:
                sprite.setAnimation((short) 98);
                sprite.setLooping(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 2:
                sprite.setAnimation((short) 99);
                sprite.setLooping(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 3:
                sprite.setAnimation((short) 100);
                sprite.setLooping(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;

            case 4:
                sprite.setAnimation((short) 99);
                sprite.setLooping(true);
                boundsOffsetX = 0;
                boundsWidth = 0;
                boundsOffsetY = 0;
                boundsHeight = 0;
                break;
            case 5:
                sprite.setAnimation((short) 101);
                sprite.setLooping(true);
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
    public void setPosition(int x, int y) {
        this.sprite.setPosition(x, y);
        this.update();
    }

    public void render(Graphics g) {
        if (game.gameData.isOnScreen((screenX - boundsOffsetX),
                (screenY - boundsOffsetY),
                (boundsOffsetX + boundsWidth),
                (boundsOffsetY + boundsHeight))) {
            sprite.draw(g, screenX, screenY);
        }
    }

    /**
     * Returns false once the actor should be removed; until then the animation advances only while
     * its bounds overlap the visible area.
     */
    public boolean update() {

        //the position in the map
        this.spriteX = sprite.getX();
        this.spriteY = sprite.getY();
        //the position in the screen
        screenX = game.gameData.mapView.screenX(spriteX);
        screenY = game.gameData.mapView.screenY(spriteY);

        this.originX = this.spriteX;
        this.originY = this.spriteY;
        // With all bounds zero this tests a zero-size box at screenX, screenY.
        if (game.gameData.isOnScreen(screenX - boundsOffsetX,
                screenY - boundsOffsetY,
                (boundsOffsetX + boundsWidth),
                (boundsOffsetY + boundsHeight))) {
            sprite.update();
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

    public void paint(Graphics g) {
        render(g);
    }
}
