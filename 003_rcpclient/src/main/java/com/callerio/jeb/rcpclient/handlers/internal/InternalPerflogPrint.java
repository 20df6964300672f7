/*
 * Internal command, bound to MOD1+MOD2+MOD3+P and always enabled, that writes the performance
 * counters to the info log. For each named counter it logs that counter's top five references,
 * then it logs all global counter references. It does nothing when Perflog is empty.
 */
package com.callerio.jeb.rcpclient.handlers.internal;

import com.callerio.jeb.core.Perflog;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;

public class InternalPerflogPrint extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger();

    public InternalPerflogPrint() {
        super(null, "Print Performance Counters", null, null);

        // SWT.MOD1, MOD2 and MOD3 are the platform's first three modifier keys, such as Ctrl,
        // Shift and Alt on Windows and Linux.
        setAccelerator(SWT.MOD1 | SWT.MOD2 | SWT.MOD3 | 'P');
    }

    @Override
    public boolean canExecute() {
        return true;
    }

    @Override
    public void execute() {
        if(Perflog.isEmpty()) {
            return;
        }
        for(String key : Perflog.getCounterNames()) {
            // Only the five top references of each fine-grained counter are formatted, which keeps
            // each entry short.
            logger.info("%s:\n%s", key, Perflog.getFineGrainedCounter(key).formatTopReferences(5));
        }
        logger.info("Global counters:\n%s", Perflog.getGlobalCounters().formatAllReferences());
    }
}
