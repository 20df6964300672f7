// Stand-in for the analysis engine: a calling convention, kept as the parts of its text.
package com.callerio.jeb.core.units.code.asm.type;

import com.callerio.jeb.core.units.codeobject.ProcessorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CallingConvention implements ICallingConvention {
    private final String name;
    private final List<String> alternateNames;
    private final List<ProcessorType> processors;
    private final String notes;
    private final Map<String, String> entries;

    CallingConvention(String name, List<String> alternateNames, List<ProcessorType> processors, String notes,
            Map<String, String> entries) {
        this.name = name;
        this.alternateNames = alternateNames;
        this.processors = processors;
        this.notes = notes;
        this.entries = entries;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getAlternateNames() {
        return alternateNames;
    }

    @Override
    public List<ProcessorType> getProcessors() {
        return processors;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    /** 2: "name: __cdecl", a line for each key; 1: "Name: __cdecl", the keys in words. */
    @Override
    public String format(int format) {
        boolean text = format == 2;
        List<String> procs = new ArrayList<>();
        for(ProcessorType p : processors) {
            procs.add(p.name().toLowerCase());
        }
        StringBuilder sb = new StringBuilder();
        if(alternateNames.isEmpty()) {
            line(sb, text, "name", name);
        }
        else {
            List<String> names = new ArrayList<>(List.of(name));
            names.addAll(alternateNames);
            line(sb, text, "names", names.toString());
        }
        line(sb, text, "processors", procs.toString());
        for(Map.Entry<String, String> e : entries.entrySet()) {
            line(sb, text, e.getKey(), e.getValue());
        }
        if(notes != null) {
            line(sb, text, "notes", notes);
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, boolean text, String key, String value) {
        if(text) {
            sb.append(key).append(": ").append(value).append('\n');
        }
        else {
            String v = value.startsWith("[") ? value.substring(1, value.length() - 1) : value;
            sb.append(Character.toUpperCase(key.charAt(0))).append(key.substring(1).replace('_', ' ')).append(": ")
                    .append(v.isEmpty() ? "-" : v).append('\n');
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
