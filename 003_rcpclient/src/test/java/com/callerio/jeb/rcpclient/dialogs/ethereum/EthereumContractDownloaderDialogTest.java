package com.callerio.jeb.rcpclient.dialogs.ethereum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dialog reads the explorer's page over https: the JVM's https proxy settings point it at a
 * proxy on this machine, which answers the tunnelled request itself, with a certificate made for
 * the test. No remote host is contacted.
 */
class EthereumContractDownloaderDialogTest extends ClientTestBase {
    private static final String PAGE = "<html><div id=\"dividcode\"><pre>0x6080604052\n</pre></div></html>";

    private static ServerSocket proxy;
    private static SSLContext tls;
    private static SSLSocketFactory savedFactory;
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startProxy() throws Exception {
        File ks = new File(Files.createTempDirectory("tls").toFile(), "ks.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
                "RSA", "-alias", "s", "-dname", "CN=etherscan.io", "-ext", "SAN=dns:etherscan.io", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while(!proxy.isClosed()) {
                try(Socket s = proxy.accept()) {
                    serve(s);
                }
                catch(Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
    }

    /** Accepts the tunnel, then answers the request sent through it with the page. */
    private static void serve(Socket s) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        requests.add(r.readLine());
        while(!r.readLine().isEmpty()) {
        }
        s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        SSLSocket ssl = (SSLSocket)tls.getSocketFactory().createSocket(s, "etherscan.io", 443, false);
        ssl.setUseClientMode(false);
        r = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.ISO_8859_1));
        requests.add(r.readLine());
        while(!r.readLine().isEmpty()) {
        }
        byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
        OutputStream out = ssl.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        ssl.close();
    }

    @AfterAll
    static void stopProxy() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        proxy.close();
    }

    @Test
    void contractIsDownloadedSavedAndOpened() throws Exception {
        File saved = new File(home, "contract.evm-bytecode");
        EthereumContractDownloaderDialog dlg = new EthereumContractDownloaderDialog(mainShell,
                RcpClientContext.getInstance());
        later(() -> {
            dlg.txtAddress.setText("0xAB00000000000000000000000000000000000001");
            // the save dialog that the download opens gets the file's path typed in
            whenNewWindowShows(shownWindows(), () -> type(saved.getPath()));
            dlg.btnDownload.notifyListeners(SWT.Selection, new Event());
            assertTrue(dlg.isDownloaded());
            assertEquals(saved.getAbsolutePath(), dlg.txtFilepath.getText());
            button(dlg.getShell(), "OK").notifyListeners(SWT.Selection, new Event());
        });
        assertEquals(Window.OK, dlg.open());
        assertEquals(List.of("CONNECT etherscan.io:443 HTTP/1.1",
                "GET /address/0xab00000000000000000000000000000000000001 HTTP/1.1"), requests);
        assertEquals(saved.getAbsolutePath(), dlg.getFilePath());
        assertEquals("0x6080604052\n;contract: 0xab00000000000000000000000000000000000001 on ethereum mainnet\n",
                Files.readString(saved.toPath()));
        // the address is proposed again next time
        assertEquals("0xAB00000000000000000000000000000000000001", new EthereumContractDownloaderDialog(mainShell,
                RcpClientContext.getInstance()).info.get("lastContractAddress"));
    }

    @Test
    void addressOfWrongLengthIsRefusedWithoutQuery() {
        int before = requests.size();
        String[] message = new String[1];
        EthereumContractDownloaderDialog dlg = new EthereumContractDownloaderDialog(mainShell,
                RcpClientContext.getInstance());
        later(() -> {
            dlg.txtAddress.setText("0x1234");
            later(() -> {
                Shell box = display.getActiveShell();
                message[0] = box.getText() + ": " + labels(box);
                box.close();
            });
            dlg.btnDownload.notifyListeners(SWT.Selection, new Event());
            dlg.getShell().close();
        });
        dlg.open();
        assertTrue(message[0].startsWith("Error: Some data was retrieved"), message[0]);
        assertTrue(message[0].contains("Is the contract address correct?"), message[0]);
        assertEquals(before, requests.size());
        assertFalse(dlg.isDownloaded());
    }

    private static String labels(Control c) {
        if(c instanceof Label) {
            return ((Label)c).getText();
        }
        StringBuilder sb = new StringBuilder();
        if(c instanceof Composite) {
            for(Control child : ((Composite)c).getChildren()) {
                sb.append(labels(child));
            }
        }
        return sb.toString();
    }

    private static Button button(Control c, String text) {
        if(c instanceof Button && ((Button)c).getText().equals(text)) {
            return (Button)c;
        }
        if(c instanceof Composite) {
            for(Control child : ((Composite)c).getChildren()) {
                Button b = button(child, text);
                if(b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Runs the code once a window that was not shown before is on the screen; the native dialogs
     * are not SWT shells, so GTK is asked.
     */
    private static void whenNewWindowShows(Set<Long> before, Runnable r) {
        display.timerExec(200, () -> {
            if(!before.containsAll(shownWindows())) {
                display.timerExec(300, r);
            }
            else {
                whenNewWindowShows(before, r);
            }
        });
    }

    private static Set<Long> shownWindows() {
        Set<Long> shown = new HashSet<>();
        long list = GTK.gtk_window_list_toplevels();
        for(int i = 0; i < OS.g_list_length(list); i++) {
            long w = OS.g_list_nth_data(list, i);
            if(GTK.gtk_widget_get_mapped(w)) {
                shown.add(w);
            }
        }
        OS.g_list_free(list);
        return shown;
    }

    /** Replaces the text of the focused field on the keyboard, then presses Enter. */
    private static void type(String text) {
        post(SWT.KeyDown, SWT.CTRL, 0);
        post(SWT.KeyDown, 0, 'a');
        post(SWT.KeyUp, 0, 'a');
        post(SWT.KeyUp, SWT.CTRL, 0);
        for(char c : text.toCharArray()) {
            post(SWT.KeyDown, 0, c);
            post(SWT.KeyUp, 0, c);
        }
        post(SWT.KeyDown, SWT.CR, 0);
        post(SWT.KeyUp, SWT.CR, 0);
    }

    private static void post(int type, int keyCode, int c) {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.character = (char)c;
        display.post(e);
    }
}
