/*
 * Loads the bundled /quests resource into a new QuestContext: nine header ints fix the sizes of
 * three tables, which readStepData, readTriggerData and readRouteData then fill from the same
 * stream. The three read methods must run after the header and in this order, because each one
 * consumes the bytes right after the previous table. Any IOException is printed and the partly
 * filled context is still returned.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class QuestReader {
  public QuestContext loadQuests() {
    DataInputStream readStream = new DataInputStream(getClass().getResourceAsStream("/quests"));

    QuestContext quest = new QuestContext();

    try {
      quest.flags = new StatBlock();
      quest.definitions = new Bitmap();
      quest.steps = new ImageData();
      // The nine header ints are read in this exact interleaved order; moving any of these reads
      // would shift every later field and every table.
      quest.flags.kind = readStream.readInt();
      quest.definitions.width = readStream.readInt();
      quest.steps.width = readStream.readInt();
      quest.flags.amount = readStream.readInt();
      quest.flags.cost = readStream.readInt();
      // Five entries per row: with kind 3 this allocates 15 shorts, and row 2 occupies indices 10
      // to 14.
      quest.flags.levels = new short[quest.flags.kind * 5];
      quest.definitions.height = readStream.readInt();
      quest.definitions.depth = readStream.readInt();
      quest.definitions.pixels = new byte[quest.definitions.width * 5];
      quest.steps.height = readStream.readInt();
      quest.steps.count = readStream.readInt();
      quest.steps.data = new byte[quest.steps.width * 6];

      readStepData(quest, readStream);
      readTriggerData(quest, readStream);
      readRouteData(quest, readStream);
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      try {
        readStream.close();
      } catch (IOException ex) {
      }
    }
    return quest;
  }

  public void readStepData(QuestContext quest, DataInputStream readStream) {
    try {
      for (int row = 0; row < quest.flags.kind; row++) {
        // read() yields 0 to 255 per byte, or -1 once the stream is exhausted, so a short file
        // leaves -1 entries instead of throwing.
        quest.flags.levels[row * 5] = (short) readStream.read();
        quest.flags.levels[row * 5 + 1] = (short) readStream.read();
        quest.flags.levels[row * 5 + 2] = (short) readStream.read();
        quest.flags.levels[row * 5 + 3] = (short) readStream.read();
        quest.flags.levels[row * 5 + 4] = (short) readStream.read();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public void readTriggerData(QuestContext quest, DataInputStream readStream) {
    try {
      for (int column = 0; column < quest.definitions.width; column++) {
        // Casting to byte turns input values 128 to 255 into negatives, and an end-of-stream -1
        // also stays -1.
        quest.definitions.pixels[column * 5] = (byte) readStream.read();
        quest.definitions.pixels[column * 5 + 1] = (byte) readStream.read();
        quest.definitions.pixels[column * 5 + 2] = (byte) readStream.read();
        quest.definitions.pixels[column * 5 + 3] = (byte) readStream.read();
        quest.definitions.pixels[column * 5 + 4] = (byte) readStream.read();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public void readRouteData(QuestContext quest, DataInputStream readStream) {
    try {
      for (int column = 0; column < quest.steps.width; column++) {
        // Six bytes per column, so column c fills indices 6c through 6c+5.
        quest.steps.data[column * 6] = (byte) readStream.read();
        quest.steps.data[column * 6 + 1] = (byte) readStream.read();
        quest.steps.data[column * 6 + 2] = (byte) readStream.read();
        quest.steps.data[column * 6 + 3] = (byte) readStream.read();
        quest.steps.data[column * 6 + 4] = (byte) readStream.read();
        quest.steps.data[column * 6 + 5] = (byte) readStream.read();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
