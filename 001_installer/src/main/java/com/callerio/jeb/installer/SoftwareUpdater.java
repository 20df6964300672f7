/*
 * Applies an update.zip from the base directory, then restores the main jar from its encrypted
 * form. start blacklists the main jar, its encrypted copy and the installer jar in the context,
 * redirecting the installer jar to a ".new" name. unpackUpdate extracts the archive only when its
 * bin/VERSION.TXT is newer than the installed one. decryptMainJar then decrypts the encrypted jar
 * with a password from update.pwd or standard input, checks it against an embedded SHA-256 digest
 * and writes the plain jar.
 */
package com.callerio.jeb.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Updates an existing JEB installation with an update package, using an
 * update.zip archive.
 *
 */
public class SoftwareUpdater {

    /**
     * Update package names.
     */
    public static final String JEB_JAR = "jeb.jar";
    public static final String ENC_EXT = ".encrypted";
    public static final String JEB_JAR_ENCRYPTED = JEB_JAR + ENC_EXT;
    public static final String INSTALLER_JAR = "jebi.jar";
    public static final String NEW_EXT = ".new";
    public static final String INSTALLER_JAR_NEW = INSTALLER_JAR + NEW_EXT;
    public static final String CLIENT_JAR = "jebc.jar";

    public static final String UPDATE_FILENAME = "update.zip";
    public static final String UPDATE_PASS_FILENAME = "update.pwd";
    public static final String VERSION_FILENAME = "VERSION.TXT";
    public static final String VERSION_SUBPATH = "bin/VERSION.TXT";

    /**
     * Check if an installed JEB can be updated given a base directory.
     */
    public static boolean needsUpdate(String basedir) {
        // Only the archive's presence is checked, not its contents or version.
        return new File(basedir, UPDATE_FILENAME).exists();
    }

    String basedir;
    String prgdir;
    String appdir;
    InstallerContext ctx;
    /**
     * When set, the archive is extracted even if its version is not newer.
     */
    boolean forceInstallSameOrOlderVersion;

    public SoftwareUpdater(String basedir, String prgdir, String appdir, InstallerContext ctx) {
        this.basedir = basedir;
        this.prgdir = prgdir;
        this.appdir = appdir;
        this.ctx = ctx;
    }

    public void setForceInstallSameOrOlderVersion(boolean forceInstallSameOrOlderVersion) {
        this.forceInstallSameOrOlderVersion = forceInstallSameOrOlderVersion;
    }

    /**
     * Check if this installed JEB can be updated.
     */
    public boolean needsUpdate() {
        return SoftwareUpdater.needsUpdate(this.basedir);
    }

    public boolean start() {
        // Blacklisting must happen before unpacking so that context writes of these files are
        // redirected and not recorded.
        this.ctx.addToBlacklist(new File(this.appdir, JEB_JAR));
        this.ctx.addToBlacklist(new File(this.appdir, JEB_JAR_ENCRYPTED));
        this.ctx.addToBlacklist(new File(this.appdir, INSTALLER_JAR), new File(this.appdir, INSTALLER_JAR_NEW));
        int retcode = unpackUpdate(true);
        // Decryption runs even when unpackUpdate returned 1, because only negative codes stop it.
        // unpackUpdate never returns a negative value, so start fails only on a negative
        // decryption result.
        if(retcode >= 0) {
            retcode = decryptMainJar();
        }
        return retcode >= 0;
    }

    /**
     * Unzip an update.zip archive when it is present in the specified directory
     * and install it.
     * 
     * @param deleteArchiveOnSuccess
     *                                   boolean to delete the archive upon
     *                                   success
     * @return 0 on success, 1 on error
     */
    public int unpackUpdate(boolean deleteArchiveOnSuccess) {
        // No archive means nothing to do, which counts as success.
        File file = new File(this.basedir, UPDATE_FILENAME);
        if(!file.exists()) {
            return 0;
        }

        File jebfile = new File(appdir, JEB_JAR);
        if(jebfile.exists() && !jebfile.canWrite()) {
        }

        // catch any error
        int r = 0;  // 0: no error
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            r = unpackUpdatePackage(zip, this.basedir);
        }
        catch(IOException e) {
            Logger.log("Invalid update package, the decompression process will not take place");
            Logger.logd(e);
            return 1;
        }
        finally {
            // The archive is closed whether extraction succeeded or not, and close errors are only
            // logged.
            if(zip != null) {
                try {
                    zip.close();
                }
                catch(IOException e) {
                    Logger.logd(e);
                }
            }
        }

        // Code 0 also covers a skipped same-or-older version, so such an archive is deleted too.
        // An archive that failed to extract is kept.
        if(r == 0 && deleteArchiveOnSuccess) {
            IO.deleteFile(file);
        }
        return r;
    }

    private int unpackUpdatePackage(ZipFile zip, String basedir) {
        /*
         * Check old version, new version and determine if it allowed to update.
         */

        // read the new version
        ZipEntry version_entry = zip.getEntry(VERSION_SUBPATH);
        // Without the version file nothing is extracted.
        if(version_entry == null) {
            Logger.log("The update package does not contain a version file");
            return 1;
        }
        InputStream in = null;
        Version ver_new = null;
        try {
            in = zip.getInputStream(zip.getEntry(VERSION_SUBPATH));
            String s = new String(IO.readInputStream(in), "UTF-8");
            ver_new = Version.parseFromString(s.trim());
        }
        catch(IOException e) {
            Logger.log("Cannot read the version file");
            Logger.logd(e);
            return 1;
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch(IOException e) {
                    // ignore
                }
            }
        }
        // A null parse result is treated as an invalid version file.
        if(ver_new == null) {
            Logger.log("Invalid version file");
            return 1;
        }

        // read the old version
        Version ver_old = Version.parseFromFile(new File(basedir, VERSION_SUBPATH));

        // make the comparison
        if(ver_old == null || ver_old.compareTo(ver_new) < 0) {
            // new version
            Logger.log("A newer version of JEB was found in %s", UPDATE_FILENAME);
        }
        else if(this.forceInstallSameOrOlderVersion) {
            // same or older version, but blindly forced
        }
        else {
            // same or older version
            return 0;
        }

        // unzip
        ZipUnpacker unp = new ZipUnpacker(zip, basedir, this.ctx);
        // unzip's return value is ignored; failure is judged only by the paths it reports as
        // errors.
        unp.unzip();
        List<String> errorpaths = unp.getErrorPaths();
        if(!errorpaths.isEmpty()) {
            Logger.log("Errors occurred while unzipping the following files:");
            for(String path: errorpaths) {
                Logger.log("- %s\n", path);
            }
            return 1;
        }

        Logger.log("The update package was successfully decompressed");
        return 0;
    }

    /**
     * Update the recently decompressed JEB.
     * 
     * @return 0 on success, 1 on error, -1 on critical error
     */
    public int decryptMainJar() {
        // check if we have a new encrypted JEB jar file
        Version ver = Version.parseFromFile(new File(this.basedir, VERSION_SUBPATH));
        // The installed version file must exist, otherwise -1.
        if(ver == null) {
            return -1;
        }

        File file = new File(this.appdir, JEB_JAR);
        File encfile = new File(file.getAbsolutePath() + ENC_EXT);
        if(!encfile.exists()) {
            // With no encrypted jar there is nothing to decrypt. An existing plain jar gives the
            // non-fatal 1, and a missing one gives -1.
            return file.exists() ? 1 : -1;
        }

        // read the password
        String password = null;
        File pwdfile = new File(this.basedir, UPDATE_PASS_FILENAME);
        // A password file takes precedence over the prompt. If reading it fails, password stays
        // null and the user is asked on standard input.
        if(pwdfile.exists()) {
            Logger.log("Reading password from %s", UPDATE_PASS_FILENAME);
            try {
                password = new String(IO.readFileSafe(new File(this.basedir, UPDATE_PASS_FILENAME)), "UTF8").trim();
            }
            catch(Exception e) {
                // swallow
                Logger.logd(e);
            }
        }
        if(password == null) {
            System.out.print("JEB decryption password: ");
            try {
                BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
                String line = stdin.readLine();
                password = line == null ? null : line.trim();
            }
            catch(IOException e) {
                Logger.log("Cannot read the decryption password");
                Logger.logd(e);
                return -1;
            }
            // End of input at the prompt aborts with -1.
            if(password == null) {
                return -1;
            }
        }
        byte[] key;
        try {
            // The key is the UTF-8 bytes of the trimmed password. An empty password makes rc4
            // leave the data unchanged.
            key = password.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            Logger.log("Error generating the decryption key");
            Logger.logd(e);
            return -1;
        }

        // read the encrypted JEB jar file
        byte[] data = IO.readFileSafe(encfile);
        // The first 32 bytes hold the SHA-256 of the plaintext body that follows, so a shorter
        // file cannot hold the digest.
        if(data == null || data.length < 32) {
            Logger.log("The encrypted file is invalid");
            return -1;
        }

        // decrypt the file in place
        rc4(key, data, 32, data.length);

        // check the file header
        byte[] hash = sha256(data, 32, data.length);
        // The stored digest is not encrypted. Comparing it with the digest of the decrypted body
        // detects both a wrong password and a corrupted file.
        byte[] expected_hash = Arrays.copyOf(data, 32);
        if(!Arrays.equals(hash, expected_hash)) {
            Logger.log("Invalid password or the decrypted file is corrupted");
            return -1;
        }

        // write the file to disk
        if(!IO.writeFileSafe(file, Arrays.copyOfRange(data, 32, data.length), false)) {
            Logger.log("Error writing the decrypted file");
            return -1;
        }

        // delete the encrypted file (keep it until now so that in case of failure its contents is not lost)
        if(!IO.deleteFile(encfile)) {
            Logger.log("Cannot delete the encrypted file, please delete %s manually", encfile.getAbsoluteFile());
            // Returns the non-fatal 1 because the decrypted jar is already written.
            return 1;
        }

        // delete the password file
        IO.deleteFile(pwdfile);

        Logger.log("The protected JEB file was successfully decrypted");
        return 0;
    }

    /**
     * The RC4 algorithm.
     */
    private void rc4(byte[] key, byte[] data, int data_start, int data_end) {
        // XORs data[data_start, data_end) in place with the keystream, so the same call both
        // encrypts and decrypts. A zero-length key returns without changing the data.
        int keylen = key.length;
        if(keylen == 0) {
            return;
        }
        byte[] sbox = new byte[256];
        int i;
        // Key scheduling starts from the identity permutation, then swaps entries driven by the
        // key bytes repeated cyclically.
        for(i = 0; i < 256; ++i) {
            sbox[i] = (byte)i;
        }
        int j = 0;
        for(i = 0; i < 256; ++i) {
            // Java bytes are signed, so the sum can be negative. % 256 keeps it within ±255, and &
            // 0xFF maps it into 0..255: for example, -3 % 256 is -3 and -3 & 0xFF is 253.
            j = (j + sbox[i] + key[i % keylen]) % 256 & 0xFF;
            byte tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;
        }
        i = 0;
        j = 0;
        // For each byte, i advances, j mixes in sbox[i], the two entries swap, and the data byte
        // is XORed with the entry at sbox[i]+sbox[j].
        for(int index = data_start; index < data_end; ++index) {
            i = (i + 1) % 256 & 0xFF;
            j = (j + sbox[i]) % 256 & 0xFF;
            byte tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;
            byte k = sbox[(sbox[i] + sbox[j]) % 256 & 0xFF];
            data[index] ^= k;
        }
    }

    /**
     * Compute the SHA-256 hash of a range of bytes.
     * 
     * @return a 32-byte array
     */
    private byte[] sha256(byte[] data, int data_start, int data_end) {
        try {
            // Hashes only the given range, which excludes the 32-byte header. A missing SHA-256
            // provider becomes an unchecked RuntimeException.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, data_start, data_end - data_start);
            return md.digest();
        }
        catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
