/*
 * Fills a unit part with a tab folder of fragments, kept in the same order in fragments and in the
 * folder so a tab index is also a list index. Navigation goes through setActiveAddress: the active
 * fragment is tried first, then the others in tab order. The first fragment that accepts the
 * address is selected and shows it, and the position left is recorded. getGlobalPosition captures
 * the part id, fragment index, item id and address, and the static setActiveAddress replays such a
 * position, reopening a part for the unit if the original part was closed.
 */
package com.callerio.jeb.rcpclient.parts;

import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.IActionableItem;
import com.callerio.jeb.core.output.IGenericDocument;
import com.callerio.jeb.core.output.IUnitDocumentPresentation;
import com.callerio.jeb.core.output.table.ITableDocument;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.impl.HexDumpDocument;
import com.callerio.jeb.core.output.tree.ITreeDocument;
import com.callerio.jeb.core.units.IBinaryUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.core.units.impl.ContainerUnit;
import com.callerio.jeb.rcpclient.GlobalPosition;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.UnitPosition;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.parts.units.AbstractTextFragment;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;
import com.callerio.jeb.rcpclient.parts.units.BinaryDataFragment;
import com.callerio.jeb.rcpclient.parts.units.IRcpUnitView;
import com.callerio.jeb.rcpclient.parts.units.TableFragment;
import com.callerio.jeb.rcpclient.parts.units.TextFragment;
import com.callerio.jeb.rcpclient.parts.units.TreeFragment;
import com.callerio.jeb.rcpclient.parts.units.WebBrowserFragment;
import com.callerio.jeb.rcpclient.parts.units.decompilers.DexDecompilerEventsFragment;
import com.callerio.jeb.rcpclient.parts.units.generic.CsvFragment;
import com.callerio.jeb.rcpclient.util.Extensions;
import com.google.common.net.MediaType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Manager of a unit part: the unit's fragments, one tab each. A container is browsed in a window
 * explorer; a .csv or .tsv file is shown as a table; what a browser shows (images, HTML) in a
 * browser; a decompiler's events in a table; then comes a fragment for each document of the
 * unit's formatter. A fragment that is a lazy view is built when its tab is first shown.
 */
public class UnitPartManager extends AbstractPartManager implements IRcpUnitView {
    private IUnit unit;
    private CTabFolder folder;
    /**
     * Runs parallel to the folder's tabs: the tab at index i holds fragments.get(i), which
     * getActiveFragment and getGlobalPosition rely on.
     */
    private List<AbstractUnitFragment<?>> fragments = new ArrayList<>();
    /**
     * Holds the lazy fragments already built, so lazyInitialization runs at most once per
     * fragment.
     */
    private List<AbstractUnitFragment<?>> initialized = new ArrayList<>();

    public UnitPartManager(RcpClientContext context, IUnit unit) {
        super(context);
        this.unit = unit;
    }

    public IUnit getUnit() {
        return unit;
    }

    @Override
    public boolean createView(Composite parent, IMPart part) {
        this.part = part;
        folder = new CTabFolder(parent, SWT.BOTTOM | SWT.FLAT);
        if(unit instanceof ContainerUnit) {
            addFragment("Explorer", new WindowExplorerFragment(folder, SWT.NONE, context, (ContainerUnit)unit));
        }
        if(unit instanceof IBinaryUnit) {
            IBinaryUnit bunit = (IBinaryUnit)unit;
            String ext = Extensions.getExtension(unit.getName());
            // The comparison is case-sensitive, so a name ending in .CSV gets no table tab.
            if(ext.equals("csv") || ext.equals("tsv")) {
                addFragment("Table", new CsvFragment(folder, SWT.NONE, context, bunit));
            }
            MediaType mt = getMediaTypeForUnit(unit);
            // A browser tab is added for any image type or for HTML whatever its parameters (such
            // as a charset), and only where a browser widget can be used.
            if((mt.is(MediaType.ANY_IMAGE_TYPE) || mt.is(MediaType.HTML_UTF_8.withoutParameters()))
                    && UIUtil.canUseBrowser(folder)) {
                addFragment("Browser", new WebBrowserFragment(folder, SWT.NONE, context, bunit));
            }
        }
        if(unit instanceof IDexDecompilerUnit) {
            addFragment("Events", new DexDecompilerEventsFragment(folder, SWT.NONE, context, (IDexDecompilerUnit)unit, this));
        }
        // Every presentation of the formatter yields a document; document kinds that no fragment
        // handles are disposed at once and get no tab.
        for(IUnitDocumentPresentation pres : unit.getFormatter().getPresentations()) {
            IGenericDocument doc = pres.getDocument();
            AbstractUnitFragment<?> fragment;
            // Hex dumps are tested before text documents, so a hex dump gets the binary view even
            // if it also counts as a text document.
            if(doc instanceof HexDumpDocument) {
                fragment = new BinaryDataFragment(folder, SWT.NONE, context, unit, this, (HexDumpDocument)doc);
            }
            else if(doc instanceof ITextDocument) {
                fragment = new TextFragment(folder, SWT.NONE, context, unit, this, (ITextDocument)doc, false);
            }
            else if(doc instanceof ITableDocument) {
                fragment = new TableFragment(folder, SWT.NONE, context, unit, (ITableDocument)doc, this);
            }
            else if(doc instanceof ITreeDocument) {
                fragment = new TreeFragment(folder, SWT.NONE, context, unit, (ITreeDocument)doc, this);
            }
            else {
                doc.dispose();
                continue;
            }
            // The document lives as long as its fragment: disposing the fragment disposes the
            // document.
            fragment.addDisposeListener(e -> doc.dispose());
            addFragment(pres.getLabel(), fragment);
        }
        // A tab the user picks goes through setActiveFragment, so a lazy fragment is built the
        // first time it is shown.
        folder.addListener(SWT.Selection, e -> setActiveFragment((AbstractUnitFragment<?>)((CTabItem)e.item).getControl()));
        if(!fragments.isEmpty()) {
            // The first tab is selected and, if it is lazy, built at once; with no fragments no
            // tab is selected, and getActiveFragment gives null.
            setActiveFragment(fragments.get(0));
        }
        return true;
    }

    private void addFragment(String label, AbstractUnitFragment<?> fragment) {
        CTabItem item = new CTabItem(folder, SWT.NONE);
        item.setText(label);
        item.setControl(fragment);
        fragments.add(fragment);
    }

    /**
     * @return the fragment whose tab is shown, null if the unit has none
     */
    public AbstractUnitFragment<?> getActiveFragment() {
        int index = folder.getSelectionIndex();
        // The selection index is also a fragments index because tabs and list were filled
        // together; -1 means no tab is selected.
        return index < 0 ? null : fragments.get(index);
    }

    /**
     * Shows the fragment's tab, building the fragment first if it is a lazy view shown for the
     * first time.
     */
    public void setActiveFragment(AbstractUnitFragment<?> fragment) {
        // A fragment not in the list gives index -1, which CTabFolder ignores, leaving the
        // selection as it was.
        folder.setSelection(fragments.indexOf(fragment));
        if(fragment instanceof ILazyView && !initialized.contains(fragment)) {
            initialized.add(fragment);
            ((ILazyView)fragment).lazyInitialization();
            // Laying out the fragment and its children again places the widgets that were built
            // after the tab was already shown.
            fragment.layout(true, true);
        }
    }

    @Override
    public void onFocus() {
        AbstractUnitFragment<?> fragment = getActiveFragment();
        if(fragment != null) {
            fragment.setFocus();
        }
    }

    /**
     * Shows the address in the active fragment if it has it, else in the first fragment that has
     * it, which becomes the active one.
     *
     * @return true if a fragment shows the address
     */
    public boolean setActiveAddress(String address, Object extraAddressDetails, boolean keepPreviousPosition,
            boolean allowComplexNavigation) {
        // With fragments [Hex, Text, Tree] and Text active, the order tried is Text, Hex, Tree.
        List<AbstractUnitFragment<?>> candidates = new ArrayList<>(fragments);
        AbstractUnitFragment<?> active = getActiveFragment();
        // Captured before anything changes, because selecting another fragment changes what
        // getGlobalPosition reports.
        GlobalPosition left = getGlobalPosition();
        if(active != null) {
            candidates.remove(active);
            candidates.add(0, active);
        }
        for(AbstractUnitFragment<?> fragment : candidates) {
            if(fragment.isValidActiveAddress(address, extraAddressDetails)) {
                setActiveFragment(fragment);
                boolean done = fragment.setActiveAddress(address, extraAddressDetails, keepPreviousPosition,
                        allowComplexNavigation);
                // the position left goes to the navigation history
                if(done && keepPreviousPosition && !left.equals(getGlobalPosition())) {
                    context.getPartManager().recordGlobalPosition(left);
                }
                // The first fragment that accepts the address decides the result; later candidates
                // are not tried even if this one fails to show it.
                return done;
            }
        }
        // No fragment accepted the address, so neither the selection nor the history was changed.
        return false;
    }

    /**
     * @return the position shown: the part, its active fragment and that fragment's address
     */
    public GlobalPosition getGlobalPosition() {
        AbstractUnitFragment<?> fragment = getActiveFragment();
        // With no active fragment, the position holds fragment index -1 and a null address.
        String address = fragment == null ? null : fragment.getActiveAddress(AddressConversionPrecision.FINE);
        Object item = fragment instanceof AbstractTextFragment ? ((AbstractTextFragment<?>)fragment).getActiveItem() : null;
        // Only text fragments report an item, and its id is kept only for an actionable item;
        // otherwise the id is 0.
        return new GlobalPosition(part.getElementId(), fragments.indexOf(fragment),
                item instanceof IActionableItem ? ((IActionableItem)item).getItemId() : 0,
                new UnitPosition(unit, address, null));
    }

    /**
     * Goes to a position: in its part if it is still open, else in a part showing its unit, which is
     * opened if there is none. Leaving another unit part records its position, as any change of part
     * does; the position left in the same part is not recorded.
     *
     * @return true if the position's fragment shows its address
     */
    public static boolean setActiveAddress(RcpClientContext context, GlobalPosition position) {
        PartManager pm = context.getPartManager();
        IMPart part = pm.getPartById(position.getPartId());
        if(part == null) {
            // The original part is closed, so the position falls back to the first part showing
            // its unit, or to a new one.
            part = pm.getOrCreatePart(position.getUnit());
        }
        // Focusing through PartManager records the position left when this switches to another
        // unit part.
        pm.focus(part);
        UnitPartManager upm = pm.getUnitPartManager(part);
        int index = position.getFragmentIndex();
        // An index outside the part's tabs, such as -1 from a position with no fragment, leaves
        // the current fragment active.
        if(index >= 0 && index < upm.fragments.size()) {
            upm.setActiveFragment(upm.fragments.get(index));
        }
        String address = position.getPosition().getAddress();
        // Passing false records no position left inside this part; a position with no address
        // stops after choosing its part and fragment and returns false.
        return address != null && upm.setActiveAddress(address, position.getPosition().getExtra(), false, true);
    }

    /**
     * Names the part after the unit it shows.
     */
    public void setPartNameUnit(IUnit unit) {
        context.getPartManager().setPartLabel(part, unit.getName());
    }

    /**
     * @return the media type of a unit's content; octet-stream for a unit that has no content of
     *         its own or an unknown one
     */
    public static MediaType getMediaTypeForUnit(IUnit unit) {
        if(unit instanceof IBinaryUnit) {
            try {
                // A string that is not a media type makes parse throw IllegalArgumentException,
                // and that case falls through to octet-stream.
                return MediaType.parse(((IBinaryUnit)unit).getMimeType());
            }
            catch(IllegalArgumentException e) {
                // not a media type
            }
        }
        return MediaType.OCTET_STREAM;
    }

    /**
     * @param unit a unit, or null for the generic icon
     * @return the icon of a unit: a folder for a container, an image for an image, else a file
     */
    public static Image getIconForUnit(IUnit unit) {
        String icon = "eclipse/file_obj.png";
        if(unit instanceof ContainerUnit) {
            icon = "eclipse/fldr_obj.png";
        }
        else if(unit != null && getMediaTypeForUnit(unit).is(MediaType.ANY_IMAGE_TYPE)) {
            icon = "eclipse/image_obj.png";
        }
        return UIAssetManager.getInstance().getImage(icon);
    }
}
