/*
 * Helpers that create a directory tree and read a UTF-8 text file into a list of lines.
 */
package com.tencent.mid.storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 创建目录及其上级目录
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // An existing directory returns true without calling mkdirs. The method returns false when
        // the path is an existing file or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * 按行读取文件
     *
     * @throws IOException 文件不存在或不可读时
     */
    public static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        // The charset is fixed at UTF-8 instead of the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            // The reader is closed even when reading throws. Line terminators are not kept, and an
            // empty file gives an empty list.
            reader.close();
        }
        return lines;
    }
}
