/*
 * Stand-in for a connection of Motorola's com.motorola.io file API over a folder of this machine (see FolderFile).
 */
package com.motorola.io;

import java.io.IOException;

public class FolderConnection extends FolderFile implements FileConnection {

    public FolderConnection(String url) {
        super(url);
    }

    public String[] list() throws IOException {
        String[] names = new String[0];
        return (String[]) names(true).toArray(names);
    }

    public boolean create() throws IOException {
        return createFile();
    }

    public boolean mkdir() throws IOException {
        return makeFolder();
    }

    public void rename(String newUrl) throws IOException {
        renameTo(toFile(newUrl));
        url = newUrl;
    }
}
