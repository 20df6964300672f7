/*
 * Modal dialog that shows the native item found at one address of a code unit and lets the user
 * edit its hints. The constructor resolves that item into either the instruction field or the data
 * field, and createContents builds a different attribute section for each kind, filling the
 * widgets through loadInstruction or loadData. For an instruction, the resolved dynamic target and
 * the candidate targets are read from the unit's code model and written back through its code
 * analyzer. onConfirm validates and applies every edit, then sets the flag that open returns.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.CodePointer;
import com.callerio.jeb.core.units.code.asm.analyzer.BranchTarget;
import com.callerio.jeb.core.units.code.asm.analyzer.IBranchResolution;
import com.callerio.jeb.core.units.code.asm.analyzer.IBranchTarget;
import com.callerio.jeb.core.units.code.asm.analyzer.INativeCodeAnalyzer;
import com.callerio.jeb.core.units.code.asm.items.DataHints;
import com.callerio.jeb.core.units.code.asm.items.INativeContinuousItem;
import com.callerio.jeb.core.units.code.asm.items.INativeDataItem;
import com.callerio.jeb.core.units.code.asm.items.INativeInstructionItem;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.items.InstructionHints;
import com.callerio.jeb.core.units.code.asm.memory.VirtualMemoryUtil;
import com.callerio.jeb.core.units.code.asm.type.IPrototypeItem;
import com.callerio.jeb.core.units.code.asm.type.TypeStringParseException;
import com.callerio.jeb.core.units.code.asm.type.TypeStringParser;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditNativeItemDialog extends JebDialog {
    private static final ILogger logger = GlobalLog.getLogger(EditNativeItemDialog.class);

    private long address;
    private INativeCodeUnit<?> unit;
    /**
     * Set true only as the last step of onConfirm, after all edits are applied, so it stays false
     * on cancel and on any validation failure.
     */
    private boolean confirmed;
    /**
     * createContents and onConfirm test this field before di, and the widgets that belong to the
     * other kind of item stay null.
     */
    private INativeInstructionItem ii;  // only one of these is set
    private INativeDataItem di;

    // address must point to the start of an instruction/item
    public EditNativeItemDialog(Shell parent, long address, INativeCodeUnit<?> unit) {
        super(parent, "Edit native item", true, true);
        this.scrolledContainer = true;
        this.address = address;
        this.unit = unit;
        // Runs in the constructor so that ii or di is already set when createContents decides
        // which section to build.
        loadItem();
    }

    /**
     * A null item fails both instanceof tests, so an address that holds no item, or an item of
     * some other kind, makes the constructor throw.
     */
    private void loadItem() {
        INativeContinuousItem ci = unit.getNativeItemAt(address);
        if(ci instanceof INativeInstructionItem) {
            this.ii = (INativeInstructionItem)ci;
        }
        else if(ci instanceof INativeDataItem) {
            this.di = (INativeDataItem)ci;
        }
        else {
            throw new RuntimeException();
        }
    }

    @Override
    public Boolean open() {
        // The value read after super.open() is false unless onConfirm ran to its end; the early
        // returns there leave it false.
        super.open();
        return confirmed;
    }

    private Text widgetAddress;
    private Text widgetLabel;
    private Text widgetBytes;
    private Text widgetDisas;

    private Text widgetProcmode;

    private Text widgetHintSPDelta;
    private Text widgetHintProto;

    private Text widgetDynTarget;
    private Text widgetDynBranches;
    private Button widgetReanalyze;

    private Combo widgetHintAddrCalc;
    
    @Override
    protected void createContents(Composite parent) {
        // Two columns: each row is a caption label followed by its value widget.
        UIUtil.setStandardLayout(parent, 2);

        new Label(parent, SWT.NONE).setText(S.s(52) + ": ");
        this.widgetAddress = UIUtil.createTextboxInGrid(parent, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE, 50, 1, true, false);

        new Label(parent, SWT.NONE).setText(S.s(424) + ": ");
        this.widgetLabel = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        this.widgetLabel.setLayoutData(UIUtil.createGridDataFillHorizontally());

        new Label(parent, SWT.NONE).setText("Bytes: ");
        this.widgetBytes = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        this.widgetBytes.setLayoutData(UIUtil.createGridDataFillHorizontally());

        new Label(parent, SWT.NONE).setText("Disassembly: ");
        this.widgetDisas = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        this.widgetDisas.setLayoutData(UIUtil.createGridDataFillHorizontally());

        new Label(parent, SWT.NONE).setText("Mode (bits): ");
        this.widgetProcmode = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        this.widgetProcmode.setLayoutData(UIUtil.createGridDataFillHorizontally());

        Group grp = UIUtil.createGroupGrid(parent, SWT.NONE, "Attributes", 2, 2);

        if(ii != null) {
            new Label(grp, SWT.NONE).setText("SP Delta: ");
            this.widgetHintSPDelta = new Text(grp, SWT.BORDER | SWT.SINGLE);
            this.widgetHintSPDelta.setLayoutData(UIUtil.createGridDataFillHorizontally());

            new Label(grp, SWT.NONE).setText("Prototype Hint: ");
            this.widgetHintProto = new Text(grp, SWT.BORDER | SWT.SINGLE);
            this.widgetHintProto.setLayoutData(UIUtil.createGridDataFillHorizontally());

            Group grp2 = UIUtil.createGroupGrid(parent, SWT.NONE, "Dynamic Targets", 2, 2);

            Label label = new Label(grp2, SWT.NONE);
            label.setText("Resolved: ");
            UIUtil.createHelpDecorator(label, "Single routine or address, the resolved callsite, e.g. func_abc or 0x1201000(64)");
            Composite dynComposite = UIUtil.createCompositeGrid(grp2, SWT.NONE, 1, 3, null);
            // A cancelled chooser returns null and leaves the field unchanged. A chosen routine
            // goes through setDynTargetWidget, so the widget data holds the target object and not
            // only its text.
            UIUtil.createTightPushbox(dynComposite, "Select", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    NativeRoutineChooserDialog dlg = new NativeRoutineChooserDialog(parent.getShell(), unit);
                    INativeMethodItem routine = dlg.open();
                    if(routine != null) {
                        setDynTargetWidget(new BranchTarget(routine));
                    }
                }
            });


            // Text typed by hand here is not parsed; onConfirm reads only the target stored as
            // widget data under KEY_DYNTARGET.
            this.widgetDynTarget = new Text(dynComposite, SWT.BORDER | SWT.SINGLE);
            this.widgetDynTarget.setLayoutData(UIUtil.createGridDataFillHorizontally());

            label = new Label(grp2, SWT.NONE);
            label.setText("Candidates: ");
            UIUtil.createHelpDecorator(label, "CSV of candidate routines or addresses in hex, e.g. \"0x10132, 0x101B6(32)\"");

            this.widgetDynBranches = new Text(grp2, SWT.BORDER | SWT.SINGLE);
            this.widgetDynBranches.setLayoutData(UIUtil.createGridDataFillHorizontally());
            
            // Its state is passed to every record call that onConfirm makes.
            this.widgetReanalyze = UIUtil.createCheckbox(grp2, "Reanalyze code with new targets", null);
            this.widgetReanalyze.setLayoutData(UIUtil.createGridDataSpanHorizontally(2));
            
            // Fills both the header widgets and the attribute widgets, so it must run after all of
            // them exist.
            loadInstruction(this.address);
        }
        else if(di != null) {  // data
            new Label(grp, SWT.NONE).setText("Address Calculation Hint: ");
            this.widgetHintAddrCalc = new Combo(grp, SWT.READ_ONLY);
            this.widgetHintAddrCalc.add("None");
            this.widgetHintAddrCalc.add("Absolute Address");
            this.widgetHintAddrCalc.add("Relative (RVA)");
            // The combo index mirrors the stored hint: values 1 and 2 select the matching entry,
            // while any other value or missing hints select None.
            int index = 0;
            DataHints hints=di.getHints(false);
            if(hints != null) {
                if(hints.getAddressCalculationHint()==1) {
                    index = 1;
                }
                else if(hints.getAddressCalculationHint()==2) {
                    index = 2;
                }
            }
            this.widgetHintAddrCalc.select(index);

            // Only the header widgets are filled here; the combo was already set from the hints
            // above.
            loadData(this.address);
        }
        
        createOkayCancelButtons(parent);
    }

    /**
     * The hint and target widgets are cleared first, so a missing hint or an empty resolution
     * leaves them blank; stored values then overwrite them.
     */
    private void loadInstruction(long address) {
        this.widgetAddress.setText(Strings.safe(ii.getAddress()));
        this.widgetLabel.setText(Strings.safe(ii.getLabel()));
        this.widgetBytes.setText(Formatter.formatBinaryLine(ii.getInstruction().getCode()).toString());
        this.widgetDisas.setText(ii.getInstruction().format(ii.getMemoryAddress()));
        // The processor mode is shown as its plain number.
        this.widgetProcmode.setText("" + ii.getInstruction().getProcessorMode());

        this.widgetHintSPDelta.setText("");
        this.widgetHintProto.setText("");
        setDynTargetWidget(null);
        setDynBranchesWidget(null);

        InstructionHints hints = ii.getHints(false);
        if(hints != null) {
            this.widgetHintSPDelta.setText(Strings.safe(hints.getStackPointerDelta()));
            this.widgetHintProto.setText(Strings.safe(hints.getCallsitePrototype()));
        }

        // An empty resolution gives a null target and an empty candidate list, which leaves both
        // fields blank.
        IBranchTarget target = getCurrentlyStoredResolvedTarget();
        if(target != null) {
            setDynTargetWidget(target);
        }
        List<IBranchTarget> targets = getCurrentlyStoredCandidateTargets();
        if(targets != null) {
            setDynBranchesWidget(targets);
        }
    }

    private void loadData(long address) {
        this.widgetAddress.setText(Strings.safe(di.getAddress()));
        this.widgetLabel.setText(Strings.safe(di.getLabel()));

        // The buffer is sized from the item's memory size, cast to int.
        byte[] buffer = new byte[(int)di.getMemorySize()];
        // readBytesSafe returns the number of bytes it read. A short read, e.g. 2 of 4, shows
        // "Error! got 2 bytes, expected 4 bytes" in place of the bytes.
        int readsize = VirtualMemoryUtil.readBytesSafe(unit.getMemory(), di.getMemoryAddress(), buffer.length, buffer, 0, true);
        if(readsize != buffer.length) {
            this.widgetBytes.setText(Strings.ff("Error! got %d bytes, expected %d bytes", readsize, buffer.length));
        }
        else {
            this.widgetBytes.setText(Formatter.formatBinaryLine(buffer).toString());
        }
    }

    /**
     * Each call queries the code model afresh at the dialog's address; an empty resolution yields
     * null.
     */
    private IBranchTarget getCurrentlyStoredResolvedTarget() {
        IBranchResolution resolution = unit.getCodeModel().getDynamicBranchResolution(address);
        return resolution.isEmpty() ? null : resolution.getResolvedTarget();
    }

    /**
     * Key under which both set methods attach their current value to a widget; onConfirm reads the
     * resolved target back with it.
     */
    private static final String KEY_DYNTARGET = "dynTargetItem";
    private void setDynTargetWidget(IBranchTarget target) {
        if(target == null) {
            this.widgetDynTarget.setText("");
        }
        else {
            this.widgetDynTarget.setText(target.toString());
        }
        // The object itself is stored, null included, so onConfirm records exactly what was loaded
        // or chosen.
        this.widgetDynTarget.setData(KEY_DYNTARGET, target);
    }

    /**
     * Returns an empty list rather than null when nothing is stored.
     */
    private List<IBranchTarget> getCurrentlyStoredCandidateTargets() {
        IBranchResolution resolution = unit.getCodeModel().getDynamicBranchResolution(address);
        return resolution.isEmpty() ? Collections.emptyList() : resolution.getCandidates();
    }

    private void setDynBranchesWidget(List<IBranchTarget> targets) {
        if(targets == null || targets.isEmpty()) {
            this.widgetDynBranches.setText("");
        }
        else {
            // Joins the targets' toString forms with ", ", the same separator that
            // getDynBranchesFromWidget splits on.
            String str = Strings.join(", ", targets);
            this.widgetDynBranches.setText(str);
        }
        this.widgetDynBranches.setData(KEY_DYNTARGET, targets);
    }

    /**
     * Parses the candidates text rather than the widget data, so hand edits take effect. Each
     * comma-separated, trimmed entry is tried first as a routine name, then as a code pointer;
     * e.g. "0x10132, 0x101B6(32)" yields two entries. Entries matching neither are logged and
     * dropped, so the result can be shorter than the number of entries, or empty.
     */
    private List<IBranchTarget> getDynBranchesFromWidget() {
        List<IBranchTarget> result = new ArrayList<>();
        for(String elt: this.widgetDynBranches.getText().split(",")) {
            elt = elt.trim();

            // test it as a routine name
            INativeMethodItem routine = unit.getRoutineByName(elt);
            if(routine != null) {
                result.add(new BranchTarget(routine));
            }
            else {
                // test it as an address
                try {
                    CodePointer ep = CodePointer.createFrom(elt);
                    result.add(new BranchTarget(ep));
                }
                catch(Exception e) {
                    logger.warn("Illegal target: '%s'", elt);  // bad address
                }
            }
        }
        return result;
    }

    @Override
    protected void onConfirm() {
        // Instruction edits are applied in this order: SP delta, prototype, resolved target,
        // candidates, then a single analysis pass.
        if(ii != null) {
            String text = this.widgetHintSPDelta.getText().trim();
            // An empty field clears a stored delta, but only when getHints(false) shows that hints
            // already exist.
            if(text.isEmpty()) {
                if(ii.getHints(false) != null) {
                    ii.getHints(true).setStackPointerDelta(null);  // delete
                }
            }
            else {
                try {
                    int spdelta = Integer.parseInt(text);
                    ii.getHints(true).setStackPointerDelta(spdelta);  // add/update
                }
                catch(NumberFormatException e) {
                    UI.error("Cannot parse integer value for SP delta");
                    // Returning here skips super.onConfirm and leaves confirmed false.
                    return;
                }
            }

            text = this.widgetHintProto.getText().trim();
            if(text.isEmpty()) {
                if(ii.getHints(false) != null) {
                    ii.getHints(true).setCallsitePrototype(null);
                }
            }
            else {
                try {
                    // The signature is parsed against the unit's type manager; a parse failure
                    // aborts the whole confirm.
                    IPrototypeItem proto = new TypeStringParser(unit.getTypeManager()).parseSignature(text, true);
                    ii.getHints(true).setCallsitePrototype(proto);
                }
                catch(TypeStringParseException e) {
                    UI.error("Cannot parse signature. The expected format is:\n\nreturnType [callingConvention] f([param1Type[, param2Type[, ...]]])");
                    return;
                }
            }

            // The flag is forwarded to each record call. The analyze step at the end runs whenever
            // the analyzer reports pending work, whatever the flag.
            boolean reanalyze = this.widgetReanalyze.getSelection();
            INativeCodeAnalyzer<?> analyzer = unit.getCodeAnalyzer();
            
            IBranchTarget resolvedTarget = (IBranchTarget)this.widgetDynTarget.getData(KEY_DYNTARGET);
            if(resolvedTarget == null) {
                // remove existing
                IBranchTarget current = getCurrentlyStoredResolvedTarget();
                if(current != null) {
                    // Unrecords only when a target is stored, so clearing a field that was already
                    // empty makes no call.
                    unit.getCodeAnalyzer().unrecordDynamicBranchTarget(address, true, null);
                }
            }
            else {
                unit.getCodeAnalyzer().recordDynamicBranchTarget(address, true, resolvedTarget, reanalyze);
            }

            // An empty parsed list removes the stored candidates only if some exist; otherwise
            // each parsed target is recorded in turn.
            List<IBranchTarget> targets = getDynBranchesFromWidget();
            if(targets == null || targets.isEmpty()) {
                // are there targets stored?
                if(!getCurrentlyStoredCandidateTargets().isEmpty()) {
                    unit.getCodeAnalyzer().unrecordDynamicBranchTarget(address, false, null);
                }
            }
            else {
                for(IBranchTarget target: targets) {
                    unit.getCodeAnalyzer().recordDynamicBranchTarget(address, false, target, reanalyze);
                }
            }

            if(analyzer.needsAnalysis()) {
                analyzer.analyze();
            }
        }
        else if(di != null) {
            // Selection index 1 or 2 maps to the same hint value; anything else, including -1 when
            // nothing is selected, maps to 0.
            int index = this.widgetHintAddrCalc.getSelectionIndex();
            int hint = 0;
            if(index == 1) {
                hint = 1;
            }
            else if(index == 2) {
                hint = 2;
            }
            di.getHints(true).setAddressCalculationHint(hint);
        }

        confirmed = true;
        super.onConfirm();
    }
}
