/*
 * Hosts a ReferencesView in a part and keeps it in step with the client. An engine listener resets
 * the view when a project is closing or unloaded. A position listener feeds the view the unit,
 * document, item id and address of each new fragment position, but only while the part is shown.
 * createView must run before onFocus or deleteView, because it sets the view and both listeners
 * that those methods use. deleteView unregisters both listeners.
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
import com.callerio.jeb.rcpclient.extensions.controls.ReferencesView;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.events.IEventListener;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Manager for the corresponding quickview.
 */
public class CrossReferencesPartManager extends AbstractPartManager {

	private static final ILogger logger = GlobalLog.getLogger(CrossReferencesPartManager.class);
	private ReferencesView view;
	/**
	 * Kept as fields so deleteView can remove the same listener instances that createView
	 * registered.
	 */
	private IEventListener engineListener;
	private IUnitFragmentPositionChangeListener positionListener;

	public CrossReferencesPartManager(RcpClientContext context) {
		super(context);
	}

	@Override
	public boolean createView(Composite parent, IMPart part) {
		this.part = part;

		// FillLayout makes the single ReferencesView occupy the whole part area.
		parent.setLayout(new FillLayout());

		view = new ReferencesView(parent, context);
		engineListener = new IEventListener() {
			@Override
			public void onEvent(IEvent e) {
				Object t = e.getType();
				if(t == J.ProjectClosing || t == J.ProjectUnloaded) {
					// clear the view when the project goes away
					view.resetSource();
				}
			}
		};
		context.getEnginesContext().addListener(engineListener);

		// listen for position change
		positionListener = new IUnitFragmentPositionChangeListener() {
			@Override
			public void onUpdate(UnitFragmentPosition e) {
				// Null events are ignored, and updates are skipped while the part is hidden, so a
				// hidden part does not track positions.
				if(e != null && part.isShown()) {
					// Values of an unexpected type are passed on as null, and the item id as 0, so
					// the view always receives all four arguments.
					IInteractiveUnit unit = e.getUnit() instanceof IInteractiveUnit ? (IInteractiveUnit)e.getUnit()
							: null;
					ITextDocument doc = e.getDoc() instanceof ITextDocument ? (ITextDocument)e.getDoc() : null;
					long itemId = e.getItem() instanceof IActionableItem ? ((IActionableItem)e.getItem()).getItemId()
							: 0;
					String addr = e.getAddress();
					view.setSource(unit, doc, itemId, addr);
				}
			}
		};
		context.registerUnitFragmentPositionChangeListener(positionListener);

		context.wrapWidget(view, "crossReferencesWidgetPart");
		return true;
	}

	@Override
	public void onFocus() {
		// focus: Activity and Widget.
		context.getPartManager().onFocus(part);
		view.setFocus();
	}

	@Override
	public void deleteView() {
		// Both registrations are undone here, so the anonymous listeners no longer reach the view
		// after deletion.
		context.getEnginesContext().removeListener(engineListener);
		context.unregisterUnitFragmentPositionChangeListener(positionListener);
	}
}
