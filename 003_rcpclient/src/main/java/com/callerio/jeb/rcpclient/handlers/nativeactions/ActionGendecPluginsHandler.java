package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeDecompilerUnit;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;

public class ActionGendecPluginsHandler extends NativeCodeBaseHandler {
    public ActionGendecPluginsHandler() {
        super(null, "Decompiler Plugins...", AS_UNSPECIFIED);
    }

    @Override
    public boolean canExecute() {
        return context.getEnginesContext() != null;
    }

    @Override
    public void execute() {
        IEnginesContext engctx = context.getEnginesContext();
        // The engines context is rechecked because it can disappear between canExecute and
        // execute.
        if(engctx == null) {
            return;
        }

        ListGendecPluginsDialog dlg = JebDialog.getInstance(ListGendecPluginsDialog.class);
        if(dlg != null) {
            dlg.setFocus();
            return;
        }

        INativeDecompilerUnit<?> decomp = checkDecompiler(true, false);
        dlg = new ListGendecPluginsDialog(getShell(), engctx, decomp);
        dlg.open();
    }
}
