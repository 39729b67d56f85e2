/*
 * Drawable whose paint fills a 250 by 320 rectangle at the origin with black.
 */
import javax.microedition.lcdui.Graphics;

class BackgroundPainter
  implements Drawable
{
  BackgroundPainter(M_Midlet midlet)
  {
    this.midlet = midlet;
  }

  public void paint(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 250, 320);
  }

  private final M_Midlet midlet;
}
