package com.callerio.jeb.installer;

import static com.callerio.jeb.installer.TestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --up, through the class that {@link Launcher} runs for it.
 */
class UpdaterTest {
    @TempDir
    File tmp;

    /** update.zip is unpacked, the bundle decrypted with update.pwd, moved to plugins and entered in bundles.info. */
    @Test
    void updateWithPasswordFile() throws Exception {
        File base = new File(tmp, "jeb");
        File bin = installation(base);
        updatePackage(base, "secret");
        write(new File(base, "update.pwd"), "secret\n");

        assertTrue(new Updater(base.getPath(), bin.getPath()).start());

        assertEquals(NEW_VERSION, read(new File(bin, "VERSION.TXT")).trim());
        assertArrayEquals(new String[] { "bin" }, base.list());
        assertArrayEquals(new String[] { OLD_BUNDLE + "-disabled", NEW_BUNDLE },
                LauncherTest.sortedList(new File(bin, "plugins")));
        assertEquals("core", read(new File(bin, "cl/jeb.jar")));
        assertEquals("org.eclipse.swt,3.1,plugins/org.eclipse.swt.jar,4,false\n"
                + "com.callerio.jeb.rcpclient," + NEW_VERSION + ",plugins/" + NEW_BUNDLE + ",4,false\n",
                read(new File(bin, BUNDLES_INFO)));
    }

    /** Without update.pwd the password is typed; a wrong one leaves the encrypted bundle in place. */
    @Test
    void typedPassword() throws Exception {
        File base = new File(tmp, "jeb");
        File bin = installation(base);
        updatePackage(base, "secret");
        File encrypted = new File(bin, NEW_BUNDLE + ".encrypted");
        InputStream stdin = System.in;
        try {
            System.setIn(new ByteArrayInputStream("wrong\n".getBytes(StandardCharsets.UTF_8)));
            assertFalse(new Updater(base.getPath(), bin.getPath()).start());
            assertTrue(encrypted.isFile());

            System.setIn(new ByteArrayInputStream("secret\n".getBytes(StandardCharsets.UTF_8)));
            assertTrue(new Updater(base.getPath(), bin.getPath()).start());
        }
        finally {
            System.setIn(stdin);
        }
        assertFalse(encrypted.exists());
        assertTrue(new File(bin, "plugins/" + NEW_BUNDLE).isFile());
    }

    /** An update.zip that is not newer than bin/VERSION.TXT is not unpacked. */
    @Test
    void olderUpdateIsNotUnpacked() throws Exception {
        File base = new File(tmp, "jeb");
        File bin = installation(base);
        write(new File(base, "update.zip"), zip("bin/VERSION.TXT", "2.2.9.201801010000", "bin/other.txt", "x"));

        assertTrue(new Updater(base.getPath(), bin.getPath()).start());

        assertEquals("2.3.0.201701010000", read(new File(bin, "VERSION.TXT")).trim());
        assertFalse(new File(bin, "other.txt").exists());
    }
}
