/*
 * Installs the OS-specific support package for the program directory. installSupportPackage picks
 * a package from the static PackageManager registry, skips work when INSTALLED_SP.TXT already
 * holds that package's SHA-256 hash, obtains the archive through dropPackage (local caches first,
 * then each download URL), wipes and unpacks the plugin and configuration folders, and finally
 * records the hash and restores the newest client plugin jar in bundles.info. downloadBinary and
 * readInputStream fetch bytes over HTTP with redirect handling and a text progress bar. Settings
 * are fixed at construction, and the OS is detected once then.
 */
package com.callerio.jeb.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

public class LibraryInstaller {
    /**
     * Client plugin jars are recognized by this prefix and suffix; findLatestJebPlugin reads a
     * 12-character numeric stamp just before the suffix.
     */
    static final String rcpclientBundlePrefix = "com.callerio.jeb.rcpclient_";
    static final String rcpclientBundleSuffix = ".jar";

    // may have trailing slash
    private static final String BASE_URL = "http://downloads.vendor.example/";

    /**
     * Registry of support packages per OS type and version, each with its expected SHA-256 hash;
     * it is filled once by the static block below and shared by all instances.
     */
    private static PackageManager pman = new PackageManager(BASE_URL, "jeb2-sp", "zip");
    static {
        pman.addPackage(OSType.WIN64, 4, "4ba8a8bc62a6c4022bdf2b29549afb4619bca020ef0d8cf283052de4b59cb593", null, true);
        pman.addPackage(OSType.WIN32, 4, "1bc3c4fbfc56149c2e73ade5161ef02217e61a255e9dbcf2a36a70a4b9f2bfaf", null, true);

        pman.addPackage(OSType.LINUX64, 4, "8b673e52028f650225dd540af4ff7ea10f2c60c600686cd465ea372d728d21d3", null,
                true);
        pman.addPackage(OSType.LINUX32, 4, "9f3e7ac965c81f508dab49874a57cdaa3ec5fe08663a4d4e44ead48bb582ee5e", null,
                true);

        pman.addPackage(OSType.OSX64, 4, "4a6b687422e16df8b33d2073bf3bee93873d7376de25bbec322fb087c3e9d5a9");
        pman.addPackage(OSType.OSX32, 4, "a1753a6aae262e7deb1c3af59763001fee4ae46dea9188303040fce033a59ac0", null,
                true);
        pman.addPackage(OSType.OSX64, 5, "403fa7ee1190b0e328beafef9cc391f4fe34cda11a882d8247ffdc9d9d088667", null,
                true);

        pman.addPackage(OSType.WIN64, 3, "b5ba6b5ea10589c69a237c434c7b1bbe88b60d9679b49737c3bb00db3a7acf53");
        pman.addPackage(OSType.WIN32, 3, "373eac9c6e9341499550271b1f278f35572f6f4f168bbdc2fc61da60c0766719");
        pman.addPackage(OSType.LINUX64, 3, "7aeb31f3685c04d02952cf34808d6ed6d96ab044b8f1aff7635234b5f2fdebf2");
        pman.addPackage(OSType.LINUX32, 3, "96f5657e1f88c062bdd13d2078e5a3093ebe056f03eba210462f6c768ba9df4f");

        pman.addPackage(OSType.OSX64, 2, "44668227ee1b3dd2c357aaacb498d3ec2e5e8cc096ee4f8969fbafad64841971");
        pman.addPackage(OSType.OSX32, 3, "d00b0c1fc0c9c4ecadde907b242a95b14c3773f749175d0fd6c218bb70ede25e");
    }

    private String basedir;
    private String prgdir;
    private int requestedSpVersion;
    private boolean forceReinstall;
    private boolean doNotCheckHash;
    private boolean bypassCache;
    private OSType ostype;

    public LibraryInstaller(String basedir, String prgdir, int requestedSpVersion, boolean forceReinstall,
            boolean doNotCheckHash, boolean bypassCache) {
        this.basedir = basedir;
        this.prgdir = prgdir;
        this.requestedSpVersion = requestedSpVersion;
        this.forceReinstall = forceReinstall;
        this.doNotCheckHash = doNotCheckHash;
        this.bypassCache = bypassCache;
        this.ostype = OSType.determine();
    }

    /*
     * Install all client dependencies.
     */

    public boolean installAll() {
        return installSupportPackage();
    }

    /*
     * Client Dependency Installation @{
     */

    public boolean installSupportPackage() {
        Package sp;
        // Version 0 means no explicit request, so the registry chooses the best package for this
        // OS; a requested version it does not hold yields null and the install fails.
        if(requestedSpVersion == 0) {
            sp = pman.getBestPackage(ostype);
        }
        else {
            sp = pman.getPackage(ostype, requestedSpVersion);
        }
        if(sp == null) {
            return false;
        }

        File fileSPI = new File(prgdir, "INSTALLED_SP.TXT");

        // A missing or unreadable marker file throws and is ignored, so installation proceeds; a
        // matching hash (case-insensitive) skips everything unless reinstall is forced.
        String sha256hash = null;
        try {
            String s = new String(IO.readFile(fileSPI), "UTF-8");
            sha256hash = s.trim();
            if(sp.getSha256hash().equalsIgnoreCase(sha256hash) && !forceReinstall) {
                return true;  // skip, dependency installed
            }
        }
        catch(IOException e) {
        }

        // download and install support package
        File f = dropPackage(sp, prgdir);
        if(f == null) {
            System.out.println("The support package was not dropped");
            return false;
        }

        File pluginsFolder = new File(prgdir, "plugins");

        // store the latest JEB plugin in a temporary location
        File latestJebFile = findLatestJebPlugin(pluginsFolder);
        File copyLatestJebFile = null;
        if(latestJebFile != null) {
            copyLatestJebFile = new File(prgdir, latestJebFile.getName());
            IO.renameFile(latestJebFile, copyLatestJebFile, 1);
        }

        // Workspaces in both the program and base directories are removed along with plugins and
        // configuration, so the unpacked archive replaces them entirely.
        IO.deleteDirectory(pluginsFolder);
        IO.deleteDirectory(new File(prgdir, "configuration"));
        IO.deleteDirectory(new File(prgdir, "workspace"));
        IO.deleteDirectory(new File(basedir, "workspace"));
        ZipUnpacker unp = null;

        try {
            try(ZipFile zip = new ZipFile(f)) {
                unp = new ZipUnpacker(zip, prgdir);
                unp.unzip();
            }
        }
        catch(IOException e) {
            System.out.println("An error occurred while installing the support package");
            // On a failed unzip the saved jar is returned to a recreated plugins folder.
            if(copyLatestJebFile != null) {
                pluginsFolder.mkdirs();
                IO.renameFile(copyLatestJebFile, latestJebFile, 1);
            }
            return false;
        }

        // update support info file
        try {
            // The hash is written only after a successful unzip, so a failed install is retried on
            // the next run.
            byte[] data = sp.getSha256hash().getBytes("UTF-8");
            IO.writeFile(fileSPI, data, true);
        }
        catch(IOException e) {
            System.out.println("The support package information file could not be written to disk");
            return false;
        }

        // since the plugins folder was deleted, re-insert the latest properly-timestamped JEB plugin
        if(copyLatestJebFile != null) {
            latestJebFile = new File(pluginsFolder, copyLatestJebFile.getName());
            IO.renameFile(copyLatestJebFile, latestJebFile, 1);
        }

        // latestJebFile now points into the plugins folder; its version, parsed from the file
        // name, is registered as an enabled bundle in the freshly unpacked bundles.info. Failure
        // here only warns and still returns true.
        if(latestJebFile != null) {
            try {
                Version version = RcpclientBundle.versionFromFilename(latestJebFile.getName());
                if(version != null) {
                    EquinoxBundlesManager bman = new EquinoxBundlesManager(new File(prgdir));
                    bman.setBundle(true, "com.callerio.jeb.rcpclient", version.toString(),
                            "plugins/" + latestJebFile.getName());
                    bman.updateToDisk();
                }
            }
            catch(IOException e) {
                System.out.println("Warning: the RCP client bundle entry was not set");
            }
        }

        return true;
    }

    /**
     * Returns the client jar with the largest stamp, the 12 characters before .jar, e.g. a name
     * ending 000000000042.jar parses to 42; unparsable names are skipped, and null is returned
     * when the folder is missing or holds none.
     */
    File findLatestJebPlugin(File pluginsFolder) {
        File latestFile = null;
        File[] files = pluginsFolder.listFiles();
        if(files != null) {
            long latestTs = 0;
            for(File f: files) {
                String name = f.getName();
                if(name.startsWith(rcpclientBundlePrefix) && name.endsWith(rcpclientBundleSuffix)) {
                    try {
                        long ts = Long.parseLong(name.substring(name.length() - 16, name.length() - 4));
                        if(ts > latestTs) {
                            latestFile = f;
                            latestTs = ts;
                        }
                    }
                    catch(NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }
        return latestFile;
    }

    /*
     * Drop the given JEB package into the provided target directory. This might require
     * a file transfer from the remote repository.
     */
    private File dropPackage(Package p, String targetDirectory) {
        File f = new File(targetDirectory, p.getFilename());

        byte[] data = null;
        if(!bypassCache) {
            // check if there's a downloaded installer available for copying
            String[] knownDirList = new String[] { targetDirectory, System.getProperty("user.home"),
                    System.getProperty("java.io.tmpdir") };
            // Looks for an already fetched copy in the target directory, the home directory and
            // the temp directory, in that order, accepting the first whose bytes pass the hash
            // check (or any readable one with checking off); a copy found outside the target is
            // written into it.
            for(String knownDir: knownDirList) {
                if(knownDir == null || knownDir.isEmpty()) {
                    continue;
                }

                File cachedFile = new File(knownDir, p.getFilename());

                try {
                    data = IO.readFile(cachedFile);
                    if(doNotCheckHash || p.verifyData(data)) {  // copy stored if qualified file available
                        if(!knownDir.equals(targetDirectory)) {
                            IO.writeFile(f, data, false);
                        }
                        break;
                    }
                    // A copy that fails verification is dropped so the next directory, or the
                    // download, is tried.
                    data = null;
                }
                catch(IOException e) {
                    data = null;
                    continue;
                }
            }
        }

        if(data == null) {
            // download from repo and check hash
            System.out.println(String.format("Downloading %s...", p.getFilename()));
            // Mirrors are tried in order until one returns data that verifies; a failed or
            // mismatched download moves on to the next URL.
            for(String url: p.getURLs()) {
                data = downloadBinary(url);
                if(data == null) {
                    continue;
                }
                if(doNotCheckHash || p.verifyData(data)) {
                    break;
                }
                data = null;
            }

            if(data == null) {
                System.out.println("Download error.");
                System.out
                        .println("If this system is offline, please visit https://www.vendor.example/jeb2/downloads to manually retrieve the support package.");
                return null;
            }

            try {
                System.out.println("Copying file...");
                IO.writeFile(f, data, false);
            }
            catch(IOException e) {
                System.out.format("File could not be copied to %s\n", f.getAbsolutePath());
                return null;
            }
        }

        System.out.println("The support package was successfully installed");
        return f;
    }

    /*
     * Download a binary file from a given URL address; the resulting byte array
     * should not be considered trustworthy when dealing with dynamic libraries.
     */
    private byte[] downloadBinary(String address) {
        // Connects with 10-second connect and read timeouts and follows 301 and 302 responses by
        // resolving Location against the current address, reconnecting each time; the final
        // response body is gunzipped when the server says gzip. Any I/O failure prints a message
        // and returns null, and the stream is always closed.
        InputStream input = null;
        try {
            URL url = new URL(address);
            int contentLength = 0;

            while(true) {
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setRequestProperty("User-Agent", "JEB Dependency Installer");
                con.connect();

                // handle redirects
                int r = con.getResponseCode();
                if(r == HttpURLConnection.HTTP_MOVED_TEMP || r == HttpURLConnection.HTTP_MOVED_PERM) {
                    // http 301 or 302, handle redirection
                    String location = con.getHeaderField("Location");
                    URL base = new URL(address);
                    url = new URL(base, location);
                    address = url.toExternalForm();
                    con.disconnect();
                    continue;
                }

                input = con.getInputStream();
                if("gzip".equals(con.getContentEncoding())) {
                    input = new GZIPInputStream(input);
                }

                // May be -1 when the server sends no length, which only disables the progress bar.
                contentLength = con.getContentLength();
                break;
            }

            return readInputStream(input, contentLength);
        }
        catch(IOException e) {
            System.out.println("A network error occurred");
            return null;
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                }
                catch(IOException e) {
                }
            }
        }
    }

    /**
     * Reads the whole stream into memory while drawing a progress bar of up to 46 symbols: a digit
     * every fifth symbol counting down from 9 to 0, with > in between. For an estimate of 4600
     * bytes, chunkSize is 100, so each 100 bytes read adds one symbol and the bar ends in 0 at
     * 4600. An unknown or zero estimate makes chunkSize 0 and suppresses the bar.
     */
    public static byte[] readInputStream(InputStream in, int estimatedSize) throws IOException {
        System.out.format("Reading %d bytes: ", estimatedSize);

        int symbolCount = 0;
        int granularity = 5;
        int maxSymbolCount = granularity * 9 + 1; // max chunk count
        int chunkSize = (estimatedSize + maxSymbolCount - 1) / maxSymbolCount;

        if(chunkSize > 0) {
            System.out.print("9");
            System.out.flush();
            ++symbolCount;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[128 * 1024]; // 128KB buffer
        int dlSize = 0;

        int n;
        while((n = in.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, n);

            dlSize += n;

            if(symbolCount > 0) {
                // Ceiling division gives how many chunks are covered so far; only symbols beyond
                // those already printed are emitted, e.g. after 250 bytes with chunkSize 100,
                // chunkCount is 3 and symbols 1 and 2 are printed.
                int chunkCount = (dlSize + chunkSize - 1) / chunkSize;
                for(int i = symbolCount; i < chunkCount; ++i) {
                    char c = '>';
                    if(i % granularity == 0) {
                        // Symbol index 5 prints 8, index 10 prints 7, down to index 45 printing 0.
                        c = (char)('9' - i / granularity);
                    }

                    System.out.print(c);
                    System.out.flush();
                }
                symbolCount = chunkCount;
            }
        }

        System.out.println("");
        buffer.flush();
        return buffer.toByteArray();
    }
    // @}
}
