/*
 * Runs the Internal download command through a local HTTPS proxy that answers with 300000 random
 * bytes. It then checks the requests and headers the proxy logged, and looks in the JVM temporary
 * folder for one new file of exactly that size and content.
 */
package com.callerio.jeb.rcpclient.handlers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.LocalHttpsProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Internal > Async Download, through a proxy on this machine (the JVM's https.proxyHost and
 * https.proxyPort) that serves the download itself, under a certificate made for the download's
 * host and trusted for the test.
 */
class InternalAsyncDownloadHandlerTest extends ClientTestBase {
    @Test
    void binaryIsDownloadedIntoTemporaryFile() throws Exception {
        byte[] body = new byte[300000];
        new Random().nextBytes(body);
        LocalHttpsProxy proxy = LocalHttpsProxy.start("www.vendor.example", "", body);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // The listing taken before the command lets the later search ignore files that were
        // already there.
        List<File> before = Arrays.asList(tmp.listFiles());
        // try-with-resources closes the proxy as soon as select returns, so the download must
        // already be complete by then.
        try(proxy) {
            select("Internal", "Async Download");
        }

        // The first request must be a CONNECT to port 443, since the client reaches the host
        // through the proxy as an HTTPS tunnel.
        assertEquals("CONNECT www.vendor.example:443 HTTP/1.1", proxy.requests.get(0));
        // The proxy can log the GET line and the Host header because it ends the TLS session
        // itself with the certificate trusted for the test.
        assertTrue(proxy.requests.contains("GET /dl?jebdemox86 HTTP/1.1"), proxy.requests.toString());
        assertTrue(proxy.headers.contains("Host: www.vendor.example"), proxy.headers.toString());
        // other programs may make files there too
        File[] downloaded = tmp.listFiles(f -> !before.contains(f) && f.isFile() && f.length() == body.length);
        // Exactly one such file must exist, with identical bytes; it is deleted so that later runs
        // do not find it.
        assertEquals(1, downloaded.length);
        assertTrue(Arrays.equals(body, Files.readAllBytes(downloaded[0].toPath())));
        downloaded[0].delete();
    }
}
