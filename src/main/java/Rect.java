/**
 * Mutable holder of four short fields: left, top, right, bottom.
 */
public class Rect {
  public short left;
  public short top;
  public short right;
  public short bottom;
}
