/*
 * Base of the client's menu actions. run and updateEnabled go through canExecuteOnActivePart,
 * which stores the active part in the part field before canExecute runs. Through run, execute and
 * getActiveUnit therefore see the part that was just checked. The context comes from
 * RcpClientContext.getInstance when the handler is built.
 */
package com.callerio.jeb.rcpclient.handlers;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the client's command handlers. A handler is a JFace action: {@link #run()} executes it
 * when {@link #canExecute()} allows it.
 */
public abstract class JebBaseHandler extends Action {
    protected RcpClientContext context;
    /** the part that was active when the handler was last checked or run; null if none was */
    protected IMPart part;

    public JebBaseHandler(String id, String label, String tooltip, String icon) {
        // No style given: the JFace unspecified style is used, with no accelerator.
        this(id, label, AS_UNSPECIFIED, tooltip, icon, 0);
    }

    public JebBaseHandler(String id, String label, int style) {
        this(id, label, style, null, null, 0);
    }

    /**
     * @param style one of the JFace action styles (AS_PUSH_BUTTON, AS_CHECK_BOX...)
     * @param icon path of the icon in the client's icon folder
     */
    public JebBaseHandler(String id, String label, int style, String tooltip, String icon, int accelerator) {
        super(label, style);
        setId(id);
        setToolTipText(tooltip);
        if(icon != null) {
            setImageDescriptor(UIAssetManager.getImageDescriptor(icon));
        }
        setAccelerator(accelerator);
        context = RcpClientContext.getInstance();
    }

    /**
     * @return the handler's label, as its menu item shows it
     */
    public String getActionName() {
        return getText();
    }

    public abstract boolean canExecute();

    /**
     * Takes the active part as the one the handler works on, then tells whether it can execute.
     */
    public boolean canExecuteOnActivePart() {
        // Overwrites part on every call, menu updates included, so its value may change between a
        // check and an execute that is not reached through run.
        part = context.getPartManager().getActivePart();
        return canExecute();
    }

    public abstract void execute();

    /**
     * Enables each handler of the menu, and sets its check mark, by its canExecute on the active
     * part.
     */
    public static void updateEnabled(IContributionManager mgr) {
        // Only direct items that wrap a JebBaseHandler are updated. Other items, and the items of
        // nested menus, are left as they are.
        for(IContributionItem item : mgr.getItems()) {
            if(item instanceof ActionContributionItem
                    && ((ActionContributionItem)item).getAction() instanceof JebBaseHandler) {
                JebBaseHandler h = (JebBaseHandler)((ActionContributionItem)item).getAction();
                h.setEnabled(h.canExecuteOnActivePart());
            }
        }
    }

    @Override
    public void run() {
        // The check runs again first, so a handler enabled earlier does nothing if the active part
        // no longer allows it.
        if(canExecuteOnActivePart()) {
            execute();
        }
    }

    public Shell getShell() {
        return context.getActiveShell();
    }

    /**
     * @return the unit shown by the active part, null if it is no unit part
     */
    public IUnit getActiveUnit() {
        // Uses the part saved by the last check, not the part that is active now.
        return part == null ? null : context.getPartManager().getUnitForPart(part);
    }
}
