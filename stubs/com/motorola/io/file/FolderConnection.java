/*
 * Stand-in for a connection of Motorola's com.motorola.io.file API over a folder of this machine (see
 * com.motorola.io.FolderFile).
 */
package com.motorola.io.file;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import com.motorola.io.FolderFile;

public class FolderConnection extends FolderFile implements FileConnection {

    public FolderConnection(String url) {
        super(url);
    }

    /**
     * This stub ignores the filter, unlike JSR-75's list, which returns only names matching it.
     */
    public Enumeration list(String filter, boolean includeHidden) {
        try {
            return names(includeHidden).elements();
        } catch (IOException e) {
            return new Vector().elements();
        }
    }

    public void create() throws IOException {
        if (!createFile()) {
            throw new IOException("exists: " + url);
        }
    }

    public void mkdir() throws IOException {
        makeFolder();
    }

    public void rename(String newName) throws IOException {
        renameTo(new File(file.getParentFile(), newName));
        url = "file://" + getPath() + newName;
    }
}
