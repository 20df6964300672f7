/*
 * Copies prebuilt per-OS files into an installation: a UI library jar into the library directory,
 * and a launcher archive into the program directory, where it is then unzipped. Each source sits
 * in a dot-folder under its target, in a subfolder named after the detected OS. When an
 * InstallerContext is given, copies go through it so they are recorded in filelist.txt. The
 * constructor accepts only known 64-bit systems.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Drops the platform-specific runtime (UI)swt library and the launcher files.
 * 
 */
public class LibraryInstaller {
    /**
     * Base directory (target directory).
     */
    String basedir;
    /**
     * Program directory (target directory).
     */
    String prgdir;
    /**
     * Library directory (target directory).
     */
    String appdir;
    /**
     * May be null; files are then copied directly and nothing is recorded.
     */
    InstallerContext ctx;
    /**
     * Set to true to overwrite all library files, including those that match
     * existing ones.
     */
    boolean fullInstall;
    OSType ostype;

    public LibraryInstaller(String basedir, String prgdir, String appdir, InstallerContext ctx) {
        this.basedir = basedir;
        this.prgdir = prgdir;
        this.appdir = appdir;
        this.ctx = ctx;
        // Detection runs once, and unknown or non-64-bit systems throw here, so start never runs
        // on them.
        this.ostype = OSType.determine();
        if(!this.ostype.isKnown()) {
            throw new RuntimeException("Unsupported operating system");
        }
        if(!this.ostype.is64bit()) {
            throw new RuntimeException(
                    "Detected " + this.ostype + " - Support for non 64-bit environments was dropped with JEB3!");
        }
    }

    public void setFullInstall(boolean fullInstall) {
        this.fullInstall = fullInstall;
    }

    /**
     * Both components are attempted even if the first fails. The UI library treats any nonzero
     * code as failure, including 1 for a missing source. The launcher fails only on negative
     * codes, so a missing launcher archive is tolerated.
     */
    public boolean start() {
        boolean success = true;

        int retcode;

        // ui
        retcode = dropPlatformSpecificComponent(true, appdir, ".swt", "swt.jar", false);
        if(retcode != 0) {
            Logger.log("Cannot install UI library (error code: %d)", retcode);
            success = false;
        }

        // launcher
        retcode = dropPlatformSpecificComponent(false, prgdir, ".launchers", "launcher.zip", true);
        if(retcode < 0) {
            Logger.log("Cannot install launcher (error code: %d)", retcode);
            success = false;
        }
        return success;
    }

    /**
     * Drop a platform-specific file to disk.
     * 
     * @param mandatory
     *                      whether the component is mandatory (currently
     *                      unused)
     * @param outdir
     *                      the target directory
     * @param foldername
     *                      the source root folder
     * @param filename
     *                      the filename
     * @param unzip
     *                      true if the file should be decompressed after having
     *                      been dropped
     * @return zero on success, or another integer value on error
     */
    public int dropPlatformSpecificComponent(boolean mandatory, String outdir, String foldername, String filename,
            boolean unzip) {
        // With outdir "prg", foldername ".launchers", filename "launcher.zip" and an OS folder F,
        // the source is prg/.launchers/F/launcher.zip and the destination is prg/launcher.zip.
        File srcFile = new File(outdir, foldername + '/' + this.ostype.getFolderName() + '/' + filename);
        if(!srcFile.exists()) {
            // it is not an error condition, if the platform-specific files are not found, since the caller can be dropping any number of files
            // this file may still be supplied in another path
            Logger.logd("File not found: %s", srcFile);
            return 1;
        }

        File dstFile = new File(outdir, filename);
        // Without fullInstall, an existing destination of the same size is skipped; contents are
        // never compared. It is still copied when the context places it under its base and it is
        // absent from the original database.
        if(!this.fullInstall && dstFile.exists()) {
            long srcSize = srcFile.length();
            long dstSize = dstFile.length();
            if(srcSize == dstSize) {
                // same size: drop only if the existing file is not a recorded library entry
                boolean forceDrop = false;
                if(this.ctx != null) {
                    String relpath = this.ctx.relpath(dstFile);
                    if(relpath != null && !this.ctx.getOriginalEntries().containsKey(relpath)) {
                        forceDrop = true;
                    }
                }
                if(!forceDrop) {
                    return 0;
                }
            }
        }

        try {
            if(this.ctx != null) {
                // Going through the context records the copy and backs up a differing existing
                // file.
                this.ctx.copyFile(srcFile, dstFile);
            }
            else {
                IO.copyFile(srcFile, dstFile, true);
            }
        }
        catch(IOException e) {
            Logger.log("Failed to copy file %s to %s", srcFile, dstFile);
            Logger.logd(e);
            return -1;
        }

        // Extraction happens only after a successful copy; a skipped copy has already returned 0,
        // so an unchanged archive is not re-extracted.
        if(unzip) {
            // The archive is closed on every path. -2 means the unpacker reported failure and -3
            // means the archive could not be opened or read.
            try(ZipFile zip = new ZipFile(dstFile)) {
                if(!new ZipUnpacker(zip, outdir, this.ctx).unzip()) {
                    return -2;
                }
            }
            catch(IOException e) {
                Logger.log("Exception when unzipping file %s", dstFile, e);
                Logger.logd(e);
                return -3;
            }
        }
        return 0;
    }
}
