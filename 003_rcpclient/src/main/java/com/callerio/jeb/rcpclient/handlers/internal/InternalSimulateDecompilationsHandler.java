package com.callerio.jeb.rcpclient.handlers.internal;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.handlers.HandlerUtil;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.format.TimeFormatter;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.List;

import org.eclipse.swt.SWT;

public class InternalSimulateDecompilationsHandler extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger(InternalSimulateDecompilationsHandler.class,
            GlobalLog.LEVEL_INFO);

    public InternalSimulateDecompilationsHandler() {
        super(null, "Simulate Decompilations", null, null);

        setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'D');
    }

    @Override
    public boolean canExecute() {
        return getActiveUnit() instanceof ICodeUnit;
    }

    @Override
    public void execute() {
        IUnit unit = getActiveUnit();
        // The active unit is checked again because it may have changed since canExecute ran.
        if(!(unit instanceof ICodeUnit)) {
            return;
        }
        ICodeUnit code = (ICodeUnit)unit;
        IDecompilerUnit decomp = DecompilerHelper.getDecompiler(code);

        // A global log filter at level INFO is installed for the whole run and removed in the
        // finally block, even on exceptions, so it never stays in place afterwards.
        GlobalLog.addGlobalFilter("", GlobalLog.LEVEL_INFO);
        long t0 = System.currentTimeMillis();
        try {
            List<? extends ICodeClass> clist = code.getClasses();
            int i = 0;
            int cnt = 0;
            for(ICodeClass c : clist) {
                // i counts every class, including skipped ones, so the logged position matches the
                // index in clist. cnt counts only classes actually sent. For example, with 10
                // classes of which 3 are not internal, the last log reads 10/10 and cnt ends at 7
                // at most.
                i++;
                if(!c.isInternal()) {
                    continue;
                }

                // skip inner classes
                if((c.getGenericFlags() & ICodeItem.FLAG_INNER) != 0) {
                    continue;
                }

                String csig = c.getSignature();
                logger.info("DECOMPILING: %d/%d: %s", i, clist.size(), csig);
                HandlerUtil.decompileAsync(getShell(), context, decomp, csig);
                cnt++;

                // The loop stops after the current class when the File returned for the name
                // DECOMP.STOP exists. This check runs only after a class has been sent, never for
                // skipped ones.
                if(IO.createTempFile("DECOMP.STOP").exists()) {
                    break;
                }
            }

            // The time is measured from before the loop, so it spans every request and log call,
            // not just one class.
            long exectime = System.currentTimeMillis() - t0;
            UI.info(Strings.ff("Decompiled %d top-level classes in %s", cnt,
                    TimeFormatter.formatTimestampDelta(exectime)));
        }
        finally {
            GlobalLog.removeGlobalFilter("");
        }
    }
}
