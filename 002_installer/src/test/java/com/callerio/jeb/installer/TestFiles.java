/*
 * Shared fixtures for the installer tests. They build zip archives and files on disk, a minimal
 * installation and an encrypted update package, and they run the launcher's main class in a
 * separate JVM, answering its prompts and collecting its output. The constants tie fixtures to
 * assertions: installation() lays down the old bundle, and updatePackage() ships the new version
 * and bundle.
 */
package com.callerio.jeb.installer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helpers: files for the installer's jobs, and a child JVM running {@link Launcher}.
 */
class TestFiles {
    static final String OLD_BUNDLE = "com.callerio.jeb.rcpclient_2.3.0.201701010000.jar";
    static final String NEW_VERSION = "2.4.0.201802020000";
    static final String NEW_BUNDLE = "com.callerio.jeb.rcpclient_" + NEW_VERSION + ".jar";
    /**
     * Path of the bundle list, relative both to the program folder and to the root of a support
     * package.
     */
    static final String BUNDLES_INFO = "configuration/org.eclipse.equinox.simpleconfigurator/bundles.info";

    /** Zip bytes from name/content pairs; a content is bytes held in a ISO-8859-1 string. */
    static byte[] zip(String... nameAndContents) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try(ZipOutputStream zout = new ZipOutputStream(bout)) {
            // Arguments come in name/content pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for(int i = 0; i < nameAndContents.length; i += 2) {
                zout.putNextEntry(new ZipEntry(nameAndContents[i]));
                // ISO-8859-1 maps each char 0-255 to one byte, so binary data held in a string,
                // like encrypt() output, is written unchanged.
                zout.write(nameAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return bout.toByteArray();
    }

    static File write(File file, String text) throws IOException {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static File write(File file, byte[] data) throws IOException {
        // The file must have a parent; missing parent folders are created.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The format that Updater decrypts: SHA-256 of the plain data, then the data under RC4. */
    static byte[] encrypt(byte[] plain, String password) throws Exception {
        // The key is the UTF-8 bytes of the password; digest and cipher text are simply
        // concatenated, so the first 32 bytes are the check value.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(MessageDigest.getInstance("SHA-256").digest(plain));
        bout.write(rc4.doFinal(plain));
        return bout.toByteArray();
    }

    /** An installation: base/bin holding VERSION.TXT, an old client bundle in plugins and its bundles.info entry. */
    static File installation(File base) throws IOException {
        File bin = new File(base, "bin");
        // Older than NEW_VERSION, so an update package of that version counts as newer.
        write(new File(bin, "VERSION.TXT"), "2.3.0.201701010000\n");
        write(new File(bin, "plugins/" + OLD_BUNDLE), "old client");
        write(new File(bin, BUNDLES_INFO), "org.eclipse.swt,3.1,plugins/org.eclipse.swt.jar,4,false\n"
                + "com.callerio.jeb.rcpclient,2.3.0.201701010000,plugins/" + OLD_BUNDLE + ",4,false\n");
        return bin;
    }

    /** An update.zip of NEW_VERSION holding the encrypted client bundle (with libs/jeb.jar), and update.pwd. */
    static void updatePackage(File base, String password) throws Exception {
        // The bundle's jar under libs/ is what UpdaterTest later expects to find under bin/cl/.
        byte[] bundle = zip("libs/jeb.jar", "core", "plugin.xml", "<plugin/>");
        // Decoding with ISO-8859-1 keeps the encrypted bytes intact for zip() to turn back into
        // bytes.
        write(new File(base, "update.zip"), zip("bin/VERSION.TXT", NEW_VERSION + "\n",
                "bin/" + NEW_BUNDLE + ".encrypted", new String(encrypt(bundle, password), StandardCharsets.ISO_8859_1)));
    }

    /**
     * File.list order is not fixed, so names are sorted before comparison; a dir that is not a
     * folder gives null and the sort throws.
     */
    static String[] sortedList(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    static class Result {
        int exitCode;
        String output;
    }

    /** Run Launcher's main in a child JVM; Enter is typed for its Java version prompt. */
    static Result launch(List<String> jvmOptions, String... args) throws Exception {
        // One empty line answers the first prompt, leaving nothing for a password prompt.
        return launch(List.of(""), jvmOptions, args);
    }

    /**
     * Run Launcher's main in a child JVM, typing each line at the next prompt as at a terminal: the first line
     * answers Launcher's Java version prompt, the next ones the password prompt.
     */
    static Result launch(List<String> typed, List<String> jvmOptions, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // Uses the same Java installation as the test, and as class path the folder or jar that
        // holds the compiled Launcher.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        cmd.add(Launcher.class.getName());
        cmd.addAll(List.of(args));
        // Error output is merged into standard output, so messages from both end up in
        // Result.output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // After 30 seconds the child is killed whatever its state, so a child stuck waiting on
        // input ends the read loop instead of hanging the test.
        CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS).execute(p::destroyForcibly);
        Iterator<String> lines = typed.iterator();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try(OutputStream in = p.getOutputStream(); InputStream pout = p.getInputStream()) {
            byte[] buf = new byte[4096];
            // The whole output so far is decoded after each read, and a prompt is recognised only
            // when its text is the last thing received.
            for(int n; (n = pout.read(buf)) >= 0;) {
                out.write(buf, 0, n);
                String s = out.toString(StandardCharsets.UTF_8);
                if(s.endsWith("proceed... ") || s.endsWith("password: ")) {
                    // With no line left, the child's input is closed so that its read sees end of
                    // input; continue keeps collecting the rest of the output.
                    if(!lines.hasNext()) {
                        in.close();
                        continue;
                    }
                    in.write((lines.next() + "\n").getBytes(StandardCharsets.UTF_8));
                    in.flush();
                }
            }
        }
        Result r = new Result();
        r.output = out.toString(StandardCharsets.UTF_8);
        // The read loop ends when the child closes its output, and the wait then confirms the
        // child has exited.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        r.exitCode = p.exitValue();
        return r;
    }
}
