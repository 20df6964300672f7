package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeDecompilerUnit;
import com.callerio.jeb.rcpclient.dialogs.ListDecompPluginsDialog;

import org.eclipse.swt.widgets.Shell;

public class ListGendecPluginsDialog extends ListDecompPluginsDialog {
    public ListGendecPluginsDialog(Shell parent, IEnginesContext engctx, INativeDecompilerUnit<?> decomp) {
        // The false flag is passed through unchanged to the base dialog.
        super(parent, engctx, false, decomp);
    }
}
