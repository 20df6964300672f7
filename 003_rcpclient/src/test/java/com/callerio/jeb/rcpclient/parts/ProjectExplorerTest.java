/*
 * Checks the project explorer tree. A temporary folder holding two files is opened as a unit, and
 * its tree node is expanded with a synthetic expand event. Its children are then compared by name.
 * Two double-click events on the first file must open exactly one part for its unit, make that
 * part active and label it with the file name.
 */
package com.callerio.jeb.rcpclient.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class ProjectExplorerTest extends ClientTestBase {
    @Test
    void showsTheProjectTreeAndOpensUnits() throws Exception {
        File dir = Files.createTempDirectory(home.toPath(), "explored").toFile();
        Files.writeString(new File(dir, "a.txt").toPath(), "alpha\n");
        Files.writeString(new File(dir, "b.csv").toPath(), "x,y\n");
        // The returned folder unit is used at the end, where its first child gives the unit of
        // a.txt.
        IUnit folder = open(dir);

        Tree tree = find(mainShell, Tree.class);
        TreeItem folderItem = null;
        // Only the direct children of the first root are searched; if none matches the folder
        // name, folderItem stays null and reading its items below throws.
        for(TreeItem item : tree.getItem(0).getItems()) {
            if(item.getText().equals(dir.getName())) {
                folderItem = item;
            }
        }
        Event expand = new Event();
        expand.item = folderItem;
        // Children are read only after SWT.Expand has been sent by hand, as a user's expansion
        // would send it.
        tree.notifyListeners(SWT.Expand, expand);
        List<String> names = new ArrayList<>();
        for(TreeItem item : folderItem.getItems()) {
            names.add(item.getText());
        }
        assertEquals(List.of("a.txt", "b.csv"), names);

        // a double-click opens the unit in a part; a second one shows that part again
        PartManager pman = RcpClientContext.getInstance().getPartManager();
        TreeItem txtItem = folderItem.getItem(0);
        // There are two rounds: the first opens a part and the second must reuse it, which the
        // count of one part manager below checks.
        for(int i = 0; i < 2; i++) {
            tree.setSelection(txtItem);
            Event dbl = new Event();
            dbl.item = txtItem;
            tree.notifyListeners(SWT.DefaultSelection, dbl);
        }
        IUnit txt = folder.getChildren().get(0);
        assertEquals(1, pman.getPartManagersForUnit(txt).size());
        assertSame(txt, pman.getUnitForPart(pman.getActivePart()));
        assertEquals("a.txt", pman.getActivePart().getLabel());
    }
}
