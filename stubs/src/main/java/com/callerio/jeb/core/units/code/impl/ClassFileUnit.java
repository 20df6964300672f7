// Stand-in for the analysis engine: the code unit of a .class or .jar file, read with ASM: its
// classes, members, strings and the references between them, shown as a listing where each line
// has its address.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.ActionOverridesData;
import com.callerio.jeb.core.actions.ActionTypeHierarchyData;
import com.callerio.jeb.core.actions.ActionXrefsData;
import com.callerio.jeb.core.actions.Actions;
import com.callerio.jeb.core.actions.IActionData;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;
import com.callerio.jeb.core.output.text.impl.TextItem;
import com.callerio.jeb.core.output.tree.ICodeNode;
import com.callerio.jeb.core.units.NotificationType;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.core.units.code.android.IDexUnit;
import com.callerio.jeb.core.units.impl.AbstractInteractiveUnit;
import com.callerio.jeb.util.events.EventSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ClassFileUnit extends AbstractInteractiveUnit implements IDexUnit {
    /** A reference made by a method's instruction. */
    static class Ref {
        final CMethod from;
        final String address;
        final String kind;
        Object target;

        Ref(CMethod from, int index, String kind, Object target) {
            this.from = from;
            this.address = from.getSignature() + "+" + index;
            this.kind = kind;
            this.target = target;
        }
    }

    private final IInput input;
    private long nextItemId = 1;
    private final Map<Long, Object> items = new HashMap<>();
    private final Map<String, CType> types = new LinkedHashMap<>();
    private final Map<String, CPackage> packages = new LinkedHashMap<>();
    private final Map<String, CClass> classes = new LinkedHashMap<>();
    private final Map<String, CMethod> methods = new LinkedHashMap<>();
    private final Map<String, CField> fields = new LinkedHashMap<>();
    private final Map<String, CString> strings = new LinkedHashMap<>();
    private final Map<CMethod, List<Ref>> refs = new LinkedHashMap<>();
    private DecompilerUnit decompiler;

    public ClassFileUnit(String name, IInput input, IUnitCreator parent, EventSource parentSource) {
        super(name, parent, parentSource);
        this.input = input;
    }

    @Override
    protected boolean processInternal() {
        try(InputStream in = input.getStream()) {
            if(getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                ZipInputStream zin = new ZipInputStream(in);
                ZipEntry e;
                while((e = zin.getNextEntry()) != null) {
                    if(e.getName().endsWith(".class")) {
                        readClass(e.getName(), zin.readAllBytes());
                    }
                }
            }
            else {
                readClass(getName(), in.readAllBytes());
            }
        }
        catch(IOException e) {
            notify(NotificationType.CORRUPTION, "The input could not be read entirely: " + e.getMessage(), null);
        }
        resolveInheritedMembers();
        return true;
    }

    /**
     * A method or field referred to through a class that inherits it (such as a call of
     * Lcom/foo/Square;->describe()V that Lcom/foo/Base; defines) is the member that defines it:
     * the references are moved to that member and the other one dropped.
     */
    private void resolveInheritedMembers() {
        for(List<Ref> list : refs.values()) {
            for(Ref ref : list) {
                if((ref.target instanceof CMethod || ref.target instanceof CField) && !((CodeItem)ref.target).internal) {
                    CodeItem t = (CodeItem)ref.target;
                    CType owner = t instanceof CMethod ? ((CMethod)t).classType : ((CField)t).classType;
                    String member = t.getSignature().substring(owner.getSignature().length());
                    CodeItem resolved = findInherited(owner, member);
                    if(resolved != null) {
                        ref.target = resolved;
                        methods.remove(t.getSignature());
                        fields.remove(t.getSignature());
                        items.remove(t.getItemId());
                    }
                }
            }
        }
    }

    /** The distinct supertypes of a type, as far as the unit knows them, nearest first. */
    private static List<CType> supertypesOf(CType type) {
        Set<CType> seen = new LinkedHashSet<>();
        Deque<CType> queue = new ArrayDeque<>();
        if(type.implementingClass != null) {
            queue.addAll(type.implementingClass.getSupertypes());
        }
        while(!queue.isEmpty()) {
            CType t = queue.poll();
            if(seen.add(t) && t.implementingClass != null) {
                queue.addAll(t.implementingClass.getSupertypes());
            }
        }
        return new ArrayList<>(seen);
    }

    /** The member ("->name(desc)" or "->name:desc") defined by a supertype of a class, or null. */
    private CodeItem findInherited(CType type, String member) {
        for(CType t : supertypesOf(type)) {
            CodeItem m = methods.get(t.getSignature() + member);
            if(m == null) {
                m = fields.get(t.getSignature() + member);
            }
            if(m != null && m.internal) {
                return m;
            }
        }
        return null;
    }

    private void readClass(String name, byte[] data) {
        try {
            new ClassReader(data).accept(new Reader(), ClassReader.SKIP_FRAMES);
        }
        catch(RuntimeException e) {
            notify(NotificationType.CORRUPTION, "Invalid class file " + name + ": " + e, null);
        }
    }

    /** Makes an item with the next id, and keeps it under that id. */
    private <T> T register(LongFunction<T> maker) {
        long id = nextItemId++;
        T item = maker.apply(id);
        items.put(id, item);
        return item;
    }

    /** The type of a descriptor, or of an internal name such as "com/foo/Bar". */
    CType getOrCreateType(String descOrName) {
        String desc = descOrName.length() > 1 && !descOrName.startsWith("[") && !descOrName.endsWith(";")
                ? "L" + descOrName + ";" : descOrName;
        CType t = types.get(desc);
        if(t == null) {
            t = register(id -> new CType(id, desc));
            types.put(desc, t);
        }
        return t;
    }

    CMethod getOrCreateMethod(String owner, String name, String desc) {
        CType classType = getOrCreateType(owner);
        String sig = classType.getSignature() + "->" + name + desc;
        CMethod m = methods.get(sig);
        if(m == null) {
            List<CType> params = new ArrayList<>();
            for(Type p : Type.getArgumentTypes(desc)) {
                params.add(getOrCreateType(p.getDescriptor()));
            }
            m = register(id -> new CMethod(id, classType, name, desc,
                    getOrCreateType(Type.getReturnType(desc).getDescriptor()), params));
            methods.put(sig, m);
        }
        return m;
    }

    CField getOrCreateField(String owner, String name, String desc) {
        CType classType = getOrCreateType(owner);
        String sig = classType.getSignature() + "->" + name + ":" + desc;
        CField f = fields.get(sig);
        if(f == null) {
            f = register(id -> new CField(id, classType, name, getOrCreateType(desc)));
            fields.put(sig, f);
        }
        return f;
    }

    CString getOrCreateString(String value) {
        CString s = strings.get(value);
        if(s == null) {
            s = register(id -> new CString(id, value));
            strings.put(value, s);
        }
        return s;
    }

    private class Reader extends ClassVisitor {
        CClass c;

        Reader() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName,
                String[] interfaces) {
            CType type = getOrCreateType(name);
            c = register(id -> new CClass(id, type));
            // ACC_SUPER has no meaning for the unit
            c.flags = access & 0xFFFF & ~Opcodes.ACC_SUPER;
            type.implementingClass = c;
            classes.put(type.getSignature(), c);
            if(superName != null) {
                c.superType = getOrCreateType(superName);
            }
            if(interfaces != null) {
                for(String itf : interfaces) {
                    c.interfaces.add(getOrCreateType(itf));
                }
            }
            int slash = name.lastIndexOf('/');
            if(slash >= 0) {
                String pkg = "L" + name.substring(0, slash + 1);
                if(!packages.containsKey(pkg)) {
                    packages.put(pkg, register(id -> new CPackage(id, pkg)));
                }
            }
        }

        @Override
        public void visitInnerClass(String name, String outerName, String innerName, int access) {
            if(c != null && c.getSignature().equals("L" + name + ";")) {
                c.flags |= ICodeItem.FLAG_INNER;
            }
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            CField f = getOrCreateField(c.type.getSignature(), name, descriptor);
            f.flags = access & 0xFFFF;
            f.internal = true;
            c.fields.add(f);
            if(value instanceof String) {
                CString s = getOrCreateString((String)value);
                if(s.address == null) {
                    s.address = f.getSignature();
                }
            }
            return null;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                String[] exceptions) {
            CMethod m = getOrCreateMethod(c.type.getSignature(), name, descriptor);
            m.flags = access & 0xFFFF;
            if(name.equals("<init>") || name.equals("<clinit>")) {
                m.flags |= ICodeItem.FLAG_CONSTRUCTOR;
            }
            m.internal = true;
            c.methods.add(m);
            List<Ref> list = new ArrayList<>();
            refs.put(m, list);
            return new InsnReader(m, list);
        }
    }

    /** Records the references of a method's instructions, each at the instruction's index. */
    private class InsnReader extends MethodVisitor {
        final CMethod m;
        final List<Ref> list;
        int index = -1;

        InsnReader(CMethod m, List<Ref> list) {
            super(Opcodes.ASM9);
            this.m = m;
            this.list = list;
        }

        private void ref(String kind, Object target) {
            list.add(new Ref(m, index, kind, target));
        }

        @Override
        public void visitInsn(int opcode) {
            index++;
        }

        @Override
        public void visitIntInsn(int opcode, int operand) {
            index++;
        }

        @Override
        public void visitVarInsn(int opcode, int varIndex) {
            index++;
        }

        @Override
        public void visitJumpInsn(int opcode, Label label) {
            index++;
        }

        @Override
        public void visitIincInsn(int varIndex, int increment) {
            index++;
        }

        @Override
        public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
            index++;
        }

        @Override
        public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
            index++;
        }

        @Override
        public void visitInvokeDynamicInsn(String name, String descriptor, Handle bsm, Object... bsmArgs) {
            index++;
        }

        @Override
        public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
            index++;
            ref("type", getOrCreateType(descriptor));
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            index++;
            ref("type", getOrCreateType(type));
        }

        @Override
        public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
            index++;
            boolean read = opcode == Opcodes.GETFIELD || opcode == Opcodes.GETSTATIC;
            ref(read ? "read" : "write", getOrCreateField(owner, name, descriptor));
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
            index++;
            ref("call", getOrCreateMethod(owner, name, descriptor));
        }

        @Override
        public void visitLdcInsn(Object value) {
            index++;
            if(value instanceof String) {
                CString s = getOrCreateString((String)value);
                s.loaded = true;
                ref("string", s);
                if(s.address == null || !s.address.contains("+")) {
                    // the first place that loads the string is where it is used
                    s.address = list.get(list.size() - 1).address;
                }
            }
            else if(value instanceof Type && ((Type)value).getSort() != Type.METHOD) {
                ref("type", getOrCreateType(((Type)value).getDescriptor()));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // queries

    @Override
    public List<CClass> getClasses() {
        return new ArrayList<>(classes.values());
    }

    @Override
    public List<CString> getStrings() {
        return new ArrayList<>(strings.values());
    }

    @Override
    public CClass getClass(String signature) {
        return classes.get(signature);
    }

    @Override
    public CMethod getMethod(String signature) {
        return methods.get(signature);
    }

    /** An address without the instruction index: "La;->m()V+3" gives "La;->m()V". */
    static String baseAddress(String address) {
        int i = address.lastIndexOf('+');
        return i > 0 && address.substring(i + 1).matches("\\d+") ? address.substring(0, i) : address;
    }

    /** The signature of the class an address is in. */
    static String classSignature(String address) {
        String s = baseAddress(address);
        int i = s.indexOf("->");
        return i < 0 ? s : s.substring(0, i);
    }

    /** The item whose address this is, once the instruction index is taken away. */
    @Override
    public ICodeItem getCodeItemByAddress(String address) {
        if(address == null) {
            return null;
        }
        String s = baseAddress(address);
        ICodeItem item = classes.get(s);
        if(item == null) {
            item = methods.get(s);
        }
        if(item == null) {
            item = fields.get(s);
        }
        if(item == null) {
            item = types.get(s);
        }
        if(item == null) {
            item = packages.get(s);
        }
        return item;
    }

    @Override
    public String getAddressOfItem(long itemId) {
        Object o = items.get(itemId);
        if(o instanceof ICodeItem) {
            return ((ICodeItem)o).getAddress();
        }
        return o instanceof CString ? ((CString)o).getAddress() : null;
    }

    @Override
    public List<String> getWellKnownAddresses(int max, Predicate<String> filter) {
        List<String> r = new ArrayList<>();
        for(CClass c : classes.values()) {
            List<String> addresses = new ArrayList<>();
            addresses.add(c.getAddress());
            c.fields.forEach(f -> addresses.add(f.getAddress()));
            c.methods.forEach(m -> addresses.add(m.getAddress()));
            for(String a : addresses) {
                if(max >= 0 && r.size() >= max) {
                    return r;
                }
                if(filter == null || filter.test(a)) {
                    r.add(a);
                }
            }
        }
        return r;
    }

    @Override
    public String getAddressLabel(String address) {
        ICodeItem item = getCodeItemByAddress(address);
        return item == null ? null : item.getName();
    }

    /** The references to an item (a class counts as its type), in the order of the code. */
    List<Ref> getReferencesTo(Object target) {
        if(target instanceof CClass) {
            target = ((CClass)target).type;
        }
        List<Ref> r = new ArrayList<>();
        for(List<Ref> list : refs.values()) {
            for(Ref ref : list) {
                if(ref.target == target) {
                    r.add(ref);
                }
            }
        }
        return r;
    }

    @Override
    public boolean prepareExecution(ActionContext context, IActionData data) {
        Object target = context.getItemId() != 0 ? items.get(context.getItemId()) : getCodeItemByAddress(context.getAddress());
        if(target == null) {
            return false;
        }
        if(context.getActionId() == Actions.QUERY_XREFS && data instanceof ActionXrefsData) {
            for(Ref ref : getReferencesTo(target)) {
                ((ActionXrefsData)data).addReference(ref.address, ref.kind);
            }
            return true;
        }
        if(context.getActionId() == Actions.QUERY_TYPE_HIER && data instanceof ActionTypeHierarchyData
                && target instanceof ICodeItem) {
            ICodeNode node = getTypeHierarchy(((ICodeItem)target).getAddress(), 1000, true);
            ((ActionTypeHierarchyData)data).setBaseNode(node);
            return node != null;
        }
        if(context.getActionId() == Actions.QUERY_OVERRIDES && data instanceof ActionOverridesData
                && target instanceof CMethod) {
            findOverrides((CMethod)target, (ActionOverridesData)data);
            return true;
        }
        return false;
    }

    private void findOverrides(CMethod m, ActionOverridesData data) {
        int noOverride = ICodeItem.FLAG_STATIC | ICodeItem.FLAG_PRIVATE | ICodeItem.FLAG_CONSTRUCTOR;
        if((m.flags & noOverride) != 0) {
            return;
        }
        String member = "->" + m.name + m.descriptor;
        // parents: the same method in the supertypes, nearest first
        for(CType t : supertypesOf(m.classType)) {
            CMethod p = methods.get(t.getSignature() + member);
            if(p != null) {
                data.getParents().add(p.getAddress());
            }
        }
        // children: the same method in the subtypes
        for(CClass c : classes.values()) {
            if(c.type != m.classType && supertypesOf(c.type).contains(m.classType)) {
                CMethod child = methods.get(c.getSignature() + member);
                if(child != null && child.internal) {
                    data.getChildren().add(child.getAddress());
                }
            }
        }
    }

    @Override
    public ICodeNode getTypeHierarchy(String address, int maxNodes, boolean includeSupertypes) {
        CType t = address == null ? null : types.get(classSignature(address));
        if(t == null) {
            return null;
        }
        CodeNode node = new CodeNode(t);
        addSubtypes(node, t, new int[] {maxNodes}, new HashSet<>());
        if(includeSupertypes) {
            Set<CType> seen = new HashSet<>();
            seen.add(t);
            CodeNode child = node;
            CType cur = t;
            while(cur.implementingClass != null && cur.implementingClass.superType != null
                    && seen.add(cur.implementingClass.superType)) {
                cur = cur.implementingClass.superType;
                CodeNode parent = new CodeNode(cur);
                child.parent = parent;
                parent.children.add(child);
                child = parent;
            }
        }
        return node;
    }

    private void addSubtypes(CodeNode node, CType t, int[] budget, Set<CType> seen) {
        if(!seen.add(t)) {
            return;
        }
        for(CClass c : classes.values()) {
            if(c.superType == t || c.interfaces.contains(t)) {
                if(budget[0] <= 0) {
                    return;
                }
                budget[0]--;
                CodeNode child = new CodeNode(c.type);
                child.parent = node;
                node.children.add(child);
                addSubtypes(child, c.type, budget, seen);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // unit

    /** The unit's decompiler, created (as a child unit) on first use. */
    public synchronized IDexDecompilerUnit getDecompilerUnit() {
        if(decompiler == null) {
            decompiler = new DecompilerUnit(this);
            addChild(decompiler);
            decompiler.process();
        }
        return decompiler;
    }

    @Override
    public String getFormatType() {
        return "jbc";
    }

    @Override
    public String getDescription() {
        return String.format("Java bytecode: %d classes, %d methods, %d fields, %d strings", classes.size(),
                methods.values().stream().filter(m -> m.internal).count(),
                fields.values().stream().filter(f -> f.internal).count(), strings.size());
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
        formatter.add("Disassembly", this::buildListing);
    }

    static String flagWords(int flags, boolean method) {
        StringBuilder sb = new StringBuilder();
        String[] words = {"public", "private", "protected", "static", "final", method ? "synchronized" : null,
                null, null, method ? "native" : null, method ? null : "interface", "abstract"};
        for(int i = 0; i < words.length; i++) {
            if(words[i] != null && (flags & (1 << i)) != 0) {
                sb.append(words[i]).append(' ');
            }
        }
        return sb.toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\t", "\\t") + "\"";
    }

    /** A line being built, with the items shown on it. */
    static class LineBuilder {
        final StringBuilder sb = new StringBuilder();
        final List<TextItem> items = new ArrayList<>();

        LineBuilder append(String s) {
            sb.append(s);
            return this;
        }

        LineBuilder append(String s, long itemId) {
            items.add(new TextItem(sb.length(), s.length(), itemId));
            sb.append(s);
            return this;
        }

        void addTo(StaticTextDocument doc, String address) {
            doc.addLine(sb.toString(), address, items);
        }
    }

    private StaticTextDocument buildListing() {
        StaticTextDocument doc = new StaticTextDocument(this) {
            @Override
            protected String toCoarseAddress(String address) {
                return baseAddress(address);
            }
        };
        for(CClass c : classes.values()) {
            String a = c.getAddress();
            new LineBuilder().append(".class " + flagWords(c.flags, false))
                    .append(a, c.getItemId()).addTo(doc, a);
            if(c.superType != null) {
                new LineBuilder().append(".super ")
                        .append(c.superType.getSignature(), c.superType.getItemId())
                        .addTo(doc, a);
            }
            for(CType itf : c.interfaces) {
                new LineBuilder().append(".implements ")
                        .append(itf.getSignature(), itf.getItemId()).addTo(doc, a);
            }
            for(CField f : c.fields) {
                new LineBuilder().append(".field " + flagWords(f.flags, false))
                        .append(f.getName() + ":" + f.fieldType.getSignature(), f.getItemId())
                        .addTo(doc, f.getAddress());
            }
            for(CMethod m : c.methods) {
                new LineBuilder().append(".method " + flagWords(m.flags, true))
                        .append(m.getName() + m.descriptor, m.getItemId())
                        .addTo(doc, m.getAddress());
                for(Ref ref : refs.get(m)) {
                    LineBuilder lb = new LineBuilder()
                            .append("    " + ref.address.substring(m.getSignature().length()) + " " + ref.kind + " ");
                    if(ref.target instanceof CString) {
                        CString s = (CString)ref.target;
                        lb.append(quote(s.getValue()), s.getItemId());
                    }
                    else {
                        CodeItem t = (CodeItem)ref.target;
                        lb.append(t.getSignature(), t.getItemId());
                    }
                    lb.addTo(doc, ref.address);
                }
                new LineBuilder().append(".end method").addTo(doc, m.getAddress());
            }
            doc.addLine("", null, null);
        }
        return doc;
    }
}
