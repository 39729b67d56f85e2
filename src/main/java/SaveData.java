/**
 * One map layer of /map.data: a flag byte and a row-major byte table.
 */
public class SaveData {
  public byte flag;
  public byte[][] table;
}
