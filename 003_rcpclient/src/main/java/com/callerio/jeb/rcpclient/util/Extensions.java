package com.callerio.jeb.rcpclient.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * File name extensions.
 */
public class Extensions {
    private static final Set<String> TEXT_DOCUMENT_EXTENSIONS = new HashSet<>(Arrays.asList("txt", "text", "log",
            "md", "ini", "cfg", "conf", "properties", "csv", "tsv", "xml", "html", "htm", "svg", "json", "yml",
            "yaml", "java", "c", "h", "cpp", "py", "js", "sh", "bat"));

    /**
     * @return the name's extension in lower case, without its dot, or an empty string if the name
     *         has none
     */
    public static String getExtension(String name) {
        int pos = name.lastIndexOf('.');
        return pos < 0 ? "" : name.substring(pos + 1).toLowerCase();
    }

    public static boolean hasExtension(String name) {
        return !getExtension(name).isEmpty();
    }

    /**
     * @return true if the name's extension is one of a file holding text
     */
    public static boolean hasKnownTextDocumentExtension(String name) {
        return TEXT_DOCUMENT_EXTENSIONS.contains(getExtension(name));
    }
}
