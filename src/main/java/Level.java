/**
 * Holds a difficulty byte and a SaveData array, initially null.
 */
public class Level {
  public byte difficulty = 0;
  public SaveData[] sections = null;
}
