/*
 * Loads the whole text document once, as one part spanning every anchor, and shows its raw text in
 * a read-only viewer. The part's anchors and lines are kept so a caret offset can be mapped to
 * document coordinates and back: getActiveAddress goes from the caret to an anchor, a line delta
 * and a column, and toOffset does the reverse for setActiveAddress and isValidActiveAddress. Each
 * caret move reports the item and the fine address at the caret to the client context.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.client.api.IUnitTextFragment;
import com.callerio.jeb.client.api.UnitFragmentPosition;
import com.callerio.jeb.core.output.AddressConversionPrecision;
import com.callerio.jeb.core.output.text.IAnchor;
import com.callerio.jeb.core.output.text.ICoordinates;
import com.callerio.jeb.core.output.text.ILine;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.ITextDocumentPart;
import com.callerio.jeb.core.output.text.ITextItem;
import com.callerio.jeb.core.output.text.TextPartUtil;
import com.callerio.jeb.core.output.text.impl.Coordinates;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;

import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing a text document of its unit, read-only. Its position is the caret's: the
 * document's coordinates and addresses map to places in the text.
 */
public abstract class AbstractTextFragment<T extends IUnit> extends AbstractUnitFragment<T>
        implements IUnitTextFragment, IDocumentBasedFragment {
    private ITextDocument idoc;
    private TextViewer viewer;
    /** the anchors of the text shown, each at the index of its first line */
    private List<? extends IAnchor> anchors;
    /** the lines of the text shown, with their items */
    private List<? extends ILine> lines;

    /**
     * @param preview true for a text shown without scroll bars
     */
    public AbstractTextFragment(Composite parent, int style, T unit, IRcpUnitView unitView, IRcpClientContext context,
            ITextDocument idoc, boolean preview) {
        super(parent, style, unit, unitView, context);
        this.idoc = idoc;
        setLayout(new FillLayout());
        viewer = new TextViewer(this, preview ? SWT.NONE : SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setEditable(false);
        viewer.getTextWidget().setFont(JFaceResources.getTextFont());
        // The anchor count is a long while the part size is an int, so it is capped at
        // Integer.MAX_VALUE before the cast.
        ITextDocumentPart part = idoc.getDocumentPart(idoc.getFirstAnchor(),
                (int)Math.min(Integer.MAX_VALUE, idoc.getAnchorCount()));
        anchors = part.getAnchors();
        lines = part.getLines();
        // The text comes from the same part as the lines list, and getActiveItem relies on widget
        // line i matching lines.get(i).
        viewer.setDocument(new Document(TextPartUtil.buildRawTextFromPart(part)));
        setPrimaryWidget(viewer.getControl());
        // the panels following the caret are told where it moved
        viewer.getTextWidget().addCaretListener(e -> context.notifyUnitFragmentPositionChanged(
                new UnitFragmentPosition(this, unit, idoc, getActiveItem(), getActiveAddress(AddressConversionPrecision.FINE))));
    }

    /**
     * @return the item shown at the caret, null if there is none
     */
    public ITextItem getActiveItem() {
        int offset = viewer.getTextWidget().getCaretOffset();
        int line = viewer.getTextWidget().getLineAtOffset(offset);
        // The column is the caret's distance from its line start: a caret at offset 45 on a line
        // starting at offset 40 gives column 5.
        int column = offset - viewer.getTextWidget().getOffsetAtLine(line);
        // an empty document shows one line and holds none
        if(line >= lines.size()) {
            return null;
        }
        for(ITextItem item : lines.get(line).getItems()) {
            // The end is inclusive, so a caret just past an item still selects it: an item at
            // offset 3 of length 2 matches columns 3 to 5.
            if(column >= item.getOffset() && column <= item.getOffset() + item.getLength()) {
                return item;
            }
        }
        return null;
    }

    public TextViewer getViewer() {
        return viewer;
    }

    @Override
    public ITextDocument getDocument() {
        return idoc;
    }

    @Override
    public boolean isValidActiveAddress(String address, Object extraAddressDetails) {
        return toOffset(idoc.addressToCoordinates(address)) >= 0;
    }

    @Override
    public boolean setActiveAddress(String address, Object extraAddressDetails, boolean keepPreviousPosition,
            boolean allowComplexNavigation) {
        int offset = toOffset(idoc.addressToCoordinates(address));
        if(offset < 0) {
            return false;
        }
        // Places the caret at the offset with an empty selection, then scrolls it into view.
        viewer.getTextWidget().setSelection(offset);
        viewer.revealRange(offset, 0);
        return true;
    }

    @Override
    public String getActiveAddress(AddressConversionPrecision precision) {
        IDocument doc = viewer.getDocument();
        try {
            int offset = viewer.getTextWidget().getCaretOffset();
            int line = doc.getLineOfOffset(offset);
            IAnchor anchor = null;
            // Keeps the last anchor at or before the caret's line; with anchors in line order,
            // that is the block holding the caret. If no anchor is at or before it, the result is
            // null.
            for(IAnchor a : anchors) {
                if(a.getLineIndex() <= line) {
                    anchor = a;
                }
            }
            if(anchor == null) {
                return null;
            }
            ICoordinates coord = new Coordinates(anchor.getIdentifier(), line - anchor.getLineIndex(),
                    offset - doc.getLineOffset(line));
            return idoc.coordinatesToAddress(coord, precision);
        }
        catch(BadLocationException e) {
            return null;
        }
    }

    /**
     * @return the offset in the text of the coordinates, -1 if they are not in it
     */
    private int toOffset(ICoordinates coord) {
        if(coord == null) {
            return -1;
        }
        for(IAnchor a : anchors) {
            if(a.getIdentifier() == coord.getAnchorId()) {
                try {
                    IDocument doc = viewer.getDocument();
                    int line = a.getLineIndex() + coord.getLineDelta();
                    return doc.getLineOffset(line) + Math.min(coord.getColumnOffset(), doc.getLineLength(line));
                }
                catch(BadLocationException e) {
                    // A target line past the end of the text gives -1.
                    return -1;
                }
            }
        }
        // An anchor id that is not among the loaded anchors means the coordinates fall outside
        // this text.
        return -1;
    }
}
