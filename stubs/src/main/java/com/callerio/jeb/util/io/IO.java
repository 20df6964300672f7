// Stand-in for the engine's library: file and stream helpers used by the client.
package com.callerio.jeb.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IO {
    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Read a stream to its end; the stream is not closed. */
    public static byte[] readInputStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        writeFile(file, data, false);
    }

    /**
     * @param createParentDirs true to create the file's missing parent folders first
     */
    public static void writeFile(File file, byte[] data, boolean createParentDirs) throws IOException {
        if(createParentDirs) {
            File parent = file.getAbsoluteFile().getParentFile();
            if(parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create folder: " + parent);
            }
        }
        try(FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Write a text as UTF-8. */
    public static void writeFile(File file, String text) throws IOException {
        writeFile(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Create a new, empty, uniquely named file in the temporary folder. */
    public static File createTempFile() throws IOException {
        return File.createTempFile("tmp", null);
    }

    /** The file of that name in the temporary folder; the file itself is not created. */
    public static File createTempFile(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name);
    }

    /** Delete a folder and everything in it (or a single file); true if nothing is left. */
    public static boolean deleteDirectory(File folder) {
        File[] children = folder.listFiles();
        if(children != null && !Files.isSymbolicLink(folder.toPath())) {
            for(File f : children) {
                deleteDirectory(f);
            }
        }
        return folder.delete() || !folder.exists();
    }

    /** The entries of a folder, sorted by name; empty if it is not a readable folder. */
    public static List<File> listFiles(String folder) {
        File[] files = new File(folder).listFiles();
        if(files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }
}
