/*
 * Holds one stored file record: its name, timestamp, kind, label, visited flag, priority and a
 * list of TextPosition entries, and turns it to and from a byte array. fromBytes must read fields
 * in exactly the order toBytes writes them, so a change to one needs the same change to the other.
 * The public addEntry caps the list at 150 entries, but fromBytes loads whatever count the data
 * holds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class is models the file storage that is saved into Persistence
 * media stores binary representation of this.
 *
 */
public final class FileRecord {

    public boolean visited = false;
    public String label = "";
    public int priority = 0;
    public String name = null;
    private long timestamp = 0L;
    /**
     * TextPosition elements in insertion order; their indexes are what removeEntry takes.
     */
    private Vector entries = new Vector();
    public byte kind = 1;

    public FileRecord() { }

    public FileRecord(String name, long timestamp, byte kind) {
        this.name = name;
        this.timestamp = timestamp;
        this.kind = kind;
    }

    /**
     * False when other is null or this name is null; names are compared with equals, so case
     * matters and a null other.name never matches.
     */
    public final boolean sameName(FileRecord other) {
        boolean same = false;
        if (other == null || this.name == null) {
            return false;
        } else {
            if (this.name.equals(other.name)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * Information is stored with binary format. UTF-8 encoded strings are
     * saved with length information, less than 65K.
     *
     * Structure:
     * --------------------------
     * String(UTF-8) File_Name
     * long File_Modified
     * byte File_Kind
     * String(UTF-8) Label
     * boolean Visited
     * int Priority
     * int Entry_Count
     * 0..* int, int, String(UTF-8)
     * --------------------------
     */
    public final byte[] toBytes() {
        // Any IOException, including writeUTF's error for a string over 65535 encoded bytes, makes
        // the result null instead of a partial array.
        byte[] saved = null;
        try {
            ByteArrayOutputStream save = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(save);
            outStream.writeUTF(this.name);
            outStream.writeLong(this.timestamp);
            outStream.writeByte(this.kind);
            outStream.writeUTF(this.label);
            outStream.writeBoolean(this.visited);
            outStream.writeInt(this.priority);
            int entryCount = this.entries.size();
            /* entries start with their count */
            outStream.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                TextPosition e = (TextPosition) this.entries.elementAt(i);
                outStream.writeInt(e.row);
                outStream.writeInt(e.offset);
                outStream.writeUTF(e.text);
            }
            saved = save.toByteArray();
            outStream.close();
            save.close();
        } catch (IOException ioe) {
            saved = null;
        }
        return saved;
    }

    /**
     * Reconstruct FileRecord from byte array
     */
    public static final FileRecord fromBytes(byte[] data) {
        FileRecord result = new FileRecord();
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(input);
            // Fields are read in the same order toBytes writes them; data that ends early throws
            // EOFException, and the whole result becomes null.
            result.name = stream.readUTF();
            result.timestamp = stream.readLong();
            result.kind = stream.readByte();
            result.label = stream.readUTF();
            result.visited = stream.readBoolean();
            result.priority = stream.readInt();
            int entryCount = stream.readInt();
            // Uses the private addEntry, so stored records load all their entries even past the
            // 150 cap; the three reads run left to right as row, offset and text.
            for (int i = 0; i < entryCount; i++) {
                // reconstruct
                result.addEntry(stream.readInt(), stream.readInt(), stream.readUTF());
            }
            stream.close();
            input.close();
        } catch (IOException ioe) {
            result = null;
        }
        return result;
    }

    private void addEntry(int row, int col, String txt) {
        this.entries.addElement(new TextPosition(row, col, txt));
    }

    public final synchronized void addEntry(TextPosition e) {
        int curlen = this.entries.size();
        // Entries past the 150th are dropped without notice.
        if (curlen < 150) {
            this.entries.addElement(e);
        }
    }

    public final void removeEntry(int id) {
        // Ids outside 0..size-1 are ignored.
        if (this.entries == null || id < 0 || id > this.entries.size() - 1) {
            return;
        }
        this.entries.removeElementAt(id);
    }

    public final TextPosition[] getEntries() {
        // Returns null, not an empty array, when there are no entries.
        if (this.entries.size() < 1) {
            return null;
        }
        TextPosition[] data = new TextPosition[this.entries.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (TextPosition) this.entries.elementAt(i);
        }
        return data;
    }

    public final synchronized void clear() {
        if (this.entries.size() < 1) {
            return;
        } else {
            this.entries.removeAllElements();
        }
    }
}
