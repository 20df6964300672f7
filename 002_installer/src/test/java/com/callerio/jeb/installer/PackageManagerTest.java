/*
 * Checks that a package added to the manager gets one download URL per repository, the
 * constructor's base first. Each URL is built from the base, name, platform tag, version and
 * extension.
 */
package com.callerio.jeb.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PackageManagerTest {
    /** A package is downloaded from the principal base first, then from each repository added to the manager. */
    @Test
    void packagesAreOfferedOnEveryRepository() {
        PackageManager pman = new PackageManager("http://a.example/", "sp", "zip");
        pman.addRepository("http://b.example/");
        Package p = pman.addPackage(OSType.LINUX64, 1, "00");
        assertEquals(List.of("http://a.example/sp-lin64-v1.zip", "http://b.example/sp-lin64-v1.zip"), p.getURLs());
    }
}
