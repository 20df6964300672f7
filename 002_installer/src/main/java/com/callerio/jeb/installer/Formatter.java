/*
 * Turns bytes into uppercase hex text, two digits per byte, so {0x0A, (byte)0xFF} gives "0AFF".
 */
package com.callerio.jeb.installer;

/**
 * Text formatting helpers of the installer.
 */
public class Formatter {

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for(byte b: data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
