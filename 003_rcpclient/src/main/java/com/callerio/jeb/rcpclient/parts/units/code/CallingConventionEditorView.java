/*
 * Lets the user write a calling convention as YAML text in a multi-line box, reparsing it on every
 * edit and showing either "OK" or the parse error in a read-only box below. When a template
 * convention is given, its internal-format text is reparsed into a builder, renamed to a
 * placeholder, stripped of alternate names, given "forked from" notes, and loaded into the box
 * with the placeholder selected. Callers read the result through build or isValid, which return
 * nothing unless the full text both parses and builds.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.asm.type.CallingConventionBuilder;
import com.callerio.jeb.core.units.code.asm.type.CallingConventionUtil;
import com.callerio.jeb.core.units.code.asm.type.ICallingConvention;
import com.callerio.jeb.core.units.code.asm.type.ICallingConventionManager;
import com.callerio.jeb.rcpclient.dialogs.nativecode.ProcessorManagerDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for a calling convention definition.
 * The parsing results are updated as the user enters text.
 */
public class CallingConventionEditorView extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(CallingConventionEditorView.class);

    private INativeCodeUnit<?> unit;
    private ICallingConventionManager ccman;

    /**
     * widgetDef holds the user's definition, and widgetError holds only the status of the most
     * recent parse.
     */
    private Text widgetDef;
    private Text widgetError;

    /**
     * Shown verbatim by the Help button; this class never parses this sample.
     */
    static String helpmsg = "Calling conventions are written in YAML, using the following format (example):\n\n"
            +
            "# a calling convention primary name is mandatory\n" +
            "name: __cdecl\n" +
            "# an aternative is to specify multiple names (the first entry is the primary name), e.g.:\n" +
            "#names: [__cdecl, alt_name1, alt_name2]\n" +
            "\n" +
            "# optional list of processors (refer to ProcessorType)\n" +
            "# at least one is recommended\n" +
            "processors: [x86]\n" +
            "\n" +
            "# optional list of subsytems (refer to SubsystemType)\n" +
            "subsystems: []\n" +
            "\n" +
            "# optional list of compilers (refer to CompilerType)\n" +
            "#compilers: []\n" +
            "\n" +
            "# optional list of flags (refer to ICallingConvention for a complete list of flags)\n" +
            "# currently supported: STACK_CLEANED_BY_CALLEE, SUPPORT_FLOAT, OUTPUT_AFTER_INPUT, COMPLEX_VALUE_RETURNED_VIA_IMPLICIT_FIRST_PARAMETER_POINTER\n" +
            "flags: [SUPPORT_FLOAT]\n" +
            "\n" +
            "# the entries below are optional; they are used to specify routine I/O slots (storage):\n" +
            "# - registers (by name, refer to the appropriate register bank)\n" +
            "# - stack slots, by index\n" +
            "\n" +
            "spoiled_registers: [eax,ecx,edx]\n" +
            "return_address_location: stack@0\n" +
            "\n" +
            "inputs: [stack@1]\n" +
            "outputs: [eax]\n" +
            "\n" +
            "input_pairs: []\n" +
            "output_pairs: [eax+edx]\n" +
            "\n" +
            "input_floats: [stack@1]\n" +
            "output_float: st(0)\n" +
            "\n" +
            "notes: \"the description string is optional\"\n";

    public CallingConventionEditorView(Composite parent, int style, IEnginesContext engctx, INativeCodeUnit<?> unit,
            ICallingConvention ccTmpl) {
        super(parent, style);
        this.setLayout(new GridLayout(1, false));

        // Checked before the type manager is reached through unit, so a missing unit fails at
        // construction.
        if(unit == null) {
            throw new NullPointerException();
        }
        this.unit = unit;
        this.ccman = unit.getTypeManager().getCallingConventionManager();

        /*** text label ***/

        UIUtil.createLabelInGridLayout(this, 0, "Define your own calling convention. A unique name is preferable.", 1);

        Composite c = UIUtil.createCompositeGrid(this, 0, 1, 4, 0);

        UIUtil.createPushbox(c, "Help", e -> UI.info(this.getShell(), "Help", helpmsg));

        // Opens the processor dialog for the unit's processor type, where the register names that
        // the definition's register slots refer to can be looked up.
        UIUtil.createPushbox(c, "Processor Registers", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ProcessorManagerDialog dlg = new ProcessorManagerDialog(CallingConventionEditorView.this.getShell(),
                        engctx, unit.getProcessor().getType());
                dlg.open();
            }
        });

        widgetDef = UIUtil.createTextboxInGrid(this, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL, null, null, true, true);
        widgetDef.setFont(UIUtil.getCodeFont());
        UIUtil.disableTabOutput(widgetDef);



        // Each edit reparses the entire text, so the status box always reflects the current
        // content; setText also fires this listener, so a loaded template is checked at once.
        widgetDef.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                String text = widgetDef.getText();
                verifyCC(text);
            }
        });

        widgetDef.setFocus();


        new Label(this, SWT.NONE).setText("Parsing results:");

        widgetError = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        widgetError.setFont(UIUtil.getCodeFont());
        // The text grid data is then widened to span the single column and to grab and fill the
        // horizontal space.
        GridData griddata = UIUtil.createGridDataForText(widgetError, 50, 2, false);
        griddata.horizontalSpan = 1;
        griddata.grabExcessHorizontalSpace = true;
        griddata.horizontalAlignment = SWT.FILL;
        widgetError.setLayoutData(griddata);

        // With no template the box starts empty, and the status box stays blank until the first
        // edit.
        if(ccTmpl != null) {
            /* let's build a regular (internal format) definition for this calling convention */
            CallingConventionBuilder b = CallingConventionUtil.parse(ccTmpl.format(2));
            // For a template named __cdecl whose notes are abc, the notes become the quoted
            // "forked from __cdecl" text followed by " / abc"; blank template notes add nothing.
            String notes = Strings.ff("\"forked from %s\"", ccTmpl.getName());
            if(!Strings.isBlank(ccTmpl.getNotes())) {
                notes += " / " + ccTmpl.getNotes();
            }
            b.setNotes(notes);
            b.setName("__usercallXxx"); // provide a name hinting the user that (s)he needs to change it
            // Alternate names are cleared so the fork does not claim the template's other names.
            b.setAlternateNames(Collections.emptyList());
            String text = b.build().format(2);
            setDefinition(text);
            // Only the first occurrence of the placeholder is selected, so typing replaces the
            // name straight away.
            int pos = widgetDef.getText().indexOf("__usercallXxx");
            if(pos >= 0) {
                widgetDef.setSelection(pos, pos + "__usercallXxx".length());
            }
        }
    }

    public void setDefinition(String ccdef) {
        widgetDef.setText(ccdef);
    }

    /**
     * Any exception is caught and shown as the status instead of propagating out of the modify
     * event; success is reported after parsing alone, without building.
     */
    private void verifyCC(String text) {
        try {
            CallingConventionUtil.parse(text);
            widgetError.setText("OK");
        }
        catch(Exception e) {
            widgetError.setText(Strings.safe(e.getMessage(), "An unknown parsing error occurred"));
        }
    }

    /**
     * Runs the complete parse and build, so it costs as much as build itself.
     */
    public boolean isValid() {
        return build() != null;
    }

    /**
     * Returns null for empty text or when parsing or building throws; because verifyCC does not
     * build, a definition shown as "OK" can still yield null here.
     */
    public ICallingConvention build() {
        String text = widgetDef.getText();
        if(text.isEmpty()) {
            return null;
        }

        try {
            return CallingConventionUtil.parse(text).build();
        }
        catch(Exception e) {
            return null;
        }

    }

    public INativeCodeUnit<?> getInputUnit() {
        return unit;
    }

}
