import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers for image loading, clipped and transformed drawing, text wrapping, tiled frames
 * and integer trigonometry.
 */
public class GameUtil
{
    /** The s font. */
    public static Font smallFont = Font.getFont( Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL );
    
    /** The m font. */
    public static Font font = Font.getFont( Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    
    /** The l font. */
    public static Font lFont = Font.getFont( Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_LARGE );
    
    /** The random. */
    static Random random = new Random();

    /** The scrollspeed. */
    private static int scrollspeed = 0;
    
    /** The scrollto. */
    private static int scrollto = 0;
    
    /** The blah. */
    private static int[] blah = new int[53];
    
    /** The blahtmp. */
    private static int[] blahtmp = new int[53];

    /**
     * Gets the font height.
     * 
     * @return the font height
     */
    public static int getFontHeight()
    {
        return smallFont.getHeight();
    }

    
    /**
     * Load tbe image.
     * 
     * @param fileName
     *            The image name.
     * @return The object it loaded.
     */
    public static Image loadImage(String fileName)
    {
        // On IOException this logs the name and returns null, so callers must check the result.
        Image image = null;
        try
        {
            image = Image.createImage( fileName );
        } catch (IOException ex)
        {
            System.out.println( "Image Error " + fileName );
        }
        return image;
    }

    /**
     * Put the thread to sleep.
     * 
     * @param ms
     *            The time to sleep.
     */
    public static void sleep(int ms)
    {
        // Collects garbage before sleeping. Any exception, including an interrupt, is swallowed,
        // so the sleep can end early without notice.
        System.gc();

        try
        {
            Thread.sleep( ms );
        } catch (Exception e)
        {

        }
    }

    /**
     * Get a random integer within a range.
     * 
     * @param start
     *            The start of the range (inclusive).
     * @param end
     *            The end of the range (inclusive).
     * @return The random number.
     */
    public static int randomInt( int start, int end )
    {
        // end must be at least start; end equal to start - 1 divides by zero. randomInt(1, 4)
        // takes val % 4, which is 0..3, and adds 1 to give 1..4.
        int val = random.nextInt();
        if( val < 0 )
        {
            // nextInt can be negative, and a negative remainder would fall below start.
            val = -val;
        }
        return val % ( ( end + 1 ) - start ) + start;
    }

    /**
     * Draws a transition effect.
     * @param g
     *            The Graphics object to draw to.
     * @param val
     *            The current step in the transition.
     * @param base
     *            The max step of the transition.
     * @param type
     *            The direction of the transition.
     * @param img
     *            The image to be used for drawing.
     * @param x
     *            The x position of image to be drawn.
     * @param y
     *            The y position of the image to be drawn.
     * @param waves
     *            The number of wave periods over the image height.
     */
    public static final void drawSwipe(Graphics g, int val, int base, int type,
            Image img, int x, int y, int waves)
    {
        // type 0 draws rows shifted sideways, any other type draws columns
        // shifted up and down

        int posX = 0;
        int posY = 0;

        // val is clamped to base. base must not be zero, since it divides below.
        if( (val >= base) )
            val = base;

        int dimy = 0;
        int dimx = 0;

        if( type == 0 )
        {
            dimx = img.getWidth();
            dimy = img.getHeight();
        }else
        {
            dimy = img.getWidth();
            dimx = img.getHeight();
        }

        int middle = dimx / 2;
        int pixelHeight = 1;
        int pixels = dimy / pixelHeight;
        // As val goes to base, drawWidth grows from 0 to the full width and the wave
        // amplitude shrinks from a quarter of it to 0. With width 80, base 10 and val 5 this
        // gives drawWidth 40 and amplitude 10.
        int drawWidth = (dimx * val) / base;
        int amplitude = (dimx * (base - val)) / (4 * base);

        // Centres the visible band horizontally on the image.
        posX = x + middle - (drawWidth / 2);
        posY = y;

        int rate = 360;

        // The starting phase in degrees follows progress. angleStep spreads waves full periods over
        // all rows, so waves 2 over 120 rows adds 6 degrees per row.
        int angle = (rate * val) / base;
        int angleStep = (rate * waves) / pixels;

        int offset = 0;

        for (int i = 0; i < pixels; i++)
        {
            // cosine is scaled by 8192, so >>13 turns the product into a pixel offset in
            // -amplitude..amplitude. With amplitude 10 at phase 0 the offset is 10.
            offset = (amplitude * cosine( angle )) >> 13;

            if( type == 0 )
            {
                // Each pass clips to one pixel-high row and redraws the whole shifted image, so
                // only that row shows. The clip is left at the last strip.
                g.setClip( posX + offset, posY, drawWidth, pixelHeight );
                g.drawImage( img, x + offset, y, Graphics.TOP
                        | Graphics.LEFT );
                posY += pixelHeight;
            }else
            {
                // The other type clips one column per pass and shifts it vertically.
                g.setClip( x + i * pixelHeight, y + middle - (drawWidth / 2)
                        + offset, pixelHeight, drawWidth );
                g.drawImage( img, x, y + offset, Graphics.TOP | Graphics.LEFT );
            }

            // angle grows past 360 freely because cosine reduces it.
            angle += angleStep;
        }
    }

    /**
     * Draw a number as digits cut from a strip of digit images.
     * 
     * @param g
     *            The Graphics object to draw to.
     * @param value
     *            The value to draw.
     * @param base
     *            The number of digits to draw.
     * @param xpos
     *            The x position to draw.
     * @param ypos
     *            The y position to draw.
     * @param width
     *            The width of the image to be drawn.
     * @param height
     *            The height of the image to be drawn.
     * @param img
     *            The image holding the digits.
     */
    public static void drawScore(Graphics g, int value, int base, int xpos,
            int ypos, int width, int height, Image img)
    {
        // Draws exactly base digits, zero padded, from a strip where digit d sits at d*width. A
        // value of 407 with base 4 draws 0, 4, 0, 7. value must be below 10^base or the leading
        // offset runs past 9, and a negative value draws all zeros.
        int val = value;

        for (int left = base; left > 0; left--)
        {
            if( val < power( left ) )
            {
                // 0 -> 0
                drawClipped( g, xpos + (width * (base - left)), ypos, width,
                        height, 0, 0, img );
            }else
            {
                // 0.1.2.3.4.5.6.7.8.9
                drawClipped( g, xpos + (width * (base - left)), ypos, width,
                        height, ((val / power( left )) * width), 0, img );
                // Removes the digit just drawn, the same as val % power(left).
                val -= ( (val / power( left )) * power( left ) );
            }
        }
    }

    /**
     * Draw an image in the clipping area.
     * 
     * @param g
     *            The Graphics object to draw to.
     * @param x
     *            The x position of the clip region.
     * @param y
     *            The y position of the clip region.
     * @param width
     *            The width of the clip region.
     * @param height
     *            The height of the clip region.
     * @param imgX
     *            The x position of the image.
     * @param imgY
     *            The y position of the image.
     * @param icon
     *            The image to draw.
     */
    public static void drawClipped(Graphics g, int x, int y, int width,
            int height, int imgX, int imgY, Image icon)
    {
        if( icon != null && g != null )
        {
            // The image is offset so that its point (imgX, imgY) lands at (x, y) inside the clip.
            g.setClip( x, y, width, height );
            g.drawImage( icon, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT );
            // The clip is reset to a fixed 128x160 rectangle, not to the one in force before.
            g.setClip( 0, 0, 128, 160 );
        }
    }

    /**
     * Draw a transformed region of an image. Used when a transform must be done
     * to an image before drawing (e.g. rotation/mirror of the image).
     * 
     * @param g
     *            The Graphics object to draw to.
     * @param x
     *            The x position of the clip region.
     * @param y
     *            The y position of the clip region.
     * @param width
     *            The width of the clip region.
     * @param height
     *            The height of the clip region.
     * @param imgX
     *            The x position of the image.
     * @param imgY
     *            The y position of the image.
     * @param icon
     *            The image to draw.
     * @param type
     *            The type of transform to perform.
     */
    public static void drawTransformed(Graphics g, int x, int y, int width,
            int height, int imgX, int imgY, Image icon, int type)
    {
        // Types 1-5, 8, 16 and 17 are remapped to Sprite transforms. Any other value goes to
        // drawRegion unchanged as a Sprite constant, and 0 takes the drawImage path.
        if( ( icon != null ) && ( g != null ) )
        {
            int w = width;
            int h = height;
            int dx = imgX;
            int dy = imgY;
            int l_type = type;

            // map the requested type to a drawRegion transform and move the
            // source offset to match it
            if( l_type == 1 )
            {
                l_type = Sprite.TRANS_MIRROR;
                // The whole image is drawn transformed, so dx and dy give where the requested
                // region ends up inside it. Mirroring a 64-wide image moves a 16-wide region at
                // imgX 16 to 64 - 16 - 16 = 32.
                dx = icon.getWidth() - imgX - width;
            }
            else if( l_type == 2 )
            {
                l_type = Sprite.TRANS_MIRROR_ROT180;
                dy = icon.getHeight() - imgY - height;
            }
            else if( l_type == 3 || l_type == 4 )
            {
                l_type = Sprite.TRANS_ROT180;
                dx = icon.getWidth() - imgX - width;
                dy = icon.getHeight() - imgY - height;
            }
            else if( l_type == 5 )
            {
                l_type = Sprite.TRANS_MIRROR_ROT180;
                dx = imgX;
                dy = icon.getHeight() - imgY - height;
            }
            // the following types also swap the clipping rectangle
            else if( l_type == 8 )
            {
                // Quarter turns swap width and height, so the clip rectangle swaps too.
                w = height;
                h = width;
                l_type = Sprite.TRANS_ROT270;
                dx = imgY;
                dy = icon.getWidth() - imgX - width;
            }
            else if( l_type == 16 )
            {
                w = height;
                h = width;
                l_type = Sprite.TRANS_ROT90;
                dx = icon.getHeight() - imgY - height;
                dy = imgX;
            }
            else if( l_type == 17 )
            {
                w = height;
                h = width;
                l_type = Sprite.TRANS_MIRROR_ROT270;
                dx = imgY;
                dy = imgX;
            }

            g.setClip( x, y, w, h );

            // The untransformed case uses drawImage.
            if( l_type == Sprite.TRANS_NONE )
            {
                g.drawImage( icon, x - dx, y - dy, Graphics.TOP | Graphics.LEFT );
            }else
            {
                g.drawRegion( icon, 0, 0, icon.getWidth(), icon.getHeight(),
                        l_type, x - dx, y - dy, Graphics.TOP | Graphics.LEFT );
            }

            // This is the same fixed 128x160 reset as in drawClipped.
            g.setClip( 0, 0, 128, 160 );
        }
    }

    /**
     * Calculate ten to the power of (base - 1).
     * 
     * @param base
     *            The digit position, counted from 1.
     * @return The result
     */
    private static int power(int base)
    {
        // Ten to the power base - 1, so power(3) is 100 and any base up to 1 gives 1.
        int xpos = 1;

        for (int i = 1; i < base; i++)
        {
            xpos *= 10;
        }

        return xpos;
    }

    /**
     * Split a text into lines that fit the given width. '|' and newline
     * start a new line.
     * 
     * @param line
     *            A line.
     * @param width
     *            The width.
     * @param font
     *            A Font.
     * @return A String array.
     */
    public static String[] wrapText(String line, int width, Font font)
    {
        // Lines break at any character, not at word boundaries. Runs of '|' or newline add no
        // empty lines, and an empty text gives an empty array.
        Vector lines = new Vector();

        String folding = "";

        StringBuffer carryLine = new StringBuffer();

        int dx = 0;

        for (int k = 0; k < line.length(); k++)
        {
            char c = line.charAt( k );

            if( ( c == '|' ) || ( c == '\n' ) )
            {
                if( carryLine.length() != 0 )
                    lines.addElement( carryLine.toString() );

                carryLine = new StringBuffer();

                dx = 0;
            }else
            {
                int nd = font.charWidth( c );

                // A character that would pass width closes the current line and starts the next
                // one.
                if( width < (dx + nd) )
                {
                    // Generate a new line.
                    folding = carryLine.toString();
                    lines.addElement( folding );
                    carryLine = new StringBuffer();
                    dx = 0;
                }
                carryLine.append( c );
                dx += nd;
            }
        }

        // Keeps the last partial line.
        if( carryLine.length() > 0 )
            lines.addElement( carryLine.toString() );

        String[] result = new String[lines.size()];

        for (int k = 0; k < result.length; k++)
            result[k] = (String)lines.elementAt( k );

        return result;
    }

    /**
     * Ceiling of division.
     * 
     * @param a
     *            The numerator.
     * @param b
     *            The denominator.
     * @return The ceiling.
     */
    private static int ceilDiv(int a, int b)
    {
        // Meant for positive arguments: ceilDiv(50, 16) is 4 and ceilDiv(48, 16) is 3. A zero b
        // throws ArithmeticException.
        if( (a % b) > 0 )
        {
            return (a / b) + 1;
        }else
        {
            return a / b;
        }
    }

    /**
     * Fill a rectangle with the middle tile (frame 4) of a tile set.
     * 
     * @param g
     *            The Graphics object to draw to.
     * @param tiles
     *            The tile set.
     * @param width
     *            The width of the area to be filled with tiles.
     * @param height
     *            The height of the area to be filled with tiles.
     * @param tWidth
     *            The tile width.
     * @param tHeight
     *            The tile height.
     * @param x
     *            The x position to begin drawing from.
     * @param y
     *            The y position to begin drawing from.
     */
    public static void drawTiles(Graphics g, AnimPlayer tiles, int width,
            int height, int tWidth, int tHeight, int x, int y)
    {
        // Fills ceilDiv - 1 tiles each way from the top-left. Width 50 with 16-wide tiles gives
        // columns at x, x+16 and x+32. The last column and row are left to the edge tiles.
        for (int k = 0; k < ceilDiv( width, tWidth ) - 1; k++)
        {
            for (int u = 0; u < ceilDiv( height, tHeight ) - 1; u++)
            {
                tiles.draw( g, x + (tWidth * k), y + (tHeight * u), 4 );
            }
        }
    }

    /**
     * Draw a tiled rectangle with its left and right edges.
     * 
     * @param g
     *            The Graphics object to draw to.
     * @param tiles
     *            The tile set.
     * @param width
     *            The width of the rectangle.
     * @param height
     *            The height of the rectangle.
     * @param tWidth
     *            The tile width.
     * @param tHeight
     *            The tile height.
     * @param x
     *            The x position to begin drawing from.
     * @param y
     *            The y position to begin drawing from.
     * @param solid
     *            Also draw the top and bottom edges and the corners.
     */
    public static void drawFramedTiles(Graphics g, AnimPlayer tiles, int width,
            int height, int tWidth, int tHeight, int x, int y, boolean solid)
    {
        // first fill
        drawTiles( g, tiles, width, height, tWidth, tHeight, x, y );

        // draw top and bottom
        if( solid && ceilDiv( width, tWidth ) > 2 )
        {
            // Frames 0..8 form a 3x3 set: 0-2 is the top row, 3-5 the middle and 6-8 the bottom,
            // with 4 as the fill. Edges are drawn after the fill so they cover it. Top and bottom
            // are drawn only when solid and more than two tiles wide.
            for (int k = 0; k < ceilDiv( width, tWidth ) - 2; k++)
            {
                tiles.draw( g, x + (tWidth * (k + 1)), y + 0, 1 );
                tiles.draw( g, x + (tWidth * (k + 1)),
                        ( ( y + height ) - tHeight ), 7 );
            }
        }

        // draw left and right
        if( ceilDiv( height, tHeight ) > 2 )
        {
            // Side edges are drawn even when not solid. Right and bottom edges are anchored at
            // x+width-tWidth and y+height-tHeight, so they meet the far border when the size is
            // not a tile multiple.
            for (int k = 0; k < ceilDiv( height, tHeight ) - 2; k++)
            {
                tiles.draw( g, x + 0, y + (tHeight * (k + 1)), 3 );
                tiles.draw( g, ( ( x + width ) - tWidth ), y
                        + (tHeight * (k + 1)), 5 );
            }
        }

        // draw corners if solid
        if( solid )
        {
            // Corners go last so they sit over the edge tiles.
            tiles.draw( g, x + 0, y + 0, 0 );
            tiles.draw( g, ( ( x + width ) - tWidth ), y + 0, 2 );

            tiles.draw( g, x + 0, ( ( y + height ) - tHeight ), 6 );
            tiles.draw( g, ( ( x + width ) - tWidth ), ( ( y + height ) - tHeight ), 8 );
        }
    }

    /**
     * Draw a string with a border.
     * 
     * @param g
     *            The Graphics object to draw to.
     * @param name
     *            The string.
     * @param xpos
     *            The x position to start drawing from.
     * @param ypos
     *            The y position to start drawing from.
     * @param textcolor
     *            The text color.
     * @param bordercolor
     *            The border color.
     * @param anchor
     *            One of the following: TOP, LEFT, HCENTER, VCENTER, RIGHT,
     *            BOTTOM
     * @param font
     *            The font that the string is drawn in.
     */
    public static void drawOutlinedText(Graphics g, String name, int xpos,
            int ypos, int textcolor, int bordercolor, int anchor, Font font)
    {
        g.setFont( font );

        // The border is drawn at eight one-pixel offsets first, then the text on top. Drawing the
        // text first would hide it under the outline.
        g.setColor( bordercolor );
        g.drawString( name, xpos - 1, ypos - 1, anchor );
        g.drawString( name, xpos + 1, ypos + 1, anchor );
        g.drawString( name, xpos - 1, ypos + 1, anchor );
        g.drawString( name, xpos + 1, ypos - 1, anchor );
        g.drawString( name, xpos - 1, ypos, anchor );
        g.drawString( name, xpos + 1, ypos, anchor );
        g.drawString( name, xpos, ypos + 1, anchor );
        g.drawString( name, xpos, ypos - 1, anchor );

        g.setColor( textcolor );
        g.drawString( name, xpos, ypos, anchor );

        g.setFont( font );
    }

    /** Lookup table for sin() of 0..90 degrees, scaled by 10000. */
    public static final int sinc[] = {0, 174, 348, 523, 697, 871, 1045, 1218,
            1391, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090,
            3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848,
            5000, 5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 6427,
            6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431, 7547, 7660, 7771,
            7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829,
            8910, 8987, 9063, 9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563,
            9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876, 9902, 9925, 9945,
            9961, 9975, 9986, 9993, 9998, 10000};

    /** Lookup table for sine() and cosine() of 0..90 degrees, scaled by 8192. */
    public static final int sintable[] = {0, 143, 286, 429, 571, 714, 856, 998,
            1140, 1282, 1423, 1563, 1703, 1843, 1982, 2120, 2258, 2395, 2531,
            2667, 2802, 2936, 3069, 3201, 3332, 3462, 3591, 3719, 3846, 3972,
            4096, 4219, 4341, 4462, 4581, 4699, 4815, 4930, 5043, 5155, 5266,
            5374, 5482, 5587, 5691, 5793, 5893, 5991, 6088, 6183, 6275, 6366,
            6455, 6542, 6627, 6710, 6791, 6870, 6947, 7022, 7094, 7165, 7233,
            7299, 7363, 7424, 7484, 7541, 7595, 7648, 7698, 7746, 7791, 7834,
            7875, 7913, 7949, 7982, 8013, 8041, 8068, 8091, 8112, 8131, 8147,
            8161, 8172, 8181, 8187, 8191, 8192};
    
    /**
     * Calculates the sine a degrees.
     * 
     * @param angle
     *            The angle in degrees.
     * @return The sine of the angle, scaled by 8192.
     */
    public static int sine(int angle)
    {
        // Works on |angle| reduced to 0..359, where 180..359 is the negative half, folded back to
        // 0..90 for the table. sine is odd, so a negative angle flips the sign. sine(-210) uses
        // 210, gets -4096 from 30 degrees and returns 4096.
        int a = Math.abs( angle );
        if( a >= 360 )
            a = a % 360;
        int sign = ( a >= 180 ) ? -1 : 1;
        if( a >= 180 )
            a = a % 180;
        if( a > 90 )
            a = 180 - a;
        return ( ( ( angle < 0 ) ? -1 : 1 ) * ( sign * ( sintable[a] ) ) );
    }

    /**
     * Calculates the cosine a degrees.
     * 
     * @param angle
     *            The angle in degrees.
     * @return The cosine of the angle, scaled by 8192.
     */
    public static int cosine(int angle)
    {
        // cosine is even, so the sign of angle is ignored. Within 0..179 it reads the table at |90
        // - a| and negates the value above 90. cosine(120) reads index 30 and returns -4096.
        int a = Math.abs( angle );
        if( a >= 360 )
            a = a % 360;
        int sign = ( a >= 180 ) ? -1 : 1;
        if( a >= 180 )
            a = a % 180;
        int value = sintable[( a > 90 ) ? a - 90 : 90 - a];
        return ( sign * ( ( a <= 90 ) ? value : -value ) );
    }

    /**
     * Fast square root calculation.
     * 
     * @param x
     *            The radicand.
     * @return The integer square root.
     */
    public static final int isqrt(int x)
    {
        int root = 0, plus;
        // A bit-by-bit root starting at 4^10, so results are exact for x below 4194304 and never
        // exceed 2047. isqrt(50) is 7, and a negative x returns 0.
        for (int i = 1 << 20; i != 0; i >>= 2)
        {
            plus = root + i;
            root >>= 1;
            if( plus <= x )
            {
                x -= plus;
                root += i;
            }
        }
        return root;
    }
}
