/*
 * Prepares an installation at launch by unpacking a newer update.zip over the base directory and
 * decrypting an encrypted client jar if one is there. It then installs that jar as a plugin and
 * unpacks its bundled libraries into the program directory's cl folder. start() runs these steps
 * in order and shares one DependencyInstaller for jeb.ini across them. The helper steps return an
 * int: any negative value stops the later steps, while 0 and 1 both let start() continue.
 */
package com.callerio.jeb.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * JEB-specific class to handle updates.
 * 
 * <ul>
 * <li>If an update package is available, attempt to unpack it using
 * {@link #update(boolean)}.</li>
 * <li>An argument {@code -clearPersistedState} will be added to jeb.ini
 * when a new JEB version has been deployed.</li>
 * </ul>
 * 
 *
 */
public final class Updater {
    private static final String UPDATE_PACKAGE_NAME = "update.zip";
    private static final String UPDATE_PASSWORD_NAME = "update.pwd";
    private static final String VERSION_FILE = "VERSION.TXT";

    private static void log(String format, Object... args) {
        System.out.format(format, args);
        System.out.println();
    }

    private String basedir;
    private String prgdir;

    public Updater(String basedir, String prgdir) {
        this.basedir = basedir;
        this.prgdir = prgdir;
    }

    /**
     * Returns false if jeb.ini cannot be read or written, or if a step ended negative; the ini
     * file is still written back before that result is reported.
     */
    public final boolean start() {
        int retcode = 0;

        DependencyInstaller ini;
        try {
            ini = new DependencyInstaller(this.prgdir);
        }
        catch(IOException e) {
            log("jeb.ini cannot be read");
            return false;
        }

        // The flag is registered with a count of 1, so this removes it on the launch after it was
        // added; it is added again below only when a new client jar is installed.
        ini.decrementValue("-clearPersistedState");

        // unzip update.zip inside the basedir if present
        retcode = this.update(true);
        // update() returns 1 for a bad package, which still passes this test, so decryption is
        // attempted even when unpacking failed.
        if(retcode >= 0) {
            // decrypt JEB main/core if in "encrypted" form
            retcode = this.decryptMainJar();
        }

        if(retcode >= 0) {
            Version version = Version.parseFromFile(new File(this.basedir, "bin/" + Updater.VERSION_FILE));

            File rcclient = new File(this.basedir, "bin/com.callerio.jeb.rcpclient_" + version + ".jar");
            // The versioned jar is moved out of bin/ below, so this block runs only while a
            // freshly unpacked or decrypted jar sits there.
            if(rcclient.exists()) {
                // disable currently installed plugins
                File plugindir = new File(this.basedir, "bin/plugins/");
                // Older client plugin jars are renamed with a "-disabled" suffix so they no longer
                // end in ".jar"; other plugins are left untouched.
                for(String pluginfn: plugindir.list()) {
                    if(!pluginfn.startsWith("com.callerio.jeb.rcpclient"))
                        continue;
                    if(!pluginfn.toLowerCase().endsWith(".jar"))
                        continue;

                    renameFile(new File(plugindir, pluginfn), new File(plugindir, pluginfn + "-disabled"), 2);
                }

                // unzip the libraries of the jeb-rcpclient plugin into cl/
                File clfile = new File(this.prgdir, "cl");

                try(ZipFile zipFile = new ZipFile(rcclient)) {
                    ZipUnpacker unp = new ZipUnpacker(zipFile, clfile.getAbsolutePath());
                    unp.prefix = "libs/";
                    unp.unzip();
                }
                catch(IOException e) {
                    log("An error occurred while unpacking the core to cl/");
                    retcode = -1;
                }

                // move jeb.jar in libs back to cl folder
                renameFile(new File(clfile, "libs/jeb.jar"), new File(clfile, "jeb.jar"), 1);

                // move RC client JAR from bin to plugin directory
                File rcclientDst = new File(this.basedir, "bin/plugins/com.callerio.jeb.rcpclient_" + version + ".jar");
                // Because of the short-circuit, the jar is not moved after a failed unpack, and
                // the flag is added only when both unpacking and the move succeed.
                if(retcode < 0 || !renameFile(rcclient, rcclientDst, 1)) {
                    log("Could not move the JEB RCP plugin to the plugins folder");
                    retcode = -1;
                }
                else {
                    ini.addValue("-clearPersistedState", 1);
                }
            }
        }

        try {
            // Reached on every path after the ini was loaded, so the decrement above is saved even
            // when a step failed.
            ini.update();
        }
        catch(IOException e) {
            log("jeb.ini cannot be updated");
            return false;
        }
        if(retcode < 0) {
            return false;
        }

        return true;
    }


    /**
     * Check if a {@code update.zip} has been dropped in the base directory and
     * try to unpack it.
     * 
     * <p>
     * Failure-safe operation: the old {@code update.zip} file will not be
     * deleted if the update process fails (e.g., if the file has been delivered
     * truncated).
     * 
     * @param allowDeletion boolean not used; the update zip file is deleted
     *            upon successful install.
     * @return int 0 if no update is available or the package was processed
     *         successfully, 1 on failure.
     */
    private int update(boolean allowDeletion) {
        File updateZip = new File(this.basedir, Updater.UPDATE_PACKAGE_NAME);
        if(!updateZip.exists()) {
            return 0;
        }

        int retcode = 1;
        try(ZipFile zipFile = new ZipFile(updateZip)) {
            retcode = this.unpackUpdatePackage(zipFile, this.basedir);
        }
        catch(IOException e) {
            log("Invalid update package, the decompression process will not take place");
            retcode = 1;
        }

        // A package that is not newer than the installed version also yields 0, so a stale
        // update.zip is deleted too; on 1 the file stays for a later attempt.
        if(retcode == 0) {
            deleteFile(updateZip);
        }
        return retcode;
    }

    /**
     * Unzip update package into the provided base directory.
     * 
     * @param zipFile ZipFile the update package.
     * @param basedir String the base directory.
     * @return int 0 if no update was needed or the unpacking was successful,
     *         1 if an error occurred.
     */
    private int unpackUpdatePackage(ZipFile zipFile, String basedir) {
        // look for version information inside the update package
        ZipEntry entry = zipFile.getEntry("bin/" + Updater.VERSION_FILE);
        if(entry == null) {
            log("The update package does not contain a version file");
            return 1;
        }

        InputStream inputStream = null;
        Version newVersion;
        try {
            inputStream = zipFile.getInputStream(zipFile.getEntry("bin/" + Updater.VERSION_FILE));
            newVersion = Version.parseFromString(new String(DependencyInstaller.readInputStream(inputStream), "UTF-8").trim());
        }
        catch(IOException e) {
            log("Cannot read the version file");
            return 1;
        }
        finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(IOException e) {
                    // A failure to close the version stream returns 1 from the finally block,
                    // discarding the version that was just parsed.
                    return 1;
                }
            }
        }
        if(newVersion == null) {
            log("Invalid version file");
            return 1;
        }

        // check if the package contains a more recent version than ours
        Version version = Version.parseFromFile(new File(basedir, "bin/" + Updater.VERSION_FILE));
        // The package is applied when no installed version can be read or the installed one
        // compares lower; an equal or newer install returns 0 without unpacking.
        if(version == null || version.compareTo(newVersion) < 0) {
            log("A newer version of JEB was found in %s", Updater.UPDATE_PACKAGE_NAME);
        }
        else {
            return 0;
        }

        // Unzip the package
        ZipUnpacker unp = new ZipUnpacker(zipFile, basedir);
        unp.unzip();
        Set<String> failedFiles = unp.errors;

        // process failed files
        if(!failedFiles.isEmpty()) {
            log("The following files could not be unzipped:");
            for(String failed: failedFiles) {
                log("- %s\n", failed);
            }
            return 1;
        }
        log("The update package was successfully decompressed");
        return 0;
    }

    /**
     * Decrypt {@code bin/com.callerio.jeb.rcpclient_*.jar.encrypted}.
     * 
     * @return int 0 if the decrypted JEB main/core jar is available, 1 if there
     *         was no encrypted file or it could not be deleted, negative on
     *         error or if the password was wrong.
     */
    private int decryptMainJar() {
        Version version = Version.parseFromFile(new File(this.basedir, "bin/" + Updater.VERSION_FILE));
        if(version == null) {
            return -1;
        }

        // A decrypted jar that already exists for the installed version counts as success, so a
        // rerun does not decrypt again.
        File decfile = new File(this.basedir, "bin/com.callerio.jeb.rcpclient_" + version + ".jar");
        if(decfile.exists()) {
            return 0;
        }

        File encfile = new File(decfile.getAbsolutePath() + ".encrypted");
        if(!encfile.exists()) {
            return 1;
        }

        // check for the password file
        String password = null;
        File pwdfile = new File(this.basedir, Updater.UPDATE_PASSWORD_NAME);
        // A password in update.pwd is tried first; any read error is swallowed and the code falls
        // through to asking on the console.
        if(pwdfile.exists()) {
            log("Reading password from %s", Updater.UPDATE_PASSWORD_NAME);
            try {
                password = new String(DependencyInstaller.readFileSafe(new File(this.basedir, Updater.UPDATE_PASSWORD_NAME)), "UTF8").trim();
            }
            catch(Exception e) {
                // ignore
            }
        }

        if(password == null) {
            System.out.print("JEB decryption password: ");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
                password = br.readLine();
                // readLine returns null at end of input, for example when stdin is closed, and
                // that aborts decryption.
                if(password == null) {
                    return -1;
                }
                password = password.trim();
            }
            catch(IOException e) {
                log("Cannot read the decryption password");
                return -1;
            }
        }


        // derive the decryption key from the password
        byte[] enc;
        try {
            enc = password.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            log("Error generating the decryption key");
            return -1;
        }

        // read the encrypted file
        byte[] input = DependencyInstaller.readFileSafe(encfile);
        // The file holds a 32-byte SHA-256 of the plain jar followed by the encrypted jar bytes;
        // for example, 1000 bytes give a 32-byte hash and 968 jar bytes.
        if(input.length < 32) {
            log("The encrypted file is invalid");
            return -1;
        }

        // attempt to decrypt using the password
        rc4(enc, input, 32, input.length);
        // Bytes 32 onward are decrypted in place and then hashed; only the right password
        // reproduces the stored hash, so a mismatch means a wrong password or damaged data.
        byte[] actualHash = sha256(input, 32, input.length);
        byte[] expectedHash = Arrays.copyOf(input, 32);
        if(!Arrays.equals(actualHash, expectedHash)) {
            log("Invalid password or the decrypted file is corrupted");
            return -1;
        }

        boolean decOk = DependencyInstaller.writeFileSafe(decfile, Arrays.copyOfRange(input, 32, input.length), false);
        if(!decOk) {
            log("Error writing the decrypted file");
            return -1;
        }

        // delete the encrypted files
        if(!this.deleteFile(encfile)) {
            log("Cannot delete the encrypted file, please delete %s manually", encfile.getAbsoluteFile());
            return 1;
        }
        this.deleteFile(pwdfile);
        log("The protected JEB file was successfully decrypted");
        return 0;
    }

    /**
     * Applies the RC4 stream cipher keyed by the password bytes, XOR-ing the keystream into
     * inputbuf from index 32 up to end. Because XOR is its own inverse, the same call encrypts or
     * decrypts. A zero-length key leaves the buffer unchanged.
     */
    private static void rc4(byte[] enc, byte[] inputbuf, int start, int end) {
        int k_len = enc.length;
        if(k_len == 0) {
            return;
        }
        byte[] s_box = new byte[256];
        int i, j, t;
        for(i = 0; i < 256; i++) {
            s_box[i] = (byte)i;
        }
        for(j = i = 0; i < 256; i++) {
            // Java bytes are signed, so the sum can be negative; "% 256" binds before "& 0xFF",
            // and the mask maps the remainder into 0..255. Example: j = 0, s_box[i] = (byte)200 =
            // -56 and key byte -10 give -66 % 256 = -66, which masks to 190, the same as (200 +
            // 246) % 256.
            j = (j + s_box[i] + enc[i % k_len]) % 256 & 0xFF;
            byte temp = s_box[i];
            s_box[i] = s_box[j];
            s_box[j] = temp;
        }
        i = j = 0;
        // Each step advances i, moves j by s_box[i], swaps the pair and XORs s_box[(s_box[i] +
        // s_box[j]) mod 256] into the next data byte.
        for(int a = 32; a < end; a++) {
            i = (i + 1) % 256;
            i &= 0xFF;
            j = (j + s_box[i]) % 256;
            j &= 0xFF;
            byte temp = s_box[i];
            s_box[i] = s_box[j];
            s_box[j] = temp;
            t = (s_box[i] + s_box[j]) % 256;
            t &= 0xFF;
            byte k = s_box[t];
            inputbuf[a] = (byte)(inputbuf[a] ^ k);
        }
    }

    /**
     * Digests datain from index 32 up to end; with end equal to the buffer length, this covers
     * exactly the decrypted jar bytes that follow the stored hash.
     */
    private static byte[] sha256(byte[] datain, int start, int end) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(datain, 32, end - 32);  // start -> 32
            return sha.digest();
        }
        catch(NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this unchecked wrap is not expected to
            // trigger.
            throw new RuntimeException(e);
        }
    }
}
