// Stand-in for the analysis engine: the Java declarations of a class, rendered from the bytecode
// unit's model. Its addresses and items are the bytecode unit's.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.IActionData;
import com.callerio.jeb.core.output.ItemClassIdentifiers;
import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.output.text.ITextDocument;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.impl.ClassFileUnit.LineBuilder;
import com.callerio.jeb.core.units.code.java.IJavaSourceUnit;
import com.callerio.jeb.core.units.impl.AbstractInteractiveUnit;

import java.util.List;
import java.util.function.Predicate;

class JavaSourceUnit extends AbstractInteractiveUnit implements IJavaSourceUnit {
    private final DecompilerUnit decompiler;
    private final ClassFileUnit code;
    private final CClass c;

    JavaSourceUnit(DecompilerUnit decompiler, CClass c) {
        super(c.getName(), decompiler, decompiler);
        this.decompiler = decompiler;
        this.code = (ClassFileUnit)decompiler.getCodeUnit();
        this.c = c;
    }

    @Override
    protected boolean processInternal() {
        return true;
    }

    @Override
    public IDecompilerUnit getDecompiler() {
        return decompiler;
    }

    @Override
    public String getFormatType() {
        return "java";
    }

    @Override
    public String getDescription() {
        return "Java source of " + c.getSignature(true, false);
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
        formatter.add("Source", this::getSourceDocument);
    }

    private static String modifiers(int flags, boolean isInterface) {
        StringBuilder sb = new StringBuilder();
        String[] words = {"public", "private", "protected", "static", "final", "synchronized", null, null, "native",
                null, isInterface ? null : "abstract"};
        for(int i = 0; i < words.length; i++) {
            if(words[i] != null && (flags & (1 << i)) != 0) {
                sb.append(words[i]).append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public ITextDocument getSourceDocument() {
        StaticTextDocument doc = new StaticTextDocument(this);
        String a = c.getAddress();
        String java = c.getSignature(true, false);
        int dot = java.lastIndexOf('.');
        if(dot > 0) {
            doc.addLine("package " + java.substring(0, dot) + ";", null, null);
            doc.addLine("", null, null);
        }
        boolean isInterface = (c.flags & ICodeItem.FLAG_INTERFACE) != 0;
        LineBuilder decl = new LineBuilder().append(modifiers(c.flags, isInterface))
                .append(isInterface ? "interface " : "class ")
                .append(c.getName(), c.getItemId(), ItemClassIdentifiers.CLASS_NAME);
        if(c.superType != null && !c.superType.getSignature().equals("Ljava/lang/Object;") && !isInterface) {
            decl.append(" extends ").append(c.superType.getSignature(true, false), c.superType.getItemId(),
                    ItemClassIdentifiers.CLASS_NAME);
        }
        for(int i = 0; i < c.interfaces.size(); i++) {
            CType itf = c.interfaces.get(i);
            decl.append(i > 0 ? ", " : isInterface ? " extends " : " implements ")
                    .append(itf.getSignature(true, false), itf.getItemId(), ItemClassIdentifiers.CLASS_NAME);
        }
        decl.append(" {").addTo(doc, a);
        for(CField f : c.fields) {
            new LineBuilder().append("    " + modifiers(f.flags, false) + f.fieldType.getSignature(true, false) + " ")
                    .append(f.name, f.getItemId(), ItemClassIdentifiers.FIELD_NAME).append(";")
                    .addTo(doc, f.getAddress());
        }
        for(CMethod m : c.methods) {
            doc.addLine("", null, null);
            LineBuilder lb = new LineBuilder().append("    " + modifiers(m.flags, isInterface));
            if(m.name.equals("<clinit>")) {
                lb.append("static", m.getItemId(), ItemClassIdentifiers.METHOD_NAME);
            }
            else {
                if(!m.name.equals("<init>")) {
                    lb.append(m.returnType.getSignature(true, false) + " ");
                }
                String name = m.name.equals("<init>") ? c.getName() : m.name;
                lb.append(name, m.getItemId(), ItemClassIdentifiers.METHOD_NAME);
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
        doc.addLine("}", a, null);
        return doc;
    }

    @Override
    public String getAddressOfItem(long itemId) {
        return code.getAddressOfItem(itemId);
    }

    @Override
    public Object getItemObject(long itemId) {
        return code.getItemObject(itemId);
    }

    @Override
    public List<String> getWellKnownAddresses(int max, Predicate<String> filter) {
        Predicate<String> inClass = address -> address.startsWith(c.getSignature());
        return code.getWellKnownAddresses(max, filter == null ? inClass : inClass.and(filter));
    }

    @Override
    public String getAddressLabel(String address) {
        return code.getAddressLabel(address);
    }

    /** Prepared by the bytecode unit, which the addresses and items are of. */
    @Override
    public boolean prepareExecution(ActionContext context, IActionData data) {
        return code.prepareExecution(
                new ActionContext(code, context.getActionId(), context.getItemId(), context.getAddress()), data);
    }
}
