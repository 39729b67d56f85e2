/**
 * Plain record of a spawn's short position, byte kind and delay.
 */
public class Spawn {
  public short posX;
  public short posY;
  public byte kind;
  public int delay;
}
