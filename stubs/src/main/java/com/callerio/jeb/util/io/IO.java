// Stand-in for the engine's library: file and stream helpers used by the client.
package com.callerio.jeb.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

    /** Create a new, empty, uniquely named folder in the temporary folder. */
    public static File createTempFolder(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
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

    /**
     * The path of a file relative to a base folder, with '/' separators: "" for the base folder
     * itself, null for a file outside it.
     */
    public static String getRelativePath(File file, File base) {
        Path p = file.toPath().toAbsolutePath().normalize();
        Path b = base.toPath().toAbsolutePath().normalize();
        if(!p.startsWith(b)) {
            return null;
        }
        return b.relativize(p).toString().replace(File.separatorChar, '/');
    }

    /** Write a zip archive holding the files under a folder, with paths relative to it. */
    public static void compressFolder(String folderPath, String zipPath) throws IOException {
        File folder = new File(folderPath);
        try(ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            addToZip(zos, folder, "");
        }
    }

    private static void addToZip(ZipOutputStream zos, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if(files == null) {
            throw new IOException("Cannot list folder: " + folder);
        }
        Arrays.sort(files);
        for(File f : files) {
            String name = prefix + f.getName();
            if(f.isDirectory()) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addToZip(zos, f, name + "/");
            }
            else {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(readFile(f));
                zos.closeEntry();
            }
        }
    }
}
