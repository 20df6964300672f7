// Stand-in for the analysis engine: the decompiler of a bytecode unit; it renders a class's
// declarations from the unit's model into a source unit. Its setting, the time limit of a batch, is
// read through its property manager.
package com.callerio.jeb.core.units.code.impl;

import com.callerio.jeb.core.events.J;
import com.callerio.jeb.core.events.JebEvent;
import com.callerio.jeb.core.output.text.TextDocumentUtil;
import com.callerio.jeb.core.properties.impl.PropertyTypeInteger;
import com.callerio.jeb.core.units.code.DecompilationContext;
import com.callerio.jeb.core.units.code.DecompilationOptions;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.code.android.DexDecompilerEvent;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class DecompilerUnit extends AbstractDecompilerUnit implements IDexDecompilerUnit {
    private static final ILogger logger = GlobalLog.getLogger(DecompilerUnit.class);

    private final ClassFileUnit code;
    private final Map<String, JavaSourceUnit> sources = new LinkedHashMap<>();
    private final List<DexDecompilerEvent<?>> events = new ArrayList<>();

    DecompilerUnit(ClassFileUnit code) {
        super("Decompiler", code, "jdec", "Settings of the decompiler");
        this.code = code;
        pdm.addDefinition("", "MaxTimeTotal", new PropertyTypeInteger(0, Integer.MAX_VALUE, 0),
                "Time limit of a batch of decompilations whose options set none, in milliseconds (0: no limit)", 0);
    }

    @Override
    public String getFormatType() {
        return "jdec";
    }

    @Override
    public String getDescription() {
        return String.format("Decompiler of %s: %d classes decompiled", code.getName(), sources.size());
    }

    private void record(DexDecompilerEvent<?> e) {
        synchronized(events) {
            events.add(e);
        }
        notifyListeners(new JebEvent(J.UnitChange, e));
    }

    @Override
    public boolean decompile(String address) {
        String sig = ClassFileUnit.classSignature(address);
        CClass c = code.getClass(sig);
        if(c == null) {
            record(new DexDecompilerEvent<>(address, DexDecompilerEvent.Type.ERROR, "No class of the unit is there"));
            return false;
        }
        addSource(sources, sig, () -> new JavaSourceUnit(this, c));
        record(new DexDecompilerEvent<>(sig, DexDecompilerEvent.Type.INFO,
                String.format("Decompiled: %d methods, %d fields", c.methods.size(), c.fields.size())));
        return true;
    }

    /** Its source unit is kept with the classes' ones, under the method's signature. */
    @Override
    public ISourceUnit decompileMethod(String methodSignature) {
        CMethod m = code.getMethod(methodSignature);
        CClass c = code.getClass(ClassFileUnit.classSignature(methodSignature));
        if(m == null || c == null || !c.methods.contains(m)) {
            return null;
        }
        return addSource(sources, methodSignature, () -> new JavaSourceUnit(this, c, m));
    }

    @Override
    public ISourceUnit getDecompiledUnit(String address) {
        synchronized(sources) {
            return sources.get(ClassFileUnit.classSignature(address));
        }
    }

    @Override
    public boolean decompileClasses(List<String> classSignatures, DecompilationContext context) {
        DecompilationOptions opt = context.getOptions();
        logger.debug("Decompiling %d classes, at most %d ms a method and %d ms in all", classSignatures.size(),
                opt.getMaxTimePerMethod(), opt.getMaxTimeTotal());
        long maxTimeTotal = opt.getMaxTimeTotal() > 0 ? opt.getMaxTimeTotal()
                : getPropertyManager().getInteger(pdm.getNamespace() + ".MaxTimeTotal");
        long t0 = System.currentTimeMillis();
        boolean success = true;
        for(int i = 0; i < classSignatures.size(); i++) {
            String sig = classSignatures.get(i);
            if(maxTimeTotal > 0 && System.currentTimeMillis() - t0 > maxTimeTotal) {
                context.getFailedAddresses().addAll(classSignatures.subList(i, classSignatures.size()));
                return false;
            }
            if(!decompile(sig)) {
                context.getFailedAddresses().add(sig);
                success = false;
            }
            if(opt.getCallback() != null) {
                opt.getCallback().progress(i + 1, classSignatures.size());
            }
        }
        return success;
    }

    @Override
    public String getDecompiledClassText(String classSignature) {
        ISourceUnit src = getDecompiledUnit(classSignature);
        return src == null ? null : TextDocumentUtil.getText(src.getSourceDocument());
    }

    @Override
    public void resetAllElements() {
        List<JavaSourceUnit> list;
        synchronized(sources) {
            list = new ArrayList<>(sources.values());
            sources.clear();
        }
        for(JavaSourceUnit src : list) {
            removeChild(src);
            src.dispose();
        }
    }

    @Override
    public List<DexDecompilerEvent<?>> getGlobalDecompilationEvents(boolean includeDuplicates) {
        synchronized(events) {
            return includeDuplicates ? new ArrayList<>(events) : new ArrayList<>(new LinkedHashSet<>(events));
        }
    }

    @Override
    public void resetGlobalDecompilationEvents() {
        synchronized(events) {
            events.clear();
        }
        notifyListeners(new JebEvent(J.UnitChange, null));
    }
}
