/*
 * Shows a routine's current signature and lets the user edit its prototype: a calling convention,
 * one parameter declaration per line, one return type per line, and a checkbox per prototype
 * attribute. The boxes start from the routine's existing prototype, and every edit calls
 * verifySig(), which only checks the syntax of each non-empty line and shows the result in the
 * "Parsing results" box. applySig() runs the same checks, then parses each line against the unit's
 * type manager. It builds a prototype from the chosen convention, types and ticked attributes and
 * writes it, with the parameter names, back to the routine.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.type.ICallingConvention;
import com.callerio.jeb.core.units.code.asm.type.INativeType;
import com.callerio.jeb.core.units.code.asm.type.IPrototypeItem;
import com.callerio.jeb.core.units.code.asm.type.PrototypeAttribute;
import com.callerio.jeb.core.units.code.asm.type.TypeStringParseException;
import com.callerio.jeb.core.units.code.asm.type.TypeStringParser;
import com.callerio.jeb.rcpclient.dialogs.nativecode.CallingConventionManagerDialog;
import com.callerio.jeb.rcpclient.dialogs.nativecode.NativeTypeChooserDialog;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Displays and parse type declarations/signatures for methods.
 */
public class RoutineSignatureEditorView extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(RoutineSignatureEditorView.class);

    // inputs
    private INativeCodeUnit<?> unit;
    /**
     * The routine whose prototype and parameter names applySig replaces.
     */
    private INativeMethodItem routine;

    // widgets
    private Text widgetSig;
    private Text widgetCC;
    private StyledText widgetIn;
    private StyledText widgetOut;
    private Text widgetError;
    /**
     * One checkbox per PrototypeAttribute value; generateFromRoutine ticks them and the apply path
     * reads them.
     */
    private Map<PrototypeAttribute, Button> wAttrMap = new HashMap<>();

    // products
    ICallingConvention selectedCC;
    /**
     * These results are reset at the start of every verifySig call and filled only on the apply
     * path, so after a failed apply they may hold a partial result.
     */
    IPrototypeItem generatedProto;
    List<INativeType> returnTypes;
    List<INativeType> paramTypes;
    List<PrototypeAttribute> attributes;
    List<String> paramNames;
    String methodName;

    public RoutineSignatureEditorView(Composite parent, int style, INativeCodeUnit<?> unit, INativeMethodItem routine) {
        super(parent, style);
        this.setLayout(new GridLayout(1, false));

        // Both inputs are required, since the widgets below read from the routine and the type
        // dialogs use the unit.
        if(unit == null || routine == null)
            throw new NullPointerException();
        this.unit = unit;
        this.routine = routine;

        Composite c = UIUtil.createCompositeGrid(this, 0, 1, 2, 0);
        UIUtil.createLabelInGridLayout(c, 0, "Current: ", 1);
        this.widgetSig = new Text(c, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        widgetSig.setFont(UIUtil.getCodeFont());
        GridData griddata = new GridData();
        griddata.horizontalSpan = 1;
        griddata.grabExcessHorizontalSpace = true;
        griddata.horizontalAlignment = GridData.FILL;
        widgetSig.setLayoutData(griddata);
        // Set once here; nothing else in this class rewrites this box.
        widgetSig.setText(routine.getSignature());

        c = UIUtil.createCompositeGrid(this, 0, 1, 3, 0);
        UIUtil.createLabelInGridLayout(c, 0, "Calling Convention: ", 1);
        this.widgetCC = new Text(c, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
        widgetCC.setFont(UIUtil.getCodeFont());
        griddata = new GridData();
        griddata.grabExcessHorizontalSpace = true;
        griddata.horizontalAlignment = GridData.FILL;
        widgetCC.setLayoutData(griddata);

        UIUtil.createPushbox(c, "Select or Create...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The dialog opens on the routine's current convention, or on none when the
                // routine has no prototype.
                ICallingConvention cc = routine.getPrototype() != null ? routine.getPrototype().getCallingConvention() : null;
                CallingConventionManagerDialog dlg = new CallingConventionManagerDialog(getShell(), null, unit, cc);
                cc = dlg.open();
                // A cancelled dialog returns null and leaves selectedCC and its text box
                // unchanged.
                if(cc != null) {
                    selectedCC = cc;
                    widgetCC.setText(selectedCC.getName());
                    verifySig();
                }
            }
        });

        Group grp = UIUtil.createGroupGrid(this, 0, "Input", 1, 1);
        UIUtil.createLabelInGridLayout(grp, 0, "Method parameters, one per line:", 1);

        this.widgetIn = new StyledText(grp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
        widgetIn.setFont(UIUtil.getCodeFont());
        widgetIn.setAlwaysShowScrollBars(false);
        griddata = UIUtil.createGridDataForText(widgetIn, 50, 8, false);
        griddata.horizontalSpan = 1;
        griddata.grabExcessHorizontalSpace = true;
        griddata.horizontalAlignment = GridData.FILL;
        griddata.grabExcessVerticalSpace = true;
        griddata.verticalAlignment = GridData.FILL;
        widgetIn.setLayoutData(griddata);
        UIUtil.disableTabOutput(widgetIn);
        // Every text change triggers a syntax-only check, so the results box follows the input as
        // it is typed.
        widgetIn.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                verifySig();
            }
        });
        UIUtil.createPushbox(grp, "Select or import a parameter type...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                NativeTypeChooserDialog dlg = new NativeTypeChooserDialog(getShell(), unit);
                INativeType t = dlg.open();
                if(t != null) {
                    // The chosen type's signature is inserted at the caret with a trailing space,
                    // ready for the parameter name to be typed after it.
                    UIUtil.textinsert(widgetIn, t.getSignature() + " ");
                    widgetIn.setFocus();
                    verifySig();
                }
            }
        });

        grp = UIUtil.createGroupGrid(this, 0, "Output", 1, 1);
        UIUtil.createLabelInGridLayout(grp, 0, "Method returns, one return value per line:", 1);

        this.widgetOut = new StyledText(grp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
        widgetOut.setFont(UIUtil.getCodeFont());
        widgetOut.setAlwaysShowScrollBars(false);
        widgetOut.setText(unit.getNotes());
        griddata = UIUtil.createGridDataForText(widgetOut, 50, 1, false);
        griddata.horizontalSpan = 1;
        griddata.grabExcessHorizontalSpace = true;
        griddata.horizontalAlignment = GridData.FILL;
        widgetOut.setLayoutData(griddata);
        UIUtil.disableTabOutput(widgetOut);
        widgetOut.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                verifySig();
            }
        });
        UIUtil.createPushbox(grp, "Select or import a return Type...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                NativeTypeChooserDialog dlg = new NativeTypeChooserDialog(getShell(), unit);
                INativeType t = dlg.open();
                if(t != null) {
                    UIUtil.textinsert(widgetOut, t.getSignature() + " ");
                    widgetOut.setFocus();
                    verifySig();
                }
            }
        });

        grp = UIUtil.createGroupGrid(this, 0, "Attributes", 1, 3);
        SelectionListener attrListener = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                verifySig();
            }
        };
        // The "attr" data tag stores the attribute on each button, while the lookups in this class
        // go through wAttrMap.
        for(PrototypeAttribute attr: PrototypeAttribute.values()) {
            Button btn = UIUtil.createCheckbox(grp, attr.toString(), attrListener);
            btn.setData("attr", attr);
            wAttrMap.put(attr, btn);
        }

        UIUtil.createLabelInGridLayout(this, 0, "Parsing results:", 1);
        this.widgetError = new Text(this, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.READ_ONLY);
        widgetError.setFont(UIUtil.getCodeFont());
        griddata = UIUtil.createGridDataForText(widgetError, 50, 2, false);
        griddata.horizontalSpan = 1;
        griddata.grabExcessHorizontalSpace = true;
        griddata.horizontalAlignment = GridData.FILL;
        widgetError.setLayoutData(griddata);

        // Runs last because it writes to widgetCC, the input and output boxes, widgetError and the
        // checkboxes, which must all exist by now.
        generateFromRoutine();
        widgetIn.setFocus();
    }

    /**
     * Checks the syntax only; the routine is not modified.
     */
    public boolean verifySig() {
        return verifySig(false);
    }

    /**
     * Returns false, with the message shown in the results box, if any line fails to parse or the
     * prototype cannot be built.
     */
    public boolean applySig() {
        return verifySig(true);
    }

    /**
     * With no prototype on the routine, the three text boxes are left empty, and selectedCC and
     * the checkboxes keep their values.
     */
    public void generateFromRoutine() {
        this.widgetIn.setText("");
        this.widgetOut.setText("");
        this.widgetError.setText("");

        IPrototypeItem proto = routine.getPrototype();
        if(proto != null) {
            selectedCC = proto.getCallingConvention();
            widgetCC.setText(proto.getCallingConvention().getName());
            // Only ticks the boxes of the prototype's attributes; it does not clear any other box.
            for(PrototypeAttribute attr: proto.getPrototypeAttributes()) {
                wAttrMap.get(attr).setSelection(true);
            }

            StringBuilder sb = new StringBuilder();
            int i = 0;
            // Each line holds the type's signature and, when the routine has a name at that
            // parameter index, a space and that name, so that re-parsing it yields the same
            // declaration.
            for(INativeType t: proto.getParameterTypes()) {
                sb.append(t.getSignature(true));
                String name = routine.getParameterName(i);
                if(name != null)
                    sb.append(' ').append(name);
                sb.append('\n');
                ++i;
            }
            widgetIn.setText(sb.toString());

            sb = new StringBuilder();
            for(INativeType t: proto.getReturnTypes()) {
                sb.append(t.getSignature(true));
                sb.append('\n');
            }
            widgetOut.setText(sb.toString());
        }
    }

    /**
     * Any exception in the try block, including a syntax error from preparseBlock, is caught and
     * its message is shown after "Verifying: "; "OK" appears only when every step succeeds.
     */
    private boolean verifySig(boolean generate) {
        widgetError.setText("");
        generatedProto = null;
        methodName = null;
        returnTypes = new ArrayList<>();
        paramTypes = new ArrayList<>();
        attributes = new ArrayList<>();
        paramNames = new ArrayList<>();

        try {
            // Both blocks are syntax-checked before anything is parsed or written, so an error in
            // either block stops the routine from being changed.
            List<String> in = preparseBlock(widgetIn.getText(), true);
            List<String> out = preparseBlock(widgetOut.getText(), false);
            if(generate) {
                TypeStringParser parser = new TypeStringParser(unit.getTypeManager());

                // parse in
                int i = 0;
                for(String str: in) {
                    // i counts only the non-empty lines kept by preparseBlock, so it matches the
                    // parameter position.
                    TypeStringParser.Decl r = parser.parseDeclaration(str, true);
                    paramTypes.add(r.getType());
                    // A declaration without a real name gets a positional one; the third parameter
                    // becomes "param2".
                    paramNames.add(r.isGenericName() ? "param" + i : r.getName());
                    ++i;
                }

                // parse out
                for(String str: out) {
                    INativeType t = parser.parseType(str);
                    returnTypes.add(t);
                }

                // Attributes are collected in the iteration order of the HashMap, not in the order
                // in which the enum declares them.
                for(PrototypeAttribute attr: wAttrMap.keySet())
                    if(wAttrMap.get(attr).getSelection())
                        attributes.add(attr);

                // signature ready
                generatedProto = unit.getTypeManager().createPrototypeEx(selectedCC, returnTypes, paramTypes, attributes);
                // The prototype is set before the names, and only after createPrototypeEx
                // succeeds; a failure in parsing or in building leaves the routine unchanged.
                routine.setPrototype(generatedProto);
                routine.setParameterNames(paramNames);
            }
            widgetError.setText("OK");
            return true;
        }
        catch(Exception e) {
            widgetError.setText("Verifying: " + e.getMessage());
            return false;
        }
    }

    /**
     * Trims each line and skips blank ones. Each remaining line is checked as a declaration when
     * decllist is true, or otherwise as a type. A TypeStringParseException becomes an
     * IllegalArgumentException prefixed "Parsing error: ", so the user sees "Verifying: Parsing
     * error: …".
     */
    private List<String> preparseBlock(String data, boolean decllist) {
        List<String> r = new ArrayList<>();
        for(String line: Strings.splitLines(data)) {
            String str = line.trim();
            if(str.isEmpty())
                continue;
            try {
                if(decllist)
                    TypeStringParser.verifyDeclaration(str, true);
                else
                    TypeStringParser.verifyType(str, true);
            }
            catch(TypeStringParseException e) {
                throw new IllegalArgumentException("Parsing error: " + e.getMessage());
            }
            r.add(str);
        }
        return r;
    }
}
