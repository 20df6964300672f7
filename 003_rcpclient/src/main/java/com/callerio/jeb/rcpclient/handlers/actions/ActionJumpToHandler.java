/*
 * Opens a jump dialog for the active unit part and moves that part to the address the user enters.
 * The dialog gets the unit, the active fragment's document when it is a text document, and the
 * shared history of earlier entries.
 */
package com.callerio.jeb.rcpclient.handlers.actions;

import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.rcpclient.dialogs.JumpToDialog;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.rcpclient.parts.units.IDocumentBasedFragment;
import com.callerio.jeb.rcpclient.util.TextHistory;

/**
 * Moves the view of the active unit to a typed address.
 */
public class ActionJumpToHandler extends JebBaseHandler {
    /** the addresses typed before */
    private static final TextHistory history = new TextHistory();

    public ActionJumpToHandler() {
        super("jumpTo", "Jump to...", null, null);
    }

    private UnitPartManager getUnitPartManager() {
        IMPart part = context.getPartManager().getActivePart();
        // Reads the active part directly rather than the part field. It is null when no part is
        // active or when the part manager gives no unit part manager for it.
        return part == null ? null : context.getPartManager().getUnitPartManager(part);
    }

    @Override
    public boolean canExecute() {
        return getUnitPartManager() != null;
    }

    @Override
    public void execute() {
        UnitPartManager upm = getUnitPartManager();
        Object fragment = upm.getActiveFragment();
        // A fragment that holds no document, or no text document, passes null to the dialog.
        IGenericDocument doc = fragment instanceof IDocumentBasedFragment ? ((IDocumentBasedFragment)fragment).getDocument()
                : null;
        JumpToDialog dlg = new JumpToDialog(getShell(), history, upm.getUnit(),
                doc instanceof ITextDocument ? (ITextDocument)doc : null, context.getPropertyManager());
        String address = dlg.open();
        // A null result leaves the view where it was.
        if(address != null) {
            upm.setActiveAddress(address, null, true, true);
        }
    }
}
