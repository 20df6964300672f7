/*
 * Keeps a catalogue of release packages for each operating system and version, each reachable from
 * every registered repository base. The first repository added becomes the principal base.
 * addPackage builds a Package whose principal URL uses that base and whose mirrors copy the other
 * bases known at that moment. Lookups return an explicitly chosen default, the highest version, an
 * exact version, or all versions newest first.
 */
package com.callerio.jeb.installer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Package manager for binary releases of a single project/product.
 * 
 *
 */
public class PackageManager {
    String prefix;
    String suffix;

    Set<String> bases = new LinkedHashSet<>();
    String principalBase;

    /**
     * Versions for each OS are kept in a TreeMap sorted by number, which the latest and candidate
     * lookups rely on.
     */
    Map<OSType, TreeMap<Integer, Package>> map = new HashMap<>();
    Map<OSType, Package> defaults = new HashMap<>();

    public PackageManager(String principalBase, String prefix, String suffix) {
        if(principalBase == null || prefix == null || suffix == null)
            throw new IllegalArgumentException();

        // This runs before prefix and suffix are set, which works because addRepository uses
        // neither.
        addRepository(principalBase);

        this.prefix = prefix;
        this.suffix = suffix;
    }

    public void addRepository(String base) {
        if(base  == null)
            throw new IllegalArgumentException();

        // Only the first base ever added becomes principal. The set drops repeated bases, so they
        // never change it.
        if(bases.isEmpty())
            this.principalBase = base;

        this.bases.add(base);
    }

    public Package addPackage(OSType ostype, int version, String sha256hash, String filename, boolean setAsDefault) {
        if(ostype == null || version <= 0 || sha256hash == null)
            throw new IllegalArgumentException();

        // Generated name example: prefix "app", WIN64, version 3 and suffix "zip" give
        // "app-win64-v3.zip".
        if(filename == null)
            filename = String.format("%s-%s-v%d.%s", prefix, ostypeToString(ostype), version, suffix);

        TreeMap<Integer, Package> plist = this.map.get(ostype);
        if(plist == null) {
            plist = new TreeMap<>();
            this.map.put(ostype, plist);
        }

        // A duplicate version throws, but an empty version map created above for a new OS stays
        // registered.
        if(plist.containsKey(version))
            throw new RuntimeException("Package already registered: " + filename);

        Package p = new Package(this.principalBase, filename, sha256hash);
        // Mirrors are copied at this point, so repositories added later are not attached to
        // packages already registered.
        for(String base: this.bases) {
            if(!base.equals(this.principalBase))
                p.addUrlBase(base);
        }
        plist.put(version, p);
        // A later default for the same OS replaces the earlier one.
        if(setAsDefault)
            this.defaults.put(ostype, p);
        return p;
    }

    public Package addPackage(OSType ostype, int version, String sha256hash) {
        return addPackage(ostype, version, sha256hash, null, false);
    }

    public Package getDefaultPackage(OSType ostype) {
        return this.defaults.get(ostype);
    }

    public Package getLatestPackage(OSType ostype) {
        TreeMap<Integer, Package> plist = this.map.get(ostype);
        if(plist == null || plist.isEmpty())
            return null;
        // The highest version number wins; for example, versions 2, 5 and 10 give 10.
        return plist.lastEntry().getValue();
    }

    /**
     * Will return the default package, if available, or the newest package
     * otherwise.
     * 
     * @param ostype
     * @return
     */
    public Package getBestPackage(OSType ostype) {
        Package p = getDefaultPackage(ostype);
        if(p != null)
            return p;
        return getLatestPackage(ostype);
    }

    public Package getPackage(OSType ostype, int version) {
        TreeMap<Integer, Package> plist = this.map.get(ostype);
        if(plist == null || plist.isEmpty())
            return null;
        return plist.get(version);
    }

    /**
     * Return a list of packages, from the newest to the oldest, which makes
     * them good candidates for installation.
     * 
     * @param ostype
     * @return
     */
    public List<Package> getCandidatePackages(OSType ostype) {
        List<Package> r = new ArrayList<>();

        TreeMap<Integer, Package> plist = this.map.get(ostype);
        if(plist != null) {
            // Walks the version keys from highest to lowest. An OS with no packages yields an
            // empty list, never null.
            for(int version: plist.descendingKeySet()) {
                r.add(plist.get(version));
            }
        }
        return r;
    }

    private String ostypeToString(OSType ostype) {
        switch(ostype) {
        case WIN64:
            return "win64";
        case WIN32:
            return "win32";
        case LINUX64:
            return "lin64";
        case LINUX32:
            return "lin32";
        case OSX64:
            return "osx64";
        case OSX32:
            return "osx32";
        default:
            // Reached only by OSType constants not listed above; addPackage rejects a null ostype
            // before calling here.
            throw new RuntimeException("Unsupported OS: " + ostype);
        }
    }

}
