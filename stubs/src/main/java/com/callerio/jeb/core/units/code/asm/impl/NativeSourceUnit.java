// Stand-in for the analysis engine: the C source that the native decompiler gives for a routine:
// its prototype, from what the unit knows of the routine, and its instructions as comments. Its
// addresses and items are the native code unit's.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.IActionData;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;
import com.callerio.jeb.core.output.text.impl.TextItem;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeSourceUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICElement;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICMethod;
import com.callerio.jeb.core.units.code.impl.AbstractSourceUnit;

import java.util.List;

class NativeSourceUnit extends AbstractSourceUnit implements INativeSourceUnit {
    private final Routine routine;

    NativeSourceUnit(NativeDecompilerUnit decompiler, Routine routine) {
        super(routine.getName(), decompiler);
        this.routine = routine;
    }

    @Override
    public String getFormatType() {
        return "c";
    }

    @Override
    public String getDescription() {
        return "C source of " + routine.getName();
    }

    @Override
    public Routine getNativeItem() {
        return routine;
    }

    @Override
    public ICElement getASTItem() {
        return new ICMethod() {
        };
    }

    /** With no known prototype, the routine is given an int result and unknown parameters. */
    @Override
    public ITextDocument getSourceDocument() {
        StaticTextDocument doc = new StaticTextDocument(this);
        String name = routine.getName();
        doc.addLine("int " + name + "(...) {", routine.getAddress(),
                List.of(new TextItem(4, name.length(), routine.getItemId())));
        for(Instruction insn : routine.instructions) {
            String a = insn.getAddress();
            doc.addLine("    // " + a + "  " + insn.text, a, null);
        }
        doc.addLine("}", routine.getAddress(), null);
        return doc;
    }

    /** The routine. */
    @Override
    protected boolean shows(String address) {
        return address.equals(routine.getAddress());
    }

    /** No action applies to native code in the stand-in. */
    @Override
    public boolean prepareExecution(ActionContext context, IActionData data) {
        return false;
    }
}
