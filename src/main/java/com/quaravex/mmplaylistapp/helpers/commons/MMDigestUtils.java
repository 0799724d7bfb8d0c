package com.quaravex.mmplaylistapp.helpers.commons;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest calls the app uses, handed on to java.security.MessageDigest.
 */
public class MMDigestUtils {

    /** MD5 of the UTF-8 bytes of data, as 32 lower-case hex characters. */
    public static String md5Hex(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so 10 prints as "0a", and a negative byte prints
                // unsigned, so -1 gives "ff"; 16 bytes give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
