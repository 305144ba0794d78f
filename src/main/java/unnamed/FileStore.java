package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStore implements ByteSource {
    /**
     * Null after close, or when opening failed before the connection was assigned.
     */
    private FileConnection connection;
    /**
     * Set only for an existing file that is not a directory; every read and skip goes through it.
     */
    private DataInputStream input;
    private String path = null;
    /**
     * Bytes consumed from input so far; backward moves rely on it to know how far to skip after
     * reopening.
     */
    private int position = 0;
    private String url = "";
    /**
     * File size in bytes; it stays -1 when the path does not exist or names a directory, which
     * makes every read return null.
     */
    public long size = -1;
    /**
     * Keeps openConnection from opening a second connection on the same object.
     */
    private boolean open = false;
    public FileStore(String name, boolean writable) {
        this.path = name;
        this.position = 0;
        this.open = false;
        // A write-capable connection is needed for create and openOutputStream.
        if (writable) {
            openConnection(Connector.READ_WRITE);
        } else {
            openConnection(Connector.READ);
        }
    }
    public FileStore(String name) {
        this(name, false);
    }
    private void openConnection(int accessMode) {
        if (open) {
            return;
        }
        try {
            this.url = new StringBuffer().append("file:///")
                    .append(this.path).toString();
            // Connector.open succeeds for paths that do not exist yet, which is why existence is
            // checked before the stream is opened.
            connection = (FileConnection) Connector.open(url, accessMode);
            if (connection.exists()) {
                if(!isDirectory()){
                    input = connection.openDataInputStream();
                    size = connection.fileSize();
                }
            }
            // open stays false if anything above threw; the error is printed and the fields keep
            // their defaults.
            open = true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(
                    "Open connection  to '").append(path).append("' failed: ")
                    .append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }
    public final OutputStream openOutputStream() {
        try {
            // Returns null if no stream can be had, for example after close or on a read-only
            // connection.
            return connection.openOutputStream();
        } catch (Exception ex) {
            return null;
        }
    }
    public final byte[] readBytes(int count) {
        // isDirectory() is true when the url ends in "/", which marks a directory; reads and skips on a
        // directory return without touching the stream.
        if (isDirectory()) {
            return null;
        }
        byte[] d = null;
        long fileSize = size;
        // Clamps the request to what is left: with size 100 and position 90, a request for 20
        // bytes returns 10. At the end of the file, or with size -1, the count drops to zero or
        // below and null is returned.
        if ((this.position + count) > (int) fileSize) {
            count = (int) (fileSize - this.position);
        }
        if (count <= 0) {
            return null;
        }
        try {
            d = new byte[count];
        } catch (java.lang.OutOfMemoryError e) {
            return null;
        }
        // Large requests are filled in 16384-byte pieces, so 40000 bytes become two full chunks
        // and a final 7232.
        if (16384 <= count) {
            final int CHUNK_SIZE = 16384;
            int offset = 0;
            int chunkCount = count / CHUNK_SIZE;
            byte[] chunk;
            // position advances with every full chunk, including chunks read before a later one
            // fails and null is returned.
            for (int c = 0; c < chunkCount; ++c, offset += CHUNK_SIZE,
                    position += CHUNK_SIZE) {
                chunk = new byte[CHUNK_SIZE];
                try {
                    // readFully fills the whole chunk, so position moves ahead by a full chunk.
                    input.readFully(chunk);
                    System.arraycopy(chunk, 0, d, offset, CHUNK_SIZE);
                } catch (java.io.IOException ioe) {
                    return null;
                }
            }
            chunk = new byte[count - offset];
            try {
                input.readFully(chunk);
                System.arraycopy(chunk, 0, d, offset, count - offset);
                position += count - offset;
            } catch (java.io.IOException ioe) {
            }
        } else {
            try {
                input.readFully(d);
                position += count;
            } catch (IOException e) {
                return null;
            }
        }
        SettingsStore.collectGarbage();
        return d;
    }
    public final void skipBytes(int bytes) {
        if (isDirectory()) {
            return;
        }
        // position is updated before the stream moves, so it reflects the target even if
        // discarding fails.
        this.position = this.position + bytes;
        // Moving backwards reopens the stream and skips forward from the start.
        if (bytes < 0) {
            try {
                // Reopening starts at byte 0, so the new absolute position is what gets discarded:
                // from 500, skipping -100 sets position to 400 and discards 400 bytes.
                this.input.close();
                this.input = this.connection.openDataInputStream();
                discard(this.position);
                return;
            } catch (Exception ignore) {
                return;
            }
        }
        discard(bytes);
    }
    /**
     * Reads and drops bytes from the stream in 16384-byte pieces, ignoring read errors. It never
     * changes position; callers update that.
     */
    private void discard(int bytes) {
        if (bytes <= 0) {
            return;
        }
        if (16384 <= bytes) {
            int chunkCount, chunkSize;
            chunkCount = (bytes / 16384);
            byte[] chunk;
            for (int c = 0; c < chunkCount; ++c) {
                chunk = new byte[16384];
                try {
                    input.readFully(chunk);
                } catch (IOException ioe) {
                }
            }
            // This is the remainder after the whole chunks; 20000 bytes discard one chunk and then
            // 3616.
            chunkSize = bytes - (chunkCount * 16384);
            chunk = new byte[chunkSize];
            try {
                input.readFully(chunk);
            } catch (IOException ioe) {
            }
        } else {
            byte[] chunk = new byte[bytes];
            try {
                input.readFully(chunk);
            } catch (IOException ioe) {
            }
        }
        SettingsStore.collectGarbage();
    }
    public final void seek(int newPosition) {
        // Targets outside 0..size - 1 are ignored; otherwise the relative distance is passed on.
        // Seeking back from 300 to 100 becomes skipBytes(-200), which reopens the stream and
        // discards 100 bytes.
        if (newPosition < 0 || newPosition > size - 1) {
            return;
        }
        this.skipBytes(newPosition - this.position);
    }
    public final long getSize() {
        return size;
    }
    public final boolean exists() {
        boolean exists = false;
        // False when opening failed or after close.
        if (connection != null) {
            exists = connection.exists();
        }
        return exists;
    }
    public final boolean isDirectory() {
        // Uses only the url text, so an existing directory opened without a trailing "/" counts as
        // a file.
        return url.endsWith("/");
    }
    public final void close() {
        try {
            // Directories never got an input stream.
            if (!isDirectory()) {
                 if(input != null){
                     input.close();
                 }
            }
            open = false;
            connection.close();
            // From here on exists() returns false.
            input = null;
            connection = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(
                    "Close connection failed: ").append(e.getMessage())
                    .toString());
            e.printStackTrace();
        }
    }
    public static String[] listRoots() {
        Vector vector = new Vector();
        // Copies the platform's root names into an array in enumeration order.
        Enumeration rootsEnumeration = FileSystemRegistry.listRoots();
        while (rootsEnumeration.hasMoreElements()) {
            vector.addElement((String) rootsEnumeration.nextElement());
        }
        String[] roots = new String[vector.size()];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = (String) vector.elementAt(i);
        }
        return roots;
    }
    public final Enumeration list(String[] extensions, byte mode,
            boolean hiddenFiles) {
        Enumeration e = null;
        if (connection != null) {
            try {
                e = connection.list("*", hiddenFiles);
                Vector dirs = new Vector();
                Vector files = new Vector();
                while (e.hasMoreElements()) {
                    final String name = (String) e.nextElement();
                    // Mode 1 keeps directories and files, 2 only directories and 3 only files,
                    // where directories are names ending in "/". Files are kept when extensions is
                    // null or FileFacade.matchesSuffix accepts the name.
                    if (((mode == 1) || (mode == 2))
                            && name.endsWith("/")) {
                        dirs.addElement(name);
                    } else if (((mode == 1) || (mode == 3))
                            && ((extensions == null)
                            || FileFacade.matchesSuffix(extensions, name))) {
                        files.addElement(name);
                    }
                }
                // Directories come first, then files, each group in listing order.
                e = files.elements();
                while (e.hasMoreElements()) {
                    dirs.addElement(e.nextElement());
                }
                e = dirs.elements();
            } catch (IOException ioe) {
            }
        }
        return e;
    }
    /**
     * Opens its own read connection, so no instance is needed. Filtering and ordering match list,
     * and any failure, including a missing directory, returns null.
     */
    public static Enumeration listDirectory(String dirName,
            String[] extensions, byte mode, boolean hiddenFiles) {
        try {
            Enumeration e = null;
            FileConnection con = (FileConnection) Connector.open(new StringBuffer().append(
                    "file:///").append(dirName).toString(), Connector.READ);
            e = con.list("*", hiddenFiles);
            con.close();
            Vector dirs = new Vector();
            Vector files = new Vector();
            while (e.hasMoreElements()) {
                final String name = (String) e.nextElement();
                if (((mode == 1) || (mode == 2))
                        && name.endsWith("/")) {
                    dirs.addElement(name);
                } else if (((mode == 1) || (mode == 3))
                        && ((extensions == null)
                        || FileFacade.matchesSuffix(extensions, name))) {
                    files.addElement(name);
                }
            }
            e = files.elements();
            while (e.hasMoreElements()) {
                dirs.addElement(e.nextElement());
            }
            return dirs.elements();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns false when create throws, for example because the file already exists.
     */
    public final boolean create() {
        boolean r = true;
        if (connection != null) {
            try {
                connection.create();
            } catch (final Exception e) {
                e.printStackTrace();
                r = false;
            }
        }
        return r;
    }
    /**
     * Returns true when the directory already exists, since mkdir runs only when it is missing;
     * any Throwable gives false.
     */
    public static boolean createDirectory(String path) {
        boolean ret = true;
        FileConnection fc;
        try {
            path = new StringBuffer().append("file:///").append(path).toString();
            fc = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
        } catch (Throwable t) {
            t.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public static boolean rename(String fromPath, String to) {
        boolean ret = true;
        FileConnection fc;
        fromPath = new StringBuffer().append("file:///").append(fromPath).toString();
        // FileConnection.rename takes a bare name, so only the part of to after the last '/' is
        // used and the file stays in its directory: "docs/a.txt" renamed to "x/b.txt" becomes
        // "docs/b.txt".
        String newName = to.substring(to.lastIndexOf('/') + 1);
        try {
            fc = (FileConnection) Connector.open(fromPath, Connector.READ_WRITE);
            fc.rename(newName);
            fc.close();
        } catch (final IOException ioe) {
            ret = false;
        }
        return ret;
    }

    public static boolean createFile(String path){
        boolean ret = true;
        FileConnection conn;
        path = new StringBuffer().append("file:///").append(path)
                .toString();
        try {
            conn = (FileConnection) Connector.open(path,
                    Connector.READ_WRITE);
            // An existing file is left untouched and counts as success.
            if (!conn.exists()) {
                conn.create();
            }
            conn.close();
        } catch (IOException ex) {
            ret = false;
        }
        return ret;
    }

    public static boolean deleteFile(String path){
        boolean ret = true;
        FileConnection conn;
        try {
            // The one-argument open uses read-write mode, which delete needs.
            conn = (FileConnection) Connector.open(new StringBuffer()
                    .append("file:///").append(path).toString());
            conn.delete();
            conn.close();
        } catch (IOException ex) {
            ret = false;
        }
        return ret;
    }

    public static boolean writeFile(String path, byte[] data) {
        FileConnection conn = null;
        try {
            path = new StringBuffer().append("file:///").append(path)
                    .toString();
            conn = (FileConnection) Connector.open(path,
                    Connector.READ_WRITE);
            if (!conn.exists()) {
                conn.create();
            }
            // Opening the stream at the current file size appends, so a 120-byte file gets the
            // data written from byte 120 on.
            OutputStream out = conn.openOutputStream(conn.fileSize());
            out.write(data);
            out.flush();
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // The connection is closed whether or not writing failed.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }
    public final int getPosition() {
        return position;
    }
    /**
     * Returns the live stream, so reads made through it move through the file without updating
     * position.
     */
    public final DataInputStream openDataInput() {
        return input;
    }
    public final long getAvailableSize() {
        if (connection != null) {
            // Returns availableSize(), the free space on the file system.
            return connection.availableSize();
        }
        return -1;
    }
    public final String getPath() {
        return path;
    }
    /**
     * Base name of the excerpt file (ReaderCanvas.defaultFile, in the System Path).
     */
    public static String fileName() {
        return "excerpt";
    }
}
