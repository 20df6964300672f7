package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.encoding.Conversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Options for dex global analysis.
 */
public class DexGlobalAnalysisDialog extends JebDialog {
    /**
     * False unless the confirm handler ran.
     */
    boolean success;

    Text wFilterIncl;
    String filterIncl;

    Text wFilterExcl;
    String filterExcl;

    Text wMethodTimeout;
    /**
     * Null means unset; getMethodTimeoutSec then returns -1.
     */
    Integer methodTimeout;

    Text wTotalTimeout;
    Integer totalTimeout;

    public DexGlobalAnalysisDialog(Shell parent) {
        super(parent, "Global Analysis", true, true);
        this.scrolledContainer = true;
    }

    public void setInclusions(String initialFilter) {
        filterIncl = initialFilter;
    }

    public String getInclusions() {
        return filterIncl;
    }

    public void setExclusions(String initialFilter) {
        filterExcl = initialFilter;
    }

    public String getExclusions() {
        return filterExcl;
    }

    public void setMethodTimeoutSec(int itemTimeout) {
        // Negative timeouts are ignored, so the field keeps its previous value, which is null if
        // never set.
        if(itemTimeout >= 0) {
            methodTimeout = itemTimeout;
        }
    }

    public int getMethodTimeoutSec() {
        if(methodTimeout == null) {
            return -1;
        }
        return methodTimeout;
    }

    public void setTotalTimeoutSec(int totalTimeout) {
        // Same rule as the method timeout: only values of zero or more are stored.
        if(totalTimeout >= 0) {
            this.totalTimeout = totalTimeout;
        }
    }

    public int getTotalTimeoutSec() {
        if(totalTimeout == null) {
            return -1;
        }
        return totalTimeout;
    }

    @Override
    public Boolean open() {
        super.open();
        return success;
    }

    @Override
    public void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);

        String msg = "";
        // This check runs inside createContents, so filters set earlier through the setters are
        // replaced before the boxes are filled.
        if(Licensing.isDemoBuild()) {
            msg += "[!] DEMO MODE: filtering is off; will process about ~20% of the code base\n\n";

            // in demo mode, always use an empty filter
            filterIncl = "";
            filterExcl = "";
        }
        msg += "Perform a decompilation of all or a subset of methods with specific settings in order to discover ";
        msg += "encrypted strings and reflected code. Cross-references and comments will be generated. ";
        msg += "Your existing decompilations will not be impacted. All filters must be in internal form. Examples: La/b/c; Lcom/foo/ Lx/y;->f";

        Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
        label.setText(msg);
        label.setLayoutData(UIUtil.createGridDataForText(label, 60));

        Composite settings = UIUtil.createGroupGrid(parent, SWT.NONE, "Settings", 1, 2);

        new Label(settings, SWT.NONE).setText("Method timeout (seconds):");
        wMethodTimeout = UIUtil.createTextboxInGrid(settings, SWT.BORDER, 5, 1);
        // Unset timeouts show as empty boxes rather than -1.
        wMethodTimeout.setText(methodTimeout == null ? "" : methodTimeout.toString());
        wMethodTimeout.selectAll();

        new Label(settings, SWT.NONE).setText("Global timeout (seconds):");
        wTotalTimeout = UIUtil.createTextboxInGrid(settings, SWT.BORDER, 5, 1);
        wTotalTimeout.setText(totalTimeout == null ? "" : totalTimeout.toString());
        wTotalTimeout.selectAll();

        Composite filters = UIUtil.createCompositeGrid(settings, SWT.NONE, 2, 1, 0);
        new Label(filters, SWT.NONE).setText("Inclusions (code filters, one prefix per line): ");
        wFilterIncl = UIUtil.createTextboxInGrid(filters, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, 60, 3, true, true);
        wFilterIncl.setText(filterIncl == null ? "" : filterIncl);
        // The inclusions box takes initial focus because it is the field most likely to be edited.
        wFilterIncl.setFocus();
        // Return is kept from traversing, so Enter adds a new prefix line instead of pressing
        // Start.
        wFilterIncl.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                if(e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                    return;
                }
                e.doit = true;
            }
        });

        new Label(filters, SWT.NONE).setText("Exclusions (one prefix per line):");
        wFilterExcl = UIUtil.createTextboxInGrid(filters, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, 60, 5, true, true);
        wFilterExcl.setText(filterExcl == null ? "" : filterExcl);
        // Same Return handling as the inclusions box, so multi-line exclusions can be typed.
        wFilterExcl.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                if(e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                    return;
                }
                e.doit = true;
            }
        });

        createButtons(parent, SWT.OK | SWT.CANCEL, SWT.OK);
        // The OK button is relabelled Start; the padding spaces widen the button.
        getButtonByStyle(SWT.OK).setText("     Start     ");
    }

    @Override
    protected void onConfirm() {
        success = true;
        // Both timeouts are parsed from the box text into the Integer fields, so after confirm the
        // getters report parsed values rather than -1.
        methodTimeout = Conversion.stringToInt(wMethodTimeout.getText());
        totalTimeout = Conversion.stringToInt(wTotalTimeout.getText());
        // The filters are stored as the raw multi-line text, one prefix per line as typed.
        filterIncl = wFilterIncl.getText();
        filterExcl = wFilterExcl.getText();
        super.onConfirm();
    }

    @Override
    protected void onCancel() {
        // On cancel the fields keep their prefilled values, or the emptied filters in a demo
        // build.
        success = false;
        super.onCancel();
    }
}
