// Stand-in for the analysis engine: reads a calling convention from the stand-in's own text, which
// ICallingConvention.format(2) writes: a "key: value" line for each part, lists written [a, b],
// lines starting with '#' left out. "name" (or "names", the first primary) is needed.
package com.callerio.jeb.core.units.code.asm.type;

import com.callerio.jeb.core.units.codeobject.ProcessorType;
import com.callerio.jeb.util.format.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CallingConventionUtil {
    private static final Set<String> LISTS = Set.of("names", "processors", "subsystems", "compilers", "flags",
            "spoiled_registers", "inputs", "outputs", "input_pairs", "output_pairs", "input_floats");
    private static final Set<String> VALUES = Set.of("name", "notes", "return_address_location", "output_float");

    /**
     * @throws IllegalArgumentException with a message naming the line in error, or telling that the
     *             convention has no name
     */
    public static CallingConventionBuilder parse(String text) {
        CallingConventionBuilder b = new CallingConventionBuilder();
        String[] lines = Strings.splitLines(text);
        for(int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if(line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String where = "Line " + (i + 1) + ": ";
            int colon = line.indexOf(':');
            if(colon < 0) {
                throw new IllegalArgumentException(where + "expected 'key: value'");
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if(!LISTS.contains(key) && !VALUES.contains(key)) {
                throw new IllegalArgumentException(where + "unknown key '" + key + "'");
            }
            List<String> items = new ArrayList<>();
            if(LISTS.contains(key)) {
                if(!value.startsWith("[") || !value.endsWith("]")) {
                    throw new IllegalArgumentException(where + "'" + key + "' takes a list, such as [a, b]");
                }
                for(String item : value.substring(1, value.length() - 1).split(",")) {
                    if(!item.isBlank()) {
                        items.add(item.trim());
                    }
                }
                value = items.toString();
            }
            if(key.equals("name")) {
                b.name = value;
            }
            else if(key.equals("names")) {
                if(!items.isEmpty()) {
                    b.name = items.get(0);
                    b.alternateNames = items.subList(1, items.size());
                }
            }
            else if(key.equals("processors")) {
                for(String p : items) {
                    try {
                        b.processors.add(ProcessorType.valueOf(p.toUpperCase()));
                    }
                    catch(IllegalArgumentException e) {
                        throw new IllegalArgumentException(where + "unknown processor '" + p + "'");
                    }
                }
            }
            else if(key.equals("notes")) {
                boolean quoted = value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
                b.notes = quoted ? value.substring(1, value.length() - 1) : value;
            }
            else {
                b.entries.put(key, value);
            }
        }
        if(Strings.isBlank(b.name)) {
            throw new IllegalArgumentException("The calling convention has no name ('name' or 'names')");
        }
        return b;
    }
}
