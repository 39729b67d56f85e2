/**
 * The three tables QuestReader fills from /quests.
 */
public class QuestContext {
  public StatBlock flags;
  public Bitmap definitions;
  public ImageData steps;
}
