package com.callerio.jeb.rcpclient;

import com.callerio.jeb.client.api.IUnitFragmentPositionChangeListener;
import com.callerio.jeb.client.api.UnitFragmentPosition;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.android.IDexUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.handlers.actions.ActionDecompileHandler;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

public class AutoDecompiler implements IUnitFragmentPositionChangeListener {
    private static final ILogger logger = GlobalLog.getLogger(AutoDecompiler.class);

    private RcpClientContext context;

    private boolean decompiling;

    // state
    private IUnit lastUnit;
    private String lastAddress;

    public AutoDecompiler(RcpClientContext context) {
        if(context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
        context.registerUnitFragmentPositionChangeListener(this);
    }

    @Override
    public void onUpdate(UnitFragmentPosition e) {
        if(decompiling) {
            return;
        }
        if(e == null || e.getFragment() == null) {
            if(lastUnit != null && lastUnit.isDisposed()) {
                lastUnit = null;
                lastAddress = null;
            }
            return;
        }

        // check current unit fragment
        IUnit unit = e.getUnit();
        if(unit == null || !(unit instanceof ICodeUnit)) {
            return;
        }
        ICodeUnit c = (ICodeUnit) unit;

        // only dex units are auto-decompiled for now
        if(!(c instanceof IDexUnit)) {
            return;
        }

        // check address (if item was selected directly, the address may be null)
        String addr = e.getAddress();
        if(addr == null) {
            return;
        }

        // ignore repeated positions
        if(unit == lastUnit && addr.equals(lastAddress)) {
            return;
        }

        // check if the unit has a decompiler
        if(!DecompilerHelper.hasDecompilerFor(c)) {
            return;
        }

        // obtain active part (visible)
        PartManager pman = context.getPartManager();
        IMPart part = pman.getActivePart();
        if(part == null) {
            return;
        }

        // check if the active part shows this unit
        if(pman.getUnitForPart(part) != unit) {
            return;
        }

        // check if auto-decompile is enabled
        if(!context.getUiProperties().getAutoDecompileCode()) {
            return;
        }

        decompiling = true;

        try {
            // execute the decompile handler
            boolean ret = ActionDecompileHandler.execute(context, context.getActiveShell(), part, addr, false, false);
            if(ret) {
                lastUnit = unit;
                lastAddress = addr;
            }
        } finally {
            decompiling = false;
        }
    }
}
