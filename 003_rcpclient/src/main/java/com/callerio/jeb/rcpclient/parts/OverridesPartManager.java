/*
 * Hosts an overrides view that follows the current location inside code units. createView builds
 * the view and registers two listeners. An engines-context listener clears the view when a project
 * closes or unloads. A unit-fragment position listener passes the current unit, document, item id
 * and address to the view. deleteView removes both listeners, using the references that createView
 * stored in the fields.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.client.api.IUnitFragmentPositionChangeListener;
import com.callerio.jeb.client.api.UnitFragmentPosition;
import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.output.IActionableItem;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.controls.OverridesView;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.events.IEventListener;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class OverridesPartManager extends AbstractPartManager {
    private static final ILogger logger = GlobalLog.getLogger(OverridesPartManager.class);

    private OverridesView view;
    /**
     * Kept so deleteView can remove the exact instances registered in createView.
     */
    private IEventListener engineListener;
    private IUnitFragmentPositionChangeListener positionListener;

    public OverridesPartManager(RcpClientContext context) {
        super(context);
    }

    @Override
    public boolean createView(Composite parent, IMPart part) {
        this.part = part;

        // create content
        parent.setLayout(new FillLayout());
        view = new OverridesView(parent, this.context);

        // update context
        engineListener = new IEventListener() {
            @Override
            public void onEvent(IEvent e) {
                Object type = e.getType();
                if(type == J.ProjectClosing || type == J.ProjectUnloaded) {
                    view.resetSource();
                }
            }
        };
        this.context.getEnginesContext().addListener(engineListener);

        // update unit fragment position
        positionListener = new IUnitFragmentPositionChangeListener() {
            @Override
            public void onUpdate(UnitFragmentPosition e) {
                // Updates arriving while the part is hidden are dropped, so the view only follows
                // positions reported while it is shown.
                if(e == null || !part.isShown()) {
                    return;
                }

                // Only code units are accepted; another kind of unit, a non-text document or a
                // non-actionable item reaches setSource as null or item id 0 instead of failing a
                // cast.
                ICodeUnit unit = e.getUnit() instanceof ICodeUnit ? (ICodeUnit) e.getUnit() : null;
                ITextDocument doc = e.getDoc() instanceof ITextDocument ? (ITextDocument) e.getDoc() : null;
                long itemId = e.getItem() instanceof IActionableItem ? ((IActionableItem) e.getItem()).getItemId() : 0;
                String addr = e.getAddress();

                view.setSource(unit, doc, itemId, addr);
            }
        };
        this.context.registerUnitFragmentPositionChangeListener(positionListener);

        context.wrapWidget(view, "overridesWidgetPart");
        return true;
    }
    @Override
    public void onFocus() {
        context.getPartManager().onFocus(part);
        view.setFocus();
    }

    @Override
    public void deleteView() {
        // Both unregistrations are needed; otherwise the contexts keep calling into a disposed
        // view.
        this.context.getEnginesContext().removeListener(engineListener);
        this.context.unregisterUnitFragmentPositionChangeListener(positionListener);
    }
}
