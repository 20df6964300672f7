// Stand-in for the analysis engine: the parts of a calling convention, as CallingConventionUtil
// reads them, until build() makes the convention.
package com.callerio.jeb.core.units.code.asm.type;

import com.callerio.jeb.core.units.codeobject.ProcessorType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallingConventionBuilder {
    String name;
    List<String> alternateNames = new ArrayList<>();
    List<ProcessorType> processors = new ArrayList<>();
    String notes;
    /** The other keys of the text (inputs, outputs, flags...) and their values, as written. */
    Map<String, String> entries = new LinkedHashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setAlternateNames(List<String> alternateNames) {
        this.alternateNames = alternateNames;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public ICallingConvention build() {
        return new CallingConvention(name, List.copyOf(alternateNames), List.copyOf(processors), notes,
                new LinkedHashMap<>(entries));
    }
}
