/*
 * Wraps Commons IO so that createDir also makes any missing parent directories, and forceDelete
 * skips a path that does not exist instead of failing.
 */
package com.cytalin.libcommon.utility;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

// 文件工具
public class FileUtil {

    // 创建目录及其父目录，失败时抛出 IOException
    public static void createDir(File dir) throws IOException {
        FileUtils.forceMkdir(dir);
    }

    // 删除文件或目录，不存在则无需删除，删除失败时抛出 IOException
    public static void forceDelete(File file) throws IOException {
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }
}
