/*
 * Fills a 250 by 320 rectangle from the top-left corner with solid black.
 */
import javax.microedition.lcdui.Graphics;

class BlackScreenPainterB implements Drawable {

    private final M_Midlet game;

    BlackScreenPainterB(M_Midlet game) {
        this.game = game;
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 250, 320);
    }
}
