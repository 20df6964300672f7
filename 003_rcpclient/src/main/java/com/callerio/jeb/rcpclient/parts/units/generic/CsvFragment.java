/*
 * Reads a binary unit's bytes as text in an initially detected encoding, splits the text into rows
 * of cells, and shows them in a filtered table with a toolbar. The constructor reads the text
 * once, picks tab for names with a "tsv" extension and comma otherwise, parses, then builds the
 * toolbar and the table. Parsing refills the content provider's shared row list and sets
 * maxColumns, which table building reads to size the columns, so parseCsv must run before
 * fullBuildTable. Both toolbar buttons change parse or header state, then dispose and rebuild the
 * whole table.
 */
package com.callerio.jeb.rcpclient.parts.units.generic;

import com.callerio.jeb.core.units.IBinaryUnit;
import com.callerio.jeb.rcpclient.IRcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;
import com.callerio.jeb.rcpclient.parts.units.AbstractFilteredTableFragment;
import com.callerio.jeb.rcpclient.parts.units.SwitchableTextFragment;
import com.callerio.jeb.rcpclient.util.Extensions;
import com.callerio.jeb.util.io.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Display a CSV file in a table
 */
public class CsvFragment extends AbstractFilteredTableFragment<IBinaryUnit, List<Object> > {
    static private final char DEFAULT_SEPARATOR_CSV = ',';
    static private final char DEFAULT_SEPARATOR_TSV = '\t';

    static private final char QUOTE = '"';
    
    /**
     * Holds the parsed rows; when the header option is on, the first row becomes the column
     * titles, so it is left out of the table body.
     */
    private static class ContentProvider implements IFilteredTableContentProvider {
        private List<List<Object>> rows = new ArrayList<>();
        private boolean displayHeader = false;
        
        @Override
        public Object[] getElements(Object inputElement) {
            if(!displayHeader || rows.isEmpty()) {
                return rows.toArray();
            }
            else {
                // With three rows and the header on, this returns a two-element array holding rows
                // 1 and 2.
                Object[] withoutFirst = new Object[rows.size() - 1];
                System.arraycopy(rows.toArray(), 1, withoutFirst, 0, withoutFirst.length);
                return withoutFirst;
            }
        }
    }
    
    private static class LabelProvider extends DefaultCellLabelProvider {
        @Override
        public int getColumns(Object row) {
            return ((List<?>)row).size();
        }

        @Override
        @SuppressWarnings("unchecked")
        public String getStringAt(Object element, int key) {
            List<Object> elt = (List<Object>)element;
            // Rows may be shorter than maxColumns, so missing cells show as empty text.
            return key < elt.size() ? elt.get(key).toString() : "";
        }
    }
    
    public ContentProvider getProvider() {
        return (ContentProvider)super.getProvider();
    }
    
    private final String text;
    private final Composite tableContainer;
    private FilteredTableViewer viewer;
    /**
     * Kept as a String so the user may enter a separator of several characters; it starts empty
     * and the constructor appends one character.
     */
    private String separator = "";
    /**
     * Width of the widest row from the last parse; it is at least 1 once text was parsed, and
     * stays 0 when the file could not be read.
     */
    private int maxColumns = 0;

    public CsvFragment(Composite parent, int style, IRcpClientContext context, IBinaryUnit unit) {
        super(parent, style, unit, null, context, new ContentProvider(), new LabelProvider());
        setLayout(new GridLayout(1, false));

        this.text = readFile();
        // Appending a char to the empty string gives a one-character separator, for example a tab
        // for "data.tsv".
        this.separator += "tsv".equals(Extensions.getExtension(unit.getName())) ? DEFAULT_SEPARATOR_TSV : DEFAULT_SEPARATOR_CSV;
        
        parseCsv();
        ToolBar iconContainer = UIUtil.createHorizontalSwtToolBar(0, this);
        iconContainer.setLayoutData(UIUtil.createGridDataFillHorizontally());
        {
            RowLayout layout = UIUtil.createRowLayout(false, true);
            layout.marginLeft = 0;
            layout.marginRight = 0;
            layout.marginBottom = 0;
            iconContainer.setLayout(layout);
        }

        tableContainer = new Composite(this, SWT.NONE);
        tableContainer.setLayoutData(UIUtil.createGridDataFill(true, true));
        tableContainer.setLayout(new FillLayout());

        {
            // The dialog is prefilled with the current separator; cancelling returns null and
            // leaves rows and table unchanged.
            ToolItem sep = UIUtil.addToolItemPush(iconContainer, "eclipse/cu_obj.gif", e -> {
                String newSeparator = UI.ask(getShell(),
                        "Change Separator",
                        "Use this separator:",
                        separator);
                if(newSeparator == null) {
                    return;
                }
                separator = newSeparator;
                parseCsv();
                fullRebuildTable();
            });
            sep.setToolTipText("Change Separator");
        }

        UIUtil.createSeparator(this, true);

        {
            // Column titles and header visibility are fixed when the viewer is built, so toggling
            // the flag needs a full rebuild.
            ToolItem head = UIUtil.addToolItemCheck(iconContainer, "eclipse/datasheet.gif", e -> {
                getProvider().displayHeader = !getProvider().displayHeader;
                fullRebuildTable();
            });
            head.setToolTipText("First line as header");
        }

        fullBuildTable();
    }

    private void fullRebuildTable() {
        // The old control is disposed before a new one is built in the same container, and the
        // container is laid out again so the new control gets sized.
        viewer.getControl().dispose();
        fullBuildTable();
        tableContainer.layout();
    }
    
    private void fullBuildTable() {
        String[] columns = new String[maxColumns];
        // A first row shorter than maxColumns leaves the extra column titles blank.
        Arrays.setAll(columns, i -> {
            if(! getProvider().displayHeader || getProvider().rows.isEmpty()) {
                return "";
            }
            List<Object> firstLine = getProvider().rows.get(0);
            return i < firstLine.size() ? firstLine.get(i) : "";
        });
        viewer = buildFilteredViewer(tableContainer, columns, 0, false);
        viewer.getControl().getMainElement().setHeaderVisible(getProvider().displayHeader);
    }
    
    private void parseCsv() {
        if(text == null) {
            return;
        }
        // The provider's list is refilled in place, so the next table build sees the new rows.
        List<List<Object>> rows = getProvider().rows;
        rows.clear();
        maxColumns = 1;
        
        // Inside an open quote, separators and line breaks belong to the cell; startIndex marks
        // where the current cell begins.
        boolean openQuote = false;
        int startIndex = 0;
        List<Object> row = new ArrayList<>();
        for(int i = 0; i < text.length(); i++) {
            if(!openQuote) {
                // new element
                if(separator.length() == 1 && text.charAt(i) == separator.charAt(0)
                        || separator.length() != 1 && text.startsWith(separator, i)) {
                    row.add(format(text.substring(startIndex, i)));
                    startIndex = i + separator.length();
                    // For a multi-character separator such as "::" found at i = 4, startIndex
                    // becomes 6 and i becomes 5, so the loop resumes at 6; for one character i is
                    // unchanged.
                    i = Math.max(i, startIndex - 1);
                }
                else {
                    // new row
                    boolean crlf = text.charAt(i) == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n';
                    // The last character also closes the row, so input without a trailing line
                    // break keeps its final row, and a trailing line break adds no empty row (a
                    // final separator or open quote is closed after the loop).
                    if(crlf || text.charAt(i) == '\n' || i == text.length() - 1) {
                        // a last character that is not a line break belongs to the cell
                        int end = (crlf || text.charAt(i) == '\n') ? i : i + 1;
                        row.add(format(text.substring(startIndex, end)));
                        // Skips the line break, two characters for CRLF, so the next cell starts
                        // on the next line.
                        startIndex = i + (crlf ? 2 : 1);
                        maxColumns = Math.max(maxColumns, row.size());
                        rows.add(row);
                        row = new ArrayList<>();
                        if(crlf) {
                            i++;
                        }
                        continue;
                    }
                }
            }
            
            // A quote opens a quoted cell only when it is the cell's first character; elsewhere it
            // is kept as ordinary text.
            if(i == startIndex && text.charAt(i) == QUOTE) {
                openQuote = true;
            }
            else if(openQuote && text.charAt(i) == QUOTE) {
                // A closing quote that is the text's last character ends the final row here, since
                // the loop would not close it.
                if(i + 1 == text.length()) {
                    row.add(format(text.substring(startIndex, i + 1)));
                    maxColumns = Math.max(maxColumns, row.size());
                    rows.add(row);
                    return;
                }
                if(text.charAt(i + 1) != QUOTE) {
                    openQuote = false;
                }
                else {
                    i++;
                }
            }
        }
        // a last row that ends with the separator, or inside an open quote, is kept too
        if(startIndex < text.length() || !row.isEmpty()) {
            // For "a,b," the separator at the end leaves startIndex at the text length with row
            // ["a","b"], so an empty third cell is added.
            row.add(format(text.substring(startIndex)));
            maxColumns = Math.max(maxColumns, row.size());
            rows.add(row);
        }
    }
    
    private String format(String str) {
        // Only cells of two or more characters that start and end with a quote are unquoted.
        if(str.length() <= 1 || str.charAt(0) != QUOTE || str.charAt(str.length() - 1) != QUOTE) {
            return str;
        }
        str = str.substring(1, str.length() - 1);
        // After a quote is removed the next character shifts to index i and is skipped, so each
        // doubled quote keeps one: a""b becomes a"b.
        for(int i = 0; i < str.length(); i++) {
            if(str.charAt(i) == QUOTE) {
                str = str.substring(0, i) + str.substring(i + 1, str.length());
            }
        }
        return str;
    }

    private String readFile() {
        // On an unsupported encoding or a read failure this returns null, parseCsv then does
        // nothing and the table is empty.
        String encoding = SwitchableTextFragment.determineInitialEncoding(this.unit.getInput());
        try(InputStream is = this.unit.getInput().getStream()) {
            byte[] b = IO.readInputStream(is);
            return new String(b, 0, b.length, encoding);
        }
        catch(UnsupportedEncodingException e) {
            return null;
        }
        catch(IOException e) {
            return null;
        }
    }

    @Override
    protected boolean isCorrectRow(Object obj) {
        // Every row the provider returns is accepted.
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Object> getSelectedRow() {
        // A row is the list of cell strings built by parseCsv.
        return (List<Object>)getSelectedRawRow();
    }
}
