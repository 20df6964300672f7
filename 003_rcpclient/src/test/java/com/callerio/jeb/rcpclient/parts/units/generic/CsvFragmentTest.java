/*
 * Checks how the CSV and TSV table fragment of a unit part splits text into cells and how it
 * reacts to the toolbar, the separator dialog and Edit > Copy. Each test writes a file under home,
 * opens it as a unit part and reads the SWT table back through rows. The toolbar and the dialog
 * are driven by firing Selection events directly. A block that answers a dialog is handed to later
 * before the click that opens that dialog.
 */
package com.callerio.jeb.rcpclient.parts.units.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

class CsvFragmentTest extends ClientTestBase {
    /**
     * Opens the file in a unit part, whose first fragment is the CSV table.
     */
    private static CsvFragment openCsv(String name, String content) throws Exception {
        File f = new File(home, name);
        Files.writeString(f.toPath(), content);
        PartManager pman = RcpClientContext.getInstance().getPartManager();
        UnitPartManager upm = pman.getUnitPartManager(pman.create(open(f), true));
        // The cast throws ClassCastException, failing the test at once, if the unit's active
        // fragment is not a CsvFragment.
        return (CsvFragment)upm.getActiveFragment();
    }

    /**
     * Reads each item's text for every current column, so the result follows the column count
     * after a separator change. Column titles are not items, so a header line shown as titles
     * never appears here.
     */
    private static List<List<String>> rows(CsvFragment csv) {
        Table table = find(csv, Table.class);
        List<List<String>> rows = new ArrayList<>();
        for(TableItem item : table.getItems()) {
            List<String> row = new ArrayList<>();
            for(int i = 0; i < table.getColumnCount(); i++) {
                row.add(item.getText(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * notifyListeners only sends the event and leaves a check item's state alone, so the state is
     * flipped first and the listener sees it toggled, as after a real click. A tooltip that
     * matches nothing does nothing, and the asserts that follow then fail.
     */
    private static void click(CsvFragment csv, String tooltip) {
        for(ToolItem item : find(csv, ToolBar.class).getItems()) {
            if(tooltip.equals(item.getToolTipText())) {
                item.setSelection(!item.getSelection());
                item.notifyListeners(SWT.Selection, new Event());
            }
        }
    }

    @Test
    void csvShowsRowsWithHeaderAndChangedSeparator() throws Exception {
        // With the default comma, "name;age,city" gives two cells, and each semicolon stays inside
        // its cell.
        CsvFragment csv = openCsv("people.csv", "name;age,city\nAnn;31,Paris\nBob;25,Berlin\n");
        assertEquals(List.of(List.of("name;age", "city"), List.of("Ann;31", "Paris"), List.of("Bob;25", "Berlin")),
                rows(csv));

        // The header toggle turns the first line into column titles, which leaves two data rows.
        click(csv, "First line as header");
        Table table = find(csv, Table.class);
        assertTrue(table.getHeaderVisible());
        assertEquals("name;age", table.getColumn(0).getText());
        assertEquals(List.of(List.of("Ann;31", "Paris"), List.of("Bob;25", "Berlin")), rows(csv));

        // The header stays on, so the new split also applies to the titles: "name" and "age,city".
        changeSeparator(csv, ";");
        List<String> titles = new ArrayList<>();
        for(TableColumn c : find(csv, Table.class).getColumns()) {
            titles.add(c.getText());
        }
        assertEquals(List.of("name", "age,city"), titles);
        assertEquals(List.of(List.of("Ann", "31,Paris"), List.of("Bob", "25,Berlin")), rows(csv));
    }

    /**
     * The dialog block is queued first because it reads the active shell, which is the separator
     * dialog only after the click has opened it; it then types the separator and presses the
     * default button.
     */
    private static void changeSeparator(CsvFragment csv, String separator) {
        later(() -> {
            Shell dialog = display.getActiveShell();
            find(dialog, Text.class).setText(separator);
            dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
        });
        click(csv, "Change Separator");
    }

    @Test
    void aLongSeparatorIsSkippedOnceMatchedAndAnEmptyOneEndsTheParse() throws Exception {
        // In "ratio:::3" the first "::" is found at index 5 and skipped whole, so the second cell
        // is ":3" rather than a further split.
        CsvFragment csv = openCsv("ratios.csv", "ratio:::3\na::b\n");
        changeSeparator(csv, "::");
        assertEquals(List.of(List.of("ratio", ":3"), List.of("a", "b")), rows(csv));
        // An empty separator must end the parse and leave rows in the table; only non-emptiness is
        // checked, not the cells.
        changeSeparator(csv, "");
        assertFalse(rows(csv).isEmpty());
    }

    @Test
    void editCopyCopiesTheSelectedRowsCells() throws Exception {
        CsvFragment csv = openCsv("prices.csv", "name,qty,price\napple,3,\"1,20\"\n");
        // Index 1 is the "apple" line, because without the header toggle the first line is item 0.
        find(csv, Table.class).setSelection(1);
        assertTrue(menuItem("Edit", "Copy").getEnabled());
        select("Edit", "Copy");
        Clipboard clipboard = new Clipboard(display);
        // The cell 1,20 comes back quoted because it contains the separator.
        assertEquals("apple,3,\"1,20\"", clipboard.getContents(TextTransfer.getInstance()));
        // An SWT Clipboard holds a native resource until it is disposed.
        clipboard.dispose();
    }

    @Test
    void tsvIsSplitAtTabs() throws Exception {
        // The .tsv name selects tab splitting, so the comma stays inside "value,with comma".
        CsvFragment tsv = openCsv("data.tsv", "id\tvalue,with comma\n1\tone\n");
        assertEquals(List.of(List.of("id", "value,with comma"), List.of("1", "one")), rows(tsv));
    }

    @Test
    void quotedCellsAndLastRows() throws Exception {
        // The last line ends with a comma, so it has three cells and the table has three columns.
        // The two shorter rows read "" in the third column. A doubled quote becomes one quote, the
        // quoted line break stays in its cell, CRLF ends a row, and the last line counts even
        // without a final newline.
        CsvFragment csv = openCsv("rules.csv", "\"Smith, J\",\"say \"\"hi\"\"\"\r\n\"two\nlines\",x\nlast,row,");
        assertEquals(List.of(List.of("Smith, J", "say \"hi\"", ""), List.of("two\nlines", "x", ""),
                List.of("last", "row", "")), rows(csv));

        CsvFragment open = openCsv("open.csv", "a,b\nc,\"unclosed");
        // A quote that is never closed stays in the cell as text instead of being dropped.
        assertEquals(List.of(List.of("a", "b"), List.of("c", "\"unclosed")), rows(open));
    }
}
