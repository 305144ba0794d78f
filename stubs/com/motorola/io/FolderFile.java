/*
 * Part of the stand-ins for Motorola's file APIs, which no registry serves: a file or folder of the phone, kept
 * in a folder of this machine. The folder is the system property motorola.fs.root, else MicroEmulator's file
 * system root ($HOME/.microemulator/filesystem); each subfolder is a root. URLs are "file://" + "/root/path".
 */
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class FolderFile {

    protected File file;
    protected String url;

    protected FolderFile(String url) {
        this.url = url;
        this.file = toFile(url);
    }

    public static File base() {
        String root = System.getProperty("motorola.fs.root");
        if (root == null) {
            root = System.getProperty("user.home") + "/.microemulator/filesystem";
        }
        return new File(root);
    }

    protected static File toFile(String url) {
        String path = url.startsWith("file://") ? url.substring(7) : url;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new File(base(), path);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    protected Vector names(boolean includeHidden) throws IOException {
        File[] entries = file.listFiles();
        if (entries == null) {
            throw new IOException("not a folder: " + url);
        }
        Vector names = new Vector();
        for (int i = 0; i < entries.length; i++) {
            if (includeHidden || !entries[i].isHidden()) {
                names.addElement(entries[i].getName() + (entries[i].isDirectory() ? "/" : ""));
            }
        }
        return names;
    }

    protected boolean createFile() throws IOException {
        return file.createNewFile();
    }

    protected boolean makeFolder() throws IOException {
        if (file.exists()) {
            throw new IOException("exists: " + url);
        }
        return file.mkdir();
    }

    protected void renameTo(File target) throws IOException {
        if (!file.renameTo(target)) {
            throw new IOException("rename failed: " + url);
        }
        file = target;
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("delete failed: " + url);
        }
    }

    public String getPath() {
        String path = url.startsWith("file://") ? url.substring(7) : url;
        return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
    }

    public String getURL() {
        return url;
    }

    public long fileSize() throws IOException {
        if (!file.isFile()) {
            throw new IOException("not a file: " + url);
        }
        return file.length();
    }

    public long availableSize() {
        return base().getUsableSpace();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
    }
}
