/**
 * One map header of /map.data: two ints, the Level with its layers, and the mode by status
 * (rows by cols) table size.
 */
public class Record {
  public int xPos;
  public int yPos;
  public Level target;
  public byte mode;
  public byte status;
}
