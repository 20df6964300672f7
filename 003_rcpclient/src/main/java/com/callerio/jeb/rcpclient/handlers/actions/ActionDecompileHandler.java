package com.callerio.jeb.rcpclient.handlers.actions;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Decompiles the item at the caret of the active code view: the source unit made for its class is
 * shown in a unit part, at that item.
 */
public class ActionDecompileHandler extends JebBaseHandler {
    public ActionDecompileHandler() {
        super("decompile", "Decompile", null, null);
    }

    @Override
    public boolean canExecute() {
        IUnit unit = getActiveUnit();
        return unit instanceof ICodeUnit && DecompilerHelper.hasDecompilerFor((ICodeUnit)unit);
    }

    @Override
    public void execute() {
        // part was set by the check in run. With no active fragment, the address is null and the
        // static method reports a failure.
        AbstractUnitFragment<?> fragment = context.getPartManager().getUnitPartManager(part).getActiveFragment();
        String address = fragment == null ? null : fragment.getActiveAddress(AddressConversionPrecision.FINE);
        execute(context, getShell(), part, address, true, true);
    }

    /**
     * Decompiles the item at an address of the code unit shown by a part. The source unit made is
     * shown in the part that already has it, else in a new one, at that address when its source has
     * it.
     *
     * @param activate true to give the source's part the focus; else it is shown without it
     * @param notifyFailure true to tell the user when nothing could be decompiled there
     * @return true if the item was decompiled
     */
    public static boolean execute(RcpClientContext context, Shell shell, IMPart part, String address,
            boolean activate, boolean notifyFailure) {
        PartManager pman = context.getPartManager();
        IUnit unit = pman.getUnitForPart(part);
        IDecompilerUnit decomp = unit instanceof ICodeUnit ? DecompilerHelper.getDecompiler((ICodeUnit)unit) : null;
        if(decomp == null || address == null || !decomp.decompile(address)) {
            if(notifyFailure) {
                MessageDialog.openError(shell, "Decompile", "Nothing could be decompiled at the caret.");
            }
            return false;
        }
        ISourceUnit src = decomp.getDecompiledUnit(address);
        // A part that already shows the source is reused; otherwise one is created.
        IMPart srcPart = pman.getOrCreatePart(src);
        if(activate) {
            pman.focus(srcPart);
        }
        UnitPartManager upm = pman.getUnitPartManager(srcPart);
        // The address is applied after the optional focus, through the source part's own manager.
        upm.setActiveAddress(address, null, false, true);
        return true;
    }
}
