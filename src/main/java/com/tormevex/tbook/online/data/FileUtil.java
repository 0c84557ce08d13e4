/*
 * Reads and writes whole text files as UTF-8. Errors are logged rather than thrown, so a failed
 * write is silent and a failed read returns null.
 */
package com.tormevex.tbook.online.data;

import com.tormevex.base.util.XiaoYouLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    /** Writes content as UTF-8, making the file's folders first. */
    public static void writeFileString(String content, String path) {
        File file = new File(path);
        try {
            // The result of mkdirs is not checked; folders that already exist are fine.
            file.getParentFile().mkdirs();
            // Replaces any earlier file content, and try-with-resources closes the stream even on
            // error.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Only logged; the caller is not told.
            XiaoYouLog.d("cannot write " + path, e);
        }
    }

    /** The file's text, or null when it cannot be read. */
    public static String getStrByFile(String path) {
        File file = new File(path);
        // A missing path or a folder gives null.
        if (!file.isFile())
            return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file goes into one array sized from its length, and readFully fills it or
            // throws.
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            XiaoYouLog.d("cannot read " + path, e);
            return null;
        }
    }
}
