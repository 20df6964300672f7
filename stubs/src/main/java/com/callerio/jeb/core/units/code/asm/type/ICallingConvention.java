// Stand-in for the analysis engine: a calling convention: its names, the processors it applies to,
// where a routine's inputs and outputs go, and notes.
package com.callerio.jeb.core.units.code.asm.type;

import com.callerio.jeb.core.units.codeobject.ProcessorType;

import java.util.List;

public interface ICallingConvention {
    /** The primary name, such as "__cdecl". */
    String getName();

    List<String> getAlternateNames();

    /** None if it applies to any. */
    List<ProcessorType> getProcessors();

    /** Null if there are none. */
    String getNotes();

    /**
     * @param format 2 for the stand-in's "key: value" text that CallingConventionUtil.parse reads
     *            back, 1 for a text for people
     */
    String format(int format);
}
