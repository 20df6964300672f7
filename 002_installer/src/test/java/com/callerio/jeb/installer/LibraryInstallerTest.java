package com.callerio.jeb.installer;

import static com.callerio.jeb.installer.TestFiles.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --di's rules, through the class that {@link DependencyInstaller} runs.
 */
class LibraryInstallerTest {
    @TempDir
    File tmp;

    /** An installed support package (INSTALLED_SP.TXT holds its hash) is kept unless --force-reinstall. */
    @Test
    void installedPackageIsKeptUnlessForced() throws Exception {
        assumeTrue(OSType.determine() == OSType.LINUX64);
        File base = new File(tmp, "jeb");
        File bin = installation(base);
        write(new File(bin, "INSTALLED_SP.TXT"), "8B673E52028F650225DD540AF4FF7EA10F2C60C600686CD465EA372D728D21D3");
        write(new File(bin, "jeb2-sp-lin64-v4.zip"), zip("plugins/org.eclipse.swt.jar", "swt", BUNDLES_INFO, ""));

        assertTrue(new LibraryInstaller(base.getPath(), bin.getPath(), 0, false, true, false).installAll());
        assertFalse(new File(bin, "plugins/org.eclipse.swt.jar").exists());

        assertTrue(new LibraryInstaller(base.getPath(), bin.getPath(), 0, true, true, false).installAll());
        assertTrue(new File(bin, "plugins/org.eclipse.swt.jar").exists());
        assertTrue(new File(bin, "plugins/" + OLD_BUNDLE).exists());
    }

    @Test
    void unknownRequestedVersionFails() {
        File bin = new File(tmp, "bin");
        assertFalse(new LibraryInstaller(tmp.getPath(), bin.getPath(), 99, false, false, false).installAll());
        assertFalse(bin.exists());
    }
}
