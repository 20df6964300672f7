/*
 * Hosts a quick-search view bound to the currently opened project. An engines-context listener
 * created in createView clears the view when a project closes or unloads, and rebinds it when a
 * project loads. onFocus also rebinds the view, and deleteView removes the listener.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.core.events.J;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.controls.QuickSearchView;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.events.IEventListener;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class QuickSearchPartManager extends AbstractPartManager {
    private static final ILogger logger = GlobalLog.getLogger(QuickSearchPartManager.class);

    private QuickSearchView view;
    private IEventListener engineListener;

    public QuickSearchPartManager(RcpClientContext context) {
        super(context);
    }

    @Override
    public boolean createView(Composite parent, IMPart part) {
        this.part = part;

        // create content
        parent.setLayout(new FillLayout());
        view = new QuickSearchView(parent, context, false);

        // update context
        engineListener = new IEventListener() {
            @Override
            public void onEvent(IEvent e) {
                Object type = e.getType();
                if(type == J.ProjectClosing || type == J.ProjectUnloaded) {
                    view.resetSource();
                }
                else if(type == J.ProjectLoaded) {
                    // The source is read from the context when the event arrives, so the view
                    // holds whichever project is open at that moment.
                    view.setSource(context.getOpenedProject());
                }
            }
        };
        this.context.getEnginesContext().addListener(engineListener);

        context.wrapWidget(view, "quickSearchWidgetPart");
        return true;
    }

    @Override
    public void onFocus() {
        context.getPartManager().onFocus(part);
        view.setSource(context.getOpenedProject()); // refresh the source before focusing
        view.setFocus();
    }

    @Override
    public void deleteView() {
        // Uses the listener stored by createView, so it only works after createView has run.
        this.context.getEnginesContext().removeListener(engineListener);
    }
}
