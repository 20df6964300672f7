/*
 * A modal dialog that edits an IPropertyManager through an embedded PropertiesView. The setters
 * store options in fields that createContents reads while building the view, so they must be
 * called before open. Changes are committed when the user confirms or presses the extra apply
 * button; cancelling with pending changes asks for confirmation first. open reports whether the
 * dialog was confirmed, and an optional checkbox value is exposed afterwards.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.impl.PropertyChangeObject;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.PluralFormatter;
import com.callerio.jeb.util.format.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Display a dialog box with the properties set exposed by an object/entity. A
 * filter may be specified.
 * 
 */
public class PropertiesDialog extends JebDialog {
    PropertiesView v;
    IPropertyManager pm;
    boolean hidePDMTree;
    IPropertyDefinitionManager selectedNamespace;
    String wantedGroup;
    int defMustHave = 0;
    // internal properties are hidden by default
    int defCantHave = 1;
    boolean showApplyButton;
    /**
     * Set only in onConfirm, so open returns false for a cancel.
     */
    boolean success;

    boolean displayDoNotShow;
    Button btnDoNotShow;
    boolean doNotShowValue;

    public PropertiesDialog(Shell parent, String caption, IPropertyManager pm, String dlgInternalName) {
        super(parent, caption, true, true, dlgInternalName);
        this.boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
        if(pm == null)
            throw new IllegalArgumentException();
        this.pm = pm;
    }

    public PropertiesDialog(Shell parent, String caption, IPropertyManager pm) {
        this(parent, caption, pm, null);
    }

    public void setShowInternalProperties() {
        // Clears only bit 1 and leaves any other cannot-have bits from setFilters in place.
        defCantHave &= ~1;
    }

    public void setShowApplyButton(boolean showApplyButton) {
        this.showApplyButton = showApplyButton;
    }

    public void setHidePDMTree(boolean hidePDMTree) {
        this.hidePDMTree = hidePDMTree;
    }

    public void setSelectedNamespace(IPropertyDefinitionManager selectedNamespace) {
        this.selectedNamespace = selectedNamespace;
    }

    public void setFilters(String wantedGroup, int defMustHave, int defCantHave) {
        this.wantedGroup = wantedGroup;
        this.defMustHave = defMustHave;
        // Replaces the whole mask, so passing 0 also shows internal properties and undoes the
        // default.
        this.defCantHave = defCantHave;
    }

    public void setShowDoNotShowTickbox(boolean displayDoNotShow) {
        this.displayDoNotShow = displayDoNotShow;
    }

    public boolean getDoNotShowValue() {
        // Meaningful only after a confirm with the checkbox shown; otherwise it stays false.
        return doNotShowValue;
    }

    @Override
    public Boolean open() {
        super.open();
        return success;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);

        v = new PropertiesView(parent, SWT.NONE, pm, hidePDMTree);
        v.setFilters(wantedGroup, defMustHave, defCantHave);
        applyStandardGridDataForDialogWidget(v);

        if(selectedNamespace != null)
            v.setSelectedNamespace(selectedNamespace);

        if(displayDoNotShow)
            btnDoNotShow = UIUtil
                    .createCheckbox(parent, "Do not show this dialog in the future (always use current settings)", null);

        // Hook for subclasses to add widgets below the view and checkbox and above the buttons.
        addExtraContents(parent);

        if(showApplyButton)
            createButtons(parent, new int[] { SWT.OK, SWT.CANCEL, 536870912 }, SWT.OK);
        else
            createOkayCancelButtons(parent);
    }

    protected void addExtraContents(Composite parent) {
    }

    @Override
    protected void onButtonClick(int buttonId) {
        // apply button
        if(buttonId == 536870912) {
            // Apply commits the pending changes but does not close the dialog or set success.
            PropertyChangeObject co = v.retrieveChangedProperties(true);
            co.commit();
        }
        else {
            super.onButtonClick(buttonId);
        }
    }

    @Override
    protected void onConfirm() {
        // commit
        PropertyChangeObject co = v.retrieveChangedProperties(true);
        co.commit();
        success = true;

        if(btnDoNotShow != null) {
            // The checkbox is read here only, so its value counts only when the user confirms.
            doNotShowValue = btnDoNotShow.getSelection();
        }

        super.onConfirm();
    }

    @Override
    protected void onCancel() {
        // confirm cancellation if there is one or more pending value updates
        PropertyChangeObject co = v.retrieveChangedProperties(true);
        int cnt = co.size();
        // With no pending changes the dialog closes without asking.
        if(cnt > 0) {
            String msg = Strings.ff("Are you sure you want to cancel the property changes? (%d %s)", cnt, PluralFormatter
                    .countS(cnt, "change"));
            // Declining the prompt returns early, which keeps the dialog open with its edits
            // intact.
            if(!UI.confirm(getShell(), "Cancel update", msg))
                return;
        }
        super.onCancel();
    }
}
