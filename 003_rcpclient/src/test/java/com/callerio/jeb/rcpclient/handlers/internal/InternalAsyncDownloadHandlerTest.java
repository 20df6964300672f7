package com.callerio.jeb.rcpclient.handlers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Internal > Async Download, through a proxy on this machine (the JVM's https.proxyHost and
 * https.proxyPort) that serves the download itself, under a certificate made for the download's
 * host and trusted for the test.
 */
class InternalAsyncDownloadHandlerTest extends ClientTestBase {
    @Test
    void binaryIsDownloadedIntoTemporaryFile() throws Exception {
        File ks = new File(Files.createTempDirectory("dl").toFile(), "ks.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "srv", "-keyalg", "RSA", "-dname", "CN=www.vendor.example", "-ext",
                "SAN=dns:www.vendor.example", "-validity", "2", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        byte[] body = new byte[300000];
        new Random().nextBytes(body);
        List<String> requests = new ArrayList<>();
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try(Socket s = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                requests.add(in.readLine());
                while(!in.readLine().isEmpty()) {
                }
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                try(SSLSocket tls = (SSLSocket)ssl.getSocketFactory().createSocket(s, "127.0.0.1", s.getPort(), true)) {
                    tls.setUseClientMode(false);
                    BufferedReader req = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.ISO_8859_1));
                    for(String line = req.readLine(); !line.isEmpty(); line = req.readLine()) {
                        requests.add(line);
                    }
                    OutputStream out = tls.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                    out.flush();
                }
            }
            catch(Exception e) {
                requests.add(e.toString());
            }
        });
        server.start();

        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
        long t0 = System.currentTimeMillis() - 1000;
        try {
            select("Internal", "Async Download");
        }
        finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            proxy.close();
        }
        server.join(10000);

        assertEquals("CONNECT www.vendor.example:443 HTTP/1.1", requests.get(0));
        assertTrue(requests.contains("GET /dl?jebdemox86 HTTP/1.1"), requests.toString());
        assertTrue(requests.contains("Host: www.vendor.example"), requests.toString());
        File[] downloaded = new File(System.getProperty("java.io.tmpdir")).listFiles(f -> f.getName().startsWith("tmp")
                && f.lastModified() >= t0 && f.length() == body.length);
        assertEquals(1, downloaded.length);
        assertTrue(Arrays.equals(body, Files.readAllBytes(downloaded[0].toPath())));
        downloaded[0].delete();
    }
}
