/*
 * Stand-in for Motorola's com.motorola.io.FileSystemRegistry: the roots are the subfolders of the folder that
 * FolderFile serves, as "/name/".
 */
package com.motorola.io;

import java.io.File;

public class FileSystemRegistry {

    public static String[] listRoots() {
        File[] folders = FolderFile.base().listFiles(File::isDirectory);
        if (folders == null) {
            return new String[0];
        }
        String[] roots = new String[folders.length];
        for (int i = 0; i < folders.length; i++) {
            roots[i] = "/" + folders[i].getName() + "/";
        }
        return roots;
    }
}
