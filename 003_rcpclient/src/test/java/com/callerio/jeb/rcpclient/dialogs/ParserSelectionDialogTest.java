/*
 * Opens a jar and gives the dialog the input of the jar's artifact, the parent of the opened unit,
 * together with the opened project. drive finds the widgets by position, runs the steps and clicks
 * a button. choose and type fire the events a user's selection or leaving a field would fire, and
 * log to seen what the dialog shows next, so each test ends in a single list comparison.
 */
package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callerio.jeb.core.IArtifact;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The parser selection over the input of a .jar opened in the client, with the project's parsers.
 */
class ParserSelectionDialogTest extends ClientTestBase {
    /**
     * The input's size in bytes, from which the expected range texts are computed.
     */
    private long size;
    private ParserSelectionDialog dlg;
    private Combo parsers;
    private Text offset;
    private Text length;
    private Text end;
    private Label hint;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one.
     */
    private final List<Object> seen = new ArrayList<>();

    @BeforeEach
    void openJar() throws Exception {
        IArtifact artifact = (IArtifact)open(jar("parsersel", new String[][]{{"P", "public class P {}"}})).getParent();
        IInput input = artifact.getInput();
        size = input.getCurrentSize();
        dlg = new ParserSelectionDialog(mainShell, input, RcpClientContext.getInstance().getOpenedProject());
    }

    /** Runs the steps once the dialog shows, then presses the button. */
    private void drive(Runnable steps, int button) {
        later(() -> {
            parsers = find(dlg.getShell(), Combo.class);
            List<Text> texts = findAll(dlg.getShell(), Text.class);
            // The first Text is not a range field; it shows the chosen parser's description, which
            // the first test reads.
            offset = texts.get(1);
            length = texts.get(2);
            end = texts.get(3);
            List<Label> labels = findAll(dlg.getShell(), Label.class);
            // The last Label holds the identification hint.
            hint = labels.get(labels.size() - 1);
            steps.run();
            // The button is fired through its listeners, so its handler runs as a click's would.
            dlg.getButtonByStyle(button).notifyListeners(SWT.Selection, new Event());
        });
    }

    private void choose(int index) {
        parsers.select(index);
        // SWT does not send Selection for a programmatic select, so the event is sent by hand for
        // the dialog to identify the parser.
        parsers.notifyListeners(SWT.Selection, new Event());
        seen.add(hint.getText());
    }

    /** Types in the field and leaves it; records the range shown. */
    private void type(Text field, long value) {
        field.setText(Long.toString(value));
        // The range is recomputed when the field loses focus, so FocusOut is what makes the other
        // two fields change.
        field.notifyListeners(SWT.FocusOut, new Event());
        seen.addAll(List.of(offset.getText(), length.getText(), end.getText()));
    }

    @Test
    void chosenParserAndRangeAreGivenBack() {
        drive(() -> {
            seen.addAll(List.of(parsers.getItems()));
            seen.add(dlg.getButtonByStyle(SWT.OK).getEnabled());
            // Index 2 is zip, following the getItems order recorded above.
            choose(2);
            seen.add(findAll(dlg.getShell(), Text.class).get(0).getText());
            seen.add(dlg.getButtonByStyle(SWT.OK).getEnabled());
            // With offset 4 the dialog shows length size - 4 and end size, then identifies zip
            // again on that range; the expected hint shows the identification failing.
            type(offset, 4);
            seen.add(hint.getText());
            choose(1);
        }, SWT.OK);
        ParserSelectionInformation info = dlg.open();
        assertEquals(List.of("jbc", "unknown", "zip", false,
                "Identification passed! This parser can be used safely.", "Zip archives (v?)", true,
                "4", "" + (size - 4), "" + size,
                "Identification failed... It is not recommended to use this parser.",
                "This parser accepts any input."), seen);
        // The result carries the last chosen parser, "unknown", with offset 4 and length size - 4.
        assertEquals(new ParserSelectionInformation(null, null, "unknown", 4, size - 4), info);
    }

    @Test
    void rangePastTheEndOfTheInputIsEmptiedAtTheEnd() {
        drive(() -> {
            // With a 100-byte input, offset 110 shows 100, 0, 100; offset 2 then shows 2, 0, 2;
            // length 100 puts the end at 102, so the range becomes 100, 0, 100 again: a range past
            // the end turns into the empty range at the end.
            type(offset, size + 10);
            type(offset, 2);
            type(length, size);
        }, SWT.CANCEL);
        // Cancel gives null however the range was left.
        assertNull(dlg.open());
        String s = "" + size;
        assertEquals(List.of(s, "0", s, "2", "0", "2", s, "0", s), seen);
    }
}
