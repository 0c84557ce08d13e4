package com.tormevex.tbook.online.data;

import com.tormevex.base.util.XiaoYouLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    /** Writes content as UTF-8, making the file's folders first. */
    public static void writeFileString(String content, String path) {
        File file = new File(path);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            XiaoYouLog.d("cannot write " + path, e);
        }
    }

    /** The file's text, or null when it cannot be read. */
    public static String getStrByFile(String path) {
        File file = new File(path);
        if (!file.isFile())
            return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            XiaoYouLog.d("cannot read " + path, e);
            return null;
        }
    }
}
