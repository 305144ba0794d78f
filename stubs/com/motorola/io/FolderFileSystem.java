/*
 * Stand-in for the phone's side of Motorola's com.motorola.io file API: registered with MicroEmulator (its
 * --impl option, or a test), it makes Connector.open("file://...") give a FolderConnection.
 */
package com.motorola.io;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class FolderFileSystem extends ConnectorAdapter implements ImplementationInitialization {

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new FolderConnection(name);
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("file", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
