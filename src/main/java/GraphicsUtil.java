/*
 * Static drawing and math helpers for a MIDP game screen with a fixed 240 by 320 drawing area.
 * Sub-image blits clip to the destination rectangle, shift the whole image under the clip, then
 * reset the clip to the full screen, so any clip a caller had set is lost. Digit drawing and the
 * transformed blit build on this. Tiled frames depend on divideCeil, and the wave effect depends
 * on cosScaled and the 8192-scaled sine table. All shared state, such as the fonts and the random
 * generator, is static.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil
{
  static ResourceTable resources = new ResourceTable();

  /**
   * System face and plain style; the sizes 8, 0 and 16 are the MIDP small, medium and large
   * constants.
   */
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

  static Random random = new Random();

  private static int savedValue = 0;
  private static int savedIndex = 0;

  public static int getFontHeight()
  {
    return smallFont.getHeight();
  }

  public static void logMessage(String s)
  {
  }

  /**
   * Returns null when the resource can't be read, after printing the name; drawImageClipped and
   * drawImageTransformed quietly skip a null image.
   */
  public static Image loadImage(String s)
  {
    Image image = null;

    s.substring(1, s.length());

    try
    {
      image = Image.createImage(s);
    }
    catch (IOException e)
    {
      System.out.println("Image Error " + s);
    }
    return image;
  }

  /**
   * Runs the garbage collector before sleeping; an interrupted sleep just returns early.
   */
  public static void pause(int millis)
  {
    System.gc();
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Both ends are inclusive: min 3 and max 5 give a span of 3, so the result is value % 3 + 3,
   * which is 3 to 5. It requires max >= min, and max = min - 1 makes the span zero and throws
   * ArithmeticException.
   */
  public static int randomInRange(int min, int max)
  {
    int value = random.nextInt();
    if (value < 0)
      value = -value;
    int result = value % (max + 1 - min) + min;
    return result;
  }

  // Draws a number digit by digit from a strip of digit images, padded with zeros to digitCount digits
  public static void drawNumberImages(Graphics graphics, int number, int digitCount, int x, int y, int digitWidth, int digitHeight, Image digitImage)
  {
    int remaining = number;
    // Counts places from most significant down, because powerOfTen(digit) is 10 to the power digit
    // - 1. For 42 with 3 digits: 42 < 100 draws frame 0 as a leading zero, 42 / 10 draws frame 4
    // and leaves 2, then 2 / 1 draws frame 2. Frame n is the strip slice that starts at n *
    // digitWidth.
    for (int digit = digitCount; digit > 0 ; digit--)
      if (remaining < powerOfTen(digit))
        drawImageClipped(graphics, x + digitWidth * (digitCount - digit), y, digitWidth, digitHeight, 0, 0, digitImage);
      else
      {
        drawImageClipped(graphics, x + digitWidth * (digitCount - digit), y, digitWidth, digitHeight, remaining / powerOfTen(digit) * digitWidth, 0, digitImage);
        // Removes the place just drawn, the same as remaining %= powerOfTen(digit).
        remaining -= remaining / powerOfTen(digit) * powerOfTen(digit);
      }
  }

  private static int[] colorTable = new int[106];
  private static int[] pixelBuffer = new int[106];

  /**
   * Color i always goes to the 1-pixel row y + i. topDown only changes the order in which the rows
   * are painted, not where they land.
   */
  public static void drawColorBars(Graphics graphics, int x, int y, boolean topDown, int width, int[] colors)
  {
    if (topDown)
      for (int i = 0; i < colors.length; i++)
      {
        graphics.setColor(colors[i]);
        graphics.fillRect(x, y + i, width, 1);
      }
    else
      for (int j = colors.length - 1; j >= 0 ; j--)
      {
        graphics.setColor(colors[j]);
        graphics.fillRect(x, y + j, width, 1);
      }
  }

  public static void drawImageClipped(Graphics graphics, int x, int y, int width, int height, int srcX, int srcY, Image image)
  {
    if ((image == null) || (graphics == null))
      return;
    // The clip limits drawing to the destination rectangle, and offsetting the image by (srcX,
    // srcY) puts that source point at (x, y). Anchor 20 is TOP | LEFT. The clip is then reset to
    // the whole 240 by 320 screen.
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 240, 320);
  }

  // Draws a region of the image flipped or rotated through the Nokia DirectGraphics API
  public static void drawImageTransformed(Graphics graphics, int x, int y, int width, int height, int srcX, int srcY, Image image, int transform)
  {
    if ((image == null) || (graphics == null))
      return;
    int clipWidth = width;
    int clipHeight = height;
    int offsetX = srcX;
    int offsetY = srcY;
    // Maps the local codes onto DirectGraphics values: 1 is FLIP_HORIZONTAL (8192), 2 is
    // FLIP_VERTICAL (16384), 3 and 4 rotate 180, 8 rotates 270 and 16 rotates 90. Any other code
    // passes through unchanged.
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    switch (transform)
    {
    case 2:
      transform = DirectGraphics.FLIP_VERTICAL;
      offsetY = image.getHeight() - srcY - height;
      break;
    case 1:
      transform = DirectGraphics.FLIP_HORIZONTAL;
      // After a horizontal flip the source region moves to the mirrored position. With an image
      // 100 wide, srcX 10 and width 20, the region that was at 10..30 now starts at 70.
      offsetX = image.getWidth() - srcX - width;
      break;
    case 3:
    case 4:
      transform = DirectGraphics.ROTATE_180;
      offsetX = image.getWidth() - srcX - width;
      offsetY = image.getHeight() - srcY - height;
      break;
    case 8:
      // Quarter turns swap the on-screen width and height, and the source offsets come from the
      // rotated image's axes.
      clipWidth = height;
      clipHeight = width;
      transform = DirectGraphics.ROTATE_270;
      offsetX = image.getHeight() - srcY - height;
      offsetY = srcX;
      break;
    case 16:
      clipWidth = height;
      clipHeight = width;
      transform = DirectGraphics.ROTATE_90;
      offsetX = srcY;
      offsetY = image.getWidth() - srcX - width;
      break;
    default:
      break;
    }

    graphics.setClip(x, y, clipWidth, clipHeight);
    // Code 0 skips DirectGraphics and draws through the plain Graphics object.
    if (transform == 0)
      graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
    else
      directGraphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT, transform);
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Returns 10 to the power exponent - 1, so 3 gives 100, and any exponent of 1 or less gives 1.
   */
  private static int powerOfTen(int exponent)
  {
    int result = 1;
    for (int j = 1; j < exponent; j++)
      result *= 10;
    return result;
  }

  /**
   * Breaks at characters, not words. '|' and '\n' force a break, and a run of breaks adds no empty
   * lines. Empty text yields an empty array.
   */
  public static String[] wrapText(String text, int maxWidth, Font font)
  {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int lineWidth = 0;

    for (int j = 0; j < text.length(); j++)
    {
      char c = text.charAt(j);
      if ((c == '|') || (c == '\n'))
      {
        if (line.length() != 0)
          lines.addElement(line.toString());
        line = new StringBuffer();
        lineWidth = 0;
      }
      else
      {
        int charWidth = font.charWidth(c);
        // The character that would overflow maxWidth starts the next line instead of ending this
        // one.
        if (maxWidth < lineWidth + charWidth)
        {
          lines.addElement(line.toString());
          line = new StringBuffer();
          lineWidth = 0;
        }
        line.append(c);
        lineWidth += charWidth;
      }
    }
    if (line.length() > 0)
      lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    for (int m = 0; m < result.length; m++)
      result[m] = ((String)lines.elementAt(m));
    return result;
  }

  /**
   * Rounds a positive quotient up, so 50 / 16 gives 4. A negative remainder is not rounded.
   */
  private static int divideCeil(int value, int divisor)
  {
    if (value % divisor > 0)
      return value / divisor + 1;
    return value / divisor;
  }

  public static void drawTileGrid(Graphics graphics, AnimPlayer tiles, int width, int height, int tileWidth, int tileHeight, int x, int y)
  {
    // Fills only the first cells - 1 columns and rows with tile 4. With width 50 and tileWidth 16
    // that is 3 columns, and drawTileFrame covers the rest with edge tiles anchored at width -
    // tileWidth.
    for (int i = 0; i < divideCeil(width, tileWidth) - 1; i++)
      for (int j = 0; j < divideCeil(height, tileHeight) - 1; j++)
        tiles.draw(graphics, x + tileWidth * i, y + tileHeight * j, 4);
  }

  // Fills the area with the centre tile, then draws the edge and corner tiles around it
  public static void drawTileFrame(Graphics graphics, AnimPlayer tiles, int width, int height, int tileWidth, int tileHeight, int x, int y)
  {
    drawTileGrid(graphics, tiles, width, height, tileWidth, tileHeight, x, y);

    // Tiles 0 to 8 form a 3 by 3 layout: 0, 1, 2 along the top, 3, 4, 5 through the middle and 6,
    // 7, 8 along the bottom. Edges go between the corners, and the last edge tile may overlap the
    // right or bottom edge when the size isn't a multiple of the tile.
    if (divideCeil(width, tileWidth) > 2)
      for (int i = 0; i < divideCeil(width, tileWidth) - 2; i++)
      {
        tiles.draw(graphics, x + tileWidth * (i + 1), y + 0, 1);
        tiles.draw(graphics, x + tileWidth * (i + 1), y + height - tileHeight, 7);
      }
    if (divideCeil(height, tileHeight) > 2)
      for (int j = 0; j < divideCeil(height, tileHeight) - 2; j++)
      {
        tiles.draw(graphics, x + 0, y + tileHeight * (j + 1), 3);
        tiles.draw(graphics, x + width - tileWidth, y + tileHeight * (j + 1), 5);
      }
    // Corners are drawn last so they cover the ends of the edge runs.
    tiles.draw(graphics, x + 0, y + 0, 0);
    tiles.draw(graphics, x + width - tileWidth, y + 0, 2);
    tiles.draw(graphics, x + 0, y + height - tileHeight, 6);
    tiles.draw(graphics, x + width - tileWidth, y + height - tileHeight, 8);
  }

  public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor, Font font)
  {
    graphics.setFont(font);
    // Eight copies offset by one pixel in every direction form the outline, and the final copy in
    // the text color sits on top. The text color is left set on the Graphics.
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);

    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x, y - 1, anchor);

    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);

    graphics.setFont(font);
  }

  // Builds a gray copy from the green channel, leaving pure white pixels untouched
  public static Image toGrayscale(Image image)
  {
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

    for (int i = 0; i < pixels.length; i++)
    {
      int red = (pixels[i] & 0xFF0000) >> 16;
      int green = (pixels[i] & 0xFF00) >> 8;
      int blue = pixels[i] & 0xFF;
      // getRGB returns ARGB, so this exact match is 0x00FFFFFF, white with zero alpha. Opaque
      // white, which is -1, goes through the conversion.
      if (pixels[i] == 16777215)
        continue;
      // The green value fills all three channels and alpha is forced to 0xFF, so every converted
      // pixel comes out opaque.
      pixels[i] = (green << 16 | green << 8 | green | 0xFF000000);
    }

    // processAlpha is true, so pixels skipped above keep their own alpha.
    return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
  }

  // Sine of 0..90 degrees scaled by 10000
  public static final int[] sineTable10000 = { 0, 174, 348, 523, 697, 871, 1045, 1218, 1391, 1564, 1736, 1908, 2079, 2249, 2419, 2588, 2756, 2923, 3090, 3255, 3420, 3583, 3746, 3907, 4067, 4226, 4383, 4539, 4694, 4848, 5000, 5150, 5299, 5446, 5591, 5735, 5877, 6018, 6156, 6293, 6427, 6560, 6691, 6819, 6946, 7071, 7193, 7313, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8386, 8480, 8571, 8660, 8746, 8829, 8910, 8987, 9063, 9135, 9205, 9271, 9335, 9396, 9455, 9510, 9563, 9612, 9659, 9702, 9743, 9781, 9816, 9848, 9876, 9902, 9925, 9945, 9961, 9975, 9986, 9993, 9998, 10000 };

  // Sine of 0..90 degrees scaled by 8192
  public static final int[] sineTable8192 = { 0, 143, 286, 429, 571, 714, 856, 998, 1140, 1282, 1423, 1563, 1703, 1843, 1982, 2120, 2258, 2395, 2531, 2667, 2802, 2936, 3069, 3201, 3332, 3462, 3591, 3719, 3846, 3972, 4096, 4219, 4341, 4462, 4581, 4699, 4815, 4930, 5043, 5155, 5266, 5374, 5482, 5587, 5691, 5793, 5893, 5991, 6088, 6183, 6275, 6366, 6455, 6542, 6627, 6710, 6791, 6870, 6947, 7022, 7094, 7165, 7233, 7299, 7363, 7424, 7484, 7541, 7595, 7648, 7698, 7746, 7791, 7834, 7875, 7913, 7949, 7982, 8013, 8041, 8068, 8091, 8112, 8131, 8147, 8161, 8172, 8181, 8187, 8191, 8192 };

  /**
   * Returns the sine multiplied by 8192. For 210: halfTurn 30, index 30 and sign -1 give -4096,
   * that is -0.5. For -30 the result 4096 is negated because sine is odd.
   */
  public static int sinScaled(int degrees)
  {
    int absDegrees = Math.abs(degrees);

    if (absDegrees >= 360)
      absDegrees %= 360;
    int halfTurn = absDegrees;

    if (halfTurn >= 180)
      halfTurn %= 180;
    int index = halfTurn;

    // Uses sin(180 - a) = sin a to fold 91..179 back into the 0..90 table.
    if (index > 90)
      index = 180 - index;
    int sign = (absDegrees >= 180) ? -1 : 1;
    int result = sign * sineTable8192[index];

    if (degrees < 0)
      result = -result;
    return result;
  }

  /**
   * Returns the cosine multiplied by 8192 using cos a = sin(90 - a). For 120: index 30 gives 4096,
   * negated because halfTurn > 90, which is -0.5. Negative angles need no sign change because
   * cosine is even.
   */
  public static int cosScaled(int degrees)
  {
    int absDegrees = Math.abs(degrees);

    if (absDegrees >= 360)
      absDegrees %= 360;
    int halfTurn = absDegrees;

    if (halfTurn >= 180)
      halfTurn %= 180;
    int index = halfTurn;

    if (index > 90)
      index = index - 90;
    else
      index = 90 - index;
    int value = sineTable8192[index];
    if (halfTurn > 90)
      value = -value;
    int sign = (absDegrees >= 180) ? -1 : 1;
    return sign * value;
  }

  // Draws the image line by line, each line shifted along a cosine wave that fades out as progress reaches total
  public static final void drawWaveImage(Graphics graphics, int progress, int total, int mode, Image image, int x, int y, int waves)
  {
    // Progress past total is clamped, so the effect ends with the full width visible and zero
    // amplitude. total must not be zero.
    int clampedProgress = progress >= total ? total : progress;
    int imageWidth = 0;
    int imageHeight = 0;
    switch (mode)
    {
    case 0:
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      break;
    case 1:
      imageHeight = image.getWidth();
      imageWidth = image.getHeight();
      break;
    case 2:
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
    }

    int halfWidth = imageWidth / 2;
    int rows = imageHeight / 1;

    // With width 80, total 20 and progress 10, 40 pixels show, amplitude is 80 * 10 / 80 = 10 and
    // the starting angle is 180.
    int visibleWidth = imageWidth * clampedProgress / total;
    int amplitude = imageWidth * (total - clampedProgress) / (total * 4);
    int angle = 360 * clampedProgress / total;
    // Spreads waves full cycles across the lines, so 2 waves over 120 lines step 6 degrees per
    // line.
    int angleStep = 360 * waves / rows;
    int offset = 0;
    // Mode 0 shifts rows sideways, mode 1 slices 1-pixel columns and shifts them down, and mode 2
    // shifts both ways. The clip is left set to the last slice.
    for (int row = 0; row < rows; row++)
    {
      // cosScaled returns values scaled by 8192, and the shift by 13 divides that back out, so
      // offset stays within plus or minus amplitude.
      offset = amplitude * cosScaled(angle) >> 13;
      switch (mode)
      {
      case 0:
        graphics.setClip(x + halfWidth - visibleWidth / 2 + offset, y + row * 1, visibleWidth, 1);
        graphics.drawImage(image, x + offset, y, Graphics.TOP | Graphics.LEFT); break;
      case 1:
        graphics.setClip(x + row * 1, y + halfWidth - visibleWidth / 2 + offset, 1, visibleWidth);
        graphics.drawImage(image, x, y + offset, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        graphics.setClip(x + halfWidth - visibleWidth / 2 + offset, y + row * 1 + offset, visibleWidth, 1);
        graphics.drawImage(image, x + offset, y + offset, Graphics.TOP | Graphics.LEFT);
      }

      angle += angleStep;
    }
  }

  // Bitwise integer square root
  public static final int integerSqrt(int value)
  {
    // The first trial bit is 2 to the 20th, so inputs below 4194304 get their exact floor root, up
    // to 2047. For 16, the bit-16 step subtracts 16 and sets root to 16, and the following
    // halvings leave 4.
    int root = 0;
    for (int bit = 1048576; bit != 0; bit >>= 2)
    {
      int trial = root + bit;
      root >>= 1;
      if (trial <= value)
      {
        value -= trial;
        root += bit;
      }
    }
    return root;
  }

  int phase = 0;
}
