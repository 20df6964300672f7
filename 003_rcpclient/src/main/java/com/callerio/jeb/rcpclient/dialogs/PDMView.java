/*
 * Builds an SWT editing form for the property definitions of one definition manager, reads their
 * current values, tracks which widgets the user changed and writes those changes back through the
 * property manager. setPDM stores the manager and filters, then build disposes any earlier form
 * and creates one widget per matching definition, keyed by fully qualified property name in
 * controlmap. Each widget carries its property type, name and a modified marker as SWT data, so
 * retrieveChanges can turn edited widgets into typed setter calls. While values load,
 * globalDisableModFlagRecording keeps the filling of widgets from counting as user edits.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.Licensing;
import com.callerio.jeb.core.properties.IPropertyDefinition;
import com.callerio.jeb.core.properties.IPropertyDefinitionGroup;
import com.callerio.jeb.core.properties.IPropertyDefinitionManager;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.IPropertyType;
import com.callerio.jeb.core.properties.IPropertyTypeBoolean;
import com.callerio.jeb.core.properties.IPropertyTypeInteger;
import com.callerio.jeb.core.properties.IPropertyTypePath;
import com.callerio.jeb.core.properties.IPropertyTypeString;
import com.callerio.jeb.core.properties.impl.PropertyChangeObject;
import com.callerio.jeb.core.properties.impl.PropertyInputSizeHint;
import com.callerio.jeb.core.properties.impl.PropertyTypeBoolean;
import com.callerio.jeb.core.properties.impl.PropertyTypeInteger;
import com.callerio.jeb.core.properties.impl.PropertyTypeSelection;
import com.callerio.jeb.core.properties.impl.PropertyUtil;
import com.callerio.jeb.rcpclient.extensions.GridDataMaker;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * View for {@link IPropertyDefinitionManager}.
 */
public class PDMView extends Composite {
    private static final ILogger logger = GlobalLog.getLogger(PDMView.class);

    /**
     * Holder composite for everything build creates; disposing it removes the whole previous form
     * in one step before a rebuild.
     */
    private Composite ph;
    private String description;
    /**
     * Fully qualified property name to its editing control, in build order, so loading, resetting
     * and change collection all walk properties in the order they are laid out. Properties of an
     * unhandled type get no entry.
     */
    private Map<String, Control> controlmap = new LinkedHashMap<String, Control>();
    private boolean sortOptionsAlphabetically;
    private IPropertyDefinitionManager pdm;
    private IPropertyManager pm;
    /**
     * Exact group name to show; null shows every group of the manager.
     */
    private String wantedGroup;
    /**
     * Bit masks tested against each definition's flags in build: every bit of mustHaveFlags must
     * be set and no bit of cantHaveFlags may be set.
     */
    private int mustHaveFlags;
    private int cantHaveFlags;
    /**
     * Pending changes consulted first when build loads values, ahead of the property manager and
     * the type default.
     */
    private PropertyChangeObject co;

    /**
     * Keys for SWT widget data: the property type, the qualified name and the user-modified marker
     * are stored on each control under these names.
     */
    private static final String flagPropertyType = "propertyType";
    private static final String flagPropertyFQN = "propertyFQN";
    private static final String flagModified = "modified";

    /**
     * True only while build fills widgets with loaded values; setModifiedFlag ignores calls then,
     * and the combo listener skips relayout.
     */
    private boolean globalDisableModFlagRecording;

    /**
     * Create the property editor.
     * 
     * @param parent
     *            parent composite
     * @param style
     *            composite style flags
     * @param pm
     *            property manager, cannot be {@code null}
     */
    public PDMView(Composite parent, int style, IPropertyManager pm) {
        super(parent, style);
        // FillLayout lets the single holder composite created by build occupy the whole view.
        this.setLayout(new FillLayout());

        if(pm == null) {
            throw new IllegalArgumentException();
        }
        this.pm = pm;
    }

    /**
     * Like the two setters below, this only stores the value; it takes effect on the next build,
     * so it must be called before setPDM.
     */
    public void setPropertyChangeObject(PropertyChangeObject co) {
        this.co = co;
    }

    public void setSortOptionsAlphabetically(boolean sortOptionsAlphabetically) {
        this.sortOptionsAlphabetically = sortOptionsAlphabetically;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Every call rebuilds the form at once, discarding unapplied edits, because the previous
     * controls are disposed.
     */
    public void setPDM(IPropertyDefinitionManager pdm, String wantedGroup, int mustHaveFlags, int cantHaveFlags) {
        this.pdm = pdm;
        this.wantedGroup = wantedGroup;
        this.mustHaveFlags = mustHaveFlags;
        this.cantHaveFlags = cantHaveFlags;

        build();
    }

    public IPropertyDefinitionManager getPDM() {
        return pdm;
    }

    private void build() {
        // Rebuilding from scratch: the old holder and its controls are disposed, and their map
        // entries cleared so no disposed control is touched later.
        if(ph != null) {
            ph.dispose();
            ph = null;
            controlmap.clear();
        }

        // With no manager the view stays empty after the old form is removed.
        if(pdm == null) {
            return;
        }

        ph = new Composite(this, SWT.NONE);
        UIUtil.setStandardLayout(ph, 1);

        if(description != null) {
            UIUtil.createLabelInGridLayout(ph, SWT.NONE, description, 1);
        }

        Map<String, IPropertyDefinition> alldefs = new LinkedHashMap<String, IPropertyDefinition>();

        IPropertyDefinitionManager pdmLocal = pdm;

        // The manager's own description, if not blank, is shown once above all groups in a
        // bordered wrapped label.
        if(!Strings.isBlank(pdmLocal.getDescription())) {
            Label label = UIUtil.createWrappedLabel(ph, SWT.BORDER, pdmLocal.getDescription());
            label.setLayoutData(UIUtil.createGridDataForText(label, 100, -1, true));
        }

        for(IPropertyDefinitionGroup pdmgrp: pdmLocal.getGroups()) {
            // Group names are compared exactly and case-sensitively against wantedGroup.
            if(wantedGroup != null) {
                if(!pdmgrp.getName().equals(wantedGroup)) {
                    continue;
                }
            }

            Composite g;
            // The default group is laid out without a frame; any other group gets a titled frame
            // such as "Network properties" for a group named "network".
            if(pdmgrp.isDefaultGroup()) {
                g = UIUtil.createCompositeGrid(ph, SWT.NONE, 1, 2, 0);
            }
            else {
                g = UIUtil.createGroupGrid(ph, SWT.NONE, Strings.capitalizeFirst(pdmgrp.getName()) + " properties", 1,
                        2);
            }

            // A copy is sorted so the group's own definition list is left in its original order.
            List<IPropertyDefinition> defs = new ArrayList<IPropertyDefinition>(pdmgrp.getDefinitions());
            if(sortOptionsAlphabetically) {
                Collections.sort(defs, new Comparator<IPropertyDefinition>() {
                    @Override
                    public int compare(IPropertyDefinition o1, IPropertyDefinition o2) {
                        // Case-insensitive, so "alpha", "Beta" and "gamma" sort in that order
                        // rather than with "Beta" first.
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });
            }

            for(IPropertyDefinition def: defs) {
                // must have at least these flags; and can't have these other flags
                if((def.getFlags() & mustHaveFlags) != mustHaveFlags || (def.getFlags() & cantHaveFlags) != 0) {
                    // Example: mustHaveFlags 0b0101 and flags 0b0111 pass the first test since
                    // 0b0111 & 0b0101 equals 0b0101; with cantHaveFlags 0b0010 the second test
                    // gives 0b0010, not zero, so the definition is skipped.
                    continue;
                }

                String name = def.getName();
                String displayName;
                try {
                    // If the name cannot be converted, the raw property name is shown instead.
                    displayName = Strings.camelCaseToString(name, true, true);
                }
                catch(ParseException e1) {
                    displayName = name;
                }

                final String propfqn = pdmLocal.getNamespace() + "." + name;
                // alldefs collects every definition that passed the flag filter, including those
                // of unhandled types, and drives the two reset buttons.
                alldefs.put(propfqn, def);

                IPropertyType propType = def.getType();
                String propdesc = def.getDescription();
                // The tooltip keeps the plain description, while propdesc may below gain the
                // display name as a prefix.
                String propdescTooltip = propdesc;

                Control ctl = null;

                Composite sub;
                // flag 8: the property gets its own titled group
                if((def.getFlags() & 8) != 0) {
                    sub = UIUtil.createGroupGrid(g, SWT.NONE, displayName, 2, 1);
                }
                else {
                    sub = UIUtil.createCompositeGrid(g, SWT.NONE, 2, 1, 0);
                    // Without a titled group the name would not appear, so it leads the label:
                    // display name "Port" with description "listen port" becomes "Port: listen
                    // port", and a blank description leaves just "Port".
                    propdesc = displayName + (Strings.isBlank(propdesc) ? "" : ": " + propdesc);
                }

                if(propType instanceof PropertyTypeBoolean) {
                    Composite c = UIUtil.createCompositeGrid(sub, SWT.NONE, 1, 2, 0);
                    final Button btn = new Button(c, SWT.CHECK | SWT.WRAP);
                    btn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
                    Label label = UIUtil.createWrappedLabel(c, propdesc);
                    label.setLayoutData(UIUtil.createGridDataForText(label, 100, -1, true));
                    // Clicking the label toggles the checkbox too; the flag is set by hand because
                    // a programmatic setSelection does not raise a selection event in SWT.
                    label.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseDown(MouseEvent e) {
                            btn.setSelection(!btn.getSelection());
                            setModifiedFlag(btn, true);
                        }
                    });

                    btn.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            setModifiedFlag(btn, true);
                        }
                    });

                    ctl = btn;
                }
                else if(propType instanceof PropertyTypeInteger) {
                    // Box width by size hint: 6 by default, 2 for TINY, 4 for SMALL, 10 for LARGE
                    // and 16 for EXTRA; any other hint keeps 6.
                    int textlen = 6;
                    PropertyInputSizeHint hint = PropertyUtil.getSizeHint(def.getFlags());
                    switch(hint) {
                    case TINY:
                        textlen = 2;
                        break;
                    case SMALL:
                        textlen = 4;
                        break;
                    case LARGE:
                        textlen = 10;
                        break;
                    case EXTRA:
                        textlen = 16;
                        break;
                    default:
                        break;
                    }

                    Composite c = UIUtil.createCompositeGrid(sub, SWT.NONE, 1, 2, 0);
                    final Text text = UIUtil.createTextboxInGrid(c, SWT.SINGLE | SWT.BORDER, textlen, 1);
                    GridDataMaker.update(text).setVerticalAlignment(SWT.TOP).apply();

                    Label label = UIUtil.createWrappedLabel(c, propdesc);
                    label.setLayoutData(UIUtil.createGridDataForText(label, 100, -1, true));

                    // Any keystroke marks the box as modified; the text is only parsed as an
                    // integer later, in retrieveChanges.
                    text.addModifyListener(new ModifyListener() {
                        @Override
                        public void modifyText(ModifyEvent e) {
                            setModifiedFlag(text, true);
                        }
                    });

                    ctl = text;
                }
                else if(propType instanceof IPropertyTypeString stringType) {
                    PropertyInputSizeHint hint = PropertyUtil.getSizeHint(def.getFlags());
                    final Text text;

                    // TINY and SMALL put a narrow single-line box, sized 5 or 10, beside the
                    // label; LARGE and EXTRA put the label above a wrapping box sized 80 by 2 or
                    // 5; any other hint puts the label above a single-line box sized 80.
                    switch(hint) {
                    case TINY:
                    case SMALL: {
                        Composite c = UIUtil.createCompositeGrid(sub, SWT.NONE, 1, 2, 0);
                        text = UIUtil.createTextboxInGrid(c, SWT.SINGLE | SWT.BORDER,
                                hint == PropertyInputSizeHint.TINY ? 5 : 10, 1);
                        GridDataMaker.update(text).setVerticalAlignment(SWT.TOP).apply();
                        Label label = UIUtil.createWrappedLabel(c, propdesc);
                        label.setLayoutData(UIUtil.createGridDataForText(label, 100, -1, true));
                        break;
                    }
                    case LARGE:
                    case EXTRA: {
                        Label label = UIUtil.createWrappedLabel(sub, propdesc);
                        label.setLayoutData(UIUtil.createGridDataForText(label, 100, -1, true));
                        text = UIUtil.createTextboxInGrid(sub, SWT.BORDER | SWT.WRAP, 80,
                                hint == PropertyInputSizeHint.LARGE ? 2 : 5, true, false);
                        UIUtil.disableTabOutput(text);
                        break;
                    }
                    default: {
                        Label label = UIUtil.createWrappedLabel(sub, propdesc);
                        label.setLayoutData(UIUtil.createGridDataForText(label, 100, -1, true));
                        text = UIUtil.createTextboxInGrid(sub, SWT.SINGLE | SWT.BORDER, 80, 1, true, false);
                        break;
                    }
                    }

                    // Path properties open a directory chooser on click, starting from the current
                    // text; cancelling returns null and leaves the text as it was.
                    if(stringType instanceof IPropertyTypePath) {
                        text.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseUp(MouseEvent e) {
                                DirectoryDialog dlg = new DirectoryDialog(getShell(), SWT.NONE);
                                dlg.setFilterPath(text.getText());
                                String path = dlg.open();
                                if(path != null) {
                                    // Setting the text fires the modify listener added below, so a
                                    // chosen directory is marked as modified.
                                    text.setText(path);
                                    PDMView.this.layout(true, true);
                                }
                            }
                        });
                    }

                    text.addModifyListener(new ModifyListener() {
                        @Override
                        public void modifyText(ModifyEvent e) {
                            setModifiedFlag(text, true);
                        }
                    });

                    ctl = text;
                }
                else if(propType instanceof PropertyTypeSelection) {
                    PropertyTypeSelection selectionType = (PropertyTypeSelection)propType;

                    // Each entry is added to the tooltip on its own line, e.g. "\n- fast: uses
                    // cache" or just "\n- fast" when the entry has no description.
                    for(PropertyTypeSelection.E entry: selectionType.getEntries()) {
                        propdescTooltip += "\n- " + entry.getValue();
                        if(!Strings.isBlank(entry.getDescription())) {
                            propdescTooltip += ": " + entry.getDescription();
                        }
                    }

                    Composite c = UIUtil.createCompositeGrid(sub, SWT.NONE, 1, 2, 0);
                    final Combo combo = new Combo(c, SWT.BORDER | SWT.READ_ONLY);
                    int i = 0;
                    for(PropertyTypeSelection.E entry: selectionType.getEntries()) {
                        combo.add(entry.getValue());
                        // The entry behind each combo position is kept under "sel_" plus its
                        // index, so retrieveChanges maps the selected index back to the entry and
                        // its id.
                        combo.setData("sel_" + i, entry);
                        ++i;
                    }
                    combo.pack();

                    Label label = UIUtil.createWrappedLabel(c, propdesc);
                    label.setLayoutData(UIUtil.createGridDataForText(label, 100, -1, true));

                    // The label's base text is captured so each selection change rebuilds it from
                    // scratch instead of appending descriptions repeatedly.
                    final String labelText = propdesc;

                    combo.addModifyListener(new ModifyListener() {
                        @Override
                        public void modifyText(ModifyEvent e) {
                            setModifiedFlag(combo, true);

                            String text = labelText;
                            // The selected entry's description is shown in parentheses after the
                            // base text, e.g. "Mode: speed (uses cache)"; a blank description
                            // restores the base text.
                            String seldesc = selectionType.getEntries().get(combo.getSelectionIndex()).getDescription();
                            if(!Strings.isBlank(seldesc)) {
                                text += " (" + seldesc + ")";
                            }

                            // The label is only rewritten, and the view only relaid out, when the
                            // text really changes, and relayout is skipped during the initial
                            // load.
                            if(!Strings.equals(text, label.getText())) {
                                label.setText(text);
                                if(!globalDisableModFlagRecording) {
                                    PDMView.this.layout(true, true);
                                }
                            }
                        }
                    });

                    ctl = combo;
                }
                else {
                    // Debug builds stop on a property type with no editor; other builds show a "-"
                    // placeholder, leave ctl null, and the property never enters controlmap.
                    if(Licensing.isDebugBuild()) {
                        throw new RuntimeException("Implement property type: " + propType);
                    }
                    new Label(sub, SWT.NONE).setText("-");
                }

                if(ctl != null) {
                    if(!Strings.isBlank(propdescTooltip)) {
                        // The tooltip lists the qualified name, the type and the unprefixed
                        // description, extended with selection entries for combos.
                        ctl.setToolTipText(Strings.ff("Property: %s\nType: %s\nDescription: %s", propfqn,
                                def.getType(), propdescTooltip));
                    }

                    if(ctl instanceof Text) {
                        // Focusing a text box selects its whole content so typing replaces the old
                        // value.
                        ctl.addFocusListener(new FocusAdapter() {
                            @Override
                            public void focusGained(FocusEvent e) {
                                ((Text)e.widget).selectAll();
                            }
                        });
                    }
                    // Type and name are stored on the control itself so retrieveChanges can work
                    // from the controls alone.
                    ctl.setData(flagPropertyType, propType);
                    ctl.setData(flagPropertyFQN, propfqn);
                    controlmap.put(propfqn, ctl);
                }
            }
        }

        ////////////////////////////////////////////////////////////
        // READ VALUES
        //
        // With PropertyChangeObject, each property's value is one of:
        // - stored value for this property, if it exists in the PCO
        // - persisted value for this property, if it exists in the store
        // - default value, as defined by the property type
        // - last one is null, ie no display

        // disable to avoid setting updated values as changed
        globalDisableModFlagRecording = true;

        // Only a value present in the change object is passed on; otherwise null makes the update
        // methods fall back to the property manager, then to the type default.
        for(String propfqn: controlmap.keySet()) {
            Object storedValue = null;
            if(co != null && co.has(propfqn)) {
                storedValue = co.get(propfqn);
            }
            updatePropertyWidget(propfqn, storedValue);
        }

        // From here on every widget change is a user edit and gets marked.
        globalDisableModFlagRecording = false;

        ////////////////////////////////////////////////////////////
        // BUTTONS
        //
        {
            // Three pushbuttons in one row below all groups; each asks for confirmation first and
            // does nothing if declined.
            Composite buttons = UIUtil.createCompositeGrid(ph, SWT.NONE, 1, 3, null);
            UIUtil.createPushbox(buttons, "Apply Changes", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if(!UI.question(getShell(), "Warning", "This operation cannot be undone.\n\nContinue?")) {
                        return;
                    }

                    // A fresh change object collects only the controls marked as modified; it is
                    // committed only when it holds at least one change.
                    PropertyChangeObject co = retrieveChanges(null);
                    if(!co.isEmpty()) {
                        co.commit();
                    }

                    // Markers are cleared so the same edits are not collected again by a later
                    // apply.
                    resetModifiedFlag();
                }
            });
            UIUtil.createPushbox(buttons, "Reset to Defaults", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if(!UI.question(getShell(), "Warning", "This operation cannot be undone.\n\nContinue?")) {
                        return;
                    }

                    // Each property is cleared in the property manager, then re-read; when that
                    // value is non-null and differs from the second lookup, the second lookup's
                    // value is stored and shown instead.
                    for(String propfqn: alldefs.keySet()) {
                        pm.setValue(propfqn, null);
                        Object val = pm.getValue(propfqn);
                        Object val0 = pm.getValue(propfqn, 1, true, true);
                        if(val != null && !val.equals(val0)) {
                            pm.setValue(propfqn, val0);
                            val = val0;
                        }
                        // Modify listeners fire here while recording is on, so the markers they
                        // set are wiped by resetModifiedFlag below.
                        updatePropertyWidget(propfqn, val);
                    }

                    resetModifiedFlag();
                }
            });
            UIUtil.createPushbox(buttons, "Reset to Current", new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if(!UI.question(getShell(), "Warning", "This operation cannot be undone.\n\nContinue?")) {
                        return;
                    }

                    // Discards unapplied edits by reloading every widget from the property
                    // manager.
                    for(String propfqn: alldefs.keySet()) {
                        Object val = pm.getValue(propfqn);
                        updatePropertyWidget(propfqn, val);
                    }

                    // Needed after reloading, since setting the widget text above marked them as
                    // modified.
                    resetModifiedFlag();
                }
            });
        }

        //reorganize
        this.pack(true);
    }

    void updatePropertyWidget(String propfqn, Object storedValue) {
        // Dispatches on the definition's type to the matching widget updater; a type matching none
        // of the four checks leaves the widget untouched.
        IPropertyDefinition def = PropertyUtil.getDefinition(pdm, propfqn);
        if(def.getType() instanceof IPropertyTypeBoolean) {
            updateWidgetBooleanProperty(propfqn, storedValue);
        }
        else if(def.getType() instanceof IPropertyTypeString) {
            updateWidgetStringProperty(propfqn, storedValue);
        }
        else if(def.getType() instanceof PropertyTypeInteger) {
            updateWidgetIntegerProperty(propfqn, storedValue);
        }
        else if(def.getType() instanceof PropertyTypeSelection) {
            updateWidgetSelectionProperty(propfqn, storedValue);
        }
    }

    /**
     * Value order for all four updaters: the given value if non-null, else the property manager's
     * value, else the type default; if all are null the widget keeps its current state. A non-null
     * storedValue must be of the type's value class or the cast fails.
     */
    void updateWidgetBooleanProperty(String propfqn, Object storedValue) {
        Button w = (Button)controlmap.get(propfqn);
        IPropertyDefinition def = PropertyUtil.getDefinition(pdm, propfqn);
        IPropertyTypeBoolean t = (IPropertyTypeBoolean)def.getType();

        Boolean v = storedValue != null ? (Boolean)storedValue : pm.getBooleanUnsafe(propfqn);
        if(v == null) {
            v = t.getDefault();
            if(v == null) {
                return;
            }
        }
        w.setSelection(v);
    }

    void updateWidgetStringProperty(String propfqn, Object storedValue) {
        Text w = (Text)controlmap.get(propfqn);
        IPropertyDefinition def = PropertyUtil.getDefinition(pdm, propfqn);
        IPropertyTypeString t = (IPropertyTypeString)def.getType();

        String v = storedValue != null ? (String)storedValue : pm.getStringUnsafe(propfqn);
        if(v == null) {
            v = t.getDefault();
            if(v == null) {
                return;
            }
        }
        w.setText(v);
    }

    void updateWidgetIntegerProperty(String propfqn, Object storedValue) {
        Text w = (Text)controlmap.get(propfqn);
        IPropertyDefinition def = PropertyUtil.getDefinition(pdm, propfqn);
        IPropertyTypeInteger t = (IPropertyTypeInteger)def.getType();

        Integer v = storedValue != null ? (Integer)storedValue : pm.getIntegerUnsafe(propfqn);
        if(v == null) {
            v = t.getDefault();
            if(v == null) {
                return;
            }
        }
        // Integers are shown in decimal, e.g. 8080 becomes "8080".
        w.setText(Integer.toString(v));
    }

    void updateWidgetSelectionProperty(String propfqn, Object storedValue) {
        Combo w = (Combo)controlmap.get(propfqn);
        IPropertyDefinition def = PropertyUtil.getDefinition(pdm, propfqn);
        PropertyTypeSelection t = (PropertyTypeSelection)def.getType();

        // The value is an entry id, not a combo position.
        Integer v = storedValue != null ? (Integer)storedValue : pm.getIntegerUnsafe(propfqn);
        if(v == null) {
            v = t.getDefault();
            if(v == null) {
                return;
            }
        }

        // Scans entries for the matching id: with entries of ids 3 and 7 and a value of 7,
        // position 1 is selected. No match leaves the current selection unchanged.
        int i = 0;
        for(PropertyTypeSelection.E e: t.getEntries()) {
            if(Integer.valueOf(e.getId()).equals(v)) {
                w.select(i);
                break;
            }
            ++i;
        }
    }

    //
    // Utils for modified flag support
    //

    private void setModifiedFlag(Control ctl, boolean modified) {
        // While values are loading, changes are not recorded as user edits.
        if(globalDisableModFlagRecording) {
            return;
        }

        ctl.setData(flagModified, modified);
    }

    private boolean hasModifiedFlag(Control ctl) {
        // A control never marked has no data under the key, so the null result counts as not
        // modified.
        return Boolean.TRUE.equals(ctl.getData(flagModified));
    }

    private void resetModifiedFlag() {
        for(Control ctl: controlmap.values()) {
            ctl.setData(flagModified, false);
        }
    }

    /**
     * A caller may pass a change object to add these changes to; null starts a new one, which is
     * returned either way. Only controls marked as modified are written, each through the property
     * manager's typed setter, which records the change in the given object.
     */
    public PropertyChangeObject retrieveChanges(PropertyChangeObject co) {
        if(co == null) {
            co = new PropertyChangeObject();
        }

        for(Control ctl: controlmap.values()) {
            if(!hasModifiedFlag(ctl))
                continue;

            IPropertyType proptype = (IPropertyType)ctl.getData(flagPropertyType);
            String propfqn = (String)ctl.getData(flagPropertyFQN);

            boolean r = true;
            if(proptype instanceof IPropertyTypeBoolean) {
                boolean selected = ((Button)ctl).getSelection();
                r = pm.setBoolean(propfqn, selected, co);
            }
            else if(proptype instanceof IPropertyTypeInteger) {
                // Selection properties go through the integer branch: the combo's selected index
                // leads to the stored entry and its id is what gets recorded.
                if(proptype instanceof PropertyTypeSelection) {
                    try {
                        int index = ((Combo)ctl).getSelectionIndex();
                        PropertyTypeSelection.E e = (PropertyTypeSelection.E)((Combo)ctl).getData("sel_" + index);
                        int id = e.getId();
                        r = pm.setInteger(propfqn, id, co);
                    }
                    catch(NumberFormatException e) {
                        logger.catching(e);
                    }
                }
                else {
                    try {
                        // Non-numeric text sets no value and shows the same warning as a
                        // rejected one.
                        int val = Integer.parseInt(((Text)ctl).getText());
                        r = pm.setInteger(propfqn, val, co);
                    }
                    catch(NumberFormatException e) {
                        logger.catching(e);
                        r = false;
                    }
                }
            }
            else if(proptype instanceof IPropertyTypeString) {
                String text = ((Text)ctl).getText();
                // Text is passed as is, so an empty box records an empty string.
                r = pm.setString(propfqn, text, co);
            }
            // A setter returning false, or unparsable integer text, warns for that property, and
            // the loop continues with the remaining controls.
            if(!r) {
                UI.warn("Illegal value for property: " + propfqn);
            }
        }

        return co;
    }
}
