/*
 * Base of every unit view fragment: an SWT composite bound to one unit and the client context,
 * with an optional primary control that takes the fragment's focus. Subclasses supply address
 * handling through the abstract methods. The item, export and type queries default to none or
 * UNKNOWN. navigateTo lets a fragment send the user to an address in another unit.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.client.api.IUnitFragment;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.IItem;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.parts.AddressNavigator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A fragment of a unit's view: one way of showing the unit, such as a document of the unit, a
 * table or a browser.
 */
public abstract class AbstractUnitFragment<T extends IUnit> extends Composite implements IUnitFragment {
    public enum FragmentType {
        UNKNOWN,
        TEXT
    }

    /**
     * Shared with subclasses, which listen to it for events and put it in the positions they
     * report.
     */
    protected T unit;
    protected IRcpClientContext context;
    private Control primaryWidget;

    /**
     * @param unitView the view holding the fragment, null for a fragment shown on its own
     */
    public AbstractUnitFragment(Composite parent, int style, T unit, IRcpUnitView unitView, IRcpClientContext context) {
        super(parent, style);
        this.unit = unit;
        this.context = context;
    }

    public T getUnit() {
        return unit;
    }

    /**
     * Sets the control that takes the focus given to the fragment.
     */
    protected void setPrimaryWidget(Control control) {
        primaryWidget = control;
    }

    @Override
    public boolean setFocus() {
        // A primary widget that is already disposed is skipped, and focus falls back to the
        // composite's own handling.
        if(primaryWidget != null && !primaryWidget.isDisposed()) {
            return primaryWidget.setFocus();
        }
        return super.setFocus();
    }

    public FragmentType getFragmentType() {
        // This is the default; a fragment needs an override to report any type other than UNKNOWN.
        return FragmentType.UNKNOWN;
    }

    /**
     * @return true if the fragment can show that address
     */
    public abstract boolean isValidActiveAddress(String address, Object extraAddressDetails);

    /**
     * Moves the fragment's position to the address.
     *
     * @return true if the fragment shows the address
     */
    public abstract boolean setActiveAddress(String address, Object extraAddressDetails, boolean keepPreviousPosition,
            boolean allowComplexNavigation);

    /**
     * @return the address at the fragment's position, null if there is none
     */
    public abstract String getActiveAddress(AddressConversionPrecision precision);

    /**
     * @return the address at the fragment's position, at the default precision; null if there is
     *         none
     */
    public String getActiveAddress() {
        // For callers that have no precision to give.
        return getActiveAddress(AddressConversionPrecision.DEFAULT);
    }

    /**
     * @return the item at the fragment's position, null if there is none
     */
    public IItem getActiveItem() {
        return null;
    }

    /**
     * Shows the address in a part of the unit, which is opened if none shows the unit.
     *
     * @return true if the part shows the address
     */
    protected boolean navigateTo(String address, IUnit target) {
        // A new navigator is built on each call, with this fragment as its origin.
        return new AddressNavigator(context, target, this).navigate(address);
    }

    /**
     * @return the contents of the fragment as bytes, null if it has none to give
     */
    public byte[] export() {
        return null;
    }
}
