/*
 * Hosts a type hierarchy view that follows the current location in interactive units. createView
 * builds the view and registers an engines-context listener, which clears the view when a project
 * closes or unloads. It also registers a unit-fragment position listener that sends the unit,
 * document, item id and address to the view. deleteView removes both listeners through the stored
 * fields, so it relies on createView having run first.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.client.api.IUnitFragmentPositionChangeListener;
import com.callerio.jeb.client.api.UnitFragmentPosition;
import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.output.IActionableItem;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.extensions.controls.TypeHierarchyView;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.events.IEventListener;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class TypeHierarchyPartManager extends AbstractPartManager {
    private static final ILogger logger = GlobalLog.getLogger(TypeHierarchyPartManager.class);

    private TypeHierarchyView view;
    private IEventListener engineListener;
    /**
     * Held in a field so deleteView can unregister the same instance registered in createView.
     */
    private IUnitFragmentPositionChangeListener positionListener;

    public TypeHierarchyPartManager(RcpClientContext context) {
        super(context);
    }

    @Override
    public boolean createView(Composite parent, IMPart part) {
        this.part = part;

        // create content
        parent.setLayout(new FillLayout());
        view = new TypeHierarchyView(parent, this.context);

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
                // Positions reported while the part is hidden are skipped, so the hierarchy only
                // tracks moves made while it is shown.
                if(e == null || !part.isShown()) {
                    return;
                }

                // Any IInteractiveUnit is accepted, not only code units. A non-text document
                // becomes null and a non-actionable item becomes id 0, so the view gets partial
                // data instead of a failed cast.
                IInteractiveUnit unit = e.getUnit() instanceof IInteractiveUnit ? (IInteractiveUnit) e.getUnit() : null;
                ITextDocument doc = e.getDoc() instanceof ITextDocument ? (ITextDocument) e.getDoc() : null;
                long itemId = e.getItem() instanceof IActionableItem ? ((IActionableItem) e.getItem()).getItemId() : 0;
                String addr = e.getAddress();
                view.setSource(unit, doc, itemId, addr);
            }
        };
        this.context.registerUnitFragmentPositionChangeListener(positionListener);

        context.wrapWidget(view, "typeHierarchyWidgetPart");
        return true;
    }
    @Override
    public void onFocus() {
        context.getPartManager().onFocus(part);
        view.setFocus();
    }

    @Override
    public void deleteView() {
        // Without both removals the engines context and the position notifier would keep
        // references to this part and its disposed view.
        this.context.getEnginesContext().removeListener(engineListener);
        this.context.unregisterUnitFragmentPositionChangeListener(positionListener);
    }
}
