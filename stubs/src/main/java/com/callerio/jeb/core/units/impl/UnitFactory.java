// Stand-in for the analysis engine: picks the unit for an input from its kind and name.
package com.callerio.jeb.core.units.impl;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.units.IUnitIdentifier;
import com.callerio.jeb.core.units.UnknownBinaryUnit;
import com.callerio.jeb.core.units.code.asm.impl.NativeCodeUnit;
import com.callerio.jeb.core.units.code.impl.ClassFileUnit;
import com.callerio.jeb.util.events.EventSource;

import java.util.List;
import java.util.Locale;

public class UnitFactory {
    private static final List<IUnitIdentifier> identifiers = List.of(
            new UnitIdentifier("zip", "Zip archives", 0x504B0304),
            new UnitIdentifier("jbc", "Java class files and archives", 0xCAFEBABE, 0x504B0304),
            new UnitIdentifier("unknown", "Any bytes, shown as a hex dump"));

    /** The parsers of the units it makes from an input's bytes: zip, class or jar, any other. */
    public static List<IUnitIdentifier> getUnitIdentifiers() {
        return identifiers;
    }

    /**
     * A folder or a .zip: a container; a .class or a .jar: a code unit; an ELF file: a native code
     * unit; any other input: a binary unit. The unit is not processed yet.
     */
    public static AbstractUnit create(String name, IInput input, IUnitCreator parent, EventSource parentSource) {
        String lname = name.toLowerCase(Locale.ROOT);
        if(input instanceof FileInput && ((FileInput)input).getFile().isDirectory()) {
            return new ContainerUnit(name, input, parent, parentSource);
        }
        if(lname.endsWith(".zip")) {
            return new ContainerUnit(name, input, parent, parentSource);
        }
        if(lname.endsWith(".class") || lname.endsWith(".jar")) {
            return new ClassFileUnit(name, input, parent, parentSource);
        }
        if(NativeCodeUnit.isElf(input)) {
            return new NativeCodeUnit(name, input, parent, parentSource);
        }
        return new UnknownBinaryUnit(name, input, parent, parentSource);
    }
}
