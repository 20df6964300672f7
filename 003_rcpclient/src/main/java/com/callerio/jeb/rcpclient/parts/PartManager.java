/*
 * Builds the main window's three tab folders inside sashes and keeps every part in one list, each
 * part pairing a tab with the manager that fills its container. Every way a part becomes active (a
 * tab selection, a click inside its view, or a call to focus) ends in onFocus. onFocus moves the
 * part to the end of focusOrder and, when the user goes from one unit part to another, pushes the
 * position left into the global history. Panels are single instances found by id, while unit parts
 * get the ids unit1, unit2 and so on from a counter.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.GlobalPosition;
import com.callerio.jeb.rcpclient.IViewManager;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.util.collect.ItemHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The part area of the main shell: the project explorer on the left, the unit parts above and the
 * panels below, each part a tab. It creates the parts, activates them and keeps the order in which
 * they got the focus.
 */
public class PartManager implements IViewManager {
    private RcpClientContext context;

    protected CTabFolder explorerFolder;
    protected CTabFolder unitFolder;
    protected CTabFolder panelFolder;

    /**
     * All live parts in creation order; a part leaves this list when its tab is disposed.
     */
    private List<MPart> parts = new ArrayList<>();
    /**
     * The counter only grows, so ids of closed unit parts are not reused: after unit1 and unit2
     * are created and unit1 is closed, the next part is unit3.
     */
    private int unitPartCount;
    /** the parts, most recently focused last */
    private List<IMPart> focusOrder = new ArrayList<>();
    /** the positions the user left */
    private ItemHistory<GlobalPosition> globalPositionHistory = new ItemHistory<>();
    /** the unit part the user was last in */
    private UnitPartManager lastUnitPart;

    /**
     * The concrete part: an id, a label, the manager object and the tab that shows it. focus and
     * setPartLabel cast any IMPart to this class, so they must be given parts made by createPart.
     */
    class MPart implements IMPart {
        String id;
        String label;
        Object manager;
        CTabItem item;

        @Override
        public String getElementId() {
            return id;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public Object getManager() {
            return manager;
        }

        @Override
        public boolean isShown() {
            // A part counts as shown when its tab still exists, is its folder's selected tab, and
            // the folder itself is visible.
            return !item.isDisposed() && item.getParent().getSelection() == item && item.getParent().isVisible();
        }
    }

    public PartManager(RcpClientContext context, Composite parent) {
        this.context = context;
        SashForm main = new SashForm(parent, SWT.HORIZONTAL);
        explorerFolder = new CTabFolder(main, SWT.BORDER);
        SashForm right = new SashForm(main, SWT.VERTICAL);
        unitFolder = new CTabFolder(right, SWT.BORDER);
        panelFolder = new CTabFolder(right, SWT.BORDER);
        // The weights split the width 1:3 between the explorer and the right side, and the right
        // side's height 3:1 between unit parts and panels.
        main.setWeights(1, 3);
        right.setWeights(3, 1);
        for(CTabFolder folder : new CTabFolder[]{explorerFolder, unitFolder, panelFolder}) {
            // A tab the user picks goes through focus, so its manager also gets onFocus; a tab
            // that belongs to no listed part gives null, which focus ignores.
            folder.addListener(SWT.Selection, e -> focus(partOf((CTabItem)e.item)));
        }
        // Focusing the explorer first puts it in focusOrder, so getActivePart has a part from the
        // start.
        focus(createPart(explorerFolder, "projectExplorer", "Project Explorer", new ProjectExplorerPartManager(context),
                false));
        IMPart logger = createPart(panelFolder, "logger", "Logger", new LoggerPartManager(context), false);
        // The logger tab is only selected, not focused, so it stays out of focusOrder until the
        // user picks it.
        panelFolder.setSelection(((MPart)logger).item);
    }

    /**
     * Creates a part in a folder: its manager creates the view in the part's container.
     */
    protected IMPart createPart(CTabFolder folder, String id, String label, AbstractPartManager manager,
            boolean closeable) {
        MPart part = new MPart();
        part.id = id;
        part.label = label;
        part.manager = manager;
        // Only closeable parts get a close button; closing disposes the tab, which runs the
        // dispose listener below.
        part.item = new CTabItem(folder, closeable ? SWT.CLOSE : SWT.NONE);
        part.item.setText(label);
        Composite container = new Composite(folder, SWT.NONE);
        container.setLayout(new FillLayout());
        part.item.setControl(container);
        // a click in the part's view makes it the active part
        container.addListener(SWT.Activate, e -> onFocus(part));
        parts.add(part);
        // Disposal drops the part from both lists before the manager releases its view, so later
        // lookups do not return a closed part.
        part.item.addDisposeListener(e -> {
            parts.remove(part);
            focusOrder.remove(part);
            manager.deleteView();
        });
        // The part is already listed while its manager builds the view, so lookups made during the
        // build can find it.
        manager.createView(container, part);
        return part;
    }

    /**
     * Creates a part showing the unit, in the unit folder.
     *
     * @param activate true to show the part and give it the focus
     */
    public IMPart create(IUnit unit, boolean activate) {
        // The pre-increment makes the first unit part unit1.
        IMPart part = createPart(unitFolder, "unit" + ++unitPartCount, unit.getName(), new UnitPartManager(context, unit),
                true);
        if(activate) {
            focus(part);
        }
        return part;
    }

    /**
     * @return true if the part shows a unit
     */
    public static boolean isUnitPart(IMPart part) {
        return part.getManager() instanceof UnitPartManager;
    }

    /**
     * @return the unit shown by the part, null if it is no unit part
     */
    public IUnit getUnitForPart(IMPart part) {
        UnitPartManager manager = getUnitPartManager(part);
        return manager == null ? null : manager.getUnit();
    }

    /**
     * @return the manager of the unit part, null if it is no unit part
     */
    public UnitPartManager getUnitPartManager(IMPart part) {
        return part.getManager() instanceof UnitPartManager ? (UnitPartManager)part.getManager() : null;
    }

    /**
     * @return the first part showing the unit, or a new one (not activated) if none does
     */
    public IMPart getOrCreatePart(IUnit unit) {
        List<UnitPartManager> managers = getPartManagersForUnit(unit);
        // When several parts show the unit, the earliest created one wins, because parts keeps
        // creation order.
        return managers.isEmpty() ? create(unit, false) : managers.get(0).part;
    }

    /**
     * @return the managers of the parts showing the unit
     */
    public List<UnitPartManager> getPartManagersForUnit(IUnit unit) {
        List<UnitPartManager> r = new ArrayList<>();
        for(MPart part : parts) {
            // Units are matched by identity, not by equals.
            if(part.manager instanceof UnitPartManager && ((UnitPartManager)part.manager).getUnit() == unit) {
                r.add((UnitPartManager)part.manager);
            }
        }
        return r;
    }

    /**
     * Gives the part a new label, shown on its tab.
     */
    void setPartLabel(IMPart part, String label) {
        ((MPart)part).label = label;
        ((MPart)part).item.setText(label);
    }

    /**
     * Shows the panel of that id, creating it first if it is not there yet.
     */
    protected IMPart activatePanel(String id, String label, Supplier<AbstractPartManager> factory) {
        IMPart part = getPartById(id);
        if(part == null) {
            // Panels are created closeable; once closed, a panel is no longer found by id, so the
            // factory builds a new one on the next call.
            part = createPart(panelFolder, id, label, factory.get(), true);
        }
        focus(part);
        return part;
    }

    /**
     * Shows the navigation history, creating it first if it is not there yet.
     *
     * @param activate true to give it the focus, which activatePanel always does
     */
    public IMPart activateNavigationHistory(boolean activate) {
        return activatePanel("navigationHistory", "Navigation History", () -> new NavigationPartManager(context));
    }

    /**
     * Shows the cross-references of the item at the caret, creating the panel first if it is not
     * there yet.
     *
     * @param activate true to give it the focus, which activatePanel always does
     */
    public IMPart activateXrefs(boolean activate) {
        return activatePanel("crossReferences", "Cross-references", () -> new CrossReferencesPartManager(context));
    }

    /**
     * Shows the overrides of the method at the caret, creating the panel first if it is not there
     * yet.
     *
     * @param activate true to give it the focus, which activatePanel always does
     */
    public IMPart activateOverrides(boolean activate) {
        return activatePanel("overrides", "Overrides", () -> new OverridesPartManager(context));
    }

    /**
     * Shows the quick search, creating the panel first if it is not there yet.
     *
     * @param activate true to give it the focus, which activatePanel always does
     */
    public IMPart activateSearch(boolean activate) {
        return activatePanel("quickSearch", "Quick Search", () -> new QuickSearchPartManager(context));
    }

    /**
     * Shows the type hierarchy of the class at the caret, creating the panel first if it is not
     * there yet.
     *
     * @param activate true to give it the focus, which activatePanel always does
     */
    public IMPart activateTypeHierarchy(boolean activate) {
        return activatePanel("typeHierarchy", "Type Hierarchy", () -> new TypeHierarchyPartManager(context));
    }

    @Override
    public ItemHistory<GlobalPosition> getGlobalPositionHistory() {
        return globalPositionHistory;
    }

    /**
     * Records a position the user leaves, unless it is the last one recorded.
     */
    public void recordGlobalPosition(GlobalPosition position) {
        List<GlobalPosition> left = globalPositionHistory.get();
        // Only back-to-back duplicates are skipped: the sequence A, B, A is kept in full, while A,
        // A keeps a single A.
        if(left.isEmpty() || !left.get(left.size() - 1).equals(position)) {
            globalPositionHistory.add(position);
        }
    }

    /**
     * Linear search by tab identity; returns null when the tab belongs to no listed part.
     */
    private IMPart partOf(CTabItem item) {
        for(MPart part : parts) {
            if(part.item == item) {
                return part;
            }
        }
        return null;
    }

    /**
     * Shows the part and gives it the focus.
     */
    public void focus(IMPart part) {
        if(part == null) {
            return;
        }
        CTabItem item = ((MPart)part).item;
        // A programmatic selection in SWT sends no Selection event, so onFocus is called directly
        // below instead of through the folder listener.
        item.getParent().setSelection(item);
        onFocus(part);
        Object manager = part.getManager();
        // The manager's own onFocus (for example, moving keyboard focus into its view) runs on
        // this path and not for clicks inside the view, which call onFocus(part) alone.
        if(manager instanceof AbstractPartManager) {
            ((AbstractPartManager)manager).onFocus();
        }
    }

    /**
     * Called by a part manager when its part gets the focus.
     */
    public void onFocus(IMPart part) {
        // Removing and then adding moves a part that is already listed to the end, so each part
        // appears at most once: focusing B in [A, B, C] gives [A, C, B].
        focusOrder.remove(part);
        focusOrder.add(part);
        // moving to another unit part: the position left in the last one goes to the history
        UnitPartManager upm = getUnitPartManager(part);
        if(upm != null && upm != lastUnitPart) {
            // The last unit part's position is read only while that part is still open; a closed
            // part's manager is not asked.
            if(lastUnitPart != null && parts.contains(lastUnitPart.part)) {
                recordGlobalPosition(lastUnitPart.getGlobalPosition());
            }
            // Switching to a part that is not a unit part leaves lastUnitPart unchanged, so going
            // from unit part X to a panel and back to X records nothing.
            lastUnitPart = upm;
        }
    }

    public List<IMPart> getAllParts() {
        // Returns a copy, so callers may loop over it while parts are being created or closed.
        return new ArrayList<>(parts);
    }

    public IMPart getPartById(String id) {
        for(MPart part : parts) {
            // The id argument must not be null, since equals is called on it.
            if(id.equals(part.id)) {
                return part;
            }
        }
        return null;
    }

    /**
     * @return the most recently focused part
     */
    public IMPart getActivePart() {
        return focusOrder.isEmpty() ? null : focusOrder.get(focusOrder.size() - 1);
    }

    /**
     * @return of the given parts, the one focused last, or null if none was focused
     */
    public IMPart getMostRecentlyFocused(List<IMPart> candidates) {
        // Walks from the most recent end, so the first candidate found is the one focused last;
        // candidates that were never focused are not returned.
        for(int i = focusOrder.size() - 1; i >= 0; i--) {
            if(candidates.contains(focusOrder.get(i))) {
                return focusOrder.get(i);
            }
        }
        return null;
    }
}
