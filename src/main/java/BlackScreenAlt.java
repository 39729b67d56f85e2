/*
 * Fills the whole 128 by 160 drawing area with black on every paint.
 */
import javax.microedition.lcdui.Graphics;

class BlackScreenAlt implements Drawable {
    private final M_Midlet game;

    BlackScreenAlt(M_Midlet midlet) {
        this.game = midlet;
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }
}
