/*
 * Runs the launcher in a child JVM for each case and checks its exit code, console output and the
 * files it leaves behind. Argument errors are checked on any platform. The cached install runs
 * only on 64-bit Linux. The download case points the child at a local HTTP server through its
 * proxy properties, so no outside host is reached.
 */
package com.callerio.jeb.installer;

import static com.callerio.jeb.installer.TestFiles.BUNDLES_INFO;
import static com.callerio.jeb.installer.TestFiles.OLD_BUNDLE;
import static com.callerio.jeb.installer.TestFiles.installation;
import static com.callerio.jeb.installer.TestFiles.launch;
import static com.callerio.jeb.installer.TestFiles.read;
import static com.callerio.jeb.installer.TestFiles.sortedList;
import static com.callerio.jeb.installer.TestFiles.write;
import static com.callerio.jeb.installer.TestFiles.zip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.callerio.jeb.installer.TestFiles.Result;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The installer's jobs run from its start, {@link Launcher#main(String[])}, in a child JVM (it ends with
 * System.exit).
 */
class LauncherTest {
    @TempDir
    File tmp;

    /**
     * Exit code 254 marks a rejected command line: no arguments, an unknown option, a version that
     * is not a number, or --no-cache without --di.
     */
    @Test
    void usageAndArgumentErrors() throws Exception {
        Result r = launch(List.of());
        assertEquals(254, r.exitCode);
        assertTrue(r.output.contains("Usage:"));

        r = launch(List.of(), "--di", "--bogus");
        assertEquals(254, r.exitCode);
        assertTrue(r.output.contains("Error: invalid argument: \"--bogus\"") && r.output.contains("Usage:"));

        r = launch(List.of(), "--di", "--requested-version=x");
        assertEquals(254, r.exitCode);
        assertTrue(r.output.contains("Error: illegal version parameter"));

        r = launch(List.of(), "--no-cache");
        assertEquals(254, r.exitCode);
        assertTrue(r.output.contains("Error: invalid mode"));
    }

    /**
     * --di: the support package is copied from a cached copy in the user's home and installed; once installed
     * (INSTALLED_SP.TXT holds its hash) it is kept unless --force-reinstall.
     */
    @Test
    void installSupportPackageFromCache() throws Exception {
        // The cached package name below carries the 64-bit Linux tag, so the case is skipped on
        // other platforms.
        assumeTrue(OSType.determine() == OSType.LINUX64);
        File bin = installation(new File(tmp, "app"));
        // A client bundle with a later timestamp than the one entered in bundles.info; after the
        // install it is gone and only the entered one remains.
        write(new File(bin, "plugins/com.callerio.jeb.rcpclient_2.3.1.201612010000.jar"), "older timestamp");
        write(new File(bin, "configuration/old.txt"), "old");
        File home = new File(tmp, "home");
        String sp = "jeb2-sp-lin64-v4.zip";
        // The package holds one plugin and a bundles.info that lists only that plugin.
        write(new File(home, sp), zip("plugins/org.eclipse.swt.jar", "swt",
                BUNDLES_INFO, "org.eclipse.swt,3.1,plugins/org.eclipse.swt.jar,4,false\n"));

        // user.home points the child at the cache folder made here, and java.io.tmpdir keeps its
        // temporary files inside the test folder.
        List<String> jvm = List.of("-Duser.home=" + home, "-Djava.io.tmpdir=" + tmp);

        Result r = launch(jvm, "--di", "--prgdir=" + bin, "--no-validation");

        assertEquals(0, r.exitCode, r.output);
        assertTrue(new File(bin, sp).isFile());
        // The recorded hash marks the package as installed, which is what makes the second run
        // below skip the install.
        assertEquals("8b673e52028f650225dd540af4ff7ea10f2c60c600686cd465ea372d728d21d3",
                read(new File(bin, "INSTALLED_SP.TXT")));
        assertArrayEquals(new String[] { OLD_BUNDLE, "org.eclipse.swt.jar" }, sortedList(new File(bin, "plugins")));
        assertFalse(new File(bin, "configuration/old.txt").exists());
        // The resulting bundles.info is the package's line followed by the client line kept from
        // the old file.
        assertEquals("org.eclipse.swt,3.1,plugins/org.eclipse.swt.jar,4,false\n"
                + "com.callerio.jeb.rcpclient,2.3.0.201701010000,plugins/" + OLD_BUNDLE + ",4,false\n",
                read(new File(bin, BUNDLES_INFO)));

        // Recreated so that the next runs show whether the configuration is cleared again: a plain
        // run keeps it, and a forced run deletes it.
        write(new File(bin, "configuration/old.txt"), "old");
        assertEquals(0, launch(jvm, "--di", "--prgdir=" + bin, "--no-validation").exitCode);
        assertTrue(new File(bin, "configuration/old.txt").exists());
        assertEquals(0, launch(jvm, "--di", "--prgdir=" + bin, "--no-validation", "--force-reinstall").exitCode);
        assertFalse(new File(bin, "configuration/old.txt").exists());
    }

    /** --di fails, writing nothing, when no support package has the requested version. */
    @Test
    void unknownRequestedVersionFails() throws Exception {
        // The program folder does not exist yet, and the failed run must not create it.
        File bin = new File(tmp, "bin");
        Result r = launch(List.of(), "--di", "--prgdir=" + bin, "--requested-version=99");
        // 255 is the code of a job that failed, as opposed to 254 for a bad command line.
        assertEquals(255, r.exitCode, r.output);
        assertFalse(bin.exists());
    }

    /**
     * --di --no-cache: the support package is downloaded from its URL, through the JVM's HTTP proxy (a server on
     * this machine); its hash is checked unless --no-validation.
     */
    @Test
    void downloadSupportPackage() throws Exception {
        File bin = new File(tmp, "app/bin");
        bin.mkdirs();
        // A package whose only entry is an empty bundles.info, sent in reply to every request.
        byte[] sp = zip(BUNDLES_INFO, "");
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, sp.length);
            try(OutputStream out = ex.getResponseBody()) {
                out.write(sp);
            }
        });
        server.start();
        try {
            List<String> proxy = List.of("-Dhttp.proxyHost=127.0.0.1",
                    "-Dhttp.proxyPort=" + server.getAddress().getPort());

            // Without --no-validation the hash check rejects the served package, so the run fails
            // before anything is installed.
            Result r = launch(proxy, "--di", "--prgdir=" + bin, "--no-cache", "--requested-version=3");
            assertEquals(255, r.exitCode);
            assertTrue(r.output.contains("Download error."));
            assertFalse(new File(bin, "INSTALLED_SP.TXT").exists());

            r = launch(proxy, "--di", "--prgdir=" + bin, "--no-cache", "--requested-version=3", "--no-validation");
            assertEquals(0, r.exitCode, r.output);
            assertTrue(new File(bin, BUNDLES_INFO).isFile());
            assertTrue(new File(bin, "INSTALLED_SP.TXT").isFile());
        }
        finally {
            server.stop(0);
        }
        // One request per run. Because the child goes through the proxy, each request line carries
        // the full URL, whose file name holds a platform tag and version 3.
        assertEquals(2, requests.size());
        assertTrue(requests.get(1).matches("http://downloads\\.vendor\\.example/jeb2-sp-\\w+-v3\\.zip"),
                requests.get(1));
    }
}
