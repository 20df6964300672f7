/*
 * Lets the user pick a local file holding EVM contract code, or fetch a deployed contract's code
 * from a blockchain explorer web page, save it as a text file and put its path in the file field.
 * The constructor loads saved state from one encoded property. okPressed validates the path,
 * records its absolute form and writes the network index, last address and folder back into that
 * property. download() scrapes the explorer page through retrieveContract, writes the result with
 * ContractInfo.dumpToDisk and sets the downloaded flag. After the dialog closes, callers read
 * getFilePath and isDownloaded.
 */
package com.callerio.jeb.rcpclient.dialogs.ethereum;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.encoding.Conversion;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A JFace title-area dialog whose message line tracks the state of the file path field. It has one
 * file row, a "Download" group with network, address and button, and OK/Cancel buttons.
 */
public class EthereumContractDownloaderDialog extends TitleAreaDialog {
    private static final ILogger logger = GlobalLog.getLogger(EthereumContractDownloaderDialog.class);

    /**
     * Name of the single property holding all of this dialog's saved state as an encoded map; the
     * three keys below are entries inside that map, not separate properties.
     */
    private static final String propertyName = "openContractInfo";

    private static final String propLastFolderPath = "lastFolderPath";
    private static final String propLastNetworkIndex = "lastNetworkIndex";    
    private static final String propLastContractAddress = "lastContractAddress";
    
    RcpClientContext context;

    /**
     * The decoded state map, read once in the constructor. It is changed and written back only in
     * okPressed, so cancelling leaves the stored state as it was.
     */
    Map<String, String> info;

    /**
     * Set only in okPressed after the path has been checked to be a file, so it stays null if the
     * dialog is cancelled.
     */
    String filepath;
    /**
     * True when the current path came from download(). It is reset only when a file is chosen
     * through the file dialog, not when the path is typed.
     */
    boolean downloaded;

    Text txtFilepath;

    Combo cNetwork;

    Text txtAddress;

    Button btnDownload;

    static class NetworkEntry {
        String name;
        String url;

        NetworkEntry(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /**
     * Combo indices equal list indices, and the index is persisted as lastNetworkIndex, so
     * reordering or inserting entries shifts what a saved index selects.
     */
    List<NetworkEntry> network_entries = Arrays.asList(
                new NetworkEntry("ethereum mainnet", "etherscan.io"),
                new NetworkEntry("ethereum testnet (Goerli)", "goerli.etherscan.io"),
                new NetworkEntry("ethereum testnet (Sepolia)", "sepolia.etherscan.io"),
                new NetworkEntry("ethereum testnet (Holesky)", "holesky.etherscan.io"),
                new NetworkEntry("polygon mainnet", "polygonscan.com"),
                new NetworkEntry("polygon testnet (Mumbai)", "mumbai.polygonscan.com"),
                new NetworkEntry("bsc (binance) mainnet", "bscscan.com"),
                new NetworkEntry("bsc (binance) testnet", "testnet.bscscan.com"),
                new NetworkEntry("avalanche mainnet", "snowtrace.io"),
                new NetworkEntry("avalanche testnet (Fuji)", "testnet.snowtrace.io"),
                new NetworkEntry("arbitrum mainnet", "arbiscan.io"),
                new NetworkEntry("arbitrum testnet (Nova)", "nova.arbiscan.io"),
                new NetworkEntry("arbitrum testnet (Goerli)", "goerli.arbiscan.io"),
                new NetworkEntry("arbitrum testnet (Rinkeby)", "sepolia.arbiscan.io"),
                new NetworkEntry("ftm (fantom) mainnet", "ftmscan.com"),
                new NetworkEntry("ftm (fantom) testnet", "testnet.ftmscan.com"),
                new NetworkEntry("moonbeam mainnet", "moonbeam.moonscan.io"),
                new NetworkEntry("moonriver mainnet", "moonriver.moonscan.io"),
                new NetworkEntry("moonbase alpha testnet", "moonbase.moonscan.io")
    );

    public EthereumContractDownloaderDialog(Shell shell, RcpClientContext context) {
        super(shell);
        this.context = context;
        this.info = Strings.decodeMap(context.getPropertyManager().getString(propertyName));
    }

    public String getFilePath() {
        return filepath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    public boolean isHelpAvailable() {
        return false;
    }

    /**
     * Picks one of three messages: a prompt when the path is empty, an OK hint when it names an
     * existing regular file, and a warning otherwise. The null guard covers the first call from
     * createDialogArea, made before txtFilepath exists.
     */
    private void updateMessage() {
        String path = txtFilepath == null ? null : txtFilepath.getText();
        if(path == null || path.isEmpty()) {
            setMessage("Select a local file or download a contract via Etherscan", IMessageProvider.INFORMATION);
        }
        else {
            if(new File(path).isFile()) {
                setMessage("Click OK to process this file as an Ethereum contract", IMessageProvider.INFORMATION);
            }
            else {
                setMessage("Illegal file path!", IMessageProvider.WARNING);
            }
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText("Open a Contract");
        setTitle("Process an Ethereum Smart Contract");
        // At this point no widgets exist yet, so updateMessage takes the empty-path branch and
        // shows the prompt.
        updateMessage();

        Composite area = (Composite)super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        Composite container1 = new Composite(container, SWT.NONE);
        container1.setLayoutData(new GridData(GridData.FILL_BOTH));
        container1.setLayout(new GridLayout(2, false));
        // The file field always starts empty; only the folder of the last opened file is
        // remembered, for the file dialog.
        createSelectFileField(container1, "");

        Group container2 = new Group(container, SWT.NONE);
        container2.setText("Download");
        container2.setLayoutData(new GridData(GridData.FILL_BOTH));
        container2.setLayout(new GridLayout(2, false));
        // Under SWT's Combo.select contract an out-of-range index is ignored and leaves the combo
        // unselected. download() then falls back to the first entry.
        createNetworkField(container2, Conversion.stringToInt(info.get(propLastNetworkIndex)));
        createAddressField(container2, info.get(propLastContractAddress));
        createDownloadButton(container2);

        // Focus starts on the address so a saved address can be confirmed with Enter, which
        // triggers download().
        txtAddress.setFocus();
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The spacer label grabs the spare width and pushes OK and Cancel to the right. Since it
        // occupies a grid column, numColumns is raised by one here, on top of the column that
        // createButton adds for each button.
        parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridLayout layout = (GridLayout)parent.getLayout();
        layout.numColumns++;
        layout.makeColumnsEqualWidth = false;

        createButton(parent, OK, "OK", false);
        createButton(parent, CANCEL, "Cancel", false);
    }

    private void createSelectFileField(Composite container, String defValue) {
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = GridData.FILL;
        UIUtil.createPushbox(container, "Open contract file...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dlg = new FileDialog(container.getShell(), SWT.OPEN);
                dlg.setText("Select...");
                // Starts browsing in the folder of the last file accepted with OK, if any.
                String folderPath = info.get(propLastFolderPath);
                if(folderPath != null) {
                    dlg.setFilterPath(folderPath);
                }
                dlg.setFilterExtensions(new String[] {"*.*", "*.evm-bytecode", "*.runtime", "*.bin-runtime"});

                String path = dlg.open();
                if(path != null) {
                    txtFilepath.setText(path);
                    // A file picked here is local, so the path no longer refers to a download.
                    downloaded = false;
                }
            }
        });
        txtFilepath = new Text(container, SWT.BORDER);
        txtFilepath.setLayoutData(data);
        txtFilepath.setText(Strings.safe(defValue));
        // Fires on typing and on programmatic setText, including the one in download(), so the
        // message always matches the current path.
        txtFilepath.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                updateMessage();
            }
        });
        txtFilepath.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                txtFilepath.selectAll();
            }
        });
    }

    private void createNetworkField(Composite container, int defIndex) {
        Label label = new Label(container, SWT.NONE);
        label.setText("Network Name:");

        String[] names = new String[network_entries.size()];
        for(int i = 0; i < network_entries.size(); ++i) {
            names[i] = network_entries.get(i).name;
        }

        cNetwork = new Combo(container, SWT.READ_ONLY);
        cNetwork.setItems(names);
        cNetwork.select(defIndex);
    }

    private void createAddressField(Composite container, String defValue) {
        Label label = new Label(container, SWT.NONE);
        label.setText("Contract Address:");

        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = GridData.FILL;

        txtAddress = new Text(container, SWT.BORDER);
        txtAddress.setLayoutData(data);
        txtAddress.setText(Strings.safe(defValue));
        txtAddress.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                txtAddress.selectAll();
            }
        });
        txtAddress.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter in the address field starts a download directly instead of pressing the
                // dialog's default button.
                if(e.character == '\r') {
                    download();
                }
            }
        });
    }

    private void createDownloadButton(Composite container) {
        // An empty label fills the first column of the two-column grid so the button lines up
        // under the input fields.
        Label label = new Label(container, SWT.NONE);
        label.setText("");

        GridData data = new GridData();
        data.grabExcessHorizontalSpace = false;
        data.horizontalAlignment = GridData.BEGINNING;

        btnDownload = new Button(container, SWT.PUSH);
        btnDownload.setFont(JFaceResources.getDialogFont());
        btnDownload.setLayoutData(data);
        btnDownload.setText("Download");
        btnDownload.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                download();
            }
        });
    }

    /**
     * If the path is not a regular file, an error is shown and the dialog stays open because
     * super.okPressed is not reached. Otherwise the path and the three state entries are saved
     * before closing.
     */
    @Override
    protected void okPressed() {
        File file = new File(txtFilepath.getText());
        if(!file.isFile()) {
            UI.error("Not a file.");
            return;
        }

        this.filepath = file.getAbsolutePath();

        info.put(propLastFolderPath, file.getParent());
        // Stored as "-1" when nothing is selected.
        info.put(propLastNetworkIndex, "" + cNetwork.getSelectionIndex());
        info.put(propLastContractAddress, txtAddress.getText());
        context.getPropertyManager().setString(propertyName, Strings.encodeMap(info));
        super.okPressed();
    }

    /**
     * Separates three failures: an exception from the fetch (reported as a network error), a null
     * result (bad address length or no code found), and a result with null bytecode (the page
     * offered source code). Only real bytecode leads to the save dialog; afterwards its path fills
     * the file field and downloaded is set.
     */
    private void download() {
        // Clamps the "no selection" index -1 to the first network.
        int i = Math.max(0, cNetwork.getSelectionIndex());
        NetworkEntry network = network_entries.get(i);
        String address = txtAddress.getText();
        if(Strings.isBlank(address)) {
            UI.error("Please provide a contract address");
            return;
        }

        ContractInfo contract;
        try {
            contract = retrieveContract(network, address);
        }
        catch(Exception ex) {
            logger.catching(ex);
            UI.error("A network error has occurred.");
            return;
        }
        if(contract == null) {
            UI.error("Some data was retrieved from Etherscan but no EVM code could be extracted.\n\nIs the contract address correct?");
            return;
        }
        logger.info("Fetched contract: %s", contract);

        if(contract.bytecode == null) {
            UI.warn("The EVM code could not be downloaded from Etherscan since the contract source code is available.");
            return;
        }

        FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
        dlg.setOverwrite(true);
        // The suggested name is the normalized address plus the extension, e.g. "0x" followed by
        // 40 hex digits and ".evm-bytecode", which matches one of the open dialog's filters.
        String filename = Strings.ff("%s%s", contract.address, ".evm-bytecode");
        dlg.setFileName(filename);
        String path = dlg.open();
        // A cancelled save dialog ends the download quietly, leaving the path field and flag
        // unchanged.
        if(path == null) {
            return;
        }
        File file = new File(path);
        try {
            contract.dumpToDisk(file);
        }
        catch(IOException e1) {
            UI.error("Cannot write contract to disk");
            return;
        }
        txtFilepath.setText(file.getAbsolutePath());
        downloaded = true;
    }

    /**
     * Result of one explorer lookup. A null bytecode means the page showed a source-code marker
     * instead of code, and dumpToDisk refuses that case.
     */
    static class ContractInfo {
        String networkName;
        String address;
        byte[] bytecode;

        public ContractInfo(String networkName, String address, byte[] bytecode) {
            this.networkName = networkName;
            this.address = address;
            this.bytecode = bytecode;
        }

        /**
         * Writes two text lines: "0x" plus the hex of the bytecode, then a line starting with ';'
         * naming the address and network. For bytes 0x60,0x80 the first line is "0x6080".
         */
        public void dumpToDisk(File file) throws IOException {
            if(bytecode == null) {
                throw new IOException("Nothing to dump");
            }
            StringBuilder sb = new StringBuilder();
            Strings.ff(sb, "0x%s\n", Formatter.byteArrayToHexString(bytecode));
            Strings.ff(sb, ";contract: %s on %s\n", address, networkName);
            IO.writeFile(file, sb.toString());
        }

        @Override
        public String toString() {
            // Without bytecode only the network and address are shown; otherwise the byte length
            // is added, e.g. "ethereum mainnet:0x…:bytecode_len=2".
            if(bytecode == null) {
                return Strings.ff("%s:%s", networkName, address);
            }
            return Strings.ff("%s:%s:bytecode_len=%d", networkName, address, bytecode.length);
        }
    }

    /**
     * Normalizes and length-checks the address, fetches the explorer's address page and scrapes
     * the code from it. Returns null for a wrong-length address or when no code or source marker
     * is found. Errors from the network query propagate to download().
     */
    private ContractInfo retrieveContract(NetworkEntry network, String address) throws IOException {
        // The lowercased display name is only used as a label in the dumped file and in
        // toString(), not for the lookup, which uses the host in network.url.
        String networkName = network.name.trim().toLowerCase();
        address = address.trim().toLowerCase();
        
        // minimal checking: optional 0x prefix, and the address must be 20 bytes in length
        if(address.startsWith("0x")) {
            address = address.substring(2);
        }
        // A valid address is 20 bytes, i.e. 40 hex digits once the optional prefix is gone.
        byte[] addressBytes = Formatter.hexStringToByteArray(address);
        if(addressBytes.length != 20) {
            return null;
        }
        // Rebuilds the address from the parsed bytes, so the URL, file name and dump header use
        // the formatter's form rather than the user's text.
        address = "0x" + Formatter.byteArrayToHexString(addressBytes);

        String url = Strings.ff("https://%s/address/%s", network.url, address);
        String response = context.getNetworkUtility().query(url);

        logger.debug(response);
        byte[] bytecode = null;
        // Scrapes by position: after the div marker it finds the first "0x", then the next '<',
        // and parses the text between them without the prefix. For "<div
        // id=\"dividcode\">0x6080</div>" the substring is "6080", giving the bytes 0x60,0x80.
        int pos = response.indexOf("<div id=\"dividcode\">");
        if(pos >= 0) {
            int beg = response.indexOf("0x", pos);
            if(beg >= 0) {
                int end = response.indexOf("<", beg);
                if(end >= 0) {
                    String str_bytecode = response.substring(beg + 2, end);
                    bytecode = Formatter.hexStringToByteArray(Strings.trim(str_bytecode));
                }
            }
            // Only looked for after the code div. If no code was parsed but "sourcecode" appears
            // later on the page, the contract is treated as having published source and returned
            // without bytecode.
            if(bytecode == null && response.indexOf("sourcecode", pos) >= 0) {
                return new ContractInfo(networkName, address, null);  // open source contract
            }
        }
        // Reached when the marker div is missing or no "0x…<" run followed it.
        if(bytecode == null) {
            return null; // no data found
        }
        return new ContractInfo(networkName, address, bytecode);
    }
}
