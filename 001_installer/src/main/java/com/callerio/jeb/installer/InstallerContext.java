/*
 * Records files written into an application directory and maintains filelist.txt, a database of
 * their relative paths, sizes and SHA-256 digests. The constructor loads the existing database
 * into originalEntries. writeFile and copyFile write data, first renaming an existing file to .bak
 * when it no longer matches its record, and record each written file in entries. merge folds the
 * new entries into the original map and rewrites the database. update writes only the new entries
 * and deletes files that were recorded before, were not rewritten, and still match their old
 * record. Writes must therefore go through this context before merge or update is called.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class handles updating the Library directory, a.k.a. the application
 * directory, during installation/updates.
 * 
 * This context can be used to record changes made to the application directory.
 * Use {@link #update()} at the end of a installation process to properly update
 * the filelist.txt centralized database.
 *
 */
public class InstallerContext {
    /**
     * Name of the file list database, relative to the application directory.
     */
    static final String FILELIST = "filelist.txt";

    /**
     * An entry in a file list.
     */
    public static class Entry {
        /**
         * File path relative to the application base directory.
         */
        String relpath;
        /**
         * File size (bytes).
         */
        long filesize;
        /**
         * Hex-encoded sha256 digest.
         */
        String sha256;

        /**
         * Rejects a null or empty path. Lower-casing the digest makes comparisons case-insensitive
         * to how the digest was stored, and a null digest throws NullPointerException.
         */
        public Entry(String relpath, long filesize, String sha256) {
            if(relpath == null || relpath.isEmpty()) {
                throw new IllegalArgumentException();
            }
            this.relpath = relpath;
            this.filesize = filesize;
            this.sha256 = sha256.toLowerCase(); // ensure lower case
        }

        @Override
        public String toString() {
            return this.relpath;
        }
    }

    /**
     * Application base directory.
     */
    private File base;

    /**
     * File destination rewriting blacklist. Keys are source relative relpaths.
     */
    private Map<String, String> blacklist = new HashMap<>();

    /**
     * Map of entries loaded at initialization.
     */
    private Map<String, Entry> originalEntries;

    /**
     * The new entries added to the directory.
     */
    private Map<String, Entry> entries = new TreeMap<>();

    /**
     * Create a new file list updater for a specified application directory.
     * 
     * @param basedir
     *                path to the application directory
     */
    public InstallerContext(String basedir) throws IOException {
        if(basedir == null) {
            throw new IllegalArgumentException();
        }

        this.base = new File(basedir);
        if(!base.isDirectory()) {
            throw new IllegalArgumentException();
        }

        // The database is read once. A missing or unreadable file gives an empty map, so every
        // existing file then counts as unrecorded.
        this.originalEntries = load();
    }

    /**
     * Add a file name to the blacklist.
     * 
     * @param file
     *                       file to blacklist
     */
    public void addToBlacklist(File file) {
        addToBlacklist(file, null);
    }

    /**
     * Add a file name to the blacklist. This method allows the file to be
     * written to a different filename than it normally would map to, handled
     * automatically by the Installer.
     * 
     * @param file
     *                       source file to blacklist
     * @param optWriteFile
     *                       optional destination file to write to (may be null)
     */
    public void addToBlacklist(File file, File optWriteFile) {
        // Files outside the base directory give a null relpath and are ignored.
        String relpath = relpath(file);
        if(relpath != null) {
            String relpathDst = relpath;
            if(optWriteFile != null) {
                relpathDst = relpath(optWriteFile);
            }
            // For a plain blacklist entry the destination is the source path itself.
            this.blacklist.put(relpath, relpathDst);
        }
    }

    /**
     * Gets the original map of entries of the directory, i.e. those that were
     * loaded upon initialization.
     * 
     * @return a read-only map of entries
     */
    public Map<String, Entry> getOriginalEntries() {
        // The wrapper is a view, so entries merge adds later are visible through it.
        return Collections.unmodifiableMap(this.originalEntries);
    }

    /**
     * Gets the modified (added) entries to the directory.
     * 
     * @return a read-only map of entries
     */
    public Map<String, Entry> getEntries() {
        return Collections.unmodifiableMap(this.entries);
    }

    /**
     * Counts distinct relpaths, because writing a path again replaces its entry.
     */
    public int getChangeCount() {
        return this.entries.size();
    }

    /**
     * Get the current list of entries from filelist.txt.
     */
    public Map<String, Entry> load() throws IOException {
        TreeMap<String, Entry> entries = new TreeMap<>();
        File file = new File(base, FILELIST);
        if(!file.exists() || !file.isFile() || !file.canRead()) {
            return entries;
        }

        List<String> lines = IO.readLines(file, Charset.forName("UTF-8"));
        for(String line: lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped. A line must split into exactly
            // three comma fields, so "a/b.jar,1024,ABCD" becomes an entry with size 1024 and
            // digest "abcd", while a path containing a comma is dropped.
            if(line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] elts = line.split(",");
            if(elts.length != 3) {
                continue;
            }
            // A non-numeric size throws NumberFormatException, which propagates out of load and
            // the constructor.
            Entry e = new Entry(elts[0], Long.parseLong(elts[1]), elts[2]);
            entries.put(e.relpath, e);
        }
        return entries;
    }

    public void dump(Map<String, Entry> entries) throws IOException {
        StringBuilder sb = new StringBuilder();
        for(Entry e: entries.values()) {
            // One "relpath,size,digest" line per entry, the format load parses back, in the map's
            // key order.
            sb.append(String.format("%s,%d,%s\n", e.relpath, e.filesize, e.sha256.toLowerCase()));
        }
        String s = sb.toString();

        File file = new File(base, FILELIST);
        // Replaces the whole database with exactly the given map.
        IO.writeFile(file, s.getBytes("UTF-8"), false);
    }

    /**
     * Update the filelist.txt file to take into account the files that were
     * recently added to the Library folder.
     */
    public void merge() throws IOException {
        merge(false);
    }

    public void merge(boolean clearEntries) throws IOException {
        // With nothing recorded the database file is left untouched.
        if(entries.isEmpty()) {
            return;
        }
        // New entries override originals that have the same relpath.
        this.originalEntries.putAll(entries);
        dump(originalEntries);

        if(clearEntries) {
            // Clearing makes later merges and getChangeCount see only files written after this
            // point.
            this.entries.clear();
        }
    }

    /**
     * Clean up the application directory and dump the current entry records to
     * the filelist.txt file.
     */
    public void update() throws IOException {
        update(true, null);
    }

    public void update(boolean deleteStaleEntries, List<String> deletedRelpaths) throws IOException {
        // write the file list
        dump(entries);

        // The database was just written from the new entries alone, so originals that were not
        // rewritten drop out of it. Such a file is also deleted only if it still matches its
        // recorded size and digest; a file whose size or digest differs is kept.
        if(deleteStaleEntries) {
            // remove deleted entries
            List<String> paths = IO.listFiles(base.getPath());
            for(String path: paths) {
                File file = new File(path);
                String relpath = relpath(new File(path));
                if(this.entries.get(relpath) != null) {
                    continue;
                }
                Entry e = this.originalEntries.get(relpath);
                if(e == null) {
                    continue;
                }
                boolean keep = false;
                // Size is compared first, so the file is hashed only when the sizes match.
                if(file.length() != e.filesize) {
                    keep = true;
                }
                else {
                    String curhash = Util.getSHA256Hexdigest(IO.readFile(file));
                    if(!e.sha256.equals(curhash)) {
                        keep = true;
                    }
                }
                if(!keep) {
                    file.delete();
                    // Deleted relpaths are reported only when the caller passes a list.
                    if(deletedRelpaths != null) {
                        deletedRelpaths.add(relpath);
                    }
                }
            }
        }
    }

    /**
     * Copy a file to the library directory.
     * 
     * @param src
     *                source file
     * @param dst
     *                destination file (absolute pathname, relative to the app
     *                directory being updated)
     */
    public void copyFile(File src, File dst) throws IOException {
        // Reads the whole source into memory, then applies writeFile's backup and recording rules
        // to the destination.
        byte[] data = IO.readFile(src); // not optimal
        writeFile(dst, data);
    }

    /**
     * Write the specified data to the specified file. Updates the library
     * entry.
     * 
     * @param file
     *                 target file to write
     * @param data
     *                 data to write
     */
    public void writeFile(File file, byte[] data) throws IOException {
        String relpath = relpath(file);

        // for a file outside the app directory, or filelist.txt in it, write only, update nothing
        if(relpath == null || relpath.equals(FILELIST)) {
            // These writes record no entry, so filelist.txt is never listed in itself.
            IO.writeFile(relpath == null ? file : new File(this.base, relpath), data, true);
            return;
        }

        // write and finish if blacklisted file
        String relpathDst = this.blacklist.get(relpath);
        if(relpathDst != null) {
            // A blacklisted file is written to its mapped destination and is not recorded in
            // entries.
            IO.writeFile(new File(base, relpathDst), data, true);
            return;
        }

        // new hash will be computed, used for records
        String datahash = null;

        // two conditions to skip renaming
        // - new data has same size/hash
        // - old file had matching size/hash in the original library entries
        if(file.isFile()) {
            String curhash = null;
            // The file is hashed only when its size equals the new data's size. Identical content
            // is recorded without being rewritten.
            if(file.length() == data.length) {
                curhash = Util.getSHA256Hexdigest(IO.readFile(file));
                datahash = Util.getSHA256Hexdigest(data);
                if(curhash.equals(datahash)) {
                    // same file
                    addEntry(file, data, datahash);
                    return;
                }
            }
            // The existing file is renamed to name.bak when it is absent from the original
            // database or no longer matches its recorded size or digest. For example, a recorded
            // 100-byte file that is now 120 bytes long is backed up before being overwritten.
            boolean backup = false;
            Entry e = this.originalEntries.get(relpath);
            if(e == null) {
                backup = true;
            }
            else if(file.length() != e.filesize) {
                backup = true;
            }
            else {
                // Reuses the digest computed above when the sizes matched; otherwise the file is
                // read here.
                if(curhash == null) {
                    curhash = Util.getSHA256Hexdigest(IO.readFile(file));
                }
                if(!e.sha256.equals(curhash)) {
                    backup = true;
                }
            }
            if(backup) {
                IO.renameFile(file, new File(file.getPath() + ".bak"), 1);
            }
        }
        IO.writeFile(file, data, true);
        // datahash is still null when the sizes differed, so addEntry hashes the data itself.
        addEntry(file, data, datahash);
    }

    private void addEntry(File file, byte[] data, String sha256) throws IOException {
        String relpath = relpath(file);
        // Null data is read back from disk, and a null digest is computed from that data.
        data = data == null ? IO.readFile(file) : data;
        sha256 = sha256 == null ? Util.getSHA256Hexdigest(data) : sha256;
        record(relpath, data.length, sha256);
    }

    private void record(String relpath, long filesize, String sha256) {
        Entry e = new Entry(relpath, filesize, sha256);
        this.entries.put(e.relpath, e);
    }

    /**
     * Get the relative path of a file with respect to the application
     * directory.
     * 
     * @param file
     *                 file (can be absolute filename, or relative to the
     *                 application directory)
     * @return the relative filename if the file is in the filesystem subtree
     *         under the base directory, or null otherwise
     */
    public String relpath(File file) {
        try {
            // Backslashes become forward slashes, so keys match filelist.txt on every platform. An
            // IOException, which the method treats as a file outside the base, yields null.
            return IO.getRelativePath(file, this.base).replace('\\', '/').trim();
        }
        catch(IOException e) {
            return null;
        }
    }

    /**
     * Checks every new entry on disk for existence, then size, then digest, and throws
     * IllegalArgumentException at the first mismatch. The original entries are not checked.
     */
    public void verifyEntries() {
        for(Entry e: this.entries.values()) {
            File file = new File(this.base, e.relpath);
            if(!file.isFile()) {
                throw new IllegalArgumentException("Bad entry: " + file);
            }
            if(file.length() != e.filesize) {
                throw new IllegalArgumentException("Bad entry: " + file);
            }
            byte[] data;
            try {
                data = IO.readFile(file);
            }
            catch(IOException ex) {
                throw new IllegalArgumentException("Bad entry: " + file, ex);
            }
            if(!Util.getSHA256Hexdigest(data).equals(e.sha256)) {
                throw new IllegalArgumentException("Bad entry: " + file);
            }
        }
    }
}
