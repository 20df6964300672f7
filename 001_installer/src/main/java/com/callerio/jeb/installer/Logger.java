/*
 * Prints messages to standard output and, while logToTempFolder is set, appends them with a
 * timestamp to a single temporary log file per process. log writes to both the console and the
 * file. The logd forms write only to the file, and logd(Throwable) records the full stack trace.
 */
package com.callerio.jeb.installer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger utilities. Log messages and exceptions, optionally to a file in the
 * temporary folder.
 * 
 * @see #log(String, Object...)
 * @see #logd(String, Object...)
 * @see #logd(Throwable)
 *
 */
public class Logger {
    /**
     * Checked on every call, so turning it on later creates the file at the next logged message.
     */
    static boolean logToTempFolder;
    private static File logfile;
    private static DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static void log(boolean visibleOnConsole, String format, Object... params) {
        String s = Strings.ff(format, params);
        if(visibleOnConsole) {
            System.out.println(s);
        }
        if(logToTempFolder) {
            try {
                // The file is created on the first logged message and reused afterwards; its name
                // carries the creation time.
                if(logfile == null) {
                    logfile = File.createTempFile(
                            "jebi-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + '-', ".log");
                }
                s = Strings.ff("[%s] %s%n", dateFormatter.format(new Date()), s);
                // APPEND needs an existing file, which createTempFile provides. On a write failure
                // the error is printed to stderr, and the message is lost rather than thrown.
                Files.write(Paths.get(logfile.getAbsolutePath()), s.getBytes(Charset.defaultCharset()),
                        StandardOpenOption.APPEND);
            }
            catch(IOException e) {
                System.err.println("Error: " + e);
            }
        }
    }

    public static void log(String format, Object... params) {
        log(true, format, params);
    }

    public static void logd(String format, Object... params) {
        log(false, format, params);
    }

    public static void logd(Throwable t) {
        Writer writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        t.printStackTrace(out);
        logd("Exception: %s", writer.toString());
    }
}
