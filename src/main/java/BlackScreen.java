import javax.microedition.lcdui.Graphics;

/**
 * The Class BlackScreen.
 */
class BlackScreen implements Drawable
{
    /** The midlet. */
    private final M_Midlet midlet;

    /**
     * Instantiates a new black screen.
     * 
     * @param _midlet
     *            the midlet
     */
    BlackScreen(M_Midlet _midlet)
    {
        midlet = _midlet;
    }

    // A Black Screen
    public void paint( Graphics g )
    {
        // Fills a fixed 128x160 area with black, and the current clip still limits what is
        // painted.
        g.setColor( 0 );
        g.fillRect( 0, 0, 128, 160 );
    }
}
