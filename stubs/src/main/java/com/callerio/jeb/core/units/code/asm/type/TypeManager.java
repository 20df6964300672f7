// Stand-in for the analysis engine: the types of a native code unit: the primitive C types, sized
// for its processor (pointers and long as wide as its words), a pointer to each, and the pointers
// and arrays created since, by name in the order they came.
package com.callerio.jeb.core.units.code.asm.type;

import com.callerio.jeb.core.units.codeobject.ProcessorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TypeManager implements ITypeManager {
    private final Map<String, INativeType> types = new LinkedHashMap<>();
    private final int pointerSize;
    private final CallingConventionManager ccman;

    /**
     * @param processor null for no processor in particular: 64-bit, with the conventions of all
     */
    public TypeManager(ProcessorType processor) {
        pointerSize = processor == ProcessorType.X86 || processor == ProcessorType.ARM || processor == ProcessorType.MIPS
                ? 4 : 8;
        ccman = new CallingConventionManager(processor);
        String[] names = {"void", "char", "short", "int", "long", "long long", "float", "double"};
        int[] sizes = {0, 1, 2, 4, pointerSize, 8, 4, 8};
        for(int i = 0; i < names.length; i++) {
            add(new NativeType(names[i], sizes[i]));
            if(i >= 1 && i <= 5) {
                add(new NativeType("unsigned " + names[i], sizes[i]));
            }
        }
        for(INativeType t : new ArrayList<>(types.values())) {
            createPointer(t);
        }
    }

    private INativeType add(INativeType t) {
        types.putIfAbsent(t.getName(), t);
        return types.get(t.getName());
    }

    @Override
    public List<INativeType> getTypes() {
        return new ArrayList<>(types.values());
    }

    @Override
    public INativeType getType(String name) {
        return types.get(name);
    }

    @Override
    public INativeType createPointer(INativeType type) {
        String name = type instanceof PrototypeItem ? ((PrototypeItem)type).getPointerName() : type.getSignature() + "*";
        return add(new NativeType(name, pointerSize));
    }

    /** The count goes before the type's own: an array of 2 "int[3]" is "int[2][3]", as in C. */
    @Override
    public INativeType createArray(INativeType type, int count) {
        String s = type.getSignature();
        int i = s.indexOf('[');
        String name = i < 0 ? s + "[" + count + "]" : s.substring(0, i) + "[" + count + "]" + s.substring(i);
        return add(new NativeType(name, type.getSize() * count));
    }

    @Override
    public ICallingConventionManager getCallingConventionManager() {
        return ccman;
    }

    @Override
    public IPrototypeItem createPrototypeEx(ICallingConvention cc, List<INativeType> returnTypes,
            List<INativeType> parameterTypes, Collection<PrototypeAttribute> attributes) {
        return new PrototypeItem(cc != null ? cc : ccman.getDefaultConvention(), List.copyOf(returnTypes),
                List.copyOf(parameterTypes), List.copyOf(attributes));
    }
}
