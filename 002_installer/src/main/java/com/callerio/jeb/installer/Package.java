/*
 * Describes one downloadable file: its name, every URL it can be fetched from, and the SHA-256
 * hash used to check downloaded bytes. The constructor records the first base as both the
 * principal URL and the first mirror, addUrlBase appends more mirrors, and verifyData compares the
 * data's hex digest with the stored hash, ignoring case.
 */
package com.callerio.jeb.installer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A package is a downloadable file hosted on one or several base URLs. It
 * not only consists of a reference to the hosting file, but all additional
 * information needed to download, store and verify it on disk (hash, etc).
 * 
 *
 */
public class Package {
    private String url;
    private List<String> urls = new ArrayList<>();
    private String filename;
    private String sha256hash;

    public Package(String urlBase, String filename, String sha256hash) {
        if(urlBase == null || filename == null || sha256hash == null)
            throw new IllegalArgumentException();

        this.url = urlBase + filename;
        this.filename = filename;
        this.sha256hash = sha256hash;

        addUrlBase(urlBase);
    }

    public Package addUrlBase(String urlBase) {
        if(urlBase == null)
            throw new IllegalArgumentException();

        urls.add(urlBase + filename);
        return this;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getPrincipalURL() {
        return this.url;
    }

    public List<String> getURLs() {
        return Collections.unmodifiableList(urls);
    }

    public String getSha256hash() {
        return this.sha256hash;
    }

    public boolean verifyData(byte[] data) {
        return sha256hash.equalsIgnoreCase(Formatter.byteArrayToHexString(Hash.calculateSHA256(data)));
    }
}
