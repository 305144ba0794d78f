/*
 * Stand-in for the phone's side of Motorola's com.motorola.io.file API: registered with MicroEmulator (its
 * --impl option, or a test), it makes Connector.open("file:///...") give a FolderConnection.
 */
package com.motorola.io.file;

import java.io.IOException;

import javax.microedition.io.Connection;

public class FolderFileSystem extends com.motorola.io.FolderFileSystem {

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new FolderConnection(name);
    }
}
