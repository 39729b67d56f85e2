/**
 * One map header of /map.data: two ints, the Level with its layers, and the rows by cols
 * table size.
 */
public class Record {
  public int xPos;
  public int yPos;
  public Level target;
  public byte rows;
  public byte cols;
}
