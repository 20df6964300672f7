/*
 * Lets the user pick a processor type from a read-only combo and shows that processor's register
 * bank as text in a read-only box below it. The combo is filled from the processor types of each
 * native disassembler plugin in the engines context, or from the register bank service's supported
 * processors when no context is given. A user selection and the public setSelectedProc both end in
 * renderText, which asks the register bank service for the bank; the public setter also moves the
 * combo to the matching entry.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.code.asm.INativeDisassemblerPlugin;
import com.callerio.jeb.core.units.code.asm.processor.IRegisterBank;
import com.callerio.jeb.core.units.code.asm.processor.RegisterBankService;
import com.callerio.jeb.core.units.codeobject.ProcessorType;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A composite used to display details about a specific processor type
 * (e.g. register bank).
 */
public class ProcessorManagerView extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(ProcessorManagerView.class);

    /**
     * May be null; refreshProcList then falls back to the register bank service for the list of
     * processors.
     */
    private IEnginesContext engctx;
    private Combo comboSelectedProc;
    private Text widgetText;

    public ProcessorManagerView(Composite parent, int style, IEnginesContext engctx) {
        super(parent, style);
        this.setLayout(new GridLayout(1, false));

        this.engctx = engctx;

        Composite c = UIUtil.createCompositeGrid(this, 0, 1, 2, 0);
        UIUtil.createLabelInGridLayout(c, 0, "Processor: ", 1);
        this.comboSelectedProc = new Combo(c, SWT.READ_ONLY | SWT.BORDER);
        // The list is filled before the combo and its container are packed, so their size fits the
        // processor names.
        this.refreshProcList();
        comboSelectedProc.pack();
        c.pack();

        this.comboSelectedProc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int index = comboSelectedProc.getSelectionIndex();
                // The selection index is -1 when no entry is selected, in which case nothing is
                // rendered.
                if(index >= 0) {
                    String procname = comboSelectedProc.getItem(index);
                    // Items were added with toString(), so the displayed name is converted back
                    // through ProcessorType.valueOf.
                    ProcessorType proc = ProcessorType.valueOf(procname);
                    onProcSelectionChange(proc);
                }
            }
        });

        this.widgetText = UIUtil.createTextboxInGrid(this,
                SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.READ_ONLY, null, null, true, true);
        widgetText.setFont(UIUtil.getCodeFont());
    }

    private void refreshProcList() {
        // Clears the old entries so that refilling never appends to a previous list.
        comboSelectedProc.removeAll();

        if(engctx != null) {
            // Types are added in plugin order with no duplicate check, so a type reported by two
            // plugins appears twice.
            for(INativeDisassemblerPlugin<?> plugin: engctx.getNativeDisassemblerPlugins()) {
                List<ProcessorType> proctypes = plugin.getProcessorTypes();
                for(ProcessorType proctype: proctypes)
                    comboSelectedProc.add(proctype.toString());
            }
        }
        else {
            for(ProcessorType proctype: RegisterBankService.getInstance().getSupportedProcessors())
                comboSelectedProc.add(proctype.toString());
        }
    }

    /**
     * The combo already shows the user's choice, so only the text is refreshed and the entry is
     * not selected again.
     */
    private void onProcSelectionChange(ProcessorType proc) {
        if(proc == null)
            return;
        this.setSelectedProc(proc, false, true);
    }

    /**
     * Returns null when nothing is selected.
     */
    public ProcessorType getSelectedProc() {
        int index = comboSelectedProc.getSelectionIndex();
        if(index < 0)
            return null;
        String name = comboSelectedProc.getItems()[index];
        return ProcessorType.valueOf(name);
    }

    /**
     * For callers outside the combo: it both selects the matching entry and refreshes the text.
     */
    public void setSelectedProc(ProcessorType proc) {
        setSelectedProc(proc, true, true);
    }

    private void setSelectedProc(ProcessorType proctype, boolean selectEntry, boolean refreshText) {
        // Selects the first item whose name equals the type's toString(); if no item matches, the
        // combo keeps its current selection while the text is still refreshed.
        if(selectEntry && proctype != null) {
            int i = 0;
            for(String itemName: comboSelectedProc.getItems()) {
                if(itemName.equals(proctype.toString())) {
                    comboSelectedProc.select(i);
                    break;
                }
                ++i;
            }
        }
        if(refreshText)
            renderText(proctype);
    }

    private void renderText(ProcessorType proctype) {
        String text;
        IRegisterBank regbank = RegisterBankService.getInstance().get(proctype);
        // A processor with no registered bank gets a fixed message instead of an empty box.
        if(regbank != null)
            text = regbank.format(1);
        else
            text = "No register bank or register bank is undefined";
        widgetText.setText(text);
    }
}
