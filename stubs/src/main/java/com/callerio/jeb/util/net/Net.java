// Stand-in for the engine's library: HTTP access through java.net. Connections follow the JVM's
// proxy settings (http.proxyHost, https.proxyHost...).
package com.callerio.jeb.util.net;

import com.callerio.jeb.util.base.IProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class Net {
    private static final int TIMEOUT_MS = 30000;

    /**
     * GET a URL and give back the body as text (in the charset the server names, else UTF-8).
     * 
     * @throws IOException on a network error or an HTTP error status
     */
    public String query(String url) throws IOException {
        URLConnection conn = open(url, null);
        try(InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), charsetOf(conn.getContentType()));
        }
    }

    /**
     * GET a URL and write the body to a file.
     * 
     * @param headers extra request headers, or null
     * @param maxSize largest size accepted, or null for no limit
     * @param callback receives the bytes written so far and the announced size (negative if
     *            unknown), or null
     * @return the number of bytes written
     * @throws IOException on a network error, an HTTP error status, or a body larger than maxSize
     */
    public long downloadBinary(File dstfile, String url, Map<String, String> headers, Long maxSize,
            IProgressCallback callback) throws IOException {
        URLConnection conn = open(url, headers);
        long total = conn.getContentLengthLong();
        if(maxSize != null && total > maxSize) {
            throw new IOException("Download too large: " + total + " bytes");
        }
        long size = 0;
        byte[] buf = new byte[65536];
        try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dstfile)) {
            int n;
            while((n = in.read(buf)) >= 0) {
                size += n;
                if(maxSize != null && size > maxSize) {
                    throw new IOException("Download too large: more than " + maxSize + " bytes");
                }
                out.write(buf, 0, n);
                if(callback != null) {
                    callback.progress(size, total);
                }
            }
        }
        return size;
    }

    /**
     * Whether this machine has a network interface that is up and is no loopback.
     */
    public static boolean isConnectedToInternet() {
        try {
            for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if(ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        }
        catch(SocketException e) {
            // no interface can be listed
        }
        return false;
    }

    private static URLConnection open(String url, Map<String, String> headers) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if(headers != null) {
            for(Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        if(conn instanceof HttpURLConnection) {
            int code = ((HttpURLConnection)conn).getResponseCode();
            if(code >= 400) {
                throw new IOException("HTTP error " + code + " for " + url);
            }
        }
        return conn;
    }

    private static Charset charsetOf(String contentType) {
        if(contentType != null) {
            for(String p : contentType.split(";")) {
                p = p.trim();
                if(p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    }
                    catch(RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
