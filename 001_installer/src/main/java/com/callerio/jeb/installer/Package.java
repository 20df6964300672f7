/*
 * Describes one downloadable file by its URL, name and expected SHA-256 hash, and checks
 * downloaded bytes against that hash.
 */
package com.callerio.jeb.installer;

public final class Package {
    String url;
    String filename;
    String sha256hash;

    public Package(String packageBaseUrl, String filename, String sha256hash) {
        this.url = packageBaseUrl + filename;
        this.filename = filename;
        this.sha256hash = sha256hash;
    }

    public final boolean verifyData(byte[] data) {
        byte[] hashbuf = DependencyInstaller.calculateSHA256(data);

        int hashlen = hashbuf.length;
        if(hashbuf == null || hashlen > hashbuf.length || hashlen < 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < hashlen; i++) {
            // Each byte becomes two uppercase hex digits, negative bytes included (0xAB prints
            // "AB"), and the comparison below ignores case.
            sb.append(String.format("%02X", hashbuf[i]));
        }

        return this.sha256hash.equalsIgnoreCase(sb.toString());
    }
}
