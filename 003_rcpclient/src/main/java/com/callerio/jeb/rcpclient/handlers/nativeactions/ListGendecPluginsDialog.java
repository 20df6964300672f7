package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeDecompilerUnit;
import com.callerio.jeb.rcpclient.dialogs.ListDecompPluginsDialog;

import org.eclipse.swt.widgets.Shell;

public class ListGendecPluginsDialog extends ListDecompPluginsDialog {
    public ListGendecPluginsDialog(Shell parent, IEnginesContext engctx, INativeDecompilerUnit<?> decomp) {
        // isDexdec is false: the dialog lists the plugins of a native decompiler.
        super(parent, engctx, false, decomp);
    }
}
