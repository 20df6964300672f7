/*
 * Lists a native unit's calling conventions in a read-only combo on a toolbar and shows the
 * selected one as text, in human-readable or internal parsable form depending on a checkbox. Each
 * combo item's index maps to its convention object through widget data stored under "index:" plus
 * the index. "Copy and Customize..." opens the editor dialog with the current selection as
 * template, registers any convention it returns with the manager, then rebuilds the combo and
 * selects the new entry.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.type.ICallingConvention;
import com.callerio.jeb.core.units.code.asm.type.ICallingConventionManager;
import com.callerio.jeb.core.units.code.asm.type.ITypeManager;
import com.callerio.jeb.rcpclient.dialogs.nativecode.CallingConventionEditorDialog;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A simple viewer of CC.
 */
public class CallingConventionManagerView extends Composite {

    private static final ILogger logger = GlobalLog.getLogger(CallingConventionManagerView.class);

    private INativeCodeUnit<?> unit;
    private ITypeManager typeman;
    private ICallingConventionManager ccman;

    /**
     * Item i shows the convention's name, while the convention itself is stored as combo data
     * under the key "index:i".
     */
    private Combo comboSelectedCC;
    private Text widgetText;
    private Button btnRenderInternal;
    /**
     * Mirrors the checkbox and chooses format 2 when true and format 1 when false in renderCCText.
     */
    private boolean renderInternal;

    public CallingConventionManagerView(Composite parent, int style, IEnginesContext engctx, INativeCodeUnit<?> unit) {
        super(parent, style);
        this.setLayout(new GridLayout(1, false));

        // Checked before the type manager is reached through unit.
        if(unit == null) {
            throw new NullPointerException();
        }
        this.unit = unit;
        this.typeman = unit.getTypeManager();
        this.ccman = typeman.getCallingConventionManager();

        // Each control sits in a SEPARATOR tool item whose width is copied from the control's
        // packed size.
        ToolBar bar = new ToolBar(this, SWT.WRAP | SWT.HORIZONTAL);
        bar.setLayoutData(UIUtil.createGridDataSpanHorizontally(1, true, false));
        ToolItem item = new ToolItem(bar, SWT.NONE);
        item.setText("Convention: ");

        item = new ToolItem(bar, SWT.SEPARATOR);
        comboSelectedCC = new Combo(bar, SWT.READ_ONLY);
        // The list is filled before pack, so the combo's packed width can account for its names.
        refreshCCList();
        comboSelectedCC.pack();
        item.setWidth(comboSelectedCC.getSize().x);
        item.setControl(comboSelectedCC);
        comboSelectedCC.forceFocus();

        item = new ToolItem(bar, SWT.SEPARATOR);
        btnRenderInternal = new Button(bar, SWT.CHECK);
        btnRenderInternal.setText("Internal   ");
        btnRenderInternal.setToolTipText("Format calling convention definitions using the internal parsable representation");
        btnRenderInternal.pack();
        item.setWidth(btnRenderInternal.getSize().x);
        item.setControl(btnRenderInternal);
        // Only the rendering format changes, and the current selection is redrawn in the new form.
        btnRenderInternal.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                renderInternal = btnRenderInternal.getSelection();
                renderCCText(getSelectedCC());
            }
        });

        item = new ToolItem(bar, SWT.SEPARATOR);
        Button btnCreate = UIUtil.createPushbox(bar, "Copy and Customize...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // With nothing selected the template is null and the editor opens with an empty
                // definition.
                ICallingConvention ccTmpl = getSelectedCC();
                CallingConventionEditorDialog editor = new CallingConventionEditorDialog(getShell(), engctx, unit,
                        ccTmpl);
                // A null result adds nothing and leaves the list and the selection as they were.
                ICallingConvention cc = editor.open();
                if(cc != null) {
                    ccman.addConvention(cc);
                    refreshCCList();
                    // Selection matches by reference, so the new entry is selected only if the
                    // manager lists the same instance that was added.
                    setSelectedCC(cc);
                }
            }
        });
        btnCreate.pack();
        item.setWidth(btnCreate.getSize().x);
        item.setControl(btnCreate);

        bar.pack();

        comboSelectedCC.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int index = comboSelectedCC.getSelectionIndex();
                if(index >= 0) {
                    // The data key uses the same index scheme that refreshCCList writes.
                    ICallingConvention cc = (ICallingConvention) comboSelectedCC.getData("index:" + index);
                    onCCSelectionChange(cc);
                }
            }
        });

        widgetText = UIUtil.createTextboxInGrid(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL,
                null, null, true, true);
        widgetText.setFont(UIUtil.getCodeFont());
    }


    public INativeCodeUnit<?> getInputUnit() {
        return unit;
    }

    /**
     * removeAll also drops the current selection, so callers that add a convention reselect
     * afterwards; data keys are rewritten from index 0 for every listed convention.
     */
    private void refreshCCList() {
        comboSelectedCC.removeAll();
        int i = 0;
        for(ICallingConvention cc: ccman.getConventions()) {
            comboSelectedCC.add(cc.getName());
            comboSelectedCC.setData("index:" + i, cc);
            ++i;
        }
    }

    private void onCCSelectionChange(ICallingConvention cc) {
        if(cc == null)
            return;
        setSelectedCC(cc, true);
    }

    /**
     * Returns null while the combo has no selection.
     */
    public ICallingConvention getSelectedCC() {
        int index = comboSelectedCC.getSelectionIndex();
        if(index < 0) {
            return null;
        }
        return getCC(index);
    }

    private ICallingConvention getCC(int index) {
        return (ICallingConvention) comboSelectedCC.getData("index:" + index);
    }


    public void setSelectedCC(ICallingConvention cc) {
        setSelectedCC(cc, true);
    }

    /**
     * Every item holding the same instance is selected in turn, so with duplicates the last one
     * wins; the text is re-rendered even when no item matches.
     */
    private void setSelectedCC(ICallingConvention cc, boolean refresh) {
        if(cc != null) {
            for(int i = 0; i < comboSelectedCC.getItemCount(); ++i) {
                ICallingConvention cc0 = getCC(i);
                if(cc0 == cc) {
                    comboSelectedCC.select(i);
                }
            }
        }
        if(refresh) {
            renderCCText(cc);
        }
    }

    private void renderCCText(ICallingConvention cc) {
        // 2: internal parsable format, 1: human-readable format
        String text = cc == null ? "" : cc.format(renderInternal ? 2 : 1);
        widgetText.setText(text);
    }

}
