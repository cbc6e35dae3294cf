/*
 * Hashes strings with MD5 over their UTF-8 bytes and returns the raw digest.
 */
package com.zalviren.p.fkj.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * The 16-byte MD5 digest of the UTF-8 bytes of s.
     */
    public static byte[] md5(String s) {
        try {
            // Each call uses a fresh MessageDigest, so concurrent callers share no digest state.
            // Naming UTF-8 explicitly keeps the result independent of the default charset.
            return MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
    }
}
