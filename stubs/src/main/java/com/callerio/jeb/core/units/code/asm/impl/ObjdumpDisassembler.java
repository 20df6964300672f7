// Stand-in for the analysis engine: the disassembler of native code, which has objdump (GNU
// binutils) do the work.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.INativeDisassemblerPlugin;
import com.callerio.jeb.core.units.codeobject.ProcessorType;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjdumpDisassembler implements INativeDisassemblerPlugin<IInstruction> {
    private static final ILogger logger = GlobalLog.getLogger(ObjdumpDisassembler.class);
    /** "0000000000001139 <main>:", the symbol that starts a routine */
    private static final Pattern SYMBOL = Pattern.compile("([0-9a-f]+) <(.+)>:");
    /** "    1139:\t55                   \tpush   %rbp" */
    private static final Pattern INSN = Pattern.compile(" *([0-9a-f]+):\t([0-9a-f ]+)\t?(.*)");
    /** "0000000000004010 g     O .data\t0000000000000004              counter", an object symbol */
    private static final Pattern OBJECT = Pattern.compile("([0-9a-f]+) .{6}O \\S+\t([0-9a-f]+) .* (\\S+)");

    private List<ProcessorType> types;

    /** Those of the architectures that this objdump lists ("objdump -i"). */
    @Override
    public synchronized List<ProcessorType> getProcessorTypes() {
        if(types == null) {
            types = new ArrayList<>();
            try {
                Set<String> archs = new HashSet<>();
                for(String line : run("-i")) {
                    archs.add(line.trim());
                }
                for(ProcessorType t : ProcessorType.values()) {
                    if(archs.contains(getArchitecture(t))) {
                        types.add(t);
                    }
                }
            }
            catch(IOException e) {
                logger.catching(e, "objdump cannot tell its architectures");
            }
        }
        return types;
    }

    private static String getArchitecture(ProcessorType type) {
        switch(type) {
        case X86:
        case X86_64:
            return "i386";
        case ARM:
            return "arm";
        case ARM64:
            return "aarch64";
        default:
            return "mips";
        }
    }

    /**
     * The routines of an ELF file: each symbol of its code and the instructions from there to the
     * next one.
     * 
     * @param littleEndian the file's byte order, in which objdump shows instruction words
     */
    List<Routine> disassemble(File file, boolean littleEndian) throws IOException {
        List<Routine> routines = new ArrayList<>();
        Routine r = null;
        for(String line : run("-d", "-w", file.getPath())) {
            Matcher m = SYMBOL.matcher(line);
            if(m.matches()) {
                r = new Routine(routines.size() + 1, m.group(2), Long.parseUnsignedLong(m.group(1), 16));
                routines.add(r);
            }
            else if(r != null && (m = INSN.matcher(line)).matches()) {
                r.instructions.add(new Instruction(Long.parseUnsignedLong(m.group(1), 16),
                        parseBytes(m.group(2), littleEndian), m.group(3).replace('\t', ' ').trim()));
            }
        }
        return routines;
    }

    /** The data items of an ELF file: its object symbols of a size, by address. */
    List<DataItem> dataItems(File file) throws IOException {
        List<DataItem> items = new ArrayList<>();
        for(String line : run("-t", file.getPath())) {
            Matcher m = OBJECT.matcher(line);
            long size;
            if(m.matches() && (size = Long.parseUnsignedLong(m.group(2), 16)) > 0) {
                items.add(new DataItem(Long.parseUnsignedLong(m.group(1), 16), size, m.group(3)));
            }
        }
        items.sort((a, b) -> Long.compare(a.address, b.address));
        return items;
    }

    /** Bytes ("89 f8"), or instruction words ("e92d4800") whose bytes are in the file's order. */
    private static byte[] parseBytes(String s, boolean littleEndian) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(String word : s.trim().split(" +")) {
            byte[] b = Formatter.hexStringToByteArray(word);
            for(int i = 0; i < b.length; i++) {
                out.write(b[littleEndian ? b.length - 1 - i : i]);
            }
        }
        return out.toByteArray();
    }

    /** The lines objdump writes. */
    private static List<String> run(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add("objdump");
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out;
        try(InputStream in = p.getInputStream()) {
            out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            if(p.waitFor() != 0) {
                throw new IOException("objdump failed: " + out.trim());
            }
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return List.of(out.split("\n"));
    }
}
