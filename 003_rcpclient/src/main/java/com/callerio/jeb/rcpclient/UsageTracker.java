package com.callerio.jeb.rcpclient;

import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps track of user usage based on input events (keyboard and mouse).
 * 
 */
public class UsageTracker {
    private static final ILogger logger = GlobalLog.getLogger(UsageTracker.class);

    /**
     * After a gap of at least 15s between events, the run of activity is closed and a new one
     * starts.
     */
    public static final long PERIOD_INACTIVITY = 15000; // 15s
    public static final long PERIOD_TRIGGER_RECORD = 3000; // 3s

    private Display display;
    private Listener filter;

    private long startTs;  // interaction stream start timestamp
    private long lastTs;   // interaction stream latest timestamp
    private long totalUseTime;

    public UsageTracker(Display display) {
        this.display = display;

        this.filter = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Only key presses and mouse moves count as activity.
                if(event.type != SWT.KeyDown && event.type != SWT.MouseMove) {
                    return;  // skip
                }

                // SWT event times are unsigned 32-bit milliseconds. Masking keeps values after
                // 0x7FFFFFFF positive instead of negative.
                long ts = (long) event.time & 0xFFFFFFFFL;

                // Case: start of tracking
                if(startTs == 0) {
                    startTs = ts;
                    lastTs = ts;
                    return;
                }

                // Case: new event after inactivity period?
                // First, check if it has been longer than inactivity period between
                // the new event and the latest event in the stream
                long delta = ts - lastTs;
                if(delta >= PERIOD_INACTIVITY) {
                    // we record the current stream from start to end
                    totalUseTime += lastTs - startTs;

                    // then we start an interaction period from the latest stream event
                    startTs = ts;
                    lastTs = ts;
                    return;
                }
                // the new event is fresh and recent, continue the interaction period
                else {
                    // check if the new stream warrants recording?
                    // Are we in a re-trigger event? Is the current interaction stream larger than the threshold?
                    long delta2 = ts - startTs;
                    // Use time is added in chunks of at least 3s. For example, with events at 0,
                    // 1000 and 3200 ms, 3200 ms is added and the run restarts at 3200. Time since
                    // the last chunk boundary is not counted until a later chunk or gap closes the
                    // run.
                    if(delta2 >= PERIOD_TRIGGER_RECORD) {
                        // we record the current stream from start to end
                        totalUseTime += delta2;
                        // then we start an interaction period from the latest stream event
                        startTs = ts;
                    }

                    // the stream has not reached the warranting threshold yet,
                    // continue listening to recent events until it does reach it,
                    // update the latest stream event time
                    lastTs = ts;
                    return;
                }
            }
        };

        // Display filters see the events of every widget. dispose() must remove both filters.
        display.addFilter(SWT.KeyDown, filter);
        display.addFilter(SWT.MouseMove, filter);
    }

    public void dispose() {
        display.removeFilter(SWT.KeyDown, filter);
        display.removeFilter(SWT.MouseMove, filter);
    }

    /**
     * Excludes the part of the current run that has not yet been added.
     */
    public long getTotalUseTime() {
        return totalUseTime;
    }

    public void reset() {
        startTs = 0;
        lastTs = 0;
        totalUseTime = 0;
    }
}
