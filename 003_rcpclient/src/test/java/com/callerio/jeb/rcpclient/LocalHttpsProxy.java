/*
 * Answers HTTPS requests inside the test JVM. The constructor creates a key pair for the host with
 * keytool and uses it both to serve and to trust. It installs the resulting factory as the default
 * for HttpsURLConnection and points the https proxy properties at a loopback socket. A daemon
 * thread then serves one connection at a time: it replies to CONNECT, does the TLS handshake as
 * server on the same socket, sends back the fixed headers and body, and records request lines and
 * headers for the test. close undoes the global settings and stops the thread, so one instance
 * must be closed before another starts.
 */
package com.callerio.jeb.rcpclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A proxy on 127.0.0.1, set as the JVM's https proxy, that accepts each CONNECT and answers the
 * request sent through the tunnel itself, under a certificate made for the host and trusted
 * until {@link #close()}. No remote host is contacted.
 */
public final class LocalHttpsProxy implements AutoCloseable {
    /** The CONNECT line and the tunnelled request line of each connection, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The header lines of the tunnelled requests. */
    public final List<String> headers = new CopyOnWriteArrayList<>();

    /**
     * Port 0 lets the system pick a free port, which the constructor then publishes in the proxy
     * property; the socket listens on loopback only, with a backlog of 5.
     */
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    /**
     * Captured at field initialisation, before the constructor replaces the default, so close can
     * put back what was there.
     */
    private final SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final SSLContext tls = SSLContext.getInstance("TLS");
    private final Thread thread = new Thread(this::run);
    private final String host;
    private final String responseHeaders;
    private final byte[] body;

    /**
     * @param responseHeaders header lines, each ending with CRLF, sent before the length of the body
     */
    public static LocalHttpsProxy start(String host, String responseHeaders, byte[] body) throws Exception {
        return new LocalHttpsProxy(host, responseHeaders, body);
    }

    private LocalHttpsProxy(String host, String responseHeaders, byte[] body) throws Exception {
        this.host = host;
        this.responseHeaders = responseHeaders;
        this.body = body;
        File ks = new File(Files.createTempDirectory("tls").toFile(), "ks.p12");
        // Generates a self-signed RSA pair whose CN and DNS subject alternative name are the host,
        // valid for two days, so the client's hostname check passes for that host.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "s", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start();
        if(keytool.waitFor() != 0) {
            throw new AssertionError("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store feeds the trust manager, so the client side trusts the proxy's own
        // certificate.
        tmf.init(store);
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + server.getLocalPort());
        // Daemon, so a proxy that is never closed cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while(!server.isClosed()) {
            // Connections are served strictly one after another, and each socket is closed when
            // its exchange ends.
            try(Socket s = server.accept()) {
                serve(s);
            }
            catch(Exception e) {
                // Closing the server makes accept throw, and that expected error is not recorded;
                // any other failure appears in requests in place of a request line.
                if(!server.isClosed()) {
                    requests.add(e.toString());
                }
            }
        }
    }

    private void serve(Socket s) throws Exception {
        BufferedReader r = reader(s.getInputStream());
        // The first line is the CONNECT line, such as "CONNECT host:443 HTTP/1.1"; the proxy
        // headers after it are read and dropped up to the blank line.
        requests.add(r.readLine());
        while(!r.readLine().isEmpty()) {
        }
        // The client starts its TLS handshake only after this reply, so the plain reader has
        // buffered nothing of the handshake when the socket is wrapped.
        s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // Layers TLS over the accepted socket with autoClose true, so closing the SSL socket
        // closes the plain one too. Server mode makes this side answer the handshake with the
        // generated certificate.
        try(SSLSocket ssl = (SSLSocket)tls.getSocketFactory().createSocket(s, host, 443, true)) {
            ssl.setUseClientMode(false);
            r = reader(ssl.getInputStream());
            requests.add(r.readLine());
            // Headers are read up to the blank line; a request body, if one is sent, is never
            // read.
            for(String line = r.readLine(); !line.isEmpty(); line = r.readLine()) {
                headers.add(line);
            }
            OutputStream out = ssl.getOutputStream();
            // Content-Length comes from the body array, and Connection: close matches the socket
            // being closed right after. For a 5-byte body the head ends with "Content-Length:
            // 5\r\nConnection: close\r\n\r\n".
            out.write(("HTTP/1.1 200 OK\r\n" + responseHeaders + "Content-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so header text passes through byte for byte.
     */
    private static BufferedReader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
    }

    /** Restores the proxy settings and the socket factory, then waits for the last answer. */
    @Override
    public void close() throws Exception {
        // The global settings are reset first, so no new connection is routed here once the server
        // socket is closed.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        server.close();
        // Closing the server ends the accept loop; join then waits up to 10 seconds for an
        // exchange in progress to finish.
        thread.join(10000);
    }
}
