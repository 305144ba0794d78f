package unnamed;

import com.motorola.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class JsrFileStream implements ByteSource {

    private String path = null;
    /**
     * Bytes consumed from input since it was opened at the file start; readBytes clamps requests
     * against size using it.
     */
    private int position = 0;
    /**
     * File size from fileSize(); it stays -1 for directories, missing files or a failed open.
     */
    public long size = -1L;
    /**
     * Set after a successful open so that a second openConnection call does nothing.
     */
    private boolean opened = false;
    private FileConnection connection ;
    private DataInputStream input;
    private String url = "";

    public JsrFileStream(String path, boolean isWrite) {
        this.path = path;
        this.position = 0;
        opened = false ;
        if (isWrite) {
            this.openConnection(Connector.READ_WRITE);
        } else {
            this.openConnection(Connector.READ);
        }
    }

    /**
     * Creates a new instance of JsrFileStream
     */
    public JsrFileStream(String path) {
        this(path, false);
    }

    private void openConnection(int mode) {
        if (this.opened) return;
        try {
            this.url = new StringBuffer().append("file:///").append(path).toString();
            this.connection
                = (FileConnection) Connector.open(this.url, mode);
            if (this.connection.exists()) {
                // isDirectory is true for directory URLs ending in '/', so no data stream or size is
                // taken for directories; size stays -1.
                if (!this.isDirectory()) {
                    this.input = this.connection.openDataInputStream();
                    this.size = this.connection.fileSize();
                }
            }
            opened = true ;

        } catch (Exception e) {
            // Failures are only logged; opened stays false and connection may be left null.
            System.out.println("Open connection  to '" +this.path +"' failed: " +e.getMessage());
            e.printStackTrace();
        }
    }

    public final OutputStream openOutputStream() {
        try {
            return this.connection.openOutputStream();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns length bytes from the current position, clamped to what is left before size, or null
     * at end of file or on a read error. Example: size 1000, position 900 and length 200 read 100
     * bytes.
     */
    public final byte[] readBytes(int length) {
        // No bytes are read for directories.
        if (isDirectory()) return null;

        byte[] buf = null;

        if ((this.position + length) > (int) this.size) {
            length = (int)(this.size - this.position);
        }
        // Covers end of file, and also size -1, which makes length negative.
        if (length <= 0) {
            return null;
        }

        // A request too big for memory returns null instead of throwing.
        try {
            buf = new byte[length];
        } catch (OutOfMemoryError e) {
            return null;
        }
        // Reads of 16K or more go through 16384-byte chunks and then a remainder. Example: length
        // 40000 reads two chunks (32768 bytes), then 7232.
        int chunkSize = 16*1024;
        if (chunkSize <= length) {
            int start = 0;
            int entries = length / chunkSize;
            for(int i = 0; i < entries; i++) {
                 byte[] tmp = new byte[chunkSize];
                 try {
                     // readFully fills the whole of tmp before position advances by it.
                     this.input.readFully(tmp);
                     System.arraycopy(tmp, 0, buf, start, chunkSize);
                     start += chunkSize;
                     this.position += chunkSize;
                 } catch (IOException ioe) {
                     return null;
                 }
            }
            int left = length - start;
            byte[] tmp = new byte[left];
            try {
                this.input.readFully(tmp);
                System.arraycopy(tmp, 0, buf, start, left);
                this.position += left;
            } catch (IOException ioe) { }
        } else {
             try {
                this.input.readFully(buf);
                this.position += length;
             } catch (IOException ioe) {
                 return null;
             }
        }
        SettingsStore.collectGarbage();
        return buf;
    }

    /**
     * Moves position by length. A forward skip reads and throws away bytes. A backward skip
     * reopens the stream at the file start and skips to the new absolute position, because the
     * stream cannot rewind.
     */
    public final void skipBytes(int length) {
        if (isDirectory()) return;
        this.position += length;
        if (length < 0) {
            // reopen the stream and skip forward to the new position
            try {
                this.input.close();
                this.input = this.connection.openDataInputStream();
                this.skipInput(this.position);
            } catch (Exception e) { }
        } else {
            this.skipInput(length);
        }
    }

    /**
     * Throws away length bytes by reading them in 16384-byte chunks plus a remainder, so a large
     * skip never allocates more than 16K at once; zero or negative lengths do nothing.
     */
    private void skipInput(int length) {
        if (length <= 0) {
            return;
        }
        int chunkSize = 16*1024;
        if (chunkSize <= length) {
            // at least one full chunk here
            int entries = length / chunkSize;
            for (int i = 0; i < entries; i++) {
                byte[] tmp = new byte[chunkSize];
                try {
                    this.input.readFully(tmp);
                } catch (IOException ioe) {
                }
            }
            byte[] tmp = new byte[length - (chunkSize * entries)];
            try {
                this.input.readFully(tmp);
            } catch (IOException e) {
            }
        } else {
            byte[] buf = new byte[length];
            try {
                this.input.readFully(buf);
            } catch (IOException ioe) {
            }
        }

        SettingsStore.collectGarbage();
    }

    public final void seek(int pos) {
        // Positions outside 0..size-1 are ignored; otherwise the move is made relative. Example:
        // position 5000 and seek(1000) call skipBytes(-4000), which reopens the stream and skips
        // 1000.
        if(pos < 0 || pos > (this.size - 1)) {
            return ;
        }
        this.skipBytes(pos - this.position);
    }

    public final long getSize() {
        return this.size;
    }

    public final boolean exists() {
        boolean exists = false;
        if (this.connection != null) {
            exists = this.connection.exists();
        }
        return exists;
    }

    public final boolean isDirectory() {
        // True only when the URL ends with '/', meaning a directory.
        return this.url.endsWith("/");
    }

    /**
     * Closes the input stream and the connection.
     */
    public final void close() {
        try {
            if (!this.isDirectory()) {
                if (this.input != null) {
                    this.input.close();
                }
            }
            // Clearing opened lets openConnection open again; input and connection are nulled
            // after the connection closes.
            this.opened = false;
            this.connection.close();
            this.input = null;
            this.connection = null;
        } catch (Exception e) {
            System.out.println("Close connection failed: " +e.getMessage());
            e.printStackTrace();
        }
    }

    public static String[] getRoots() {
        // Fixed root names, whatever the device actually has.
        return new String[] {"a/","b/"};
    }

    /**
     * showTypes 1 lists folders and files, 2 only folders, 3 only files. Folders (names ending in
     * '/') come first, then names that pass the suffix filter. Returns null when there is no
     * connection.
     */
    public final Enumeration list(String fileExt[], byte showTypes, boolean includeHidden){
        Enumeration allFiles = null;
        if (this.connection != null) {
            allFiles = this.connection.list("*", includeHidden);
        } else {
            return null;
        }
        Enumeration dircontent;
        Vector forFolders = new Vector();
        Vector forFiles = new Vector();
        while (allFiles.hasMoreElements()) {
            String s = (String) allFiles.nextElement();
            if (showTypes == 1 || showTypes == 2) {
                // folder names ends with '/' char
                if (s.endsWith("/")) {
                    forFolders.addElement(s);
                    continue;
                }
            }
            if (showTypes == 1 || showTypes == 3) {
                if (fileExt == null || FileFacade.matchesSuffix(fileExt, s)) {
                    forFiles.addElement(s);
                }
            }
        }
        // Files are appended after the folders, so folders lead the returned enumeration.
        dircontent = forFiles.elements();
        while(dircontent.hasMoreElements()){
            forFolders.addElement(dircontent.nextElement());
        }
        return forFolders.elements();
    }

    /**
     * Same filtering and ordering as list, but on a new READ connection to the given path; null if
     * opening or listing throws.
     */
    public static Enumeration listDirectory(String rootOrFolderPath, String fileExt[], byte showTypes, boolean includeHidden) {
        Enumeration dircontent = null;
        FileConnection connection;
        try {
            connection = (FileConnection) Connector.open("file:///" + rootOrFolderPath, Connector.READ);
            dircontent = connection.list("*", includeHidden);
            connection.close();
            Vector forFolders = new Vector();
            Vector forFiles = new Vector();
            while (dircontent.hasMoreElements()) {
                String s = (String) dircontent.nextElement();
                if (showTypes == 1 || showTypes == 2) {
                    if (s.endsWith("/")) {
                        forFolders.addElement(s);
                        continue;
                    }
                }
                if (showTypes == 1 || showTypes == 3) {
                    if (fileExt == null || FileFacade.matchesSuffix(fileExt, s)) {
                        forFiles.addElement(s);
                    }
                }
            }
            dircontent = forFiles.elements();
            while(dircontent.hasMoreElements()){
                forFolders.addElement(dircontent.nextElement());
            }
            return forFolders.elements();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * True when there is no connection; false only when create() throws.
     */
    public final boolean create() {
        boolean created = true;
        if (this.connection != null) {
            try {
                this.connection.create();
            } catch (Exception e) {
                e.printStackTrace();
                created = false;
            }
        }
        return created;
    }

    /**
     * Creates the directory if it does not exist.
     */
    public static boolean makeDirectory(String pathAndName) {
        // Also true when the directory already exists.
        boolean created = true;
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///" + pathAndName, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            created = false;
        }
        return created;
    }

    public static boolean rename(String pathAndName, String newName) {
        boolean renamed = true;
        try {
            String openPath = new StringBuffer().append("file:///").append(pathAndName).toString();
            // Only the text after the last '/' in newName is passed to rename. Example:
            // 'a/docs/new.txt' gives 'new.txt'.
            String bareName = newName.substring(newName.lastIndexOf('/') + 1);
            FileConnection connection = (FileConnection) Connector.open(openPath, Connector.READ_WRITE);
            connection.rename(bareName);
            connection.close();
        } catch (IOException ioe) {
            renamed = false;
        }
        return renamed;
    }

    /**
     * Creates the file if it does not exist.
     */
    public static boolean createFile(String name) {
        // Also true when the file already exists.
        boolean created = true;
        try {
            FileConnection fc = (FileConnection) Connector.open("file:///" + name, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.create();
            }
            fc.close();
        } catch (IOException ioe) {
            created = false;
        }
        return created;
    }

    /**
     * Deletes the file.
     */
    public static boolean deleteFile(String path) {
        FileConnection fc = null;
        boolean deleted ;
        try {
            fc = (FileConnection) Connector.open("file:///" + path);
            fc.delete();
            fc.close();
            deleted = true;
        } catch (IOException ioe) {
            deleted = false;
        }
        return deleted;
    }

    public final long getAvailableSize() {
        long available = -1L;
        if (this.connection != null) {
            // The returned value is availableSize(); -1 when there is no
            // connection.
            available = this.connection.availableSize();
        }
        return available;
    }

    public static boolean isWriteSupported() {
        return false;
    }

    public final int getPosition() {
        return position;
    }

    public final DataInputStream openDataInput() {
        // Returns the live stream; reading from it directly does not update position.
        return input;
    }

    public final String getPath() {
        return path;
    }

}
