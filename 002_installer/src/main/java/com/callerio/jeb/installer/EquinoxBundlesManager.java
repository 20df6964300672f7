/*
 * Loads the OSGi simple-configurator bundles.info under a program directory into memory, indexes
 * its active entries by symbolic name, and lets callers query or rewrite one entry before saving.
 * The raw lines list is what updateToDisk writes back, comments and untouched lines included. Each
 * BundleInfo keeps the index of its line, so setBundle can replace that line in place or else
 * append a new one. Nothing reaches disk until updateToDisk is called.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages JEB's OSGi configuration file (`bundles.info`).
 */
public class EquinoxBundlesManager {
    File file;
    List<String> lines;

    /**
     * One parsed entry; lineNumber indexes lines and stays valid because lines are only replaced
     * or appended, never removed.
     */
    static class BundleInfo {
        int lineNumber;
        boolean enabled;
        String bsn;
        String version;
        String jarLocation;
        String startLevel;
        boolean toStart;

        @Override
        public String toString() {
            // Rebuilds the five-field line, prefixed with # when disabled, e.g. bsn a.b, version
            // 1.0, location plugins/a.jar, level 4 and false give a.b,1.0,plugins/a.jar,4,false.
            return String.format("%s%s,%s,%s,%s,%b", enabled ? "" : "#", bsn, version,
                    jarLocation, startLevel, toStart);
        }
    }

    // BSN -> BundleInfo
    Map<String, BundleInfo> bundlemap = new LinkedHashMap<>();

    public EquinoxBundlesManager(File prgdir) throws IOException {
        file = new File(prgdir, "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info");
        if(!file.isFile()) {
            throw new IOException("Equinox file bundles.info does not exist");
        }

        {
            try(InputStream in = new FileInputStream(file)) {
                lines = IO.readLines(in, Charset.forName("UTF-8"));
            }
        }

        for(int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Commented lines, including entries disabled with #, are not indexed, so hasBundle
            // and getBundleVersion report them as absent.
            if(line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] elts = line.split(",");
            if(elts.length < 5) {
                continue;
            }
            BundleInfo bi = new BundleInfo();
            bi.lineNumber = i;
            bi.enabled = true;
            bi.bsn = elts[0].trim();
            bi.version = elts[1].trim();
            bi.jarLocation = elts[2].trim();
            bi.startLevel = elts[3].trim();
            bi.toStart = Boolean.parseBoolean(elts[4].trim());
            // A repeated symbolic name keeps only its last line in the map.
            bundlemap.put(bi.bsn, bi);
        }
    }

    public void updateToDisk() throws IOException {
        try(OutputStream out = new FileOutputStream(file)) {
            IO.writeLines(out, lines, Charset.forName("UTF-8"));
        }
    }

    /*
     * bundle api
     */

    public boolean hasBundle(String bsn) {
        BundleInfo bi = bundlemap.get(bsn);
        return bi != null && bi.enabled;
    }

    public String getBundleVersion(String bsn) {
        BundleInfo bi = bundlemap.get(bsn);
        if(bi == null || !bi.enabled) {
            return null;
        }
        return bi.version;
    }

    public void setBundle(boolean enabled, String bsn, String version, String jarLocation) {
        BundleInfo bi = bundlemap.get(bsn);
        if(bi == null) {
            bi = new BundleInfo();
            bi.lineNumber = lines.size();
            bi.enabled = enabled;
            bi.bsn = bsn;
            bi.version = version;
            bi.jarLocation = jarLocation;
            // New entries get start level 4 and are not started automatically; an existing entry
            // keeps its own level and start flag.
            bi.startLevel = "4";
            bi.toStart = false;
            String line = bi.toString();
            lines.add(line);
            bundlemap.put(bsn, bi);
        }
        else {
            bi.enabled = enabled;
            bi.bsn = bsn;
            bi.version = version;
            bi.jarLocation = jarLocation;
            String line = bi.toString();
            lines.set(bi.lineNumber, line);
        }
    }
}
