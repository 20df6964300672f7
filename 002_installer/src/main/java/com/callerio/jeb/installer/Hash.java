/*
 * Computes a SHA-256 digest, always 32 bytes, in one call; the checked missing-algorithm exception
 * is rethrown unchecked, since every Java platform must provide SHA-256.
 */
package com.callerio.jeb.installer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers of the installer.
 */
public class Hash {

    public static byte[] calculateSHA256(byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return sha.digest(data);
        }
        catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
