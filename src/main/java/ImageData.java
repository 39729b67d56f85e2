/**
 * Plain public holder for a width, a height, a count and raw bytes.
 */
public class ImageData
{
  public int width;
  public int height;
  public int count;
  public byte[] data;
}
