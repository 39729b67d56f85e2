/*
 * Persists purchase flags and per-entry game values in one record of a MIDP record store, always
 * using record ID 1. The public save and load methods each open the store, run saveState or
 * loadState, and then close it, so callers never hold a handle themselves. saveState writes fields
 * with a DataOutputStream and loadState reads them back in the same order, so the two must change
 * together. Failures are caught, printed and kept in lastError rather than thrown.
 */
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

public class SaveStore {

    /**
     * Open handle, or null when no store is open; closeStore resets it only when closing succeeds.
     */
    public RecordStore store = null;
    /**
     * Message of the most recent caught failure; it starts empty and nothing here clears it after
     * a later success.
     */
    public String lastError = "";
    public GameCanvas game = null;

    public SaveStore(GameCanvas game) {
        this.game = game;
    }

    /**
     * Opens only when no handle is held, so repeated calls reuse the open store; any failure is
     * only printed, not recorded in lastError.
     */
    public void openIfNeeded() {
        try {
            if (this.store == null) {
                this.store = RecordStore.openRecordStore("SMS486837", true);
            }
        } catch (Exception e) {
            System.out.println("Error in init rms " + e);
        }

    }

    private void openStore() {
        try {
            // The true argument creates the store on first use, so a missing store is made instead
            // of being reported as not found.
            this.store = RecordStore.openRecordStore("SMS486837", true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            System.out.println("openRms  RecordStoreFullException" + e);
            this.lastError = "openRms  RecordStoreFullException" + e;
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
            System.out.println("openRms  RecordStoreNotFoundException" + e);
            this.lastError = "openRms  RecordStoreNotFoundException" + e;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("openRms  RecordStoreException" + e);
            this.lastError = "openRms  RecordStoreException" + e;
        }

    }

    private void closeStore() {
        try {
            this.store.closeRecordStore();
            // Cleared only after a successful close, so a failing close leaves the old handle in
            // place.
            this.store = null;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            System.out.println("colseRms  RecordStoreNotOpenException" + e);
            this.lastError = "colseRms  RecordStoreNotOpenException" + e;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("colseRms  RecordStoreException" + e);
            this.lastError = "colseRms  RecordStoreException" + e;
        }

    }

    // When flagsOnly is set, only the purchase flags are written
    private void saveState(boolean flagsOnly) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        // Record layout: one byte for purchased, three bytes for purchasedItems, then ammo and
        // magazine of each weapon as 4-byte ints, then the bomb count; with 4 weapons a full record
        // is 1+3+32+1 = 37 bytes and a flags-only record is 4 bytes.
        try{
            out.writeBoolean(M_Midlet.purchased);

            for (int i = 0; i < 3; i++) {
                out.writeBoolean(M_Midlet.purchasedItems[i]);
            }

            if(!flagsOnly){
                // The entry count comes from the live array, so it must match the count at load
                // time for the ints to line up.
                for (int i = 0; i < this.game.gameData.player.weapons.length; i++) {
                    out.writeInt(this.game.gameData.player.weapons[i].ammo);
                    out.writeInt(this.game.gameData.player.weapons[i].magazine);
                }

                out.writeByte(this.game.gameData.player.bombCount);
            }

            byte[] data = buffer.toByteArray();
            out.close();
            System.out.println("L=" + this.game.gameData.stageId);
            // A next ID of 1 means no record was ever added, so addRecord creates record 1;
            // otherwise record 1 is overwritten in place.
            if (this.store.getNextRecordID() == 1) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            this.lastError = "saveInfo error " + e;
            System.out.println(" saveInfo error");
        }

    }

    // When flagsOnly is set, only the purchase flags are read
    private void loadState(boolean flagsOnly) {
        System.out.println("111111111111111");

        int t = 0;

        try {
            t = this.store.getNextRecordID();
            System.out.println("t====" + t);
            // With no record yet, the in-memory flags and values are left unchanged.
            if (t == 1) {
                // nothing has been saved yet
                System.out.println("t=" + t);
                return;
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            System.out.println("readRms  RecordStoreNotOpenException" + e);
            this.lastError = "readRms  RecordStoreNotOpenException" + e;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("readRms  RecordStoreException" + e);
            this.lastError = "readRms  RecordStoreException" + e;
        }

        DataInputStream in = null;
        System.out.println("222222");

        try {
            in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            System.out.println("tempReadRms  RecordStoreNotOpenException" + e);
            this.lastError = "tempReadRms  RecordStoreNotOpenException" + e;
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
            System.out.println("tempReadRms  InvalidRecordIDException" + e);
            this.lastError = "tempReadRms  InvalidRecordIDException" + e;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            System.out.println("tempReadRms  RecordStoreException" + e);
            this.lastError = "tempReadRms  RecordStoreException" + e;
        }

        try {
            System.out.println("333333333333333");
            // Fields are read in exactly the order saveState writes them; any mismatch shifts
            // every later value.
            M_Midlet.purchased = in.readBoolean();

            for (int i = 0; i < 3; i++) {
                M_Midlet.purchasedItems[i] = in.readBoolean();
            }

            System.out.println("isBuyGameSuccessful==" + M_Midlet.purchased);
            // With flagsOnly, reading stops after the flags and the entry values and extra byte
            // keep their in-memory values.
            if(!flagsOnly){
                for (int i = 0; i < this.game.gameData.player.weapons.length; i++) {
                    this.game.gameData.player.weapons[i].ammo = in.readInt();
                    this.game.gameData.player.weapons[i].magazine = in.readInt();
                }

                this.game.gameData.player.bombCount = in.readByte();
            }

            in.close();
        } catch (Exception e) {
            // Any read failure, such as a record shorter than the layout expects, stops reading;
            // fields already assigned keep their new values.
            this.lastError = "readInfo error " + e;
            System.out.println(" readInfo error");
        }
    }

    /**
     * Opens, writes and closes in one call, so no handle stays open between saves when closing
     * succeeds.
     */
    public void save(boolean flagsOnly) {
        this.openStore();
        this.saveState(flagsOnly);
        this.closeStore();
    }

    /**
     * Pass the same flagsOnly choice that was used when record 1 was written, so the read matches
     * its layout.
     */
    public void load(boolean flagsOnly) {
        this.openStore();
        this.loadState(flagsOnly);
        this.closeStore();
    }
}
