/*
 * Computes the MD5 hex digest of a file with MessageDigest and compares two files by digest. It
 * reads in 8 KiB blocks, so a large package never sits in memory whole. Any read failure yields
 * null, which the comparison treats as a mismatch.
 */
package com.eltavan.update.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of upgrade packages.
 */
public class MD5 {

    /**
     * The lower-case hex MD5 of a file, or null when it cannot be read.
     */
    public static String getFileMD5String(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
                // exactly two hex digits: -1 becomes ff, not ffffffff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * True when both files can be read and have the same MD5.
     */
    public static boolean checkMd5Files(File source, File dest) {
        String md5 = getFileMD5String(source);
        // A null digest for source fails at once, and a null digest for dest never equals a
        // string.
        return md5 != null && md5.equals(getFileMD5String(dest));
    }
}
