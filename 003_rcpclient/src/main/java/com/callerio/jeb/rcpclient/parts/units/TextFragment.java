/*
 * Shows a plain text document through the shared text fragment, with scroll bars or in preview
 * mode; all caret, address and item mapping is inherited from AbstractTextFragment.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;

import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing a text document of its unit.
 */
public class TextFragment extends AbstractTextFragment<IUnit> {
    /**
     * @param preview true for a text shown without scroll bars
     */
    public TextFragment(Composite parent, int style, IRcpClientContext context, IUnit unit, IRcpUnitView unitView,
            ITextDocument idoc, boolean preview) {
        super(parent, style, unit, unitView, context, idoc, preview);
    }
}
