/*
 * Wraps a TypeHierarchyView in a dialog that restores its size and position. It tells the caller,
 * through open()'s return value, whether the user asked for the legacy dialog. setSource stores
 * the source unit, document, item id and address, and createContents passes them to the view,
 * which is why they must be set first.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.TypeHierarchyView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TypeHierarchyDialog extends JebDialog {
    public static final int RETCODE_OKAY = 0;
    public static final int RETCODE_OPEN_LEGACY_DIALOG = 1;

    IRcpClientContext context;
    TypeHierarchyView v;

    IInteractiveUnit sourceUnit;
    ITextDocument sourceDoc;
    long sourceItemId;
    String sourceAddress;

    /**
     * Only the legacy-dialog button changes this; closing by any other route leaves RETCODE_OKAY.
     */
    int retcode = RETCODE_OKAY;

    public TypeHierarchyDialog(Shell parent, IRcpClientContext context) {
        super(parent, "Type Hierarchy", true, false);
        boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
        this.context = context;
    }

    @Override
    public Integer open() {
        super.open();
        return retcode;
    }

    // must be called before dialog is opened
    public void setSource(IInteractiveUnit sourceUnit, ITextDocument sourceDoc, long sourceItemId, String sourceAddress) {
        this.sourceUnit = sourceUnit;
        this.sourceDoc = sourceDoc;
        this.sourceItemId = sourceItemId;
        this.sourceAddress = sourceAddress;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);

        // The context is cast to RcpClientContext, so a different IRcpClientContext implementation
        // would raise ClassCastException here.
        v = new TypeHierarchyView(parent, (RcpClientContext)context);
        v.setLayoutData(UIUtil.createGridDataFill(true, true));
        v.setSource(sourceUnit, sourceDoc, sourceItemId, sourceAddress);

        // buttons: close, help, legacy dialog
        createButtons(parent, new int[] {SWT.CANCEL, 268435456, 805306368}, 0);
        v.setFocus();

        // When a widget manager exists, the view is registered under this class's simple name.
        if(getStandardWidgetManager() != null) {
            getStandardWidgetManager().wrapWidget(v, this.getClass().getSimpleName());
        }
    }

    @Override
    protected String getButtonText(int btnId, String defaultBtnText) {
        if(btnId == SWT.CANCEL) {
            return "Close";
        }
        // The ampersand marks L as the mnemonic key.
        if(btnId == 805306368) {
            return "&Legacy Dialog ...";
        }
        return super.getButtonText(btnId, defaultBtnText);
    }

    @Override
    protected void onButtonClick(int buttonId) {
        if(buttonId == SWT.CANCEL) {
            shell.close();
        }
        else if(buttonId == 805306368) {
            retcode = RETCODE_OPEN_LEGACY_DIALOG;
            shell.close();
        }
        else if(buttonId == 268435456) {
            String msg = "Type Hierarchy.\n";
            UI.info(shell, "Help", msg);
        }
    }
}
