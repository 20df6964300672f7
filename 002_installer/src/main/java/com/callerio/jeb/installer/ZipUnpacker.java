/*
 * Extracts the entries of an open zip file into an output folder, skipping names that lack the
 * prefix when one is set. Each folder or file that can't be made is recorded by entry name and the
 * run goes on, so unzip() reports problems only through getErrors() afterwards. Errors gather
 * across calls in first-seen order, and the zip is never closed here.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks a zip archive to a folder, optionally only the entries whose names start with a prefix.
 * The names of the entries that could not be written are kept as errors.
 */
public class ZipUnpacker {
    private ZipFile zip;
    private String outdir;
    private String prefix;
    private Set<String> errors = new LinkedHashSet<>();

    public ZipUnpacker(ZipFile zip, String outdir) {
        this.zip = zip;
        this.outdir = outdir;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void unzip() {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while(entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            String name = e.getName();
            // The prefix is matched against the full entry name but not stripped, so files keep
            // their archive paths under outdir.
            if(prefix != null && !name.startsWith(prefix)) {
                continue;
            }
            File f = new File(outdir, name);
            if(e.isDirectory()) {
                // A folder that already exists is not an error.
                if(!f.isDirectory() && !f.mkdirs()) {
                    errors.add(name);
                }
                continue;
            }
            // Each file is read whole into memory and then written, with any missing parent
            // folders created.
            try(InputStream in = zip.getInputStream(e)) {
                IO.writeFile(f, IO.readInputStream(in), true);
            }
            catch(IOException ex) {
                errors.add(name);
            }
        }
    }

    public Set<String> getErrors() {
        return errors;
    }
}
