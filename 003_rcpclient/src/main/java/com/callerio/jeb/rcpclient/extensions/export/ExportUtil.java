/*
 * Turns rows into lines through an IExportableData, which gives each cell's text and each row's
 * line, and either joins the lines into the clipboard or writes them to a file the user picks. A
 * row's line comes from exportElementToString, which may in turn call buildCsvLine.
 */
package com.callerio.jeb.rcpclient.extensions.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Copies and exports rows as CSV lines.
 */
public class ExportUtil {
    /**
     * @return the first columns of the row as a CSV line: a value holding a comma, a quote or a line
     *         break is quoted
     */
    public static String buildCsvLine(IExportableData data, Object row, int columnCount) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < columnCount; i++) {
            if(i > 0) {
                // The separator is added before every column but the first, even before a null
                // cell, so columns stay aligned: cells "a", null and "b" give a,,b.
                sb.append(',');
            }
            String s = data.getStringAt(row, i);
            if(s == null) {
                continue;
            }
            if(s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
                // Inner quotes are doubled and the whole value is wrapped in quotes, so a"b
                // becomes "a""b".
                s = "\"" + s.replace("\"", "\"\"") + "\"";
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static List<String> toLines(IExportableData data, List<?> rows) {
        List<String> lines = new ArrayList<>();
        for(Object row : rows) {
            lines.add(data.exportElementToString(row));
        }
        return lines;
    }

    /**
     * Puts the rows in the clipboard, one line each.
     *
     * @return false if there is no row
     */
    public static boolean copyLinesToClipboard(IExportableData data, List<?> rows) {
        if(rows == null || rows.isEmpty()) {
            return false;
        }
        // Lines are joined with the platform's line separator, with none after the last line.
        String text = String.join(System.lineSeparator(), toLines(data, rows));
        // Display.getCurrent is bound to the calling thread, so this has to run on the UI thread.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
        }
        finally {
            // Disposing in finally frees the clipboard's system resources even if setContents
            // throws.
            clipboard.dispose();
        }
        return true;
    }

    /**
     * Asks for a file and writes the rows in it, one line each, after the header if it is not
     * empty.
     *
     * @param fileName the name first proposed, may be null
     * @return false if no file was chosen
     */
    public static boolean exportToCsvFile(Shell shell, IExportableData data, String[] header, String fileName,
            List<?> rows) throws IOException {
        FileDialog dlg = new FileDialog(shell, SWT.SAVE);
        dlg.setFilterExtensions(new String[]{"*.csv", "*"});
        dlg.setFileName(fileName);
        // With overwrite set, the dialog asks before replacing an existing file.
        dlg.setOverwrite(true);
        String path = dlg.open();
        if(path == null) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        // An empty header array writes only the row lines.
        if(header.length > 0) {
            lines.add(String.join(",", header));
        }
        lines.addAll(toLines(data, rows));
        // Files.write with no options creates or truncates the file and writes each line in UTF-8,
        // followed by the platform's line separator.
        Files.write(Paths.get(path), lines);
        return true;
    }
}
