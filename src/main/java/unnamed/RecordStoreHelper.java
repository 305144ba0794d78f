/*
 * Wraps one MIDP record store by name, turning RMS exceptions into return values: open creates the
 * store if it is missing and must succeed before the other instance calls, which then report
 * failure as false, null or -1. deleteStore works on any store by name and ignores its errors.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHelper {

    private RecordStore store;
    private String name;
    private boolean opened;

    public RecordStoreHelper(String name) {
        this.name = name;
    }

    public final boolean open() {
        // Set first and cleared only when opening throws, so it reports whether this call
        // succeeded.
        this.opened = true;
        try {
            this.store = RecordStore.openRecordStore(this.name, true);
        } catch (RecordStoreException e) {
            this.opened = false;
        }
        return this.opened;
    }

    public final int getRecordCount() {
        // -1 means never opened, or a store that throws RecordStoreNotOpenException, as it does
        // after close().
        int count = -1;
        if (this.opened) {
            try {
                count = this.store.getNumRecords();
            } catch (RecordStoreNotOpenException e) {
                count = -1;
            }
        }
        return count;
    }

    public final boolean addRecord(byte[] data) {
        boolean added = true;
        if (data == null) {
            return false;
        }
        try {
            this.store.addRecord(data, 0, data.length);
        } catch (RecordStoreNotOpenException e) {
            added = false;
        } catch (RecordStoreException e) {
            added = false;
        }
        return added;
    }

    public final byte[] getRecord(int id) {
        byte[] record = null;
        try {
            record = this.store.getRecord(id);
        } catch (InvalidRecordIDException e) {
            record = null;
        } catch (RecordStoreNotOpenException e) {
            record = null;
        } catch (RecordStoreException e) {
            record = null;
        }
        return record;
    }

    public final void close() {
        try {
            this.store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
        }
    }
}
