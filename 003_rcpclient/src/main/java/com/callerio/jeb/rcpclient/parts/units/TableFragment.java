/*
 * Shows a table document in the filtered table, each row a list of cell strings under the
 * document's column labels. The rows and the column count are read from the document each time the
 * providers are asked, and several rows can be selected.
 */
package com.callerio.jeb.rcpclient.parts.units;

import com.callerio.jeb.core.output.table.ITableDocument;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A fragment showing a table document of its unit.
 */
public class TableFragment extends AbstractFilteredTableFragment<IUnit, List<String>> implements IDocumentBasedFragment {
    private ITableDocument doc;

    public TableFragment(Composite parent, int style, IRcpClientContext context, IUnit unit, ITableDocument doc,
            IRcpUnitView unitView) {
        // The input passed in is ignored, and the rows always come from the document.
        super(parent, style, unit, unitView, context, input -> doc.getRows().toArray(), new DefaultCellLabelProvider() {
            @Override
            public int getColumns(Object row) {
                return doc.getColumnLabels().size();
            }

            @Override
            @SuppressWarnings("unchecked")
            public String getStringAt(Object element, int key) {
                List<String> row = (List<String>)element;
                // Rows shorter than the label list give null cells: with 4 labels and a 3-cell
                // row, column 3 is null.
                return key < row.size() ? row.get(key) : null;
            }
        });
        this.doc = doc;
        setLayout(new FillLayout());
        buildFilteredViewer(this, doc.getColumnLabels().toArray(new String[0]), SWT.NONE, true);
    }

    @Override
    public ITableDocument getDocument() {
        return doc;
    }

    @Override
    protected boolean isCorrectRow(Object obj) {
        // Any List counts as a row, and getSelectedRow takes its elements as strings.
        return obj instanceof List;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getSelectedRow() {
        return (List<String>)getSelectedRawRow();
    }
}
