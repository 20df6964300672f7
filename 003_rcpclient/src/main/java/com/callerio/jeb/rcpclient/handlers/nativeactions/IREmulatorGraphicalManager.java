/*
 * Emulates, at the IR level, the routine called at the caret in a native source view, then reports
 * or applies its result. run finds the call expression under the caret and its enclosing method
 * item, and requires that method to have a prototype. It builds immediate arguments either from
 * the call's constant arguments (quick mode) or from lines typed into a settings dialog, whose
 * options are also saved as properties. An EEmulator is then configured, set up and run, and torn
 * down in a finally block. Afterwards the method can show modified registers and recorded memory
 * writes, show the return value, and replace the call node in the AST with an integer constant.
 */
package com.callerio.jeb.rcpclient.handlers.nativeactions;

import com.callerio.jeb.core.output.IActionableItem;
import com.callerio.jeb.core.output.IItem;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.core.units.code.asm.decompiler.IEGlobalContext;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeDecompilerUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.INativeSourceUnit;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.CUtil;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICCall;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICConstant;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICConstantFactory;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICConstantFloat;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICConstantFloat32;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICConstantFloat64;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICConstantInteger;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICElement;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.ICExpression;
import com.callerio.jeb.core.units.code.asm.decompiler.ir.EState;
import com.callerio.jeb.core.units.code.asm.decompiler.ir.IEImm;
import com.callerio.jeb.core.units.code.asm.decompiler.ir.IEVar;
import com.callerio.jeb.core.units.code.asm.decompiler.ir.emulator.EEmulator;
import com.callerio.jeb.core.units.code.asm.decompiler.ir.emulator.MemoryWrites;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.core.units.code.asm.memory.IVirtualMemory;
import com.callerio.jeb.core.units.code.asm.memory.VirtualMemoryUtil;
import com.callerio.jeb.core.units.code.asm.type.INativeType;
import com.callerio.jeb.core.units.code.asm.type.IPrototypeItem;
import com.callerio.jeb.core.units.code.asm.type.ITypeManager;
import com.callerio.jeb.core.units.code.asm.type.StorageEntry;
import com.callerio.jeb.core.units.code.asm.type.TypeUtil;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.TextDialog;
import com.callerio.jeb.rcpclient.dialogs.nativecode.EmuSettingsDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.app.model.IMPart;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.rcpclient.parts.units.AbstractTextFragment;
import com.callerio.jeb.rcpclient.parts.units.AbstractUnitFragment;
import com.callerio.jeb.util.encoding.Conversion;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Holds the SWT shell used as the parent of every dialog, the part whose active item, unit and
 * fragment locate the call, and the client context that supplies the property manager and the code
 * font.
 */
public class IREmulatorGraphicalManager {

    private static final ILogger logger = GlobalLog.getLogger(IREmulatorGraphicalManager.class);

    private Shell shell;
    private IMPart part;
    private RcpClientContext context;

    public IREmulatorGraphicalManager(Shell shell, IMPart part, RcpClientContext context) {
        this.shell = shell;
        this.part = part;
        this.context = context;
    }

    /**
     * Emulate the routine invoked by the call located at the caret.
     */
    public boolean run(boolean quick) {
        // The nested checks below fill these variables. Whenever call ends up non-null, src and m
        // are non-null as well, and the code after the null check relies on that.
        INativeSourceUnit src = null;
        ICCall call = null;
        INativeMethodItem m = null;

        // All of these must hold: the active item is actionable, the active unit is a native
        // source unit, the item id resolves to a method item, and the active fragment is a text
        // fragment. If any fails, call stays null.
        IItem item = JebBaseHandler.getActiveItem(part);
        if(item instanceof IActionableItem) {
            IActionableItem aitem = (IActionableItem)item;

            IUnit unit = JebBaseHandler.getActiveUnit(part);
            if(unit instanceof INativeSourceUnit) {
                src = (INativeSourceUnit)unit;
                Object o = src.getItemObject(aitem.getItemId());
                if(o instanceof INativeMethodItem) {
                    m = (INativeMethodItem)o;

                    UnitPartManager pman = (UnitPartManager)part.getManager();
                    AbstractUnitFragment<?> f = pman.getActiveFragment();
                    if(f instanceof AbstractTextFragment) {
                        List<Object> objects = ((AbstractTextFragment)f).getViewer().getDocumentObjectsAtCaret();
                        if(!objects.isEmpty()) {
                            // Only the last of the document objects at the caret is examined, and
                            // it is used only if it is an ICCall.
                            o = objects.get(objects.size() - 1);
                            if(o instanceof ICCall) {
                                call = (ICCall)o;
                            }
                        }
                    }
                }
            }
        }
        if(call == null) {
            return false;
        }

        INativeDecompilerUnit<?> decomp = src.getDecompiler();
        IEGlobalContext gctx = decomp.getGlobalContext();

        INativeCodeUnit<?> codeUnit = decomp.getCodeUnit();
        ITypeManager typeman = codeUnit.getTypeManager();
        // The prototype's parameter types give each argument its type. Its return type and calling
        // convention locate the returned value after emulation.
        IPrototypeItem proto = EEmulator.retrievePrototype(decomp, m);
        if(proto == null) {
            UI.warn(shell, "Missing prototype", Strings.ff(
                    "Method %s has no prototype! A prototype is a pre-requisite for emulation.\n\nEdit the method prototype manually, or decompile the method to let JEB set one automatically.",
                    m.getAddress()));
            return false;
        }

        // Check the arguments: all should be constants
        StringBuilder params = new StringBuilder();
        // Builds one line per call argument: a constant's text, or "?" otherwise. This text
        // pre-fills the dialog. For example, f(3, x) yields "3\n?\n", and because x is not a
        // constant, quick mode is turned off.
        for(ICExpression arg: call.getArguments()) {
            if(arg instanceof ICConstant) {
                Strings.ff(params, "%s\n", arg);
            }
            else {
                Strings.ff(params, "?\n");
                if(quick) {
                    logger.debug("Cannot do quick emulation: not all parameters to the CCall are CConstants: '%s'. Reverting to emulation with settings...",
                            call);
                    quick = false;
                }
            }
        }

        // Read Emulation settings
        IPropertyManager pm = context.getPropertyManager();
        int maxIterCount;
        boolean allowOpt,
                resetOtherRegisters,
                recordMemWrites,
                postDisplayMods,
                postUpdateAST;
        // Only the MaxIterCount key is tested. If it is absent, all six settings take defaults;
        // otherwise all six are read from the properties.
        if(pm.getIntegerUnsafe(".ui.native.emu.MaxIterCount") == null) {
            // default values
            maxIterCount = 10000;
            allowOpt = false;
            resetOtherRegisters = true;
            recordMemWrites = false;
            postDisplayMods = true;
            postUpdateAST = false;
        }
        else {
            // read from user settings
            maxIterCount = pm.getInteger(".ui.native.emu.MaxIterCount");
            allowOpt = pm.getBoolean(".ui.native.emu.AllowOpt");
            resetOtherRegisters = pm.getBoolean(".ui.native.emu.ResetOtherRegisters");
            recordMemWrites = pm.getBoolean(".ui.native.emu.RecordMemoryWrites");
            postDisplayMods = pm.getBoolean(".ui.native.emu.PostDisplayMods");
            postUpdateAST = pm.getBoolean(".ui.native.emu.PostUpdateAST");
        }

        List<IEImm> args = new ArrayList<>();
        // Dialog path. The user may change the target routine, the argument text and every
        // setting, and cancelling aborts with false.
        if(!quick) {
            // Show dialog for settings
            EmuSettingsDialog dlg = new EmuSettingsDialog(shell);
            dlg.setTargetRoutineAddress(m.getAddress());
            dlg.setParameters(params.toString());
            dlg.setMaxIterCount(maxIterCount);
            dlg.setAllowOpt(allowOpt);
            dlg.setResetOtherRegisters(resetOtherRegisters);
            dlg.setRecordMemWrites(recordMemWrites);
            dlg.setDisplayMods(postDisplayMods);
            dlg.setUpdateAST(postUpdateAST);

            if(!dlg.open()) {
                return false;
            }

            // Overwrite values based on user input
            // The arguments, return value and calling convention follow the routine chosen there.
            m = codeUnit.getMethod(dlg.getTargetRoutineAddress());
            // The assignment inside the condition also replaces proto. The parameter types, return
            // type and calling convention used later therefore come from the routine chosen in the
            // dialog.
            if(m == null || (proto = EEmulator.retrievePrototype(decomp, m)) == null) {
                logger.warn("Unknown method, or method without prototype: %s", dlg.getTargetRoutineAddress());
                return false;
            }
            maxIterCount = dlg.getMaxIterCount();
            allowOpt = dlg.getAllowOpt();
            resetOtherRegisters = dlg.getResetOtherRegisters();
            recordMemWrites = dlg.getRecordMemWrites();
            postDisplayMods = dlg.getDisplayMods();
            postUpdateAST = dlg.getUpdateAST();

            // Save values in user profile
            pm.setInteger(".ui.native.emu.MaxIterCount", maxIterCount);
            // Settings are written back only on this dialog path. A later quick run reads them but
            // never changes them.
            pm.setBoolean(".ui.native.emu.AllowOpt", allowOpt);
            pm.setBoolean(".ui.native.emu.ResetOtherRegisters", resetOtherRegisters);
            pm.setBoolean(".ui.native.emu.RecordMemoryWrites", recordMemWrites);
            pm.setBoolean(".ui.native.emu.PostDisplayMods", postDisplayMods);
            pm.setBoolean(".ui.native.emu.PostUpdateAST", postUpdateAST);

            // Prepare the emulation arguments
            List<?extends INativeType> types = proto.getParameterTypes();
            int i = 0;
            // Each non-blank line not starting with ";" is one argument, taken in order. i counts
            // only accepted lines, so comment lines do not shift the types. For example, "; a",
            // "5", "" and "1.5" against a prototype (int, double) yield an int-sized immediate 5
            // and a double immediate 1.5.
            for(String line: Strings.splitLines(dlg.getParameters())) {
                line = line.trim();
                if(line.startsWith(";") || Strings.isBlank(line)) {
                    continue;
                }
                // Arguments beyond the prototype's parameter count are typed as "int".
                INativeType t = typeman.getType("int");
                if(i < types.size()) {
                    t = types.get(i);
                }
                // Aliases are resolved first, so a typedef of an integer or float type is
                // classified by its underlying type.
                t = TypeUtil.getNonAlias(t);
                if(TypeUtil.isInteger(t)) {
                    long v = Conversion.stringToLong(line);
                    // The immediate takes the parameter type's bit size.
                    args.add(gctx.createImm(v, t.getBitsize()));
                }
                else if(TypeUtil.isFloat(t)) {
                    // Only 4-byte and 8-byte floats are accepted; any other float size, a
                    // non-numeric type, or a text that is no number, aborts the emulation.
                    try {
                        if(t.getSize() == 4) {
                            float v = Float.parseFloat(line);
                            args.add(gctx.createImm(v));
                        }
                        else if(t.getSize() == 8) {
                            double v = Double.parseDouble(line);
                            args.add(gctx.createImm(v));
                        }
                        else {
                            logger.warn("Unsupported");
                            return false;
                        }
                    }
                    catch(NumberFormatException e) {
                        UI.warn(shell, "Invalid parameter", Strings.ff("Parameter %d is not a number: %s", i + 1, line));
                        return false;
                    }
                }
                else {
                    logger.warn("Unsupported");
                    return false;
                }
                ++i;
            }
        }
        else {
            // Quick path. No result dialog is shown, AST replacement is forced on, and argument
            // values come straight from the call's constants.
            postDisplayMods = false;
            postUpdateAST = true;

            List<?extends INativeType> types = proto.getParameterTypes();
            int i = 0;
            for(ICExpression e: call.getArguments()) {
                INativeType t = typeman.getType("int");
                if(i < types.size()) {
                    t = types.get(i);
                }
                t = TypeUtil.getNonAlias(t);
                // This cast holds because quick stays true only when the earlier loop found every
                // argument to be an ICConstant.
                ICConstant<?> c = (ICConstant<?>)e;  // we know it's a CConstant

                if(TypeUtil.isInteger(t)) {
                    if(!(c instanceof ICConstantInteger)) {
                        logger.warn("Unsupported");  // could be a bool, char..
                        return false;
                    }
                    BigInteger v = ((ICConstantInteger)c).getIntegerValue();
                    args.add(gctx.createImm(v, t.getBitsize()));
                }
                else if(TypeUtil.isFloat(t)) {
                    if(!(c instanceof ICConstantFloat)) {
                        return false;
                    }
                    // The constant's own width, not the parameter type's size, chooses between a
                    // float and a double immediate.
                    if(c instanceof ICConstantFloat32) {
                        float v = ((ICConstantFloat32)c).getFP32Value();
                        args.add(gctx.createImm(v));
                    }
                    else if(c instanceof ICConstantFloat64) {
                        double v = ((ICConstantFloat64)c).getFP64Value();
                        args.add(gctx.createImm(v));
                    }
                    else {
                        logger.warn("Unsupported");
                        return false;
                    }
                }
                else {
                    logger.warn("Unsupported");  // could be a bool, char..
                    return false;
                }
                ++i;
            }
        }

        // Run the emulation
        EEmulator emu = EEmulator.createStandard(gctx, maxIterCount);
        emu.setTargetRoutine(m);
        emu.setArguments(args);
        emu.setResetUnknownRegisters(resetOtherRegisters);
        emu.setRecordMemoryWrites(recordMemWrites);
        // setup is called outside the try, so the finally teardown covers everything from run
        // onward.
        emu.setup();

        try {
            try {
                emu.run();
            }
            catch(Exception e) {
                // catch vm failures; the emulator is still torn down below
                logger.error("Emulation failed: %s", e.getMessage());
                // Returning from inside the outer try still runs the finally block, so a failed
                // run is torn down too.
                return false;
            }

            // Display post-emulation information
            INativeType rettype = proto.getReturnType();
            rettype = TypeUtil.getNonAlias(rettype);
            // A void return type skips both the return-value dialog and the AST replacement.
            boolean hasReturn = !TypeUtil.isVoid(rettype);

            if(postDisplayMods) {
                StringBuilder sb = new StringBuilder();
                EState state = emu.getState();
                IVirtualMemory mem = state.getMemory();
                // A single 64-byte buffer is reused for every register, so at most 64 bytes of
                // pointed-to memory are shown per register.
                byte[] buf = new byte[64];

                Strings.ff(sb, "Modified registers:\n");
                for(IEVar reg: gctx.getAllRegisters()) {
                    // TODO: flags
                    if(reg.getBitsize() >= 8 && state.hasValue(reg.getId())) {
                        IEImm val = state.getValue(reg);
                        if(!val.isZero()) {  // changed
                            // default print
                            BigInteger v = val.getValue();
                            // For example, a value of 255 prints as "name: 255 (0xFF)", with the
                            // hex digits upper-cased.
                            String s = Strings.ff("%s: %s (0x%s)", reg.getName(), v, v.toString(16).toUpperCase());
                            sb.append(s);

                            // experiment with showing address contents
                            if(val.canReadAsAddress()) {
                                long addr = val.getValueAsAddress();
                                if(VirtualMemoryUtil.isPageAllocated(mem, addr)) {
                                    // Memory is read only when the address's page is allocated.
                                    // len is the number of bytes actually read into buf, and 0
                                    // skips the preview.
                                    int len = VirtualMemoryUtil.readBytesSafe(mem, addr, buf.length, buf, 0, true);
                                    if(len > 0) {
                                        // Trailing zero bytes are trimmed from the len bytes just
                                        // read; older bytes past them are not this register's.
                                        len = lengthWithoutTrailingZeroes(Arrays.copyOf(buf, len));
                                        // For example, bytes 'A','B',0,0 trim to length 2, so the
                                        // preview shows "AB".
                                        if(len > 0) {
                                            s = Formatter.escapeBytes(buf, 0, len);
                                            Strings.ff(sb, " -> \"%s\"...", s);
                                        }
                                    }
                                }
                            }
                            Strings.ff(sb, "\n");
                        }
                    }
                }

                // Display data about written memory locations.
                // Show both a record-by-record view, plus a summary.
                Strings.ff(sb, "\n");
                // Without recording, the emulator has no write records to report, so only a note
                // is printed.
                if(!recordMemWrites) {
                    Strings.ff(sb, "(Memory writes were not recorded)\n");
                }
                else {
                    MemoryWrites mw = emu.getMemoryWrites();
                    byte[] bytes = mw.getAggregatedWrittenBytes();
                    // Lists the aggregated bytes as a binary block, then each record as its hex
                    // address and escaped data.
                    Strings.ff(sb, "Aggregated writes (all bytes written to memory):\n%s\n", Formatter.formatBinaryBlock(bytes));

                    int cnt = mw.getCountOfRecords();
                    Strings.ff(sb, "%d memory writes recorded:\n", cnt);
                    for(int i = 0; i < cnt; ++i) {
                        MemoryWrites.Record r = mw.getRecord(i);
                        Strings.ff(sb, "0x%X: %s\n", r.getAddress(), Formatter.escapeBytes(r.getData()));
                    }
                }

                TextDialog dlgmem = new TextDialog(shell, "Registers and Memory Writes", sb.toString(), null);
                dlgmem.setEditable(false);
                dlgmem.setFont(context.getFontManager().getCodeFont());
                dlgmem.setColumnCount(80);
                dlgmem.setLineCount(30);
                dlgmem.open();
            }

            if(hasReturn) {
                // The returned value is read from the storage that the calling convention assigns
                // to output 0 for the return type's layout.
                StorageEntry entry = proto.getCallingConvention().getOutput(TypeUtil.getLayoutInfo(rettype), 0);
                IEImm retval = emu.readStorage(entry);
                // outside of quick mode, show the returned value to the user
                if(!quick) {
                    // In quick mode the value is used only for the AST replacement, with no
                    // dialog.
                    UI.info(shell, "Return value", "Emulated routine returned: " + retval.getValue());
                }

                if(postUpdateAST) {
                    ICElement repl = null;
                    ICConstantFactory cf = decomp.getHighLevelContext().getConstantFactory();
                    // Only integer return types produce a replacement constant, built with the
                    // return type's bit size. Any other type is logged and the AST is left
                    // unchanged.
                    if(TypeUtil.isInteger(rettype)) {
                        // return type is already a nonalias
                        repl = cf.createInt(retval.getValue(), rettype.getBitsize());
                    }
                    else {
                        // TODO: handle fp constants, etc
                        logger.error("Cannot generate replacement AST element for returned value");
                    }

                    if(repl != null) {
                        // The call's parent is searched in the source unit's AST. If none is
                        // found, nothing is replaced.
                        ICElement parent = CUtil.findParent(src.getASTItem(), call);
                        if(parent != null) {
                            // Quick mode replaces without asking; the dialog path asks for
                            // confirmation first.
                            boolean proceed = quick || UI.question(shell, "AST node replacement",
                                    Strings.ff("Replace node '%s' by '%s' ?", call, repl));
                            if(proceed) {
                                if(parent.replaceSubElement(call, repl)) {
                                    // Listeners are notified only when the parent actually
                                    // replaced the call.
                                    UnitUtil.notifyGenericChange(src);
                                }
                            }
                        }
                    }
                }
            }
        }
        finally {
            emu.teardown();
        }
        // true means the emulation ran, whether or not anything was displayed or replaced.
        return true;
    }

    /**
     * Scans backward for the last non-zero byte and returns its index plus one. An empty or
     * all-zero array gives 0. For example, {0x41, 0, 0} gives 1.
     */
    private static int lengthWithoutTrailingZeroes(byte[] buf) {
        int i;
        for(i = buf.length - 1; i >= 0; --i) {
            if(buf[i] != 0) {
                break;
            }
        }
        return i + 1;
    }
}
