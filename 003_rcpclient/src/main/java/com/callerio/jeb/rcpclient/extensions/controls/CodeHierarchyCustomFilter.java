/*
 * Adds up to four image checkboxes, for packages, classes/types, methods/routines and fields, to a
 * FilterText and tracks which kinds are checked. In every array, index 0 to 3 maps to those four
 * kinds in that order. The constructor creates a checkbox only where displayedStates is true and
 * sets it from initialStates. Each checkbox's listener writes its new selection back into states
 * and calls setStatus(null), and the query methods read states.
 */
package com.callerio.jeb.rcpclient.extensions.controls;

import com.callerio.jeb.rcpclient.extensions.UIUtil;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CodeHierarchyCustomFilter extends FilterText {

    private Button pkg;
    private Button cls;
    private Button mth;
    private Button fld;
    private Composite iconContainer;

    private boolean[] displayedStates = new boolean[] { true, true, true, true };
    private boolean[] states = new boolean[] { false, true, true, true };

    /**
     * Create a new widget
     */
    public CodeHierarchyCustomFilter(Composite parent, boolean[] displayedStates, boolean[] initialStates) {
        super(parent);
        // Both arrays replace the field defaults and are kept by reference, not copied, so
        // listener updates land in the caller's initialStates array. Each array needs at least
        // four entries, or the index 3 checks below throw.
        this.displayedStates = displayedStates;
        this.states = initialStates;

        iconContainer = new Composite(this, SWT.NONE);
        iconContainer.setLayoutData(UIUtil.createGridDataFillHorizontally());

        RowLayout layout = UIUtil.createRowLayout(false, true);
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginBottom = 0;
        iconContainer.setLayout(layout);

        if(displayedStates[0]) {
            pkg = UIUtil.createCheckboxImage(iconContainer, "eclipse/package_obj.png", new StateSelectionListener(0));
            pkg.setToolTipText("Packages");
            pkg.setSelection(states[0]);
        }

        if(displayedStates[1]) {
            cls = UIUtil.createCheckboxImage(iconContainer, "eclipse/class_obj.png", new StateSelectionListener(1));
            cls.setToolTipText("Classes/Types");
            cls.setSelection(states[1]);
        }

        if(displayedStates[2]) {
            mth = UIUtil.createCheckboxImage(iconContainer, "eclipse/method_public_obj.png", new StateSelectionListener(2));
            mth.setToolTipText("Methods/Routines");
            mth.setSelection(states[2]);
        }

        if(displayedStates[3]) {
            fld = UIUtil.createCheckboxImage(iconContainer, "eclipse/field_public_obj.png", new StateSelectionListener(3));
            fld.setToolTipText("Fields");
            fld.setSelection(states[3]);
        }
    }

    public Composite getIconContainer() {
        return iconContainer;
    }

    /**
     * Bound to one index, so all four checkboxes share one listener class; the index picks the
     * slot in states that the checkbox owns.
     */
    private class StateSelectionListener implements Consumer<SelectionEvent> {
        private int stateIndex;

        public StateSelectionListener(int stateIndex) {
            this.stateIndex = stateIndex;
        }

        @Override
        public void accept(SelectionEvent t) {
            states[stateIndex] = ((Button)t.widget).getSelection();
            setStatus(null);
        }
    }

    /**
     * Only shown checkboxes count, and hidden kinds are ignored whatever their state. For example,
     * displayed {false,true,true,true} with states {false,true,true,true} returns true. With
     * nothing displayed, both this method and isNoButtonSelected return true.
     */
    public boolean isAllButtonSelected(){
        for(int i = 0; i < displayedStates.length; ++i) {
            if(displayedStates[i] && states[i] == false) {
                return false;
            }
        }
        return true;
    }

    public boolean isNoButtonSelected() {
        for(int i = 0; i < displayedStates.length; ++i) {
            if(displayedStates[i] && states[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * These getters read states directly, so a hidden kind still reports its initial value.
     */
    public boolean isCheckPackage(){
        return states[0];
    }

    public boolean isCheckClass(){
        return states[1];
    }

    public boolean isCheckMethod(){
        return states[2];
    }

    public boolean isCheckField(){
        return states[3];
    }
}
