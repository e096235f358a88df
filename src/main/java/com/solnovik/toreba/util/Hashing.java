/*
 * Hashes a string with a named MessageDigest algorithm and returns the digest as lowercase hex. It
 * returns null when the text or the algorithm is null, or when the algorithm is unavailable.
 */
package com.solnovik.toreba.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {
    public static String digestHex(String text, String algorithm) {
        String resultHex = null;
        if (text != null && algorithm != null) {
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException ignore) {
                return resultHex;
            }
            messageDigest.reset();
            messageDigest.update(text.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder digestHex = new StringBuilder();
            for (final byte b : digest) {
                // Each byte gives two hex digits, high nibble first, and the mask drops sign
                // extension; for example byte -85 (0xAB) yields "a" then "b".
                digestHex.append(Integer.toHexString((b >> 4) & 0x0F));
                digestHex.append(Integer.toHexString(b & 0x0F));
            }
            resultHex = digestHex.toString();
        }
        return resultHex;
    }
}
