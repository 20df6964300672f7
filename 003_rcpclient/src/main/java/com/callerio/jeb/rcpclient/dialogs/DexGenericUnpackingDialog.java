/*
 * Gathers options for generic unpacking: a global timeout in seconds and three feature flags.
 * Callers prefill values through the setters before open. The wrapper fields stay null until set,
 * and the getters map null to -1 for the timeout and to false for the flags. createContents shows
 * the current values, onConfirm copies every widget back into the fields, and open returns true
 * only when the Start (OK) button confirmed the dialog.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.encoding.Conversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Options for dex generic unpacking.
 */
public class DexGenericUnpackingDialog extends JebDialog {
    /**
     * False unless confirmed; stays false if the dialog closes without the confirm handler.
     */
    boolean success;

    Text wTotalTimeout;

    /**
     * Null means never set; getTotalTimeoutSec then returns -1.
     */
    Integer totalTimeout;

    Button wUseUnpackedDex;
    Boolean useUnpackedDex;

    Button wUseUnpackedLibs;
    Boolean useUnpackedLibs;

    Button wMonitorEvents;
    Boolean monitorEvents;

    public DexGenericUnpackingDialog(Shell parent) {
        super(parent, "Generic Unpacking", true, true);
        this.scrolledContainer = true;
    }

    public void setTotalTimeoutSec(int timeout) {
        // Negative values are ignored and keep the previous value; for example, calling
        // setTotalTimeoutSec(-5) on a fresh dialog still leaves the getter at -1.
        if(timeout >= 0) {
            totalTimeout = timeout;
        }
    }

    public int getTotalTimeoutSec() {
        if(totalTimeout == null) {
            return -1;
        }
        return totalTimeout;
    }

    public void setUseUnpackedDex(boolean enabled) {
        useUnpackedDex = enabled;
    }

    public boolean getUseUnpackedDex() {
        if(useUnpackedDex == null) {
            return false;
        }
        return useUnpackedDex;
    }

    public void setUseUnpackedLibs(boolean enabled) {
        useUnpackedLibs = enabled;
    }

    public boolean getUseUnpackedLibs() {
        if(useUnpackedLibs == null) {
            return false;
        }
        return useUnpackedLibs;
    }

    public void setMonitorEvents(boolean enabled) {
        monitorEvents = enabled;
    }

    public boolean getMonitorEvents() {
        if(monitorEvents == null) {
            return false;
        }
        return monitorEvents;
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
        msg += "Attempt generic unpacking of the APK. The unpacker will emulate parts of the app and ";
        msg += "attempt to recover dynamically-generated dex files.";

        Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
        label.setText(msg);
        label.setLayoutData(UIUtil.createGridDataForText(label, 40));

        Composite c0 = UIUtil.createGroupGrid(parent, SWT.NONE, "Settings", 1, 2);

        new Label(c0, SWT.NONE).setText("Global timeout (seconds):");
        wTotalTimeout = UIUtil.createTextboxInGrid(c0, SWT.BORDER, 5, 1);
        // An unset timeout shows as an empty box rather than -1.
        wTotalTimeout.setText(totalTimeout == null ? "" : totalTimeout.toString());
        wTotalTimeout.selectAll();

        wUseUnpackedDex = UIUtil.createCheckbox(c0, "Auto-integrate unpacked Dex code to main Dex unit", null);
        wUseUnpackedDex.setLayoutData(UIUtil.createGridDataSpanHorizontally(2));
        // The checkboxes are initialised through the getters, so a flag never set starts
        // unchecked.
        wUseUnpackedDex.setSelection(getUseUnpackedDex());

        wUseUnpackedLibs = UIUtil.createCheckbox(c0, "Allow use of unpacked native libraries", null);
        wUseUnpackedLibs.setLayoutData(UIUtil.createGridDataSpanHorizontally(2));
        wUseUnpackedLibs.setSelection(getUseUnpackedLibs());

        wMonitorEvents = UIUtil.createCheckbox(c0, "Monitor events and generate unpacking report", null);
        wMonitorEvents.setLayoutData(UIUtil.createGridDataSpanHorizontally(2));
        wMonitorEvents.setSelection(getMonitorEvents());

        createButtons(parent, SWT.OK | SWT.CANCEL, SWT.OK);
        // The OK button is relabelled Start; the padding spaces widen the button.
        getButtonByStyle(SWT.OK).setText("     Start     ");
    }

    @Override
    protected void onConfirm() {
        success = true;
        // After confirmation every field is non-null, so the getters report the widget values
        // rather than the defaults.
        totalTimeout = Conversion.stringToInt(wTotalTimeout.getText());
        useUnpackedDex = wUseUnpackedDex.getSelection();
        useUnpackedLibs = wUseUnpackedLibs.getSelection();
        monitorEvents = wMonitorEvents.getSelection();
        super.onConfirm();
    }

    @Override
    protected void onCancel() {
        // On cancel the fields keep their prefilled values, so callers should check open's result
        // before using the getters.
        success = false;
        super.onCancel();
    }
}
