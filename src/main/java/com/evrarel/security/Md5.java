/*
 * Hashes a string's UTF-8 bytes with the platform MD5 digest and renders the 16 result bytes as
 * hex.
 */
package com.evrarel.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of a string as 32 lower-case hex digits; encode and hash are the same function. */
public class Md5 {

    public static String encode(String text) {
        try {
            // A new digest per call means no state is shared between calls or threads.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255, written ff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hash(String text) {
        return encode(text);
    }
}
