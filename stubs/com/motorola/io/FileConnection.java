/*
 * Stand-in for Motorola's com.motorola.io file API (its connection interface), which no registry serves.
 * FolderConnection implements it over a folder of this machine; FolderFileSystem registers it with MicroEmulator.
 */
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    boolean exists();

    boolean isHidden();

    /** Names in the folder; a folder's name ends in "/". */
    String[] list() throws IOException;

    boolean create() throws IOException;

    boolean mkdir() throws IOException;

    /** Renames to the full URL given. */
    void rename(String url) throws IOException;

    void delete() throws IOException;

    /** The folder part of the path, ending in "/". */
    String getPath();

    String getURL();

    long fileSize() throws IOException;

    long availableSize();
}
