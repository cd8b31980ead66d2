/*
 * Reads and writes whole files in a given directory and returns paths as strings.
 */
package com.tapsdk.tapad.internal.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

    /**
     * "" when the file is not there, else its path.
     */
    public static String getCachedFilePath(String directory, String fileName) {
        File file = new File(directory, fileName);
        return file.isFile() ? file.getPath() : "";
    }

    public static String saveFile(byte[] bytes, String directory, String fileName) throws IOException {
        File dir = new File(directory);
        // Creates the directory and any missing parents; it throws only if the directory still
        // cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, fileName);
        // Any existing file with the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }
}
