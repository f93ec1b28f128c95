package com.qiniu.droid.rtc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A file utility class.
 */
public class FileUtils {
    /**
     * Get the children files of a directory
     */
    public static File[] listChildFiles(File dir) {
        // Returns null for a null or non-directory argument; listFiles() can also return null.
        if (null != dir && dir.isDirectory()) {
            return dir.listFiles();
        }
        return null;
    }

    /**
     * Read the content of a file
     */
    public static String readFile(File file, boolean notRemoveLineBreak) {
        // With notRemoveLineBreak every line, including the last, ends in "\n"; otherwise lines
        // are joined directly. A read error returns what was read so far.
        StringBuilder sb = new StringBuilder();
        String line;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                if (notRemoveLineBreak) {
                    sb.append("\n");
                }
            }
        } catch (IOException ignored) {
            // return whatever was read so far
        }
        return sb.toString();
    }
}
