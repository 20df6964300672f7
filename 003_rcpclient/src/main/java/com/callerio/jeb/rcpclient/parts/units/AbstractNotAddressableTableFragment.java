/*
 * Table fragment base class for units with no addresses: address validation and navigation are
 * final and always return false, so subclasses cannot make a table fragment addressable.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;

import org.eclipse.swt.widgets.Composite;

public abstract class AbstractNotAddressableTableFragment<T extends IUnit, V> extends AbstractTableFragment<T, V> {
    public AbstractNotAddressableTableFragment(Composite parent, int style, T unit, IRcpUnitView unitView, IRcpClientContext context) {
        super(parent, style, unit, unitView, context);
    }

    @Override
    public final boolean isValidActiveAddress(String address, Object extraAddressDetails) {
        return false;
    }

    @Override
    public final boolean setActiveAddress(String address, Object extraAddressDetails, boolean keepPreviousPosition, boolean allowComplexNavigation) {
        return false;
    }

}
