/*
 * Small static helpers for whole-file reads and writes, stream copying, line-based text I/O,
 * renaming with fallbacks and recursive deletion. The plain variants throw IOException, while the
 * Safe variants turn failure into a false or empty result. The line helpers close the stream they
 * are given. Deletion first clears the read-only flag, and the rename fallbacks use the same
 * delete, so read-only targets are handled the same way throughout.
 */
package com.callerio.jeb.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * File and stream helpers of the installer.
 */
public class IO {

    /**
     * An existing file is overwritten, and the stream is closed even when the write throws; a
     * folder that mkdirs could not make shows up as the exception from opening the stream.
     */
    public static void writeFile(File file, byte[] data, boolean create) throws IOException {
        if(create) {
            // Taken from the absolute path, since a bare name like "a.txt" has no parent of its
            // own; a root has none at all, hence the null check.
            File dir = file.getAbsoluteFile().getParentFile();
            if(dir != null)
                dir.mkdirs();
        }

        DataOutputStream dout = null;
        try {
            dout = new DataOutputStream(new FileOutputStream(file));
            dout.write(data);
        }
        finally {
            if(dout != null) {
                dout.close();
            }
        }
    }

    /**
     * Reports an IOException as false instead of throwing it.
     */
    public static boolean writeFileSafe(File file, byte[] data, boolean create) {
        try {
            writeFile(file, data, false);
            return true;
        }
        catch(IOException e) {
            return false;
        }
    }

    /**
     * The array is sized from the length at the time of the call; readFully throws EOFException if
     * the file turns out shorter than that.
     */
    public static byte[] readFile(File file) throws IOException {
        int size = (int)file.length();

        DataInputStream din = null;
        try {
            din = new DataInputStream(new FileInputStream(file));
            byte[] buffer = new byte[size];
            din.readFully(buffer);
            return buffer;
        }
        finally {
            if(din != null) {
                din.close();
            }
        }
    }

    /**
     * Any read error, a missing file included, gives an empty array, so callers can't tell an
     * empty file from an unreadable one; a failure while closing is ignored.
     */
    public static byte[] readFileSafe(File file) {
        DataInputStream din = null;
        try {
            din = new DataInputStream(new FileInputStream(file));
            byte[] buffer = new byte[(int)file.length()];
            din.readFully(buffer);
            return buffer;
        }
        catch(IOException e) {
            return new byte[0];
        }
        finally {
            if(din != null) {
                try {
                    din.close();
                }
                catch(IOException e) {
                }
            }
        }
    }

    /**
     * Copies to the end of the stream in 16 KiB chunks and leaves the stream open for the caller
     * to close.
     */
    public static byte[] readInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];

        int read;
        while((read = is.read(buffer, 0, 16384)) != -1) {
            baos.write(buffer, 0, read);
        }

        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Lines come back without their terminators, and an empty stream gives an empty list.
     */
    public static List<String> readLines(InputStream inputStream, Charset encoding) throws IOException {
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            isr = new InputStreamReader(inputStream, encoding);
            br = new BufferedReader(isr);
            List<String> list = new ArrayList<String>();
            String line;
            while((line = br.readLine()) != null) {
                list.add(line);
            }
            return list;
        }
        finally {
            // Closing the outer reader also closes the wrapped reader and the given stream; the
            // inner one is closed on its own only when the outer one was never made.
            if(br != null) {
                br.close();
            }
            else if(isr != null) {
                isr.close();
            }
        }
    }

    /**
     * Every line, the last included, ends with a single '\n' on any platform; closing the writer
     * flushes its buffer and closes the given stream.
     */
    public static void writeLines(OutputStream outputStream, List<String> lines, Charset encoding) throws IOException {
        OutputStreamWriter osr = null;
        BufferedWriter br = null;
        try {
            osr = new OutputStreamWriter(outputStream, encoding);
            br = new BufferedWriter(osr);
            for(String line: lines) {
                br.write(line);
                br.write('\n');
            }
        }
        finally {
            if(br != null) {
                br.close();
            }
            else if(osr != null) {
                osr.close();
            }
        }
    }

    /**
     * Tries a plain rename first, and mode 0 stops there. Otherwise, if both files exist, mode 1
     * deletes dst and retries, while mode 2 deletes src and treats dst as already in place. Any
     * other mode throws, but only after a failed rename with both files present.
     */
    public static boolean renameFile(File src, File dst, int mode) {
        if(src.renameTo(dst)) {
            return true;
        }
        if(mode == 0 || (!src.exists() || !dst.exists())) {
            return false;
        }
        if(mode == 1) {
            return deleteFile(dst) && src.renameTo(dst);
        }
        else if(mode == 2) {
            return deleteFile(src);
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Clears a read-only flag first, so that platforms that refuse to delete read-only files still
     * delete it; the result of that call is not checked.
     */
    public static boolean deleteFile(File file) {
        file.setWritable(true);
        return file.delete();
    }

    /**
     * Deletes depth first, since a folder must be empty before it can go. Failures are ignored, so
     * part of the tree may remain. listFiles gives null for a non-folder or on an I/O error, and
     * then only dir itself is deleted.
     */
    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if(files != null) {
            for(File f: files) {
                if(f.isDirectory()) {
                    deleteDirectory(f);
                }
                else {
                    deleteFile(f);
                }
            }
        }
        deleteFile(dir);
    }
}
