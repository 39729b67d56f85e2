import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class InputHandler {
    public RecordStore recordStore = null;
    public String err = "";
    public GameCanvas game = null;
    
    public InputHandler(GameCanvas game) {
        this.game = game;
    }

    /**
     * Opens only when recordStore is null; unlike openStoreOrLog it never reopens over a handle that is
     * already set.
     */
    public void open() {
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("H486837", true);
            }
        } catch (Exception e) {
            System.out.println("Error in init rms " + e);
        }
    }

    private void openStoreOrLog() {
        try {
            recordStore = RecordStore.openRecordStore("H486837", true);
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
            System.out.println("openRms  RecordStoreFullException" + ex);
            err = "openRms  RecordStoreFullException" + ex;
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
            System.out.println("openRms  RecordStoreNotFoundException" + ex);
            err = "openRms  RecordStoreNotFoundException" + ex;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            System.out.println("openRms  RecordStoreException" + ex);
            err = "openRms  RecordStoreException" + ex;
        }
    }

    private void closeStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            recordStore = null;
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
            System.out.println("colseRms  RecordStoreNotOpenException" + ex);
            err = "colseRms  RecordStoreNotOpenException" + ex;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            System.out.println("colseRms  RecordStoreException" + ex);
            err = "colseRms  RecordStoreException" + ex;
        }
    }

    /**
     * The record layout is fixed: five ints, two ints per weapon, the upgradeLevels, weaponSlots,
     * pendingKeys, slotOrder and killCounts bytes, then bombCount. loadState reads the same order with no
     * length or version field, so any change here must be mirrored there and makes older records
     * unreadable.
     */
    private void saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(game.gameData.stageId);
            dos.writeInt(game.gameData.player.health);
            dos.writeInt(game.gameData.player.gold);
            dos.writeInt(game.gameData.player.lives);
            dos.writeInt(game.gameData.player.weaponType);

            for (int i = 0; i < game.gameData.player.weapons.length; i++) {
                dos.writeInt(game.gameData.player.weapons[i].ammo);
                dos.writeInt(game.gameData.player.weapons[i].magazine);
            }
            for (int i = 0; i < game.gameData.player.upgradeLevels.length; i++) {
                dos.writeByte(game.gameData.player.upgradeLevels[i]);
            }
            for (int i = 0; i < game.gameData.player.weaponSlots.length; i++) {
                dos.writeByte(game.gameData.player.weaponSlots[i]);
            }
            for (int i = 0; i < game.gameData.player.pendingKeys.length; i++) {
                dos.writeByte(game.gameData.player.pendingKeys[i]);
            }
            for (int i = 0; i < game.gameData.slotOrder.length; i++) {
                dos.writeByte(game.gameData.slotOrder[i]);
            } for (int i = 0; i < game.gameData.killCounts.length; i++) {
                dos.writeByte(game.gameData.killCounts[i]);
            }
            dos.writeByte(game.gameData.player.bombCount);

            // The bytes are taken before dos.close(); a DataOutputStream over a
            // ByteArrayOutputStream writes straight through, so nothing is lost by closing
            // afterwards.
            byte[] data = baos.toByteArray();
            dos.close();
            System.out.println("L=" + game.gameData.stageId);
            // Each stage saves into the record whose ID equals the stage number, and stage 11
            // shares record 1; other stage values are silently not saved.
            switch (game.gameData.stageId) {
                case 1: {
                    // A record is added only when the next free ID is exactly this one, so records
                    // must be created in order 1, 2, 3, and so on. Saving stage 3 into an empty
                    // store falls to setRecord(3), which throws and is caught below, leaving only
                    // err set.
                    if (recordStore.getNextRecordID() == 1) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(1, data, 0, data.length);
                    }
                }
                break;
                case 2: {
                    if (recordStore.getNextRecordID() == 2) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(2, data, 0, data.length);
                    }
                }
                break;
                case 3: {
                    if (recordStore.getNextRecordID() == 3) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(3, data, 0, data.length);
                    }
                }
                break;
                case 4: {
                    if (recordStore.getNextRecordID() == 4) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(4, data, 0, data.length);
                    }
                }
                break;
                case 5: {
                    if (recordStore.getNextRecordID() == 5) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(5, data, 0, data.length);
                    }
                }
                break;
                case 6: {
                    if (recordStore.getNextRecordID() == 6) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(6, data, 0, data.length);
                    }
                }
                break;
                case 7: {
                    if (recordStore.getNextRecordID() == 7) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(7, data, 0, data.length);
                    }
                }
                break;
                case 8: {
                    if (recordStore.getNextRecordID() == 8) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(8, data, 0, data.length);
                    }
                }
                break;
                case 9: {
                    if (recordStore.getNextRecordID() == 9) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(9, data, 0, data.length);
                    }
                }
                break;
                case 11: {
                    if (recordStore.getNextRecordID() == 1) {
                        recordStore.addRecord(data, 0, data.length);
                    } else {
                        recordStore.setRecord(1, data, 0, data.length);
                    }
                }
                break;
            }

        } catch (Exception e) {
            err = "saveInfo error " + e;
            System.out.println(" saveInfo error");
        }
    }

    /**
     * Reads the record selected by game.m_MenuScrn.selectedPage. It returns early when the store is empty
     * (next ID 1) or when recordId is 0, which is never a valid record ID.
     */
    private void loadState() {
        int recordId;
        try {
            if (recordStore == null) { // the open failed, so there is nothing to read
                return;
            }
            recordId = recordStore.getNextRecordID();
            if (recordId == 1) {
                System.out.println("t=" + recordId);
                return;
            }
            if (game.m_MenuScrn.selectedPage == 0) {
                return;
            }
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
            System.out.println("readRms  RecordStoreNotOpenException" + ex);
            err = "readRms  RecordStoreNotOpenException" + ex;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            System.out.println("readRms  RecordStoreException" + ex);
            err = "readRms  RecordStoreException" + ex;
        }
        // If getRecord failed, dis stays null and the first readInt below throws a
        // NullPointerException, which the final catch turns into err.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(game.m_MenuScrn.selectedPage)));

        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
            System.out.println("tempReadRms  RecordStoreNotOpenException" + ex);
            err = "tempReadRms  RecordStoreNotOpenException" + ex;
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
            System.out.println("tempReadRms  InvalidRecordIDException" + ex);
            err = "tempReadRms  InvalidRecordIDException" + ex;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            System.out.println("tempReadRms  RecordStoreException" + ex);
            err = "tempReadRms  RecordStoreException" + ex;
        }
        // Fields are overwritten one at a time, so a short or truncated record leaves the model
        // partly loaded with the values read before the failure.
        try {
            {
                //游戏关卡
                game.gameData.stageId = dis.readInt();
                game.gameData.player.health = dis.readInt();
                game.gameData.player.gold = dis.readInt();
                game.gameData.player.lives = dis.readInt();
                game.gameData.player.weaponType = dis.readInt();

                for (int i = 0; i < game.gameData.player.weapons.length; i++) {
                    game.gameData.player.weapons[i].ammo = dis.readInt();
                    game.gameData.player.weapons[i].magazine = dis.readInt();
                }
                for (int i = 0; i < game.gameData.player.upgradeLevels.length; i++) {
                    game.gameData.player.upgradeLevels[i] = dis.readByte();
                }
                for (int i = 0; i < game.gameData.player.weaponSlots.length; i++) {
                    game.gameData.player.weaponSlots[i] = dis.readByte();
                }
                System.out.println("2222");
                for (int i = 0; i < game.gameData.player.pendingKeys.length; i++) {
                    game.gameData.player.pendingKeys[i] = dis.readByte();
                }
                for (int i = 0; i < game.gameData.slotOrder.length; i++) {
                    game.gameData.slotOrder[i] = dis.readByte();
                }
                System.out.println("3333");
                for (int i = 0; i < game.gameData.killCounts.length; i++) {
                    game.gameData.killCounts[i] = dis.readByte();
                }
                System.out.println("4444");
                game.gameData.player.bombCount = dis.readByte();
                dis.close();
            }
        } catch (Exception e) {
            err = "readInfo error " + e;
            System.out.println(" readInfo error");
        }
    }

    /**
     * Opens, writes and closes the store for every save, so recordStore is null again afterwards.
     */
    public void save() {
        openStoreOrLog();
        saveState();
        closeStore();
    }

    /**
     * Like save(), but reads the record instead of writing it; the store is always closed before
     * returning.
     */
    public void load() {
        openStoreOrLog();
        loadState();
        closeStore();
    }
}
