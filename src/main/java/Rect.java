/**
 * Mutable holder of four short fields: left, top, width, height.
 */
public class Rect {
  public short left;
  public short top;
  public short width;
  public short height;
}
