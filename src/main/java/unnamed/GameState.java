package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The saved records (1 settings, 2 campaign base, 3 custom-mode base), each kept as the single
 * record of its own MIDP record store.
 */
public class GameState {
    private static GameState instance;

    public static GameState getInstance() {
        if (instance == null)
            instance = new GameState();
        return instance;
    }

    /** True when record n is missing or empty: every caller reads it that way. */
    public boolean isRecordEmpty(int n) {
        byte[] data = readRecord(n);
        return data == null || data.length == 0;
    }

    public byte[] readRecord(int n) {
        try {
            // false: a missing store is not created; the exception is caught and null returned.
            RecordStore store = RecordStore.openRecordStore("record" + n, false);
            // Each store holds only record id 1.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void writeRecord(int n, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("record" + n, true);
            // The first record of a new store gets id 1, which readRecord reads back.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void deleteRecord(int n) throws Exception {
        // Deleting a store that does not exist throws RecordStoreNotFoundException.
        RecordStore.deleteRecordStore("record" + n);
    }
}
