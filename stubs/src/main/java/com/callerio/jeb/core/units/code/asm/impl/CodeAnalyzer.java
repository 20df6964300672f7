// Stand-in for the analysis engine: the analysis of a native unit's code: the branch targets that
// the user told, and the references to each address: the branches whose operand names it (as
// objdump writes them: "call 1139 <twice>") and those told to go there.
package com.callerio.jeb.core.units.code.asm.impl;

import com.callerio.jeb.core.units.code.IInstruction;
import com.callerio.jeb.core.units.code.asm.analyzer.BranchTarget;
import com.callerio.jeb.core.units.code.asm.analyzer.IBranchResolution;
import com.callerio.jeb.core.units.code.asm.analyzer.IBranchTarget;
import com.callerio.jeb.core.units.code.asm.analyzer.INativeCodeAnalyzer;
import com.callerio.jeb.core.units.code.asm.analyzer.INativeCodeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CodeAnalyzer implements INativeCodeAnalyzer<IInstruction>, INativeCodeModel {
    /** A call or jump whose last operand is an address: "call 1139 <twice>", "b.ne 7a0 <f+0x10>". */
    private static final Pattern BRANCH = Pattern.compile("(?:call|j|b|cb|tb)\\S*\\s+(?:[^#@]*,)?\\s*([0-9a-f]+) <[^>]+>");

    private final List<Routine> routines;
    private final Map<Long, Resolution> resolutions = new HashMap<>();
    /** The addresses of the branches to each address. */
    private Map<Long, List<Long>> references = new HashMap<>();
    private boolean needsAnalysis = true;

    CodeAnalyzer(List<Routine> routines) {
        this.routines = routines;
    }

    private static class Resolution implements IBranchResolution {
        IBranchTarget resolved;
        final List<IBranchTarget> candidates = new ArrayList<>();

        @Override
        public boolean isEmpty() {
            return resolved == null && candidates.isEmpty();
        }

        @Override
        public IBranchTarget getResolvedTarget() {
            return resolved;
        }

        @Override
        public List<IBranchTarget> getCandidates() {
            return candidates;
        }
    }

    @Override
    public IBranchResolution getDynamicBranchResolution(long address) {
        Resolution r = resolutions.get(address);
        return r != null ? r : new Resolution();
    }

    @Override
    public void recordDynamicBranchTarget(long address, boolean resolved, IBranchTarget target, boolean reanalyze) {
        Resolution r = resolutions.computeIfAbsent(address, a -> new Resolution());
        if(resolved) {
            r.resolved = target;
        }
        else if(!r.candidates.contains(target)) {
            r.candidates.add(target);
        }
        needsAnalysis |= reanalyze;
    }

    @Override
    public void unrecordDynamicBranchTarget(long address, boolean resolved, IBranchTarget target) {
        Resolution r = resolutions.computeIfAbsent(address, a -> new Resolution());
        if(resolved) {
            r.resolved = null;
        }
        else if(target == null) {
            r.candidates.clear();
        }
        else {
            r.candidates.remove(target);
        }
        needsAnalysis = true;
    }

    @Override
    public boolean needsAnalysis() {
        return needsAnalysis;
    }

    @Override
    public void analyze() {
        Map<Long, List<Long>> refs = new HashMap<>();
        for(Routine routine : routines) {
            for(Instruction insn : routine.instructions) {
                List<Long> targets = new ArrayList<>();
                Matcher m = BRANCH.matcher(insn.text);
                if(m.matches()) {
                    targets.add(Long.parseUnsignedLong(m.group(1), 16));
                }
                Resolution r = resolutions.get(insn.address);
                if(r != null) {
                    List<IBranchTarget> told = new ArrayList<>(r.candidates);
                    if(r.resolved != null) {
                        told.add(r.resolved);
                    }
                    for(IBranchTarget t : told) {
                        BranchTarget bt = (BranchTarget)t;
                        targets.add(bt.getRoutine() != null ? ((Routine)bt.getRoutine()).address
                                : bt.getInternalAddress().getAddress());
                    }
                }
                for(long target : targets) {
                    List<Long> from = refs.computeIfAbsent(target, a -> new ArrayList<>());
                    if(!from.contains(insn.address)) {
                        from.add(insn.address);
                    }
                }
            }
        }
        references = refs;
        needsAnalysis = false;
    }

    /** The addresses of the branches to the address, as the last analysis found them. */
    List<Long> getReferences(long address) {
        return references.getOrDefault(address, List.of());
    }
}
