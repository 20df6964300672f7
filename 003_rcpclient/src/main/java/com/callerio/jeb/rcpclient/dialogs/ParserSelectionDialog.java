/*
 * A modal dialog for choosing a parser by hand and the byte window of the input it should parse.
 * The list of unit identifiers comes either from the caller or, in the project constructor, from
 * the project's processor sorted by format type. The combo indexes line up with that list, so the
 * selected index is used directly to look up the identifier. Offset and size edits are clamped
 * against the input size taken at construction, and each change re-runs the chosen parser's
 * identification check to refresh a hint line. Confirming packs type, offset and size into a
 * ParserSelectionInformation that open returns.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.IPluginInformation;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.input.SubInput;
import com.callerio.jeb.core.units.IUnitIdentifier;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.encoding.Conversion;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ParserSelectionDialog extends JebDialog {
    private static final ILogger logger = GlobalLog.getLogger(ParserSelectionDialog.class);

    /**
     * Order must match the combo entries one for one, since getWantedType and updateHint read this
     * list by combo index.
     */
    private List<IUnitIdentifier> unitIdentifiers;
    private IInput input;
    /**
     * Input size captured once in the constructor; every offset and size clamp uses this value,
     * not a fresh size.
     */
    private long maxsize;

    private Label wInfo;
    private Combo wParsers;
    private Text wOffset;
    private Text wSize;
    private Text wOffsetEnd;
    private Label wHint;
    private ParserSelectionInformation parserSelectionInfo;

    public ParserSelectionDialog(Shell parent, IInput input, List<IUnitIdentifier> unitIdentifiers) {
        super(parent, "Select a Parser", true, true);
        this.unitIdentifiers = unitIdentifiers;
        this.input = input;
        this.maxsize = input.getCurrentSize();
    }

    public ParserSelectionDialog(Shell parent, IInput input, IRuntimeProject prj) {
        // Passes a null list to the main constructor and then replaces it with a sorted copy, so
        // the dialog never holds the processor's own list.
        this(parent, input, (List<IUnitIdentifier>)null);
        unitIdentifiers = new ArrayList<>(prj.getProcessor().getUnitIdentifiers());
        Collections.sort(unitIdentifiers, new Comparator<IUnitIdentifier>() {
            @Override
            public int compare(IUnitIdentifier o1, IUnitIdentifier o2) {
                return o1.getFormatType().compareTo(o2.getFormatType());
            }
        });
    }

    @Override
    public ParserSelectionInformation open() {
        super.open();
        // Stays null unless onConfirm ran, so a cancelled or closed dialog yields null.
        return parserSelectionInfo;
    }

    public String getWantedType() {
        int index = wParsers.getSelectionIndex();
        // A read-only combo with nothing selected gives -1, which ends up here as null.
        if(index < 0 || index >= unitIdentifiers.size())
            return null;

        return unitIdentifiers.get(index).getFormatType();
    }

    private void setOffset(long offset) {
        wOffset.setText(Strings.ff("%d", offset));
    }

    private long getOffset() {
        // The text is parsed with 0 passed as the default, so the clamps below work on that value.
        return Conversion.stringToLong(wOffset.getText(), 0);
    }

    private void setSize(long size) {
        wSize.setText(Strings.ff("%d", size));
    }

    public long getSize() {
        return Conversion.stringToLong(wSize.getText(), 0);
    }

    private void updateEnd() {
        // The end field is derived, never parsed: offset 30 and size 70 show 100.
        long end = getOffset() + getSize();
        wOffsetEnd.setText(Strings.ff("%d", end));
    }

    @Override
    protected void createContents(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginBottom = 6;
        layout.marginTop = 6;
        layout.marginRight = 6;
        layout.marginLeft = 6;
        parent.setLayout(layout);

        wInfo = new Label(parent, SWT.NONE);
        wInfo.setText("Manual parser selection.");

        Group g;
        g = UIUtil.createGroupGrid(parent, SWT.NONE, "Parser", 1, 2);

        /* parser */
        new Label(g, SWT.NONE).setText(S.s(627) + ": ");
        wParsers = new Combo(g, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData layoutData = UIUtil.createGridDataFillHorizontally();
        layoutData.widthHint = UIUtil.determineTextWidth(wParsers, 40);
        wParsers.setLayoutData(layoutData);

        // Combo entries are added in list order, which keeps index i tied to
        // unitIdentifiers.get(i).
        for(IUnitIdentifier id: unitIdentifiers)
            wParsers.add(id.getFormatType());

        /* plugin information */
        new Label(g, SWT.NONE).setText(S.s(270) + ": ");
        final Text widgetPinfo = new Text(g, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
        widgetPinfo.setLayoutData(UIUtil.createGridDataFillHorizontally());
        widgetPinfo.setText("N/A");

        /* offset */
        new Label(g, SWT.NONE).setText(S.s(604) + ": ");
        wOffset = new Text(g, SWT.SINGLE | SWT.BORDER);
        wOffset.setLayoutData(UIUtil.createGridDataFillHorizontally());
        wOffset.setText("0");

        /* size */
        new Label(g, SWT.NONE).setText(S.s(741) + ": ");
        wSize = new Text(g, SWT.SINGLE | SWT.BORDER);
        wSize.setLayoutData(UIUtil.createGridDataFillHorizontally());
        // Starts with the whole input selected: offset 0, size and end both equal to maxsize.
        wSize.setText(Strings.ff("%d", maxsize));

        /* offset end */
        new Label(g, SWT.NONE).setText(S.s(289) + ": ");
        wOffsetEnd = new Text(g, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
        wOffsetEnd.setLayoutData(UIUtil.createGridDataFillHorizontally());
        wOffsetEnd.setText(Strings.ff("%d", maxsize));

        /* hint label */
        wHint = UIUtil.createLabelInGridLayout(parent, SWT.NONE, "", 1);


        createOkayCancelButtons(parent);
        final Button widgetOk = getButtonByStyle(SWT.OK);
        // OK stays disabled until a parser is picked in the combo, so onConfirm always has a
        // selection to read.
        widgetOk.setEnabled(false);

        // offset
        wOffset.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                wOffset.selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // With maxsize 100, offset -5 becomes 0; offset 150 becomes 100 with size 0;
                // offset 30 with size 100 keeps offset and trims size to 70.
                long offset = getOffset();
                if(offset < 0) {
                    offset = 0;
                    setOffset(0);
                }
                if(offset > maxsize) {
                    setOffset(maxsize);
                    setSize(0);
                }
                else {
                    long size = getSize();
                    // Trimming happens at equality too, where it leaves the size unchanged.
                    if(offset + size >= maxsize) {
                        size = maxsize - offset;
                        setSize(size);
                    }
                }
                updateEnd();
                updateHint();
            }
        });

        wSize.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                wSize.selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
                long size = getSize();
                long offset = getOffset();
                // Negative sizes are clamped to 0, as negative offsets are.
                if(size < 0) {
                    size = 0;
                    setSize(0);
                }
                if(offset + size > maxsize) {
                    setOffset(maxsize);
                    setSize(0);
                }
                updateEnd();
                updateHint();
            }
        });

        wParsers.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The hint is refreshed before the OK button is touched, and its return gives the
                // identifier for the plugin text below.
                IUnitIdentifier ident = updateHint();
                // Only the first selection enables OK and makes it the default button; later
                // selections skip this.
                if(!widgetOk.isEnabled()) {
                    widgetOk.setEnabled(true);
                    shell.setDefaultButton(widgetOk);
                }

                if(ident != null) {
                    IPluginInformation pi = ident.getPluginInformation();
                    if(pi != null) {
                        // Shows "description (vversion)", falling back to a bracketed localized
                        // string for a missing description and "?" for a missing version; with no
                        // plugin information the previous text stays.
                        String s = Strings.ff(
                                "%s (v%s)",
                                Strings.safe2(pi.getDescription(),
                                        Strings.ff("(%s)", S.s(595))), Strings.safe2(pi.getVersion(), "?"));

                        widgetPinfo.setText(s);
                    }
                }
            }
        });
    }

    /**
     * Runs the selected parser's canIdentify on a SubInput over the current offset and size, with
     * the other three arguments null, and returns the identifier or null when nothing is selected.
     */
    private IUnitIdentifier updateHint() {
        IUnitIdentifier ident = null;
        String text = "N/A";
        int index = wParsers.getSelectionIndex();
        if(index >= 0 && index < unitIdentifiers.size()) {
            ident = unitIdentifiers.get(index);
            boolean success = false;
            // Any exception from identification leaves success false, so the hint then depends
            // only on acceptAnyInputBytes.
            try {
                success = ident.canIdentify(new SubInput(input, getOffset(), getSize()), null, null, null);
            }
            catch(Exception e) {
            }
            if(success)
                text = "Identification passed! This parser can be used safely.";
            else if(ident.acceptAnyInputBytes())
                text = "This parser accepts any input.";
            else
                text = "Identification failed... It is not recommended to use this parser.";
        }

        wHint.setText(text);
        return ident;
    }

    @Override
    protected void onConfirm() {
        // The first two fields are left null; only type, offset and size come from the widgets.
        parserSelectionInfo = new ParserSelectionInformation(null, null, getWantedType(), getOffset(), getSize());
        super.onConfirm();
    }
}
