/**
 * One element of an animation frame: its short position, byte kind and image region index.
 */
public class Spawn {
  public short posX;
  public short posY;
  public byte kind;
  public int region;
}
