package com.callerio.jeb.rcpclient.handlers.file;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.client.S;
import com.callerio.jeb.core.IUnitCreator;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.DecompilationContext;
import com.callerio.jeb.core.units.code.DecompilationOptions;
import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeItem;
import com.callerio.jeb.core.units.code.ISourceUnit;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.core.units.code.android.IDexUnit;
import com.callerio.jeb.core.units.code.java.IJavaSourceUnit;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.dialogs.ExportDecompiledCodeDialog;
import com.callerio.jeb.rcpclient.dialogs.ExportDecompiledCodeDialog.ExportStatus;
import com.callerio.jeb.rcpclient.dialogs.ExportDecompiledCodeDialog.State;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.parts.ProjectExplorerPartManager;
import com.callerio.jeb.rcpclient.parts.UnitPartManager;
import com.callerio.jeb.util.base.CallableWithProgressCallback;
import com.callerio.jeb.util.base.Couple;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.io.IO;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;

public class FileExportFastDecompilationHandler extends JebBaseHandler {
    private static final ILogger logger = GlobalLog.getLogger(FileExportFastDecompilationHandler.class);

    public FileExportFastDecompilationHandler() {
        super(null, "DEX Fast Decompilation...", null, null);
    }

    @Override
    public boolean canExecute() {
        if(part == null) {
            return false;
        }
        Object object = part.getManager();
        if(object instanceof UnitPartManager) {
            IUnit unit = ((UnitPartManager)object).getUnit();
            return isDecompilable(unit);
        }
        else if(object instanceof ProjectExplorerPartManager) {
            Object unit = ((ProjectExplorerPartManager)object).getSelectedNode();
            return isDecompilable(unit);
        }
        return false;
    }

    /**
     * Takes Object because explorer nodes need not be units; instanceof is false for null, so a
     * null selection is rejected.
     */
    private static boolean isDecompilable(Object unit) {
        return unit instanceof IDexUnit || unit instanceof IDexDecompilerUnit || unit instanceof IJavaSourceUnit;
    }

    /**
     * Keeps output files inside the output directory. normalize folds dot segments first, so
     * "a/../../x.java" becomes "../x.java" and is rejected, while "a/b.java" passes. A root
     * (absolute path) or a name that Paths.get cannot parse also gives false.
     */
    private static boolean isRelativeInside(String name) {
        try {
            Path p = Paths.get(name).normalize();
            return p.getRoot() == null && !p.startsWith("..");
        }
        catch(InvalidPathException e) {
            return false;
        }
    }

    @Override
    public void execute() {
        // Demo builds only show a warning and export nothing.
        if(Licensing.isDemoBuild()) {
            MessageDialog.openWarning(getShell(), S.s(249), S.s(265));
            return;
        }

        Object object = part.getManager();
        UnitPartManager upm = null;
        IUnit unit = null;
        if(object instanceof UnitPartManager) {
            upm = (UnitPartManager)object;
            unit = upm.getUnit();
        }
        else if(object instanceof ProjectExplorerPartManager) {
            Object potentialUnit = ((ProjectExplorerPartManager)object).getSelectedNode();
            if(isDecompilable(potentialUnit)) {
                unit = (IUnit)potentialUnit;
            }
        }

        // unit stays null when the manager is of another type or the explorer selection is not one
        // of the accepted unit types.
        if(unit == null) {
            return;
        }

        IDexUnit dex = null;
        IDexDecompilerUnit decomp = null;
        if(unit instanceof IJavaSourceUnit) {
            IUnitCreator parent = unit.getParent();
            if(!(parent instanceof IDexDecompilerUnit)) {
                return;
            }
            decomp = (IDexDecompilerUnit)parent;
            parent = decomp.getParent();
            if(!(parent instanceof IUnit)) {
                return;
            }
            dex = (IDexUnit)parent;
        }
        else if(unit instanceof IDexUnit) {
            dex = (IDexUnit)unit;
            decomp = (IDexDecompilerUnit)DecompilerHelper.getDecompiler(dex);
        }
        else if(unit instanceof IDexDecompilerUnit) {
            decomp = (IDexDecompilerUnit)unit;
            IUnitCreator parent = decomp.getParent();
            if(!(parent instanceof IDexUnit)) {
                return;
            }
            dex = (IDexUnit)parent;
        }

        if(dex == null || decomp == null) {
            logger.error("No dex decompiler available: export operation cannot be done");
            return;
        }

        ExportStatus initialState = new ExportStatus(State.ALL, null);
        ExportDecompiledCodeDialog dlg = new ExportDecompiledCodeDialog(getShell(), "Fast Decompilation & Export");
        // The dialog opens preset to all classes, the current directory, a 60 s per-item timeout
        // and a 600 s total timeout.
        dlg.optAllow_OnlyDecompiledItems = null;
        dlg.optAllow_CurrentSourceUnit = null;
        dlg.optAllow_MergeAll = null;
        dlg.optAllow_Resume = null;
        dlg.setInitialState(initialState);
        dlg.setInitialDirectory(context.getCurrentDirectory());
        dlg.setInitialItemTimeoutSec(60);
        dlg.setInitialTotalTimeoutSec(600);
        ExportStatus responseState = dlg.open();
        if(responseState == null) {
            return;
        }
        int itemTimeout = dlg.getItemTimeoutSec();
        int totalTimeout = dlg.getTotalTimeoutSec();

        // Load the filter text (if any) from the dialog
        Pattern pattern = null;
        // The filter applies only in FILTER state with non-blank text. Pattern.compile throws
        // PatternSyntaxException on an invalid expression, which is not caught here.
        if(responseState.getState() == State.FILTER && !Strings.isBlank(responseState.getFilter())) {
            pattern = Pattern.compile(responseState.getFilter());
        }

        // Make a list of valid class signatures
        List<String> sigs = new ArrayList<>();
        for(ICodeClass c: dex.getClasses()) {
            // Inner classes are left out whether or not a filter is set.
            if((c.getGenericFlags() & ICodeItem.FLAG_INNER) != 0) {
                continue;
            }
            if(pattern == null) {
                sigs.add(c.getSignature());
                continue;
            }
            // The type descriptor becomes a dotted name, e.g. "Lcom/a/B;" → "Lcom.a.B;" →
            // "com.a.B". matches() needs the whole name to match, so "com\.a\..*" selects it but
            // "a" alone does not.
            String fullname = c.getSignature().replace("/", ".");
            fullname = fullname.substring(1, fullname.length() - 1);
            if(pattern.matcher(fullname).matches()) {
                sigs.add(c.getSignature());
            }
        }

        // decomp is assigned in several branches and so is not effectively final; this copy lets
        // the anonymous task capture it.
        final IDexDecompilerUnit decompUnit = decomp;
        String taskName = String.format("%s...", S.s(246));
        @SuppressWarnings("unchecked")
        Couple<Boolean, DecompilationContext> result = (Couple<Boolean, DecompilationContext>)context.executeTaskWithPopupDelay(100, taskName, false,
                new CallableWithProgressCallback<Couple<Boolean, DecompilationContext>>() {
                    @Override
                    public Couple<Boolean, DecompilationContext> call() {
                        // Decompile all selected classes

                        // Decompilation options
                        DecompilationOptions.Builder optbld = DecompilationOptions.Builder.newInstance();
                        optbld.callback(callback);
                        // Dialog timeouts are in seconds and become milliseconds (60 → 60000). The
                        // long literal keeps the product out of int overflow, and a value of zero
                        // or less sets no limit.
                        if(itemTimeout > 0) {
                            optbld.maxTimePerMethod(itemTimeout * 1000L);
                        }
                        if(totalTimeout > 0) {
                            optbld.maxTimeTotal(totalTimeout * 1000L);
                        }

                        // Decompile 
                        DecompilationContext ctx = new DecompilationContext(optbld.build());
                        boolean success = decompUnit.decompileClasses(sigs, ctx);

                        return new Couple<Boolean, DecompilationContext>(success, ctx);
                    }
                });

        // A null task result counts as a failure, just as a false flag does.
        boolean success = result != null && result.getFirst();
        UI.info(getShell(), "Export (step 1/2)", "Decompilation completed." + (success ? "" : " Errors occurred (see log)."));

        // Write the files
        int cntfiles = 0;
        for(String csig: sigs) {
            ISourceUnit srcunit = decomp.getDecompiledUnit(csig);
            String text;
            if(srcunit != null) {
                text = srcunit.getSourceDocument().format();
            }
            else {
                text = decomp.getDecompiledClassText(csig);
            }
            if(text == null) {
                continue;
            }

            // "Lcom/a/B;" gives "com/a/B.java", a relative path under the output directory; a name
            // that would leave that directory is skipped.
            String relname = csig.substring(1, csig.length() - 1) + ".java";
            if(!isRelativeInside(relname)) {
                continue;
            }
            File outdir = new File(dlg.getOutputDirectory());
            File file = new File(outdir, relname);
            try {
                // Only writes that succeed are counted; a failed write is logged and skips that
                // class.
                IO.writeFile(file, Strings.encodeLocal(text), true);
                cntfiles++;
            }
            catch(IOException e) {
                logger.error("Cannot write %s: %s", file, e);
            }
        }

        // The count leaves out classes that were skipped for lack of text, for an unsafe path or
        // for a failed write.
        UI.info(getShell(), "Export (step 2/2)", cntfiles + " files were written.");

        decomp.resetAllElements();
    }
}
