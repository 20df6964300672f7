/*
 * Shows a hex dump document through the shared text fragment, always with scroll bars; caret,
 * address and item handling all come from AbstractTextFragment.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.output.text.impl.HexDumpDocument;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;

import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing the hex dump of its unit's bytes; its addresses are offsets.
 */
public class BinaryDataFragment extends AbstractTextFragment<IUnit> {
    public BinaryDataFragment(Composite parent, int style, IRcpClientContext context, IUnit unit, IRcpUnitView unitView,
            HexDumpDocument idoc) {
        super(parent, style, unit, unitView, context, idoc, false);
    }
}
