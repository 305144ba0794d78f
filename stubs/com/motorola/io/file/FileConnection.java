/*
 * Stand-in for Motorola's com.motorola.io.file API (the JSR-75 shape), which no registry serves.
 * FolderConnection implements it over a folder of this machine; FolderFileSystem registers it with MicroEmulator.
 */
package com.motorola.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    boolean exists();

    /** Names matching the filter ("*" for all); a folder's name ends in "/". */
    Enumeration list(String filter, boolean includeHidden);

    void create() throws IOException;

    void mkdir() throws IOException;

    /** Renames within the folder to the bare name given. */
    void rename(String newName) throws IOException;

    void delete() throws IOException;

    long fileSize() throws IOException;

    long availableSize();
}
