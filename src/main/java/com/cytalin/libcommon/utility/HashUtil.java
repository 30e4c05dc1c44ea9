/*
 * Computes a file's SHA-256 digest by streaming the file through MessageDigest in 8 KiB chunks, so
 * memory use stays flat for any file size. encodeHashCode turns any digest into lowercase hex, so
 * encodeHashCode(calculateSha256(f)) gives a 64-character string.
 */
package com.cytalin.libcommon.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// 哈希工具
public class HashUtil {

    // 将摘要编码为小写十六进制字符串
    public static String encodeHashCode(byte[] hash) {
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // %02x formats a byte by its unsigned value, so -1 becomes "ff", and it pads 5 to
            // "05"; each byte always yields two characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static class SHA256 {

        // 计算文件的 SHA-256 摘要
        public static byte[] calculateSha256(File file) throws IOException {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // A missing algorithm is rethrown as IOException, so callers handle a single
                // checked exception type.
                throw new IOException(e);
            }
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
            }
            return digest.digest();
        }
    }
}
