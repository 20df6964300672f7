/*
 * Drives the --up job in a child JVM against an installation and update package built by
 * TestFiles. A newer update.zip is unpacked and the client bundle decrypted, with the password
 * read from update.pwd or typed at the prompt. The bundle is then installed into plugins and
 * bundles.info. Another case checks that an older update.zip is not unpacked.
 */
package com.callerio.jeb.installer;

import static com.callerio.jeb.installer.TestFiles.BUNDLES_INFO;
import static com.callerio.jeb.installer.TestFiles.NEW_BUNDLE;
import static com.callerio.jeb.installer.TestFiles.NEW_VERSION;
import static com.callerio.jeb.installer.TestFiles.OLD_BUNDLE;
import static com.callerio.jeb.installer.TestFiles.installation;
import static com.callerio.jeb.installer.TestFiles.launch;
import static com.callerio.jeb.installer.TestFiles.read;
import static com.callerio.jeb.installer.TestFiles.sortedList;
import static com.callerio.jeb.installer.TestFiles.updatePackage;
import static com.callerio.jeb.installer.TestFiles.write;
import static com.callerio.jeb.installer.TestFiles.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.installer.TestFiles.Result;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --up, run from {@link Launcher} in a child JVM.
 */
class UpdaterTest {
    @TempDir
    File tmp;

    /**
     * update.zip is unpacked and the bundle decrypted with update.pwd; with {@code -- -c} (headless) the bundle stays
     * in bin/, a later --up moves it to plugins and enters it in bundles.info.
     */
    @Test
    void updateWithPasswordFile() throws Exception {
        File base = new File(tmp, "app");
        File bin = installation(base);
        updatePackage(base, "secret");
        // Holds the password the bundle was encrypted with, trailing newline included.
        write(new File(base, "update.pwd"), "secret\n");

        // With -c after --, the bundle is decrypted but stays in bin/, so plugins and bundles.info
        // are checked below for the half-finished state.
        Result r = launch(List.of(), "--up", "--prgdir=" + bin, "--", "-c");
        assertEquals(0, r.exitCode, r.output);
        assertEquals(NEW_VERSION, read(new File(bin, "VERSION.TXT")).trim());
        // Only bin remains in the base folder, so update.zip and update.pwd are gone after the
        // run.
        assertArrayEquals(new String[] { "bin" }, base.list());
        assertTrue(new File(bin, NEW_BUNDLE).isFile());
        assertEquals("core", read(new File(bin, "cl/jeb.jar")));
        // The old bundle is already renamed with a -disabled suffix, though the new one is not yet
        // in plugins.
        assertArrayEquals(new String[] { OLD_BUNDLE + "-disabled" }, sortedList(new File(bin, "plugins")));
        assertFalse(read(new File(bin, BUNDLES_INFO)).contains(NEW_VERSION));

        // A second plain run completes the pending install from bin/.
        r = launch(List.of(), "--up", "--prgdir=" + bin);
        assertEquals(0, r.exitCode, r.output);
        assertArrayEquals(new String[] { OLD_BUNDLE + "-disabled", NEW_BUNDLE }, sortedList(new File(bin, "plugins")));
        // Only the client line changes, and the other bundle lines keep their place.
        assertEquals("org.eclipse.swt,3.1,plugins/org.eclipse.swt.jar,4,false\n"
                + "com.callerio.jeb.rcpclient," + NEW_VERSION + ",plugins/" + NEW_BUNDLE + ",4,false\n",
                read(new File(bin, BUNDLES_INFO)));
    }

    /** Without update.pwd the password is typed; a wrong one fails and leaves the encrypted bundle in place. */
    @Test
    void typedPassword() throws Exception {
        File base = new File(tmp, "app");
        File bin = installation(base);
        updatePackage(base, "secret");
        File encrypted = new File(bin, NEW_BUNDLE + ".encrypted");

        // The first typed line answers the Java version prompt, the second the password prompt.
        Result r = launch(List.of("", "wrong"), List.of(), "--up", "--prgdir=" + bin);
        assertEquals(255, r.exitCode, r.output);
        assertTrue(r.output.contains("Invalid password"), r.output);
        // After a failed decryption the encrypted bundle is kept, so a later run with the right
        // password can still install it.
        assertTrue(encrypted.isFile());

        r = launch(List.of("", "secret"), List.of(), "--up", "--prgdir=" + bin);
        assertEquals(0, r.exitCode, r.output);
        assertFalse(encrypted.exists());
        assertTrue(new File(bin, "plugins/" + NEW_BUNDLE).isFile());
    }

    /** An update.zip that is not newer than bin/VERSION.TXT is not unpacked. */
    @Test
    void olderUpdateIsNotUnpacked() throws Exception {
        File base = new File(tmp, "app");
        File bin = installation(base);
        // This update is older than the version installation() writes, so neither its version file
        // nor its other file is taken.
        write(new File(base, "update.zip"), zip("bin/VERSION.TXT", "2.2.9.201801010000", "bin/other.txt", "x"));

        Result r = launch(List.of(), "--up", "--prgdir=" + bin);
        assertEquals(0, r.exitCode, r.output);
        assertEquals("2.3.0.201701010000", read(new File(bin, "VERSION.TXT")).trim());
        assertFalse(new File(bin, "other.txt").exists());
    }
}
