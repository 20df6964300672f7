/*
 * Brings an installation up to date in three stages run by start: it unpacks a newer update
 * archive over basedir, decrypts the versioned bundle jar when only its encrypted form exists, and
 * then installs that jar. Installing disables older bundle jars in bin/plugins and extracts the
 * jar's libs/ content into prgdir/cl. Unless headless, it also moves the jar into the plugins
 * folder and registers it through EquinoxBundlesManager. Each stage reads bin/VERSION.TXT under
 * basedir afresh, so the version unpacked first drives the rest. Progress and errors are printed
 * to standard output.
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
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Updater {
    static final String UPDATE_FILENAME = "update.zip";
    static final String UPDATE_PASS_FILENAME = "update.pwd";
    static final String VERSION_FILENAME = "bin/VERSION.TXT";
    static final String JEB_BASE_DIR = "bin/plugins/";
    static final String JEB_BASE_FILENAME = RcpclientBundle.NAME;

    private void log(String format, Object... params) {
        System.out.format(format, params);
        System.out.println();
    }

    private String basedir;
    private String prgdir;
    private boolean headless;

    public Updater(String basedir, String prgdir) {
        this.basedir = basedir;
        this.prgdir = prgdir;
    }

    public void setHeadless(boolean headless) {
        this.headless = headless;
    }

    public boolean isHeadless() {
        return this.headless;
    }

    public boolean start() {
        // 1. decompress update archive
        int retcode = update(true);
        // update returns only 0 or 1, so a bad archive is logged but does not stop the later
        // stages.
        if(retcode < 0) {
            return false;
        }

        // 2. decrypt bundle
        retcode = decryptMainJar();
        // decryptMainJar gives -1 for a missing version file, an unread or wrong password, or a
        // failed write. Its result 1 (nothing to decrypt, or the encrypted copy not deleted) still
        // continues.
        if(retcode < 0) {
            return false;
        }

        // begin 3
        Version ver = Version.parseFromFile(new File(basedir, VERSION_FILENAME));
        String bundleFilename = RcpclientBundle.filenameFromVersion(ver);

        File file = new File(basedir, "bin/" + bundleFilename);
        // With no jar left in bin/ there is nothing to install, so once a non-headless run has
        // moved the jar to plugins, later starts stop here.
        if(!file.exists()) {
            return true;
        }

        // disable the old bundle jars in the plugins folder (the new main jar plugin is not yet there)
        File pluginsdir = new File(this.basedir, "bin/plugins/");
        String[] pluginsdirList = pluginsdir.list();
        if(pluginsdirList != null) {
            for(String name : pluginsdirList) {
                // Appending "-disabled" removes the .jar ending, so renamed files are skipped on
                // later runs.
                if(name.startsWith(JEB_BASE_FILENAME) && name.toLowerCase().endsWith(".jar")) {
                    IO.renameFile(new File(pluginsdir, name), new File(pluginsdir, name + "-disabled"), 2);
                }
            }
        }

        // unpack jeb core version to cl/
        File cldir = new File(prgdir, "cl");
        try(ZipFile zipfile = new ZipFile(file)) {
            ZipUnpacker unp = new ZipUnpacker(zipfile, cldir.getAbsolutePath());
            unp.setPrefix("libs/");
            unp.unzip();
        }
        catch(IOException e) {
            log("An error occurred while unpacking the core to cl/");
            return false;
        }

        IO.renameFile(new File(cldir, "libs/jeb.jar"), new File(cldir, "jeb.jar"), 1);



        // end 3
        if(!headless) {
            // 5. Move the new bundle jar to the plugins folder
            File dst = new File(this.basedir, "bin/plugins/" + bundleFilename);
            // In headless mode this block is skipped and retcode keeps decryptMainJar's 0 or 1, so
            // start returns true.
            retcode = IO.renameFile(file, dst, 1) ? 0 : -1;
            if(retcode < 0) {
                log("Could not move the JEB RCP plugin to the plugins folder");
            }
            else {
                // 6. add a bundle entry
                try {
                    EquinoxBundlesManager bman = new EquinoxBundlesManager(new File(this.prgdir));
                    bman.setBundle(true, RcpclientBundle.NAME, ver.toString(), "plugins/" + bundleFilename);
                    bman.updateToDisk();
                }
                catch(IOException e) {
                    // A failed bundle entry only warns; retcode stays 0 and start still reports
                    // success.
                    System.out.println("Warning: the RCP client bundle entry was not set");
                }
            }
        }

        return retcode >= 0;
    }

    private int update(boolean deleteArchiveOnSuccess) {
        File file = new File(basedir, UPDATE_FILENAME);
        if(!file.exists())
            return 0;

        int r = 0;
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            r = unpackUpdatePackage(zip, basedir);
        }
        catch(IOException e) {
            log("Invalid update package, the decompression process will not take place");
            return 1;
        }
        finally {
            if(zip != null) {
                try {
                    zip.close();
                }
                catch(IOException e) {
                    // safe to ignore
                }
            }
        }

        // r is also 0 when the installed version is equal or newer, so such an archive is deleted
        // without being unpacked.
        if(r == 0 && deleteArchiveOnSuccess) {
            IO.deleteFile(file);
        }

        return r;
    }

    private int unpackUpdatePackage(ZipFile zip, String basedir) {
        // retrieve the new version number
        ZipEntry version_entry = zip.getEntry(VERSION_FILENAME);
        if(version_entry == null) {
            log("The update package does not contain a version file");
            return 1;
        }

        InputStream in = null;
        Version ver_new = null;
        try {
            in = zip.getInputStream(zip.getEntry(VERSION_FILENAME));
            String s = new String(IO.readInputStream(in), "UTF-8");
            ver_new = Version.parseFromString(s.trim());
        }
        catch(IOException e) {
            log("Cannot read the version file");
            return 1;
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch(IOException e) {
                    // safe to ignore
                }
            }
        }

        if(ver_new == null) {
            log("Invalid version file");
            return 1;
        }

        // check the currently installed version
        Version ver_old = Version.parseFromFile(new File(basedir, VERSION_FILENAME));
        // When the installed version file is missing or unreadable, the archive is always
        // unpacked. Equal versions compare to 0 and skip unpacking.
        if(ver_old != null && ver_old.compareTo(ver_new) >= 0) {
            return 0;
        }

        log("A newer version of JEB was found in %s", UPDATE_FILENAME);

        // unpack
        ZipUnpacker unp = new ZipUnpacker(zip, basedir);
        unp.unzip();
        Set<String> errors = unp.getErrors();
        if(!errors.isEmpty()) {
            log("The following files could not be unzipped:");
            for(String filename : errors) {
                log("- %s\n", filename);
            }
            // A single file that fails to unzip makes the whole update fail, so update keeps the
            // archive.
            return 1;
        }
        log("The update package was successfully decompressed");
        return 0;
    }

    private int decryptMainJar() {
        // check if main jar is here
        Version ver = Version.parseFromFile(new File(basedir, VERSION_FILENAME));
        if(ver == null) {
            return -1;
        }

        File file = new File(basedir, "bin/" + RcpclientBundle.filenameFromVersion(ver));
        if(file.exists()) {
            return 0;
        }

        File encfile = new File(file.getAbsolutePath() + ".encrypted");
        if(!encfile.exists()) {
            return 1;
        }

        // check if the password file exists
        String password = null;
        File pwdfile = new File(basedir, UPDATE_PASS_FILENAME);
        if(pwdfile.exists()) {
            log("Reading password from %s", UPDATE_PASS_FILENAME);
            try {
                // Any exception while reading leaves password null, which falls through to the
                // console prompt.
                password = new String(IO.readFileSafe(new File(basedir, UPDATE_PASS_FILENAME)), "UTF8").trim();
            }
            catch(Exception e) {
                // no file
            }
        }

        if(password == null) {
            // ask via the console
            System.out.print("JEB decryption password: ");
            try {
                password = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset())).readLine();
            }
            catch(IOException e) {
                log("Cannot read the decryption password");
                return -1;
            }
            // readLine returns null at the end of standard input.
            if(password == null) {
                return -1;
            }
            password = password.trim();
        }

        // derive the key and decrypt
        byte[] key;
        try {
            key = password.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e1) {
            log("Error generating the decryption key");
            return -1;
        }

        byte[] data = IO.readFileSafe(encfile);
        // The file must hold at least the 32-byte hash header; exactly 32 bytes means an empty
        // payload.
        if(data == null || data.length < 32) {
            log("The encrypted file is invalid");
            return -1;
        }

        // Layout: bytes 0-31 hold the SHA-256 of the plain payload, and the rest is RC4 ciphertext
        // keyed by the UTF-8 password. Decryption runs in place from offset 32, and the hash of
        // the result is then checked against the header, so a wrong password shows up as a
        // mismatch.
        rc4(key, data, 32, data.length);
        byte[] hash = sha256(data, 32, data.length);
        byte[] expected_hash = Arrays.copyOf(data, 32);
        if(!Arrays.equals(hash, expected_hash)) {
            log("Invalid password or the decrypted file is corrupted");
            return -1;
        }

        if(!IO.writeFileSafe(file, Arrays.copyOfRange(data, 32, data.length), false)) {
            log("Error writing the decrypted file");
            return -1;
        }

        // This returns 1, not -1, so start goes on with the decrypted jar already written.
        if(!IO.deleteFile(encfile)) {
            log("Cannot delete the encrypted file, please delete %s manually", encfile.getAbsoluteFile());
            return 1;
        }

        // The password file is removed only after full success; the result of deleting it is not
        // checked.
        IO.deleteFile(pwdfile);
        log("The protected JEB file was successfully decrypted");
        return 0;
    }

    private void rc4(byte[] key, byte[] data, int data_start, int data_end) {
        int keylen = key.length;
        // An empty key leaves the data unchanged, so the hash check then runs on the
        // still-encrypted bytes.
        if(keylen == 0) {
            return;
        }

        byte[] sbox = new byte[256];
        int i;
        for(i = 0; i < 256; i++) {
            sbox[i] = (byte)i;
        }

        int j = 0;
        for(i = 0; i < 256; i++) {
            // RC4 key schedule. Java bytes are signed, so the sum can be negative and % keeps that
            // sign; & 0xFF brings it back into 0..255. Example: j=0, sbox[i]=(byte)200=-56 and key
            // byte 16 give -40, and -40 & 0xFF is 216, the same as (0+200+16) mod 256.
            j = (j + sbox[i] + key[i % keylen]) % 256 & 0xFF;
            byte tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;
        }

        i = j = 0;
        byte k;
        // The keystream loop XORs each byte of [data_start, data_end) in place, so the same call
        // both encrypts and decrypts.
        for(int index = data_start; index < data_end; ++index) {
            i = (i + 1) % 256 & 0xFF;
            j = (j + sbox[i]) % 256 & 0xFF;

            byte tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;

            k = sbox[(sbox[i] + sbox[j]) % 256 & 0xFF];
            data[index] ^= k;
        }
    }

    private byte[] sha256(byte[] data, int data_start, int data_end) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data, data_start, data_end - data_start);
            return md.digest();
        }
        catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
