/*
 * The story engine. startQuest reads /quests through QuestReader: definitions holds one 5-byte
 * trigger row per quest id {stage, kind, a, b, c} (stage -1: no trigger), steps holds 6-byte
 * action rows {questId, op, p1, p2, p3, p4} run in file order. The game reports events through
 * checkQuest(stage, a, b, c, kind); the first waiting quest whose row matches starts, sets active,
 * and GameScreen then calls advanceQuest once per play frame, which runs one action per call until
 * the quest has none left and is done. Ops: 1 message p1, 2 load stage p1 at marker p2, 3 ending
 * p1, 4 player walks to row p1, col p2, 5 clear the player's tile state, 6 item p1 where the last
 * monster reported by kind 6 died. A message or a stage load leaves play, so the next action waits
 * until play resumes.
 */
public class QuestManager {

    public static final byte WAITING = 0;
    public static final byte RUNNING = 1;
    public static final byte DONE = 2;
    /** Room for every quest id the game code names, even with a shorter table. */
    static final int MIN_QUESTS = 64;

    public GameCanvas game = null;
    public QuestContext context = null;
    /** Trigger rows, 5 bytes per quest id. */
    public byte[] triggers = null;
    public byte[] states = null;
    public int questCount = 0;
    /** A quest script is running; play stands still while it does. */
    public boolean active = false;
    /** Tile probes start no quest while set. */
    public boolean busy = false;
    public int questId = -1;
    /** Next steps row to look at for the running quest. */
    public int step = 0;

    public QuestManager(GameCanvas game) {
        this.game = game;
    }

    public void startQuest() {
        load(new QuestReader().loadQuests());
    }

    /** Takes the tables and sets every quest waiting. */
    void load(QuestContext quests) {
        context = quests;
        int defined = context.definitions.width;
        questCount = defined > MIN_QUESTS ? defined : MIN_QUESTS;
        triggers = new byte[questCount * 5];
        for (int i = 0; i < triggers.length; i += 5)
            triggers[i] = -1;
        System.arraycopy(context.definitions.pixels, 0, triggers, 0, defined * 5);
        states = new byte[questCount];
        active = false;
        busy = false;
        questId = -1;
        step = 0;
    }

    public void release() {
        context = null;
        triggers = null;
        states = null;
        active = false;
        busy = false;
    }

    /**
     * Kinds: 0 tile probed ahead (a = marker), 1 item or zone (a, b), 2 marker under the player,
     * 6 monster type a died: a, b, c must equal the row's. 4: the row's three quest ids, as passed
     * when active (else -1). 5: monster type a with b kills reaches the row's count b.
     */
    public boolean checkQuest(int stage, int a, int b, int c, int kind) {
        if (active)
            return false;
        for (int q = 0; q < questCount; q++) {
            int at = q * 5;
            if (states[q] != WAITING || triggers[at] != stage || triggers[at + 1] != kind)
                continue;
            boolean hit;
            if (kind == 5)
                hit = triggers[at + 2] == a && b >= triggers[at + 3];
            else
                hit = triggers[at + 2] == a && triggers[at + 3] == b && triggers[at + 4] == c;
            if (hit) {
                states[q] = RUNNING;
                questId = q;
                step = 0;
                active = true;
                busy = true;
                return true;
            }
        }
        return false;
    }

    /** Runs the next action of quest id, or finishes it when none is left. */
    public void advanceQuest(int id) {
        byte[] data = context.steps.data;
        int rows = context.steps.width;
        while (step < rows && data[step * 6] != id)
            step++;
        if (step >= rows) {
            states[id] = DONE;
            active = false;
            busy = false;
            return;
        }
        int at = step * 6;
        step++;
        runStep(data[at + 1], data[at + 2], data[at + 3]);
    }

    void runStep(int op, int p1, int p2) {
        GameScreen screen = game.gameData;
        switch (op) {
            case 1:
                screen.showMessage(p1);
                screen.gotoMessage();
                break;
            case 2:
                screen.stageId = p1;
                GameScreen.startMarker = p2;
                screen.gotoGameLoad();
                break;
            case 3:
                screen.endingStart((byte) p1);
                break;
            case 4:
                screen.player.walkTo(p1, p2);
                break;
            case 5:
                screen.player.clearTileState();
                break;
            case 6:
                ItemObject item = new ItemObject(game);
                item.createSprite();
                item.setItemId((short) p1);
                item.setPosition(screen.deathX, screen.deathY);
                screen.addItem(item);
                break;
            default:
                break;
        }
    }

    /** Started (running or done). */
    public boolean isActive(int id) {
        return id >= 0 && id < questCount && states[id] != WAITING;
    }

    public boolean isQuestDone(int id) {
        return id >= 0 && id < questCount && states[id] == DONE;
    }

    public void setQuestState(int id, byte state) {
        states[id] = state;
    }

    /** Closes quest id without running it if it is in the given state. */
    public void clearQuestState(int id, byte state) {
        if (states[id] == state)
            states[id] = DONE;
    }

    /** Rewrites the trigger row of quest id and opens or closes it. */
    public void setQuestRange(int id, int kind, byte stage, byte a, byte b, byte c, boolean open) {
        int at = id * 5;
        triggers[at] = stage;
        triggers[at + 1] = (byte) kind;
        triggers[at + 2] = a;
        triggers[at + 3] = b;
        triggers[at + 4] = c;
        states[id] = open ? WAITING : DONE;
    }
}
