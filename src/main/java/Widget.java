import javax.microedition.lcdui.Graphics;

/**
 * Drawable base of the map sprites; originX and originY are the world position the depth sort reads.
 */
public abstract class Widget {

    public int originX;
    public int originY;

    public abstract void paint(Graphics g);
}
