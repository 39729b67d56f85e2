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

public class SaveManager {
    public RecordStore rs = null;
    public String err = "";
    public GameModel game = null;
    
    public SaveManager(GameModel game) {
        this.game = game;
    }

    /**
     * Opens only when rs is null; unlike openStoreOrLog it never reopens over a handle that is
     * already set.
     */
    public void openStore() {
        try {
            if (rs == null) {
                rs = RecordStore.openRecordStore("H486837", true);
            }
        } catch (Exception e) {
            System.out.println("Error in init rms " + e);
        }
    }

    private void openStoreOrLog() {
        try {
            rs = RecordStore.openRecordStore("H486837", true);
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
            rs.closeRecordStore();
            rs = null;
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
     * The record layout is fixed: five ints, then two ints per pair, then bytesA, bytesB, bytesC,
     * bytesD, extraBytes byte by byte, then one flag byte. loadState reads the same order with no
     * length or version field, so any change here must be mirrored there and makes older records
     * unreadable.
     */
    private void saveState() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(game.world.stage);
            dos.writeInt(game.world.player.health);
            dos.writeInt(game.world.player.x);
            dos.writeInt(game.world.player.counterA);
            dos.writeInt(game.world.player.counterB);

            for (int i = 0; i < game.world.player.pairs.length; i++) {
                dos.writeInt(game.world.player.pairs[i].first);
                dos.writeInt(game.world.player.pairs[i].second);
            }
            for (int i = 0; i < game.world.player.bytesA.length; i++) {
                dos.writeByte(game.world.player.bytesA[i]);
            }
            for (int i = 0; i < game.world.player.bytesB.length; i++) {
                dos.writeByte(game.world.player.bytesB[i]);
            }
            for (int i = 0; i < game.world.player.bytesC.length; i++) {
                dos.writeByte(game.world.player.bytesC[i]);
            }
            for (int i = 0; i < game.world.player.bytesD.length; i++) {
                dos.writeByte(game.world.player.bytesD[i]);
            } for (int i = 0; i < game.world.extraBytes.length; i++) {
                dos.writeByte(game.world.extraBytes[i]);
            }
            dos.writeByte(game.world.player.flag);

            // The bytes are taken before dos.close(); a DataOutputStream over a
            // ByteArrayOutputStream writes straight through, so nothing is lost by closing
            // afterwards.
            byte[] data = baos.toByteArray();
            dos.close();
            System.out.println("L=" + game.world.stage);
            // Each stage saves into the record whose ID equals the stage number, and stage 11
            // shares record 1; other stage values are silently not saved.
            switch (game.world.stage) {
                case 1: {
                    // A record is added only when the next free ID is exactly this one, so records
                    // must be created in order 1, 2, 3, and so on. Saving stage 3 into an empty
                    // store falls to setRecord(3), which throws and is caught below, leaving only
                    // err set.
                    if (rs.getNextRecordID() == 1) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(1, data, 0, data.length);
                    }
                }
                break;
                case 2: {
                    if (rs.getNextRecordID() == 2) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(2, data, 0, data.length);
                    }
                }
                break;
                case 3: {
                    if (rs.getNextRecordID() == 3) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(3, data, 0, data.length);
                    }
                }
                break;
                case 4: {
                    if (rs.getNextRecordID() == 4) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(4, data, 0, data.length);
                    }
                }
                break;
                case 5: {
                    if (rs.getNextRecordID() == 5) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(5, data, 0, data.length);
                    }
                }
                break;
                case 6: {
                    if (rs.getNextRecordID() == 6) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(6, data, 0, data.length);
                    }
                }
                break;
                case 7: {
                    if (rs.getNextRecordID() == 7) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(7, data, 0, data.length);
                    }
                }
                break;
                case 8: {
                    if (rs.getNextRecordID() == 8) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(8, data, 0, data.length);
                    }
                }
                break;
                case 9: {
                    if (rs.getNextRecordID() == 9) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(9, data, 0, data.length);
                    }
                }
                break;
                case 11: {
                    if (rs.getNextRecordID() == 1) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(1, data, 0, data.length);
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
     * Reads the record selected by game.profile.recordId. It returns early when the store is empty
     * (next ID 1) or when recordId is 0, which is never a valid record ID.
     */
    private void loadState() {
        int recordId, showlen = 0;
        try {
            recordId = rs.getNextRecordID();
            if (recordId == 1) {
                System.out.println("t=" + recordId);
                return;
            }
            if (game.profile.recordId == 0) {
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
            dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(game.profile.recordId)));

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
                game.world.stage = dis.readInt();
                game.world.player.health = dis.readInt();
                game.world.player.x = dis.readInt();
                game.world.player.counterA = dis.readInt();
                game.world.player.counterB = dis.readInt();

                for (int i = 0; i < game.world.player.pairs.length; i++) {
                    game.world.player.pairs[i].first = dis.readInt();
                    game.world.player.pairs[i].second = dis.readInt();
                }
                for (int i = 0; i < game.world.player.bytesA.length; i++) {
                    game.world.player.bytesA[i] = dis.readByte();
                }
                for (int i = 0; i < game.world.player.bytesB.length; i++) {
                    game.world.player.bytesB[i] = dis.readByte();
                }
                System.out.println("2222");
                for (int i = 0; i < game.world.player.bytesC.length; i++) {
                    game.world.player.bytesC[i] = dis.readByte();
                }
                for (int i = 0; i < game.world.player.bytesD.length; i++) {
                    game.world.player.bytesD[i] = dis.readByte();
                }
                System.out.println("3333");
                for (int i = 0; i < game.world.extraBytes.length; i++) {
                    game.world.extraBytes[i] = dis.readByte();
                }
                System.out.println("4444");
                game.world.player.flag = dis.readByte();
                dis.close();
            }
        } catch (Exception e) {
            err = "readInfo error " + e;
            System.out.println(" readInfo error");
        }
    }

    /**
     * Opens, writes and closes the store for every save, so rs is null again afterwards.
     */
    public void saveGame() {
        openStoreOrLog();
        saveState();
        closeStore();
    }

    /**
     * The same open, read and close cycle as saveGame; the store is always closed before
     * returning.
     */
    public void loadGame() {
        openStoreOrLog();
        loadState();
        closeStore();
    }
}
