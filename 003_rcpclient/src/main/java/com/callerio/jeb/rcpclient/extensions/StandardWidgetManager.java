/*
 * Stores column widths and dialog flags through a property manager. wrapWidget gathers every table
 * and tree column under a control, depth first, and numbers them in that order. It restores each
 * width from a property named after the key and that number, and writes the widths back when the
 * control is disposed. The numbers keep their meaning only while the widget's structure and column
 * order stay the same.
 */
package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.core.properties.IPropertyManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Keeps the column widths of the tables and trees of a widget from one use of the widget to the
 * next: they are saved, under the widget's key, when it is disposed.
 */
public class StandardWidgetManager {
    private IPropertyManager pm;

    public StandardWidgetManager(IPropertyManager pm) {
        this.pm = pm;
    }

    /**
     * Gives the columns of the widget the widths saved under the key, and saves them again when the
     * widget is disposed.
     */
    public void wrapWidget(Control ctl, String key) {
        List<Item> columns = new ArrayList<>();
        collectColumns(ctl, columns);
        for(int i = 0; i < columns.size(); i++) {
            int width = pm.getInteger(".ui.widget." + key + ".col" + i);
            // Widths of 0 or less are not applied, so a column with no usable saved width keeps
            // the width it was created with.
            if(width > 0) {
                setWidth(columns.get(i), width);
            }
        }
        ctl.addDisposeListener(e -> {
            for(int i = 0; i < columns.size(); i++) {
                // The list was filled when the widget was wrapped, so columns added later are
                // neither restored nor saved.
                int width = columns.get(i) instanceof TableColumn ? ((TableColumn)columns.get(i)).getWidth()
                        : ((TreeColumn)columns.get(i)).getWidth();
                // a hidden column keeps the width it was last given
                if(width > 0) {
                    pm.setInteger(".ui.widget." + key + ".col" + i, width);
                }
            }
        });
    }

    /**
     * @return false if the user asked that the dialog of that name not be shown any more
     */
    public boolean getShouldShowDialog(String name) {
        return !pm.getBoolean(".ui.dialog." + name + ".DoNotShow");
    }

    private static void setWidth(Item column, int width) {
        if(column instanceof TableColumn) {
            ((TableColumn)column).setWidth(width);
        }
        else {
            ((TreeColumn)column).setWidth(width);
        }
    }

    private static void collectColumns(Control ctl, List<Item> columns) {
        if(ctl instanceof Table) {
            // A table's or tree's own columns are taken and its children are not searched, even
            // though both are composites.
            columns.addAll(List.of(((Table)ctl).getColumns()));
        }
        else if(ctl instanceof Tree) {
            columns.addAll(List.of(((Tree)ctl).getColumns()));
        }
        else if(ctl instanceof Composite) {
            for(Control child : ((Composite)ctl).getChildren()) {
                collectColumns(child, columns);
            }
        }
    }
}
