/*
 * Persists one AccountInfo in an MIDP record store and reads it back into the same working object.
 * getInstance creates the single instance and, while the shared store is unopened, opens or
 * creates the named store and calls load; a failed open leaves store null so a later getInstance
 * retries. load either seeds an empty store with the current data or reads the newest record into
 * data, and sets recordId; save writes data over that record. Both do nothing while the store is
 * closed.
 */
package ixvobex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps account data in a record store.
 */
public final class SaveManager {

  /**
   * Singleton instance.
   */
  private static SaveManager instance;

  /**
   * The underlying record store.
   */
  private static RecordStore store = null;

  /**
   * Record store id
   */
  private int recordId;

  /**
   * Working copy of account data.
   */
  private AccountInfo data;

  /**
   * Private constructor to ensure singleton.
   */
  private SaveManager() {
    data = new AccountInfo();
  }

  /**
   * Return working data copy.
   *
   */
  public final AccountInfo getData() {
    return data;
  }

  /**
   * Get the current instance, opening the record store if needed.
   *
   */
  public static SaveManager getInstance(String recordName) {
    if (instance == null) {
      instance = new SaveManager();
    }
    if (store == null) {
      try {
        // The name only matters on the first successful open; later calls reuse the static store
        // whatever name they pass.
        store = RecordStore.openRecordStore(recordName, true);
        instance.load();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return instance;
  }

  /**
   * Save to record store.
   */
  public final void save() {
    if (store != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      data.write(dos);
      byte[] bytes = baos.toByteArray();
      try {
        // Overwrites the record chosen by load; recordId is assigned nowhere else.
        store.setRecord(recordId, bytes, 0, bytes.length);
      } catch (RecordStoreException e) {
        e.printStackTrace();
        System.out.println("save failed.");
      }
    }
  }

  /**
   * Load from record store.
   *
   * @return 1 if data was read, 0 otherwise
   */
  public final int load() {
    int result = 0;
    if (store != null) {
      try {
        int numRecords = store.getNumRecords();

        byte[] tmpByte;
        if (numRecords == 0) {
          // empty store: write the defaults as the first record
          ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
          DataOutputStream dos1 = new DataOutputStream(baos1);
          data.write(dos1);
          tmpByte = baos1.toByteArray();
          // Keeps the new record's id so save overwrites it, and returns 0 because nothing stored
          // was read.
          recordId = store.addRecord(tmpByte, 0, tmpByte.length);
          return result;
        }
        recordId = store.getNextRecordID();
        if (recordId <= 0)
          return 0;
        // Reads the record just below the next id, e.g. next id 4 reads record 3.
        recordId -= 1;
        if ((tmpByte = store.getRecord(recordId)) == null)
          return 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(tmpByte);
        DataInputStream dis = new DataInputStream(bais);

        AccountInfo ai = data;
        DataInputStream s = dis;
        try {
          // Reads must keep the exact order and types that data.write produces, because the fields
          // are positional with no tags.
          ai.playTime = s.readLong();
          ai.lastServerId = s.readInt();
          ai.muted = s.readBoolean();
          ai.accountName = s.readUTF();
          ai.password = s.readUTF();
          ai.lastServerName = s.readUTF();
          ai.savePassword = s.readBoolean();

          ai.options.load(s);

          ai.score = s.readInt();
          ai.selectedRoleId = s.readInt();
          ai.checkpoint = s.readInt();
          ai.tutorialDone = s.readBoolean();
          ai.flagA = s.readByte();
          ai.flagB = s.readByte();
          ai.flagC = s.readByte();
          ai.flagD = s.readByte();
          ai.options.startStage = s.readInt();
          ai.options.radarFrequency = s.readInt();
          ai.options.speed = s.readShort();
          ai.options.power = s.readShort();
          ai.options.bombs = s.readShort();
          ai.options.networkMode = s.readByte();
          ai.options.frameRate = s.readByte();
          ai.options.lives = s.readShort();
          ai.options.nameVisible = s.readBoolean();
        } catch (IOException e2) {
          e2.printStackTrace();
          System.out.println("read error!");
        }

        // Also reached after a read error above, so fields read before the failure keep their new
        // values and 1 is still returned.
        result = 1;

      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("load failed.");
      }
    }
    return result;
  }

}
