package com.solmerex.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the exception handler
 */
public class FileHelper {

    /**
     * Writes the stream into the file, appended or from the start; false on an I/O error.
     */
    public static boolean writeFile(File file, InputStream in, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
