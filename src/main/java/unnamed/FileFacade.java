/*
 * Routes file access through the device file API that the static initializer detects, or through a
 * shared zip extractor when the path names an entry inside a .zip file. The static block sets
 * apiLevel once when the class loads. Constructors then pick the matching ByteSource delegate
 * (FileStore, FileStream or JsrFileStream), and the static helpers switch on the same level. Reads
 * go through a read-ahead buffer held in buffer and bufferLenght, so skipBytes, seek and
 * getPosition all allow for bytes taken from the delegate but not yet handed out. Zip-backed
 * instances send reading, skipping and seeking to FileManager.zipExtractor instead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Facade class
 *
 */
public final class FileFacade implements ByteSource {

    /**
     * Set only by the read constructor for '.zip#' paths; when non-null, readBytes, skipBytes,
     * seek, getSize and exists use the archive instead of delegate.
     */
    private ZipExtractor zipArchive = null;
    /**
     * Entry found in the archive; it stays null when findEntry finds nothing, and exists() then
     * reports false.
     */
    private FileInfo zipEntry = null;

    /**
     * Read-ahead storage: the unread bytes are always the last bufferLenght bytes of this array,
     * so every copy starts at buffer.length - bufferLenght.
     */
    private byte[] buffer = new byte[0];
    /**
     * Count of bytes fetched from the delegate but not yet returned to callers; getPosition
     * subtracts it from the delegate's position.
     */
    private int bufferLenght = 0;

    private ByteSource delegate;
    /**
     * File API in use.
     * 1 - JSR75, 2 - com.motorola.io, 3 - com.motorola.io.file, -1 - none
     */
    public static byte apiLevel = 1;

    static {
        // Probes classes in order: JSR75, then com.motorola.io.file, then com.motorola.io. The
        // first that loads decides apiLevel, and -1 is left when none load.
        try {
            Class.forName("javax.microedition.io.file.FileConnection");
            System.out.println("JSR75.........");
            apiLevel = 1;
        } catch (Exception e) {
              try {
                Class.forName("com.motorola.io.file.FileConnection");
                apiLevel = 3;
            } catch (Exception e2) {
                try {
                    Class.forName("com.motorola.io.FileConnection");
                    apiLevel = 2;
                } catch (Exception e3) {
                    apiLevel = -1;
                }
            }
      }
    }

    /**
     * Creates a new instance of FileFacade for read.
     */
    public FileFacade(String filePath) {
        // A path like "dir/a.zip#inner/b.txt" is read from the entry "inner/b.txt" of
        // FileManager.zipExtractor; indexOf must be > 0, so a path starting with ".zip#" is treated
        // as a plain file.
        if (filePath.toLowerCase().indexOf(".zip#") > 0) {
            // The extractor is a single static object, so each zip-backed instance calls
            // startEntry on the same archive.
            zipArchive = FileManager.zipExtractor;
            if (zipArchive != null) {
                // The offset is found in the lowercased path but applied to filePath itself, so
                // the entry name keeps its original case; +5 steps past '.zip#'.
                String search = filePath.substring(filePath.toLowerCase().indexOf(".zip#") + 5);
                this.zipEntry = zipArchive.findEntry(search);
                zipArchive.startEntry((zipEntry));
            }
        } else {
            this.zipArchive = null;
            switch (apiLevel) {
                case 1:
                    this.delegate = new FileStore(filePath);
                    break;
                case 2:
                    this.delegate = new FileStream(filePath);
                    break;
                case 3:
                    this.delegate = new JsrFileStream(filePath);
                    break;
            }
        }
    }

    /**
     * Creates a new instance of FileFacade for read or write.
     */
    public FileFacade(String filePath, boolean createFile) {
        // This constructor never looks at the zip extractor, so a '.zip#' path is opened as an
        // ordinary file here.
        this.zipArchive = null;
        switch (apiLevel) {
            case 1:
                this.delegate = new FileStore(filePath, createFile);
                break;
            case 2:
                this.delegate = new FileStream(filePath, createFile);
                break;
            case 3:
                this.delegate = new JsrFileStream(filePath, createFile);
                break;
        }
    }

    public final OutputStream openOutputStream() {
        return this.delegate.openOutputStream();
    }

    /**
     * Returns up to length bytes, taken from the read-ahead buffer first. When the buffer is short
     * by less than 4096, a whole 4096-byte block is fetched so that later small reads come from
     * memory; a larger shortfall fetches only the missing bytes. At end of file fewer bytes, or an
     * empty array, come back.
     */
    public final byte[] readBytes(int length) {
        // Zip reads bypass the read-ahead buffer entirely.
        if (zipArchive != null) {
            try {
                return this.zipArchive.read(length);
            } catch (Exception e) {
            }
        }
        byte[] buf = null;

        if (this.bufferLenght < length) {
            /// this will read 4K from file at a time or what left
            if ((length - this.bufferLenght) < 4096) {
                buf = this.delegate.readBytes(4096);
                if (buf != null && buf.length != 0) {
                    // Joins the unread tail of the old buffer with the new block; the fresh buffer
                    // then holds only unread bytes. Example: 100 buffered and length 200 give 100
                    // + 4096 = 4196 joined, 200 returned and 3996 left.
                    byte[] joined = new byte[this.bufferLenght + buf.length];
                    System.arraycopy(this.buffer, this.buffer.length - this.bufferLenght, joined, 0, this.bufferLenght);
                    System.arraycopy(buf, 0, joined, this.bufferLenght, buf.length);
                    buffer = null;
                    this.bufferLenght = joined.length;
                    buffer = new byte[this.bufferLenght];
                    System.arraycopy(joined, 0, buffer, 0, this.bufferLenght);

                    // Near the end of the file fewer bytes than length may be there; only those
                    // are returned.
                    if (length > this.bufferLenght) length = this.bufferLenght;
                    byte[] temp = new byte[length];
                    System.arraycopy(buffer, buffer.length - this.bufferLenght, temp, 0, length);
                    this.bufferLenght = this.bufferLenght - length;
                    return temp;
                } else {
                    // The delegate gave nothing, so whatever is still buffered, possibly zero
                    // bytes, is the final result and the buffer is emptied.
                    byte[] temp = new byte[this.bufferLenght];
                    System.arraycopy(buffer, buffer.length - this.bufferLenght, temp, 0, this.bufferLenght);
                    bufferLenght = 0;
                    return temp;
                }
            } else {
                // Example: length 10000 with 100 buffered fetches exactly 9900, so nothing is read
                // ahead and the buffer ends empty.
                int left = length - this.bufferLenght;
                buf = this.delegate.readBytes(left);
                if (buf != null && buf.length != 0) {
                    byte[] joined = new byte[this.bufferLenght + buf.length];
                    System.arraycopy(this.buffer, this.buffer.length - this.bufferLenght, joined, 0, this.bufferLenght);
                    System.arraycopy(buf, 0, joined, this.bufferLenght, buf.length);
                    this.buffer = null;
                    this.bufferLenght = joined.length;
                    this.buffer = new byte[this.bufferLenght];
                    System.arraycopy(joined, 0, this.buffer, 0, this.bufferLenght);

                    if (length > this.bufferLenght) length = this.bufferLenght;
                    byte[] temp = new byte[length];
                    System.arraycopy(this.buffer, this.buffer.length - this.bufferLenght, temp, 0, length);
                    this.bufferLenght = this.bufferLenght - length;

                    return temp;
                } else {
                    byte[] temp = new byte[this.bufferLenght];
                    System.arraycopy(this.buffer, this.buffer.length - this.bufferLenght, temp, 0, this.bufferLenght);
                    this.bufferLenght = 0;
                    return temp;
                }
            }
        } else {
            // Enough is buffered: copy from the start of the unread tail and shrink the count,
            // keeping the same array.
            buf = new byte[length];
            System.arraycopy(this.buffer, this.buffer.length - this.bufferLenght, buf, 0, length);
            this.bufferLenght = this.bufferLenght - length;
        }

        return buf;
    }

    public final void skipBytes(int offset) {
        if (zipArchive != null) {
            try {
                this.zipArchive.skipData(offset);
            } catch (Exception e) {
                return;
            }
            return;
        }
        // Bytes already read ahead into buffer are skipped there first.
        if (offset >= 0 && offset <= this.bufferLenght) {
            this.bufferLenght = this.bufferLenght - offset;
            return;
        }
        // Past the buffer, or negative: the delegate already sits bufferLenght bytes ahead, so
        // those are taken off. Example: offset 300 with 100 buffered skips 200 in the delegate,
        // and offset -10 skips -110.
        offset -= this.bufferLenght;
        this.bufferLenght = 0;
        this.delegate.skipBytes(offset);
    }

    public final void seek(int position) {
        if (zipArchive != null) {
            try {
                this.zipArchive.seekEntry(position);
            } catch (Exception e) {
                return;
            }
            return;
        }
        this.delegate.seek(position);
        // Buffered bytes belong to the old position, so they are dropped once the delegate has
        // moved.
        this.bufferLenght = 0;
    }

    public final long getSize() {
        if (this.zipArchive != null && this.zipEntry != null) {
            // For zip entries the size comes from the entry's uncompressed size, not from the
            // archive file.
            return this.zipEntry.uncompressedSize;
        } else {
            return this.delegate.getSize();
        }
    }

    public final boolean exists() {
        if (this.zipArchive != null) return this.zipEntry != null;
        return this.delegate.exists();
    }

    public final boolean isDirectory() {
        return this.delegate.isDirectory();
    }

    /**
     * Close connections
     */
    public final void close() {
        if (zipArchive != null) {
            // The archive is shared through FileManager.zipExtractor, so closing a zip-backed
            // instance leaves it open.
            return;
        }
        this.delegate.close();
    }

    public static String[] getRoots() {
        switch (apiLevel){
          case 1: return FileStore.listRoots();
          case 2: return FileStream.getRoots();
          case 3: return JsrFileStream.getRoots();
          // With no file API found, a single empty-string root is returned.
          default: return new String[] { "" };
        }
    }

    public final Enumeration list(String fileExt[], byte orderBy, boolean includeHidden) {
        // Returns null, not an empty enumeration, for anything that is not a directory.
        if (!this.isDirectory()) return null;
        return this.delegate.list(fileExt, orderBy, includeHidden);
    }

    /**
     * True when filterExt is null or the lowercased s ends with any listed suffix. A suffix that
     * has uppercase letters never matches. The !matches test runs first, so a null filterExt never
     * reaches filterExt.length.
     */
    public static boolean matchesSuffix(String[] filterExt, String s) {
        boolean matches = false;
        if (filterExt == null) {
            matches = true;
        }
        for (int i = 0; !matches && i < filterExt.length; i++) {
            if (s.toLowerCase().endsWith(filterExt[i])) {
                matches = true;
            }
        }
        return matches;
    }

    public static Enumeration listDirectory(String rootOrFolderPath, String fileExt[], byte orderBy, boolean includeHidden) {
        switch (apiLevel) {
            case 1:
                return FileStore.listDirectory(rootOrFolderPath, fileExt, orderBy, includeHidden);
            case 2:
                return FileStream.listPathEntries(rootOrFolderPath, fileExt, orderBy, includeHidden);
            case 3:
                return JsrFileStream.listDirectory(rootOrFolderPath, fileExt, orderBy, includeHidden);
        }
        // No API detected: an empty enumeration is returned, not null.
        return new Vector().elements();
    }

    public final boolean create() {
        return this.delegate.create();
    }

    /**
     * Creates the named directory.
     * @return true if operation succeeded
     */
    public static boolean makeDirectory(String pathAndName) {
        // Stays false when no API was detected; rename, createFile, deleteFile and writeFile below
        // follow the same pattern.
        boolean created = false;
        switch (apiLevel) {
            case 1:
                created = FileStore.createDirectory(pathAndName);
                break;
            case 2:
                created = FileStream.makeDirectory(pathAndName);
                break;
            case 3:
                created = JsrFileStream.makeDirectory(pathAndName);
                break;
        }
        return created;
    }

    public static boolean rename(String pathAndName, String newName) {
        boolean renamed = false;
        switch (apiLevel) {
            case 1:
                renamed = FileStore.rename(pathAndName, newName);
                break;
            case 2:
                renamed = FileStream.rename(pathAndName, newName);
                break;
            case 3:
                renamed = JsrFileStream.rename(pathAndName, newName);
                break;
        }
        return renamed;
    }

    /**
     * Creates a new file.
     * @return true if creation succeeded.
     */
    public static boolean createFile(String fileName) {
        boolean saved = false;
        switch (apiLevel) {
            case 1:
                saved = FileStore.createFile(fileName);
                break;
            case 2:
                saved = FileStream.createFile(fileName);
                break;
            case 3:
                saved = JsrFileStream.createFile(fileName);
                break;
        }

        return saved;
    }

    /**
     * Deletes named file.
     * @return true if operation succeeded.
     */
    public static boolean deleteFile(String fileName) {
        boolean deleted = false;
        switch (apiLevel) {
            case 1:
                deleted = FileStore.deleteFile(fileName);
                break;
            case 2:
                deleted = FileStream.deleteFile(fileName);
                break;
            case 3:
                deleted = JsrFileStream.deleteFile(fileName);
                break;
        }
        return deleted;
    }

    public static boolean writeFile(String fileName, byte[] bytes) {
        boolean saved = false;
        switch (apiLevel) {
            case 1:
                saved = FileStore.writeFile(fileName, bytes);
                break;
            case 2:
                saved = FileStream.writeFile(fileName, bytes);
                break;
            case 3:
                saved = JsrFileStream.isWriteSupported();
                break;
        }
        return saved;
    }

    public final int getPosition() {
        if (this.zipArchive != null && this.zipEntry != null) {
            // For zip entries the position is the extractor's count of bytes read.
            return this.zipArchive.getBytesRead();
        }
        // Logical position: the delegate has read bufferLenght bytes ahead of the caller. Example:
        // delegate at 4196 with 3996 buffered gives 200.
        return this.delegate.getPosition() - bufferLenght;
    }

    /**
     * Returns the delegate's own stream; reading from it skips the read-ahead buffer and leaves
     * bufferLenght unchanged.
     */
    public final DataInputStream openDataInput() {
        return this.delegate.openDataInput();
    }

    public final long getAvailableSize() {
        return this.delegate.getAvailableSize();
    }

    public final String getPath() {
        return this.delegate.getPath();
    }
}
