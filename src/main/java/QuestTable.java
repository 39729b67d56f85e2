/**
 * One image-region group of /Animimage.data: count Rect entries.
 */
public class QuestTable {
  public short count;
  public Rect[] entries;
}
