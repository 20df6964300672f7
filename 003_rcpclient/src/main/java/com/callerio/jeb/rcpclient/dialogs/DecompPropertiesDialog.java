package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.rcpclient.extensions.UIUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * A PropertiesDialog for the decompiler.
 */
public class DecompPropertiesDialog extends PropertiesDialog {
    Button btnDNRView;

    Boolean currentSettingDoNotReplaceViews;
    /**
     * Updated on every checkbox toggle; toggling twice ends at the original value but leaves the
     * field non-null.
     */
    Boolean newSettingDoNotReplaceViews;
    private Group group;

    public DecompPropertiesDialog(Shell parent, String caption, IDecompilerUnit decomp) {
        super(parent, caption, decomp.getPropertyManager(), "decomp_props");
        setFilters("", 0, 3);
        setSelectedNamespace(decomp.getPropertyDefinitionManager());       // select the decompiler namespace
        setHidePDMTree(true);
    }

    public void setDoNotReplaceViews(Boolean doNotReplaceViews) {
        currentSettingDoNotReplaceViews = doNotReplaceViews;
    }

    public Boolean getDoNotReplaceViews() {
        return newSettingDoNotReplaceViews;
    }

    @Override
    protected void addExtraContents(Composite parent) {
        // A null current setting means the caller has no such option, so no group or checkbox is
        // created.
        if(currentSettingDoNotReplaceViews != null) {
            btnDNRView = UIUtil.createCheckbox(getGroup(parent), "Do not replace existing views", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    newSettingDoNotReplaceViews = btnDNRView.getSelection();
                }
            });
            btnDNRView.setSelection(currentSettingDoNotReplaceViews);
        }
    }

    /**
     * Creates the group once and reuses it, so several extra controls would share one "GUI
     * Settings" box.
     */
    private Group getGroup(Composite parent) {
        if(group == null) {
            group = UIUtil.createGroupGrid(parent, SWT.NONE, "GUI Settings", 1, 1);
        }
        return group;
    }
}
