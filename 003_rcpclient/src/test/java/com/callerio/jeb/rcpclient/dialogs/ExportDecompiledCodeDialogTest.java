package com.callerio.jeb.rcpclient.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.dialogs.ExportDecompiledCodeDialog.ExportStatus;
import com.callerio.jeb.rcpclient.dialogs.ExportDecompiledCodeDialog.State;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * The export dialog as File > DEX Fast Decompilation sets it up (a full build opens it; this demo
 * build stops before).
 */
class ExportDecompiledCodeDialogTest extends ClientTestBase {
    @Test
    void setValuesShowAndTypedOnesAreReturned() {
        ExportDecompiledCodeDialog dlg = new ExportDecompiledCodeDialog(mainShell, "Fast Decompilation & Export");
        dlg.setInitialState(new ExportStatus(State.ALL, null));
        dlg.setInitialDirectory(home.getPath());
        dlg.setInitialItemTimeoutSec(60);
        dlg.setInitialTotalTimeoutSec(600);
        List<Object> shown = new ArrayList<>();
        later(() -> {
            List<Button> radios = findAll(dlg.getShell(), Button.class).stream()
                    .filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList();
            List<Text> texts = findAll(dlg.getShell(), Text.class);
            List<Spinner> spinners = findAll(dlg.getShell(), Spinner.class);
            shown.addAll(List.of(radios.get(0).getSelection(), texts.get(1).getText(),
                    spinners.get(0).getSelection(), spinners.get(1).getSelection()));
            radios.get(0).setSelection(false);
            radios.get(1).setSelection(true);
            texts.get(0).setText("com\\.a\\..*");
            texts.get(1).setText("/tmp/out");
            spinners.get(1).setSelection(0);
            dlg.getButtonByStyle(SWT.OK).notifyListeners(SWT.Selection, new Event());
        });
        ExportStatus status = dlg.open();
        assertEquals(List.of(true, home.getPath(), 60, 600), shown);
        assertEquals(State.FILTER, status.getState());
        assertEquals("com\\.a\\..*", status.getFilter());
        assertEquals("/tmp/out", dlg.getOutputDirectory());
        assertEquals(60, dlg.getItemTimeoutSec());
        assertEquals(0, dlg.getTotalTimeoutSec());
    }
}
