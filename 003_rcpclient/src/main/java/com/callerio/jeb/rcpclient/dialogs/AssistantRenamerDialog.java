/*
 * Shows the assistant's rename suggestions as editable "current_signature => new_name" lines and,
 * when Okay is pressed, parses the edited text back into the same Response object. createContents
 * turns response.deobmap into text in a code-font box, dropping pairs with a blank side. onConfirm
 * calls updateResponseData, which replaces the map contents only when at least one valid pair
 * survives. open then reports whether that happened, so the caller reads the edited names from the
 * Response it passed in.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.rcpclient.Assistant;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.base.Couple;
import com.callerio.jeb.util.format.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AssistantRenamerDialog extends JebDialog {
    Assistant.Response response;
    Text wText;
    /**
     * Stays false until a confirm succeeds with valid data, so closing or cancelling makes open
     * return false.
     */
    boolean retcode;

    public AssistantRenamerDialog(Shell parent, ISourceUnit srcUnit,
            Assistant.Response response) {
        super(parent, "Renaming Assistant", true, false, "assistantDlg");
        this.response = response;
    }

    @Override
    public Boolean open() {
        super.open();
        return retcode;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);

        StringBuilder sb = new StringBuilder();
        Strings.ff(sb, "; format: \"current_signature => new_name\"");
        for(Couple<String, String> c: response.deobmap) {
            if(!Strings.isBlank(c.getFirst()) && !Strings.isBlank(c.getSecond())) {
                // The header line is already in the buffer, so each kept pair starts on a new line
                // below it.
                if(sb.length() > 0) {
                    sb.append("\n");
                }
                Strings.ff(sb, "%s => %s", c.getFirst(), c.getSecond());
            }
        }
        String data = sb.toString();

        UIUtil.createLabelInGridLayout(
                parent,
                SWT.WRAP,
                "These suggestions were provided by the assistant. Edit as necessary. Press Okay to apply the new names.",
                1);

        wText = UIUtil.createTextboxInGrid(parent, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, 80, 10, true, true);
        wText.setFont(UIUtil.getCodeFont());
        wText.setText(data);
        // Return is kept from triggering dialog traversal (doit = false), so Enter inserts a
        // newline in the box instead of pressing the default button.
        wText.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                if(e.detail == SWT.TRAVERSE_RETURN) {
                    e.doit = false;
                    return;
                }
                e.doit = true;
            }
        });

        createOkayCancelButtons(parent);
    }

    @Override
    protected void onConfirm() {
        // On invalid data the method returns before super.onConfirm, so the dialog stays open for
        // correction and retcode stays false.
        if(!updateResponseData()) {
            UI.warn(getShell(), "Warning", "Illegal renaming data!");
            return;
        }
        retcode = true;
        super.onConfirm();
    }

    private boolean updateResponseData() {
        List<Couple<String, String>> deobmap2 = new ArrayList<>();

        String data = wText.getText();
        for(String line : Strings.splitLines(data)) {
            line = line.trim();
            // Lines starting with ";" or "//" are skipped as comments; this is how the generated
            // header line is ignored.
            if(line.startsWith(";") || line.startsWith("//")) {
                continue;
            }
            // Only lines with exactly one "=>" are kept; for example "La;->f()V => decrypt" gives
            // old "La;->f()V" and new "decrypt", while "a => b => c" splits into three parts and
            // is dropped.
            String[] elts = line.split("=>");
            if(elts.length != 2) {
                continue;
            }
            String oldname = elts[0].trim();
            String newname = elts[1].trim();
            if(!Strings.isBlank(oldname) && !Strings.isBlank(newname)) {
                deobmap2.add(new Couple<>(oldname, newname));
            }
        }

        // Nothing is written unless at least one pair parsed, so an emptied box leaves the
        // original map intact.
        if(deobmap2.isEmpty()) {
            return false;
        }
        response.deobmap.clear();
        response.deobmap.addAll(deobmap2);
        return true;
    }
}
