/**
 * Holds an image's width, height, depth and raw pixel bytes.
 */
public class Bitmap
{
    public Bitmap()
    {
    }

    public int width;
    public int height;
    public int depth;
    public byte[] pixels;
}
