/*
 * Lets any object paint itself onto a javax.microedition.lcdui Graphics context.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable {
  public void paint(Graphics g);
}
