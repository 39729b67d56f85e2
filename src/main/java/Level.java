/**
 * Holds a layer count byte and a SaveData array, initially null.
 */
public class Level {
  public byte layerCount = 0;
  public SaveData[] sections = null;
}
