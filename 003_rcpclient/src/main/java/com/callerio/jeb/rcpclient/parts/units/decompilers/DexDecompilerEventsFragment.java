package com.callerio.jeb.rcpclient.parts.units.decompilers;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.IItem;
import com.callerio.jeb.core.units.code.android.DexDecompilerEvent;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;
import com.callerio.jeb.rcpclient.operations.IContextMenu;
import com.callerio.jeb.rcpclient.operations.OperationCopy;
import com.callerio.jeb.rcpclient.parts.AddressNavigator;
import com.callerio.jeb.rcpclient.parts.ILazyView;
import com.callerio.jeb.rcpclient.parts.units.AbstractFilteredTableFragment;
import com.callerio.jeb.rcpclient.parts.units.IRcpUnitView;
import com.callerio.jeb.util.events.IEvent;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class DexDecompilerEventsFragment extends AbstractFilteredTableFragment<IDexDecompilerUnit, DexDecompilerEvent<?>> implements ILazyView {
	/**
	 * Create the decompiler events fragment.
	 */
	public DexDecompilerEventsFragment(Composite parent, int style, IRcpClientContext context, IDexDecompilerUnit unit,
			IRcpUnitView rcpView) {
		// The filter argument is null, and the rows come only from the ContentProvider bound to
		// the same unit.
		super(parent, style, unit, rcpView, context, new ContentProvider(unit), null);
		setLabelProvider(new LabelProvider());
		setLayout(new FillLayout());
	}

	@Override
    public void lazyInitialization() {
		// Widgets are created here rather than in the constructor, so the table exists only after
		// lazyInitialization runs.
		Composite container = new Composite(this, SWT.NONE);
		container.setLayout(new FillLayout());

		String[] headers = new String[] {S.s(52), S.s(779), S.s(815)};
		
		// The three headers line up with the three columns that LabelProvider reports.
		FilteredTableViewer viewer = buildFilteredViewer(container, headers, 0, true);

		// refresh only on events emitted by this fragment's unit
		setRefreshListener(viewer, (IEvent e) -> (unit != null && (e.getSource() == unit)) );

		this.addContextMenu(new IContextMenu() {
			@Override
			public void fillContextMenu(IMenuManager menuMgr) {
				menuMgr.add(new Separator());
				menuMgr.add(new OperationCopy(DexDecompilerEventsFragment.this));
				menuMgr.add(new Action("Jump to") {
					@Override
					public void run() {
						// This goes through getActiveAddress(precision) below, so it is null when
						// no event row is selected, and then the jump is skipped.
						String address = getActiveAddress();
						if(address != null) {
							navigateTo(address, unit.getCodeUnit());
						}
					}
				});
				
				menuMgr.add(new Separator());
				menuMgr.add(new Action("Reset all global events") {
					@Override
					public void run() {
						// The unit's global events are reset first, and the refresh then re-reads
						// the list from the unit.
						unit.resetGlobalDecompilationEvents();
						DexDecompilerEventsFragment.this.refresh();
					}
				});
				menuMgr.add(new Action("Toggle show/hide duplicates") {
					@Override
					public void run() {
						ContentProvider prv = (ContentProvider)DexDecompilerEventsFragment.this.getProvider();
						// Flipping the flag alone changes nothing on screen; the table reflects it
						// only once refresh calls getElements again.
						prv.showDups = !prv.showDups;
						DexDecompilerEventsFragment.this.refresh();
					}
				});
				menuMgr.add(new Separator());
				menuMgr.add(new Action(S.s(33)) {
					@Override
					public void run() {
						DexDecompilerEventsFragment.this.refresh();
					}
				});
	        }
		});

		// The navigator attaches to the viewer built by buildFilteredViewer above, so this step
		// must come after it.
		AddressNavigator navigator = new AddressNavigator(context, unit, this);
		navigator.addDefaultListeners(getViewer());
		layout();
	}
	
	@Override
    public IItem getActiveItem() {
		// Event rows expose no item, so navigation relies on getActiveAddress instead.
		return null;
	}

	@Override
	protected boolean isCorrectRow(Object obj) {
		return obj instanceof DexDecompilerEvent<?>;
	}

	@Override
	public DexDecompilerEvent<?> getSelectedRow() {
		Object row = getSelectedRawRow();
		// If nothing is selected, or the selection is not an event, the result is null.
		if(!(row instanceof DexDecompilerEvent<?>)) {
			return null;
		}
		return (DexDecompilerEvent<?>)row;
	}

	@Override
	public String getActiveAddress(AddressConversionPrecision precision) {
		DexDecompilerEvent<?> e = getSelectedRow();
		if(e == null) {
			return null;
		}
		// The precision argument is ignored, and the event's own address string is returned as is.
		return e.getAddress();
	}

	static class ContentProvider implements IFilteredTableContentProvider {
		private IDexDecompilerUnit unit;

		/**
		 * The flag is package-private so the menu toggle can flip it. It starts false and is
		 * passed straight to the unit's query on every getElements call.
		 */
		boolean showDups;
		
		public ContentProvider(IDexDecompilerUnit unit) {
			this.unit = unit;
		}

		public Object[] getElements(Object inputElement) {
			// The input element is unused; the unit is queried fresh on each call.
			return unit.getGlobalDecompilationEvents(showDups).toArray();
		}

		@Override
		public boolean isChecked(Object row) {
			// No row is ever shown as checked.
			return false;
		}
	}

	static class LabelProvider extends DefaultCellLabelProvider {
		@Override
		public int getColumns(Object row) {
			return 3;
		}

		@Override
		public String getStringAt(Object element, int columnIndex) {
			DexDecompilerEvent<?> e = (DexDecompilerEvent<?>) element;
			// Column 0 is the address, column 1 is the event type's string form, and column 2 is
			// the event's formatted text with both format flags false.
			switch (columnIndex) {
			case 0:
				return e.getAddress();
			case 1:
				return e.getType().toString();
			case 2:
				return e.format(false, false);
			}
			// Any column index outside 0 to 2 yields null.
			return null;
		}
	}

	private static final ILogger logger = GlobalLog.getLogger(DexDecompilerEventsFragment.class);

}
