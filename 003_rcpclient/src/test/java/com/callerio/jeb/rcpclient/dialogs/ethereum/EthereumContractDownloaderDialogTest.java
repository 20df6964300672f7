/*
 * Drives the Ethereum contract download dialog against a local https proxy that answers every
 * tunnelled request with PAGE and records the request lines. One test types a valid address,
 * downloads, and saves to the path given to the scripted save dialog. It then checks the requests
 * sent, the saved file's text and that the next dialog proposes the same address. The other test
 * types a short address and checks that an error box appears and no request is made. The proxy
 * lives for the whole class, so its request list keeps growing from test to test.
 */
package com.callerio.jeb.rcpclient.dialogs.ethereum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.DialogDriver;
import com.callerio.jeb.rcpclient.LocalHttpsProxy;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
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
    /**
     * The bytecode sits in the pre element of the div with id dividcode; the saved file starts
     * with exactly that text and its newline.
     */
    private static final String PAGE = "<html><div id=\"dividcode\"><pre>0x6080604052\n</pre></div></html>";

    private static LocalHttpsProxy proxy;

    @BeforeAll
    static void startProxy() throws Exception {
        // Answers as the host etherscan.io with this header and body.
        proxy = LocalHttpsProxy.start("etherscan.io", "Content-Type: text/html\r\n",
                PAGE.getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopProxy() throws Exception {
        proxy.close();
    }

    @Test
    void contractIsDownloadedSavedAndOpened() throws Exception {
        File saved = new File(home, "contract.evm-bytecode");
        EthereumContractDownloaderDialog dlg = new EthereumContractDownloaderDialog(mainShell,
                RcpClientContext.getInstance());
        later(() -> {
            // A 42-character mixed-case address; the request path and the saved line use it
            // lowercased, while the remembered value keeps the case as typed.
            dlg.txtAddress.setText("0xAB00000000000000000000000000000000000001");
            // the save dialog that the download opens is given the file's path
            DialogDriver.fileChooser(display, saved.getPath());
            // The click is sent straight to the button's Selection listeners; isDownloaded already
            // holds when this call returns.
            dlg.btnDownload.notifyListeners(SWT.Selection, new Event());
            assertTrue(dlg.isDownloaded());
            assertEquals(saved.getAbsolutePath(), dlg.txtFilepath.getText());
            press(dlg.getShell(), "OK");
        });
        assertEquals(Window.OK, dlg.open());
        // Two lines: the CONNECT that opens the tunnel to port 443, then the GET for the address
        // page inside it.
        assertEquals(List.of("CONNECT etherscan.io:443 HTTP/1.1",
                "GET /address/0xab00000000000000000000000000000000000001 HTTP/1.1"), proxy.requests);
        assertEquals(saved.getAbsolutePath(), dlg.getFilePath());
        // The page's code text, then a line naming the lowercased address and the network.
        assertEquals("0x6080604052\n;contract: 0xab00000000000000000000000000000000000001 on ethereum mainnet\n",
                Files.readString(saved.toPath()));
        // the address is proposed again next time
        assertEquals("0xAB00000000000000000000000000000000000001", new EthereumContractDownloaderDialog(mainShell,
                RcpClientContext.getInstance()).info.get("lastContractAddress"));
    }

    @Test
    void addressOfWrongLengthIsRefusedWithoutQuery() {
        // Counted first, since requests from the other test stay in the shared list.
        int before = proxy.requests.size();
        String[] message = new String[1];
        EthereumContractDownloaderDialog dlg = new EthereumContractDownloaderDialog(mainShell,
                RcpClientContext.getInstance());
        later(() -> {
            dlg.txtAddress.setText("0x1234");
            // Queued before the click so it runs while the error box is open; it joins the box
            // title with the text of its labels, then closes it.
            later(() -> {
                Shell box = display.getActiveShell();
                message[0] = box.getText() + ": "
                        + findAll(box, Label.class).stream().map(Label::getText).collect(Collectors.joining());
                box.close();
            });
            dlg.btnDownload.notifyListeners(SWT.Selection, new Event());
            dlg.getShell().close();
        });
        dlg.open();
        assertTrue(message[0].startsWith("Error: Some data was retrieved"), message[0]);
        assertTrue(message[0].contains("Is the contract address correct?"), message[0]);
        // "0x1234" is 6 characters against the 42 of a full address, and the dialog refuses it
        // before any query reaches the proxy.
        assertEquals(before, proxy.requests.size());
        assertFalse(dlg.isDownloaded());
    }
}
