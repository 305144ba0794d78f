package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The text UMD reader (UMD type 1). TextPageViewer shows and pages the book as UTF-16LE text (mode 2)
 * and reads its bytes from this class, which inflates the UMD's zlib chunks (32 KB of text each) one
 * at a time as they are read, so a large book is never held in memory whole.
 */
public final class UmdTextViewer extends TextPageViewer implements ByteSource {
    // file offsets of the '$' blocks that hold the text's chunks, in text order
    private int[] chunks;
    /**
     * The text's length in bytes, from tag 11, capped at what the found chunks can hold.
     */
    private int size;
    private int position;
    /**
     * The chunk number that chunk holds. Chunk k covers text bytes k << 15 to (k << 15) + 32767.
     */
    private int chunkIndex;
    private byte[] chunk;

    // TextPageViewer's constructor opens the book, reading it through openText below.
    public UmdTextViewer(FileList fileList, String path, byte mode) {
        // The mode argument is not used; this reader always uses mode 2.
        super(fileList, path, (byte) 2);
        titleIcon = FileManager.umdIcon;
    }

    // The constructor has opened the book.
    public void load() {
    }

    public ByteSource openText(String fileName) {
        file = new FileFacade(fileName);
        Vector list = new Vector();
        try {
            // After the 4-byte signature come '#' tags (id: 2 bytes, flag, length counting the 5
            // header bytes, payload) and '$' blocks (id: 4 bytes, length: 4 bytes counting the 9
            // header bytes, payload), little-endian. Tag 11 holds the text length. The '$' blocks
            // after tags 0x84, 0x0A and 0xF1 that start with a zlib header are the text's chunks.
            file.readBytes(4);
            // tag keeps the last '#' tag, so each '$' block is judged by the tag before it.
            for (int pos = 4, tag = 0, length; pos < file.getSize(); pos += length) {
                byte[] b = file.readBytes(5);
                if (b[0] == '#') {
                    tag = b[1] & 0xff | (b[2] & 0xff) << 8;
                    length = b[4] & 0xff;
                    b = file.readBytes(length - 5);
                    if (tag == 11) {
                        size = littleEndian(b, 0);
                    }
                } else if (b[0] == '$') {
                    length = littleEndian(file.readBytes(4), 0);
                    b = file.readBytes(length - 9);
                    // A zlib header has method 8 in the low nibble, and its first two bytes are a
                    // multiple of 31. For example, 0x78 0x9C is 30876 = 31 * 996.
                    if ((tag == 0x84 || tag == 0x0a || tag == 0xf1) && (b[0] & 0x0f) == 8 && ((b[0] & 0xff) << 8 | b[1] & 0xff) % 31 == 0) {
                        list.addElement(new Integer(pos));
                    }
                } else {
                    // A byte that is neither '#' nor '$' ends the scan.
                    break;
                }
            }
        } catch (Exception e) {
            // a damaged UMD keeps the chunks found so far
        }
        chunks = new int[list.size()];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = ((Integer) list.elementAt(i)).intValue();
        }
        // For example, 3 chunks hold at most 98304 bytes, so a larger tag 11 value is cut down to
        // that.
        size = Math.min(size, chunks.length << 15);
        showContent = size > 0;
        caption = Localizer.translate("open file error!");
        return this;
    }

    private static int littleEndian(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    // Inflates chunk k of the text; a chunk that fails to inflate reads as zeros.
    private void inflate(int k) {
        chunkIndex = k;
        // Only the last chunk is shorter. A size of 70000 leaves chunk 2 with 70000 - 65536 = 4464
        // bytes.
        chunk = new byte[Math.min(32768, size - (k << 15))];
        try {
            file.seek(chunks[k]);
            // The block's length is at header bytes 5-8, and the compressed data follows the 9
            // header bytes.
            byte[] z = file.readBytes(littleEndian(file.readBytes(9), 5) - 9);
            Inflater inflater = new Inflater();
            inflater.setInput(z, 0, z.length);
            inflater.inflate(chunk, 0, chunk.length);
        } catch (Exception e) {
        }
        // U+2029 (paragraph separator) becomes a newline
        for (int i = 0; i < chunk.length - 1; i += 2) {
            if (chunk[i] == 0x29 && chunk[i + 1] == 0x20) {
                chunk[i] = 10;
                chunk[i + 1] = 0;
            }
        }
    }

    public byte[] readBytes(int count) {
        // Reading is capped at size, so a read at or past the end gives an empty array.
        byte[] b = new byte[Math.max(0, Math.min(count, size - position))];
        for (int n = 0, k; n < b.length; n += k, position += k) {
            // A chunk is inflated only when position enters a different chunk, so sequential reads
            // inflate each chunk once.
            if (chunk == null || position >> 15 != chunkIndex) {
                inflate(position >> 15);
            }
            // Copies at most to the end of the current chunk. The loop then moves on to the next
            // chunk.
            k = Math.min(b.length - n, chunk.length - (position & 0x7fff));
            System.arraycopy(chunk, position & 0x7fff, b, n, k);
        }
        return b;
    }

    public void skipBytes(int count) {
        // Only moves the position; the next read inflates whatever chunk is needed.
        position += count;
    }

    public void seek(int pos) {
        position = pos;
    }

    public long getSize() {
        return size;
    }

    public int getPosition() {
        return position;
    }

    public void close() {
        file.close();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return false;
    }

    public String getPath() {
        return file.getPath();
    }

    public long getAvailableSize() {
        return file.getAvailableSize();
    }

    public OutputStream openOutputStream() {
        return null;
    }

    public DataInputStream openDataInput() {
        return null;
    }

    public Enumeration list(String[] extensions, byte orderBy, boolean includeHidden) {
        return null;
    }

    public boolean create() {
        return false;
    }
}
