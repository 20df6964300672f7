/*
 * Runs, usually on a background thread, the upload of an error report. Depending on its flags, it
 * posts the error log, then uploads artifact files: an optional path passed in the extra map and
 * the readable workspace inputs. Each file is deduplicated across every instance by its SHA-256
 * digest, held in two static sets. Afterwards, according to the dump policy, it may write the log
 * to a folder. Setters must be called before run(). IO failures are counted and other failures are
 * kept, both reported through hasErrors().
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.client.ErrorLogGenerator;
import com.callerio.jeb.client.JebNet;
import com.callerio.jeb.client.S;
import com.callerio.jeb.core.IArtifact;
import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.util.collect.ConcurrentHashSet;
import com.callerio.jeb.util.encoding.HashCalculator;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.net.Net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RcpErrorUpRoutine implements Runnable {
    // upload up to 128MB per artifact
    private long artifactSizeLimit = 134217728L;
    // avoid duplicate uploads
    private static final Set<String> uploadedSet = new ConcurrentHashSet<>();
    // unique successful uploads
    private static final Set<String> uploadedSetSuccess = new ConcurrentHashSet<>();

    public static void clearCache() {
        uploadedSet.clear();
        uploadedSetSuccess.clear();
    }

    /**
     * This count includes every attempted distinct digest, failed ones too. Compare it with
     * getUniqueSuccessfulUploads().
     */
    public static int getUniqueUploads() {
        return uploadedSet.size();
    }

    public static int getUniqueSuccessfulUploads() {
        return uploadedSetSuccess.size();
    }

    private Net net;
    private boolean verbose;
    private Map<String, Object> extramap;
    private ErrorLogGenerator log;
    private boolean uploadErrorLogs;
    private boolean uploadErrorFiles;
    private List<IArtifact> artifacts;
    private File reloadedProjectFile;
    int fileUploadIOExceptionCount;
    Exception fileUploadGenericException;
    int dumpLogPolicy;
    File dumpLogFolder;

    public RcpErrorUpRoutine(Net net, ErrorLogGenerator log, Map<String, Object> extramap, boolean uploadErrorLogs,
            boolean uploadErrorFiles, List<IArtifact> artifacts, boolean verbose) {
        this.net = net;
        this.log = log;
        this.extramap = extramap;
        this.uploadErrorLogs = uploadErrorLogs;
        this.uploadErrorFiles = uploadErrorFiles;
        this.artifacts = artifacts;
        this.verbose = verbose;
    }

    public void setArtifactSizeLimit(long artifactSizeLimit) {
        this.artifactSizeLimit = artifactSizeLimit;
    }

    /**
     * Only artifact upload failures count as errors here. A failed error-log post does not make
     * this return true.
     */
    public boolean hasErrors() {
        return fileUploadIOExceptionCount != 0 || fileUploadGenericException != null;
    }

    public void setDumpLogPolicy(int policy) {
        this.dumpLogPolicy = policy;
    }

    public void setDumpLogFolder(File folder) {
        this.dumpLogFolder = folder;
    }

    public void setReloadedProjectFile(File file) {
        this.reloadedProjectFile = file;
    }

    @Override
    public void run() {
        // upload error log, if instructed to
        boolean errorLogUploaded = false;
        if(uploadErrorLogs || uploadErrorFiles) {
            // upload error log
            if(uploadErrorLogs) {
                // A non-null reply is taken as success. That outcome drives dump policy 1 further
                // down.
                String r = JebNet.post(net, "https://upload.example/upload_errorlog", log.getLog(null, true));
                errorLogUploaded = r != null;

            }

            // upload artifacts
            if(uploadErrorFiles) {
                try {
                    List<IInput> inputs = new ArrayList<>();

                    // client-supplied artifacts
                    boolean uploadArtifacts = true;
                    if(this.extramap != null) {
                        // When the key "dnuart" is present, the workspace artifacts are skipped.
                        // The "pbmfp" path, when it is a String, is still added.
                        if(this.extramap.containsKey("dnuart")) {
                            uploadArtifacts = false;
                        }
                        if(this.extramap.get("pbmfp") instanceof String) {
                            String path = (String) this.extramap.get("pbmfp");
                            inputs.add(new FileInput(path));
                        }
                    }

                    // workspace artifacts
                    int missingArtCount = 0;
                    // An artifact whose input cannot be read is counted instead of uploaded. That
                    // count decides whether the reloaded project file is sent further down.
                    if(uploadArtifacts) {
                        for(IArtifact artifact: artifacts) {
                            IInput input = artifact.getInput();
                            if(!input.canRead()) {
                                missingArtCount++;
                                continue;
                            }
                            inputs.add(input);
                        }
                    }

                    // attempt upload of all inputs <= maxsize
                    for(IInput input: inputs) {
                        // Inputs larger than the limit are skipped. upload() also rejects any file
                        // whose length is greater than or equal to the limit.
                        if(input.getCurrentSize() > artifactSizeLimit) {
                            continue;
                        }

                        File f = null;
                        File tempfile = null;
                        try {
                            if(input instanceof FileInput) {
                                f = ((FileInput) input).getFile();
                            }
                            else {
                                // artifact not on file
                                try (InputStream in = input.getStream()) {
                                    // create as tmp file
                                    tempfile = IO.createTempFile();
                                    // deleteOnExit() is a backstop only. The finally block below
                                    // deletes the temporary copy as soon as its upload finishes.
                                    tempfile.deleteOnExit();
                                    IO.writeFile(tempfile, IO.readInputStream(in));
                                    f = tempfile;
                                }
                            }
                            if(f != null) {
                                upload(net, f, artifactSizeLimit);
                            }
                        }
                        catch(IOException e) {
                            // An IOException on one input is counted and the loop moves on, so a
                            // single bad input does not stop the others.
                            fileUploadIOExceptionCount++;
                        }
                        finally {
                            if(tempfile != null) {
                                tempfile.delete();
                            }
                        }
                    }
                    // If any artifact was unreadable, the reloaded project file is uploaded in its
                    // place, provided one was set.
                    if(missingArtCount > 0 && this.reloadedProjectFile != null) {
                        try {
                            upload(net, this.reloadedProjectFile, artifactSizeLimit);
                        }
                        catch(IOException e) {
                            fileUploadIOExceptionCount++;
                        }
                    }
                }
                catch(Exception ex) {
                    // errorlog of previous exception
                    ErrorLogGenerator errorLogGen = new ErrorLogGenerator(ex);

                    JebNet.post(net, "https://upload.example/upload_errorlog", errorLogGen.getLog(null, true));

                    // subsequent generic exception
                    fileUploadGenericException = ex;
                }
            }
        }

        // dump log to file, if instructed to
        boolean dumpLog = false;
        // Policy 2 always dumps the log. Policy 1 dumps only if the log was not uploaded, which
        // includes the case where uploadErrorLogs was false. Any other value, including the
        // default 0, never dumps.
        if(dumpLogPolicy == 2) {
            dumpLog = true;
        }
        else if(dumpLogPolicy == 1) {
            dumpLog = !errorLogUploaded;
        }

        if(dumpLog && dumpLogFolder != null) {
            // mkdir() creates only the last folder level, and its result is ignored.
            dumpLogFolder.mkdir();

            String path = log.dumpTo(dumpLogFolder.getAbsolutePath());

            StringBuilder msg = new StringBuilder();
            Strings.ff(msg, "%s.", S.s(305));
            Strings.ff(msg, "\n\n%s: %s.", S.s(307), path);

            // The log is written to the folder whether or not verbose is set. The flag only
            // controls whether the user sees a dialog giving the path.
            if(verbose) {
                UI.error(msg.toString());
            }
        }
    }

    private boolean upload(Net net, File f, long maxSize) throws IOException {
        // A null, missing, unreadable or too-large file returns false without being hashed.
        if(f == null || !f.isFile() || !f.canRead() || f.length() >= maxSize) {
            return false;
        }

        // compute the digest
        try (FileInputStream in = new FileInputStream(f)) {
            HashCalculator hasher = new HashCalculator(in, 16);
            if(!hasher.compute()) {
                return false;
            }
            String digest = Formatter.byteArrayToHexString(hasher.getSha256());

            // skip if the file has already been uploaded
            if(!uploadedSet.add(digest)) {
                // successful?
                return uploadedSetSuccess.contains(digest);
            }

            // A non-null reply from uploadFile() counts as success, and only then does the digest
            // join the success set.
            if(JebNet.uploadFile(net, f, true) != null) {
                uploadedSetSuccess.add(digest);
                return true;
            }
        }

        return false;
    }
}
