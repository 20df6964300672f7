// Stand-in for the analysis engine: the native code unit of an ELF file. The stand-in reads the
// ELF header itself and has objdump give the routines and their instructions; the unit's text
// document lists them, a line for each routine and instruction at its address ("1139h").
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.actions.ActionContext;
import com.callerio.jeb.core.actions.ActionXrefsData;
import com.callerio.jeb.core.actions.Actions;
import com.callerio.jeb.core.actions.IActionData;
import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.core.input.IInput;
import com.callerio.jeb.core.output.impl.UnitFormatter;
import com.callerio.jeb.core.output.text.impl.StaticTextDocument;
import com.callerio.jeb.core.output.text.impl.TextItem;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.NotificationType;
import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeString;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.analyzer.INativeCodeAnalyzer;
import com.callerio.jeb.core.units.code.asm.analyzer.INativeCodeModel;
import com.callerio.jeb.core.units.code.asm.items.INativeContinuousItem;
import com.callerio.jeb.core.units.code.asm.memory.IVirtualMemory;
import com.callerio.jeb.core.units.code.asm.processor.IProcessor;
import com.callerio.jeb.core.units.code.asm.type.ITypeManager;
import com.callerio.jeb.core.units.code.asm.type.TypeManager;
import com.callerio.jeb.core.units.codeobject.ProcessorType;
import com.callerio.jeb.core.units.impl.AbstractInteractiveUnit;
import com.callerio.jeb.util.events.EventSource;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class NativeCodeUnit extends AbstractInteractiveUnit implements INativeCodeUnit<IInstruction> {
    private static final byte[] MAGIC = {0x7F, 'E', 'L', 'F'};

    private final IInput input;
    private ProcessorType processor;
    private long entryPoint = -1;
    private List<Routine> routines = new ArrayList<>();
    private List<DataItem> dataItems = new ArrayList<>();
    private IVirtualMemory memory;
    private ITypeManager typeManager;
    private CodeAnalyzer analyzer;

    public NativeCodeUnit(String name, IInput input, IUnitCreator parent, EventSource parentSource) {
        super(name, parent, parentSource);
        this.input = input;
    }

    /** Whether the input starts with the ELF magic. */
    public static boolean isElf(IInput input) {
        try(InputStream in = input.getStream()) {
            return Arrays.equals(in.readNBytes(4), MAGIC);
        }
        catch(IOException e) {
            return false;
        }
    }

    /** Reads the header, disassembles the code and adds the decompiler as a child. */
    @Override
    protected boolean processInternal() {
        File tmp = null;
        try {
            byte[] data;
            try(InputStream in = input.getStream()) {
                data = IO.readInputStream(in);
            }
            boolean is64 = data[4] == 2;
            boolean littleEndian = data[5] != 2;
            ByteBuffer bb = ByteBuffer.wrap(data).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            processor = getProcessorType(bb.getShort(18) & 0xFFFF, is64);
            entryPoint = is64 ? bb.getLong(24) : bb.getInt(24) & 0xFFFFFFFFL;
            File file;
            if(input instanceof FileInput) {
                file = ((FileInput)input).getFile();
            }
            else {
                file = tmp = IO.createTempFile();
                IO.writeFile(file, data);
            }
            routines = new ObjdumpDisassembler().disassemble(file, littleEndian);
            load(file, data, is64, bb.order());
        }
        catch(IOException | IndexOutOfBoundsException e) {
            notify(NotificationType.CORRUPTION, "The ELF file could not be disassembled: " + e.getMessage(), null);
            return false;
        }
        finally {
            if(tmp != null) {
                tmp.delete();
            }
        }
        NativeDecompilerUnit decomp = new NativeDecompilerUnit(this);
        addChild(decomp);
        decomp.process();
        return true;
    }

    /**
     * Reads the data items, the memory and the types, and analyses the code.
     */
    private void load(File file, byte[] data, boolean is64, ByteOrder order) throws IOException {
        dataItems = new ObjdumpDisassembler().dataItems(file);
        memory = new ElfMemory(data, is64, order);
        for(Routine r : routines) {
            for(Instruction insn : r.instructions) {
                insn.routine = r;
                insn.mode = is64 ? 64 : 32;
            }
        }
        typeManager = new TypeManager(processor);
        analyzer = new CodeAnalyzer(routines);
        analyzer.analyze();
    }

    /** From the machine field of the ELF header; null for another processor. */
    private static ProcessorType getProcessorType(int machine, boolean is64) {
        switch(machine) {
        case 3:
            return ProcessorType.X86;
        case 62:
            return ProcessorType.X86_64;
        case 40:
            return ProcessorType.ARM;
        case 183:
            return ProcessorType.ARM64;
        case 8:
            return is64 ? ProcessorType.MIPS64 : ProcessorType.MIPS;
        default:
            return null;
        }
    }

    @Override
    public String getFormatType() {
        return "elf";
    }

    @Override
    public String getDescription() {
        return String.format("ELF code for %s: %d routines, entry point %Xh", processor, routines.size(), entryPoint);
    }

    @Override
    public long getEntryPointAddress() {
        return entryPoint;
    }

    @Override
    public long getHighLevelEntryPointAddress() {
        Routine main = getMethod("main");
        return main == null ? -1 : main.address;
    }

    @Override
    public List<Routine> getInternalMethods() {
        return routines;
    }

    /** The routine of that name. */
    @Override
    public Routine getMethod(String signature) {
        for(Routine r : routines) {
            if(r.getName().equals(signature)) {
                return r;
            }
        }
        return null;
    }

    /** None: native code has no classes. */
    @Override
    public List<ICodeClass> getClasses() {
        return List.of();
    }

    /** None: the stand-in reads no strings from the sections. */
    @Override
    public List<ICodeString> getStrings() {
        return List.of();
    }

    @Override
    public ICodeClass getClass(String signature) {
        return null;
    }

    /** The routines' items have ids from 1, in the order of their addresses. */
    private Routine getItemObject(long itemId) {
        return itemId >= 1 && itemId <= routines.size() ? routines.get((int)itemId - 1) : null;
    }

    /** The routine at the address. */
    @Override
    public Routine getCodeItemByAddress(String address) {
        return routines.stream().filter(r -> r.getAddress().equals(address)).findFirst().orElse(null);
    }

    @Override
    public String getAddressOfItem(long itemId) {
        Routine r = getItemObject(itemId);
        return r == null ? null : r.getAddress();
    }

    @Override
    public List<String> getWellKnownAddresses(int max, Predicate<String> filter) {
        List<String> r = new ArrayList<>();
        for(Routine routine : routines) {
            if(max >= 0 && r.size() >= max) {
                break;
            }
            if(filter == null || filter.test(routine.getAddress())) {
                r.add(routine.getAddress());
            }
        }
        return r;
    }

    @Override
    public String getAddressLabel(String address) {
        Routine r = getCodeItemByAddress(address);
        return r == null ? null : r.getName();
    }

    /**
     * Cross-references alone: the branches to the item's address (a routine's, an instruction's),
     * as the last analysis found them.
     */
    @Override
    public boolean prepareExecution(ActionContext context, IActionData data) {
        String a = context.getItemId() != 0 ? getAddressOfItem(context.getItemId()) : context.getAddress();
        if(context.getActionId() != Actions.QUERY_XREFS || !(data instanceof ActionXrefsData) || a == null
                || !a.matches("[0-9A-F]+h")) {
            return false;
        }
        for(long from : analyzer.getReferences(Long.parseUnsignedLong(a.substring(0, a.length() - 1), 16))) {
            ((ActionXrefsData)data).addReference(String.format("%Xh", from), "branch");
        }
        return true;
    }

    @Override
    public ITypeManager getTypeManager() {
        return typeManager;
    }

    @Override
    public IProcessor getProcessor() {
        // This processor reports only its type and cannot decode anything, unlike the engine's
        // processor, which parses the machine code's instructions.
        return () -> processor;
    }

    @Override
    public Routine getRoutineByName(String name) {
        return getMethod(name);
    }

    /** The instruction or the data item that starts at the address; null if none does. */
    @Override
    public INativeContinuousItem getNativeItemAt(long address) {
        for(Routine r : routines) {
            for(Instruction insn : r.instructions) {
                if(insn.address == address) {
                    return insn;
                }
            }
        }
        for(DataItem d : dataItems) {
            if(d.address == address) {
                return d;
            }
        }
        return null;
    }

    @Override
    public IVirtualMemory getMemory() {
        return memory;
    }

    @Override
    public INativeCodeModel getCodeModel() {
        return analyzer;
    }

    @Override
    public INativeCodeAnalyzer<IInstruction> getCodeAnalyzer() {
        return analyzer;
    }

    @Override
    protected void addPresentations(UnitFormatter formatter) {
        formatter.add("Disassembly", () -> {
            StaticTextDocument doc = new StaticTextDocument(this);
            for(Routine r : routines) {
                doc.addLine(r.getName() + ":", r.getAddress(),
                        List.of(new TextItem(0, r.getName().length(), r.getItemId())));
                for(Instruction insn : r.instructions) {
                    String a = insn.getAddress();
                    doc.addLine(String.format("    %-10s %-20s %s", a, Formatter.byteArrayToHexString(insn.getCode()),
                            insn.text), a, null);
                }
                doc.addLine("", null, null);
            }
            return doc;
        });
    }
}
