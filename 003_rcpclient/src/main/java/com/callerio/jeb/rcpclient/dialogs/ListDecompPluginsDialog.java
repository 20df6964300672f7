package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.IPlugin;
import com.callerio.jeb.core.IPluginFileEntry;
import com.callerio.jeb.core.IPluginInformation;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.UnitUtil;
import com.callerio.jeb.core.units.code.IDecompilerUnit;
import com.callerio.jeb.core.units.code.android.IDexDecompilerUnit;
import com.callerio.jeb.core.units.code.android.ir.IDOptimizer;
import com.callerio.jeb.core.units.code.asm.decompiler.ast.opt.ICOptimizer;
import com.callerio.jeb.core.units.code.asm.decompiler.ir.opt.IEOptimizer;
import com.callerio.jeb.core.units.code.java.IJOptimizer;
import com.callerio.jeb.core.util.DecompilerHelper;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.FilteredTableView;
import com.callerio.jeb.rcpclient.extensions.controls.ITableEventListener;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCellLabelProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.DefaultCheckStateProvider;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTableViewer;
import com.callerio.jeb.rcpclient.extensions.viewers.IFilteredTableContentProvider;
import com.callerio.jeb.util.collect.ArrayUtil;
import com.callerio.jeb.util.format.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Display the list of plugins, optionally allows their disablement.
 * 
 */
public abstract class ListDecompPluginsDialog extends JebDialog {

    IEnginesContext engctx;
    boolean isDexdec;
    IDecompilerUnit decomp;
    /**
     * Holds the disabled-plugin list property; chosen in the constructor, then read and written by
     * ContentProviderListener.
     */
    IPropertyManager pm;

    public ListDecompPluginsDialog(Shell parent, IEnginesContext engctx, boolean isDexdec, IDecompilerUnit decomp) {
        super(parent, genCaption(decomp, isDexdec), true, false, "decompPluginsDialog");
        boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
        if(engctx == null) {
            throw new IllegalArgumentException("Needs an engctx");
        }
        if(isDexdec && decomp != null && !(decomp instanceof IDexDecompilerUnit)) {
            throw new IllegalArgumentException();
        }
        this.engctx = engctx;
        this.isDexdec = isDexdec;
        this.decomp = decomp;
        this.pm = decomp != null ? decomp.getPropertyManager() : engctx.getPropertyManager();
    }

    /**
     * Example: dexdec mode with a unit gives "dexdec external plugins (" plus the unit's fully
     * qualified path plus ")"; with no unit, only "dexdec external plugins".
     */
    private static String genCaption(IUnit decomp, boolean isDexdec) {
        String base = Strings.ff("%s external plugins", isDexdec ? "dexdec" : "gendec");
        if(decomp != null) {
            return base + " (" + UnitUtil.buildFullyQualifiedUnitPath(decomp) + ")";
        }
        return base;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);

        // The option is always read from the engines context's property manager, even when pm
        // belongs to a unit.
        if(!engctx.getPropertyManager().getBoolean("LoadPythonPlugins")) {
            UIUtil.createLabel(parent,
                    "/!\\ Python script plugins are disabled in your options. You must enable this option to allow the back-end to load such plugins.");
        }

        // Six headers, in the same order as the six columns LabelProvider fills; SWT.CHECK gives
        // each row a checkbox.
        FilteredTableView ft = new FilteredTableView(parent, SWT.CHECK, new String[] {S.s(779), S.s(591),
                S.s(268), S.s(818), S.s(86), S.s(341)});
        ft.setLayoutData(UIUtil.createGridDataFill(true, true));

        FilteredTableViewer ftv = new FilteredTableViewer(ft);

        // One object serves all three roles, so the checked state shown and the toggles received
        // both work on the same disabled collection.
        ContentProviderListener p = new ContentProviderListener();
        ftv.setContentProvider(p);
        ftv.setCheckStateProvider(new DefaultCheckStateProvider(p));
        ftv.setLabelProvider(new LabelProvider());

        ft.addTableEventListener(p);
        // Setting the input makes the viewer call inputChanged, which loads the disabled list, and
        // then getElements with engctx.
        ftv.setInput(engctx);

        // Only the OK button is created, and getButtonText labels it "Close".
        createButtons(parent, new int[] {SWT.OK}, SWT.OK);

        if(getStandardWidgetManager() != null) {
            getStandardWidgetManager().wrapWidget(ft, "listDecompPlugins");
        }
    }

    @Override
    protected String getButtonText(int btnId, String defaultBtnText) {
        if(btnId == SWT.OK) {
            return "Close";
        }
        if(btnId == 805306368) {
            return "Edit...";
        }
        return super.getButtonText(btnId, defaultBtnText);
    }

    @Override
    protected void onButtonClick(int buttonId) {
        if(buttonId == 805306368) {
            return;
        }
        super.onButtonClick(buttonId);
    }

    /**
     * Key prefix for the disabled list; in dexdec mode the full key is
     * ".parsers.dcmp_dex.ListOfDisabledExternalPlugins".
     */
    private String getPropNameBase() {
        return isDexdec ? ".parsers.dcmp_dex." : ".parsers.native.decomp.";
    }

    class ContentProviderListener implements ITableEventListener, IFilteredTableContentProvider {
        /**
         * Names of disabled plugins; it stays null until inputChanged has run, so isChecked and
         * onTableEvent depend on the input being set first.
         */
        Collection<String> disabled;

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            String s = pm.getString(getPropNameBase() + "ListOfDisabledExternalPlugins");
            disabled = DecompilerHelper.parsePluginNamesListProperty(s);
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Any input other than an engines context produces no rows.
            if(inputElement instanceof IEnginesContext) {
                final IEnginesContext context = (IEnginesContext)inputElement;
                final RcpClientContext client = null;

                // Entries are collected here and handed to the viewer as an array.
                final List<IPluginFileEntry<IPlugin>> plugins = new ArrayList<IPluginFileEntry<IPlugin>>();

                if(client == null) {
                    retrievePlugins(plugins);
                }
                else {
                    client.executeTask("Retrieving plugins...", false, new Runnable() {
                        @Override
                        public void run() {
                            retrievePlugins(plugins);
                        }
                    });
                }

                return plugins.toArray();
            }
            return ArrayUtil.NO_OBJECT;
        }

        /**
         * Appends the IR-level optimizer entries, then the AST-level ones: IDOptimizer and
         * IJOptimizer in dexdec mode, IEOptimizer and ICOptimizer otherwise. It returns the same
         * list it was given.
         */
        private List<IPluginFileEntry<IPlugin>> retrievePlugins(List<IPluginFileEntry<IPlugin>> plugins) {
            if(isDexdec) {
                List<IPluginFileEntry<IPlugin>> r = engctx.getPluginManager().getPluginEntries(IDOptimizer.class);
                plugins.addAll(r);

                r = engctx.getPluginManager().getPluginEntries(IJOptimizer.class);
                plugins.addAll(r);
            }
            else {
                List<IPluginFileEntry<IPlugin>> r = engctx.getPluginManager().getPluginEntries(IEOptimizer.class);
                plugins.addAll(r);

                r = engctx.getPluginManager().getPluginEntries(ICOptimizer.class);
                plugins.addAll(r);
            }
            return plugins;
        }

        @Override
        public boolean isChecked(Object row) {
            if(row instanceof IPluginFileEntry<?>) {
                IPlugin plugin = ((IPluginFileEntry<IPlugin>)row).getPluginObject();
                // Matching is by plugin name, as the name column shows it, so two plugins with the
                // same name share one enabled state.
                return !disabled.contains(pluginName(plugin));
            }
            return false;
        }

        @Override
        public void onTableEvent(Object row, boolean isSelected, boolean isChecked) {
            if(row instanceof IPluginFileEntry<?>) {
                String name = pluginName(((IPluginFileEntry<IPlugin>)row).getPluginObject());
                if(isChecked) {
                    disabled.remove(name);
                }
                else {
                    disabled.add(name);
                }
                String s = DecompilerHelper.createPluginNamesListProperty(disabled);
                pm.setString(getPropNameBase() + "ListOfDisabledExternalPlugins", s);
            }
        }
    }

    /** A plugin's name, or its class name when it has no plugin information. */
    static String pluginName(IPlugin p) {
        IPluginInformation pi = p.getPluginInformation();
        return pi == null ? p.getClass().getName() : pi.getName();
    }

    /**
     * Column texts by key 0 to 5: kind, name, description, author, version and script path; other
     * keys and non-entry rows get null.
     */
    static class LabelProvider extends DefaultCellLabelProvider {
        @Override
        public int getColumns(Object row) {
            return 6;
        }

        @Override
        public String getStringAt(Object element, int key) {
            if(element instanceof IPluginFileEntry<?>) {
                IPluginFileEntry<?> e = (IPluginFileEntry<?>)element;

                boolean script = e.isScriptPlugin();
                File file = e.getFile();

                IPlugin p = e.getPluginObject();
                IPluginInformation pi = p.getPluginInformation();

                switch(key) {
                case 0:
                    // The checks run in this order, so a plugin implementing more than one of
                    // these interfaces shows the first matching kind; one implementing none shows
                    // "?".
                    if(p instanceof IDOptimizer) {
                        return "dexdec-ir";
                    }
                    if(p instanceof IJOptimizer) {
                        return "dexdec-ast";
                    }
                    if(p instanceof IEOptimizer) {
                        return "gendec-ir";
                    }
                    if(p instanceof ICOptimizer) {
                        return "gendec-ast";
                    }
                    return "?";
                case 1:
                    // With no plugin information, the other information columns stay empty.
                    return pluginName(p);
                case 2:
                    return pi == null ? null : pi.getDescription();
                case 3:
                    return pi == null ? null : pi.getAuthor();
                case 4:
                    // Both the information and its version may be absent, and either case leaves
                    // the cell empty.
                    return pi == null ? null : pi.getVersion() == null ? null : pi.getVersion().toString();
                case 5:
                    // Only script plugins that have a file show a path; for the others the cell
                    // stays empty.
                    return script && file != null ? file.getPath() : null;
                }
            }
            return null;
        }
    }
}
