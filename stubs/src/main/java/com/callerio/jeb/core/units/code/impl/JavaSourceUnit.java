// Stand-in for the analysis engine: the Java declarations of a class (or of one of its methods),
// rendered from the bytecode unit's model. Its addresses and items are the bytecode unit's.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.IActionData;
import com.callerio.jeb.core.output.text.IAnchor;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.ITextDocumentPart;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.impl.ClassFileUnit.LineBuilder;
import com.callerio.jeb.core.units.code.java.IJavaClass;
import com.callerio.jeb.core.units.code.java.IJavaElement;
import com.callerio.jeb.core.units.code.java.IJavaMethod;
import com.callerio.jeb.core.units.code.java.IJavaSourceUnit;
import com.callerio.jeb.core.units.code.java.JavaOutputSink;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

class JavaSourceUnit extends AbstractSourceUnit implements IJavaSourceUnit {
    private final ClassFileUnit code;
    private final CClass c;
    /** The method rendered alone, null when the source is the whole class. */
    private final CMethod method;

    JavaSourceUnit(DecompilerUnit decompiler, CClass c) {
        this(decompiler, c, null);
    }

    JavaSourceUnit(DecompilerUnit decompiler, CClass c, CMethod method) {
        super(method == null ? c.getName() : method.getName(), decompiler);
        this.code = (ClassFileUnit)decompiler.getCodeUnit();
        this.c = c;
        this.method = method;
    }

    @Override
    public ICodeItem getDexItem() {
        return method == null ? c : method;
    }

    @Override
    public IJavaElement getASTElement() {
        return method == null ? new IJavaClass() {
        } : new IJavaMethod() {
        };
    }

    @Override
    public String getFormatType() {
        return "java";
    }

    @Override
    public String getDescription() {
        return "Java source of " + c.getSignature(true, false);
    }

    /** The Java modifiers of the flags; an interface and its methods are not said to be abstract. */
    private static String modifiers(int flags, boolean method, boolean isInterface) {
        return ClassFileUnit.flagWords(
                flags & ~(ICodeItem.FLAG_INTERFACE | (isInterface ? ICodeItem.FLAG_ABSTRACT : 0)), method);
    }

    /** The document's parts are output sinks, which know the classes and members declared in them. */
    @Override
    public ITextDocument getSourceDocument() {
        StaticTextDocument doc = new StaticTextDocument(this) {
            @Override
            public ITextDocumentPart getDocumentPart(long anchorId, int linesAfter, int linesBefore) {
                ITextDocumentPart part = super.getDocumentPart(anchorId, linesAfter, linesBefore);
                Set<String> decompilables = new LinkedHashSet<>();
                for(IAnchor anchor : part.getAnchors()) {
                    String address = getLineAddress((int)anchor.getIdentifier());
                    if(address != null) {
                        decompilables.add(address);
                    }
                }
                return new JavaOutputSink(part, new ArrayList<>(decompilables));
            }
        };
        boolean isInterface = (c.flags & ICodeItem.FLAG_INTERFACE) != 0;
        if(method != null) {
            addMethod(doc, method, isInterface);
            return doc;
        }
        String a = c.getAddress();
        String java = c.getSignature(true, false);
        int dot = java.lastIndexOf('.');
        if(dot > 0) {
            doc.addLine("package " + java.substring(0, dot) + ";", null, null);
            doc.addLine("", null, null);
        }
        LineBuilder decl = new LineBuilder().append(modifiers(c.flags, false, isInterface))
                .append(isInterface ? "interface " : "class ")
                .append(c.getName(), c.getItemId());
        if(c.superType != null && !c.superType.getSignature().equals("Ljava/lang/Object;") && !isInterface) {
            decl.append(" extends ").append(c.superType.getSignature(true, false), c.superType.getItemId());
        }
        for(int i = 0; i < c.interfaces.size(); i++) {
            CType itf = c.interfaces.get(i);
            decl.append(i > 0 ? ", " : isInterface ? " extends " : " implements ")
                    .append(itf.getSignature(true, false), itf.getItemId());
        }
        decl.append(" {").addTo(doc, a);
        for(CField f : c.fields) {
            new LineBuilder().append("    " + modifiers(f.flags, false, false) + f.fieldType.getSignature(true, false) + " ")
                    .append(f.getName(), f.getItemId()).append(";")
                    .addTo(doc, f.getAddress());
        }
        for(CMethod m : c.methods) {
            doc.addLine("", null, null);
            addMethod(doc, m, isInterface);
        }
        doc.addLine("}", a, null);
        return doc;
    }

    private void addMethod(StaticTextDocument doc, CMethod m, boolean isInterface) {
        boolean clinit = m.name.equals("<clinit>");
        // a static initialiser's "static" is written as its name, below
        LineBuilder lb = new LineBuilder()
                .append("    " + modifiers(m.flags & ~(clinit ? ICodeItem.FLAG_STATIC : 0), true, isInterface));
        if(clinit) {
            lb.append("static", m.getItemId());
        }
        else {
            if(!m.name.equals("<init>")) {
                lb.append(m.returnType.getSignature(true, false) + " ");
            }
            String name = m.name.equals("<init>") ? c.getName() : m.getName();
            lb.append(name, m.getItemId());
            lb.append("(");
            for(int i = 0; i < m.parameterTypes.size(); i++) {
                lb.append((i > 0 ? ", " : "") + m.parameterTypes.get(i).getSignature(true, false) + " p" + i);
            }
            lb.append(")");
        }
        boolean noBody = (m.flags & (ICodeItem.FLAG_ABSTRACT | ICodeItem.FLAG_NATIVE)) != 0;
        lb.append(noBody ? ";" : " {").addTo(doc, m.getAddress());
        if(!noBody) {
            doc.addLine("    }", m.getAddress(), null);
        }
    }

    /** The class's items. */
    @Override
    protected boolean shows(String address) {
        return address.startsWith(c.getSignature());
    }

    /** Prepared by the bytecode unit, which the addresses and items are of. */
    @Override
    public boolean prepareExecution(ActionContext context, IActionData data) {
        return code.prepareExecution(
                new ActionContext(code, context.getActionId(), context.getItemId(), context.getAddress()), data);
    }
}
