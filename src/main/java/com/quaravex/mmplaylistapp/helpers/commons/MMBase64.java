package com.quaravex.mmplaylistapp.helpers.commons;

import java.util.Base64;

/**
 * The Base64 calls the app uses, handed on to java.util.Base64.
 */
public class MMBase64 {

    /** Standard alphabet with padding, on one line. */
    public static byte[] encodeBase64(byte[] data) {
        // Every 3 input bytes become 4 characters; 4 bytes give 8 characters, ending in "==".
        return Base64.getEncoder().encode(data);
    }

    /** URL-safe alphabet without padding. */
    public static String encodeBase64URLSafeString(byte[] data) {
        // Without padding, 5 bytes give 7 characters instead of 8.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Skips line breaks and other characters outside the Base64 alphabet. */
    public static byte[] decodeBase64(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
