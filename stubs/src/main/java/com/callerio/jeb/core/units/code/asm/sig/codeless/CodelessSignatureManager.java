// Stand-in for the analysis engine: the codeless signature packages of the engine's signatures
// folder (files ending with ".sig"), matched against the routines of a native code unit by the
// hash of their bytes.
package com.callerio.jeb.core.units.code.asm.sig.codeless;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.items.INativeMethodItem;
import com.callerio.jeb.util.format.Formatter;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodelessSignatureManager {
    private static final ILogger logger = GlobalLog.getLogger(CodelessSignatureManager.class);

    private final INativeCodeUnit<IInstruction> unit;
    private final List<CodelessSignaturePackageEntry> packages = new ArrayList<>();
    private final Map<INativeCodeUnit<IInstruction>, Set<CodelessSignaturePackageEntry>> imported = new HashMap<>();

    /**
     * Reads the packages of the folder that the engine's ".SignaturesFolder" property names; a file
     * that is no package is left out.
     * 
     * @param unit the unit to match the packages against
     */
    public CodelessSignatureManager(IEnginesContext engctx, INativeCodeUnit<IInstruction> unit) {
        this.unit = unit;
        for(File f : IO.listFiles(engctx.getPropertyManager().getString(".SignaturesFolder"))) {
            if(f.getName().endsWith(".sig")) {
                try {
                    packages.add(CodelessSignaturePackageEntry.read(f));
                }
                catch(IOException e) {
                    logger.catching(e, "Not a signature package: " + f);
                }
            }
        }
    }

    public INativeCodeUnit<IInstruction> getMatchableUnit() {
        return unit;
    }

    public List<CodelessSignaturePackageEntry> getAvailablePackages() {
        return packages;
    }

    /** Whether the matching of the package against the unit was imported. */
    public synchronized boolean isMatched(INativeCodeUnit<IInstruction> unit, CodelessSignaturePackageEntry e) {
        Set<CodelessSignaturePackageEntry> s = imported.get(unit);
        return s != null && s.contains(e);
    }

    /** For each package, how many of the unit's routines it knows. */
    public LibraryIdentificationResults identifyLibraries(INativeCodeUnit<IInstruction> unit) {
        List<String> hashes = new ArrayList<>();
        for(INativeMethodItem r : unit.getInternalMethods()) {
            hashes.add(hash(r));
        }
        Map<CodelessSignaturePackageEntry, Long> hits = new LinkedHashMap<>();
        for(CodelessSignaturePackageEntry e : packages) {
            hits.put(e, hashes.stream().filter(e.routines::containsKey).count());
        }
        return new LibraryIdentificationResults(hits);
    }

    /**
     * The unit's routines that the package knows.
     * 
     * @return null if it knows none
     */
    public MatchingState match(INativeCodeUnit<IInstruction> unit, CodelessSignaturePackageEntry e) {
        StringBuilder log = new StringBuilder();
        for(INativeMethodItem r : unit.getInternalMethods()) {
            String name = e.routines.get(hash(r));
            if(name != null) {
                log.append(String.format("%s at %s is %s%n", r.getName(), r.getAddress(), name));
            }
        }
        return log.length() == 0 ? null : new MatchingState(e, log.toString());
    }

    /**
     * Records the matching as done for the unit.
     * 
     * @return false if it was imported already
     */
    public synchronized boolean importState(INativeCodeUnit<IInstruction> unit, MatchingState state) {
        return imported.computeIfAbsent(unit, u -> new HashSet<>()).add(state.entry);
    }

    /** The SHA-256 of the routine's bytes, in hex. */
    private static String hash(INativeMethodItem routine) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for(IInstruction insn : routine.getInstructions()) {
                md.update(insn.getCode());
            }
            return Formatter.byteArrayToHexString(md.digest());
        }
        catch(NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
