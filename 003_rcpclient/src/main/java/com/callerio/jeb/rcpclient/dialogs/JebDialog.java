/*
 * Runs an SWT dialog from start to close in open(). It creates the shell from the resizable and
 * modal flags, lets the subclass fill a container, sizes the shell within the visual bounds,
 * registers the dialog in a shared list and pumps events until the shell is disposed. Buttons made
 * by createButtons report their id to onButtonClick, which dispatches OK and CANCEL to onConfirm
 * and onCancel. Both close the shell by default, and subclasses override them to read their
 * widgets first. The dispose listener removes the dialog from the list, so getInstance sees only
 * dialogs whose shell is still alive.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.StandardWidgetManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the client's dialogs. {@link #open()} builds the shell, asks the subclass for its
 * contents and blocks until the shell is closed. One instance of each dialog class is known while
 * it is open.
 */
public abstract class JebDialog extends Dialog {
    /**
     * Shared by all dialogs: open() adds to it, each shell's dispose listener removes from it, and
     * getInstance scans it.
     */
    private static final List<JebDialog> openDialogs = new ArrayList<>();

    private String dlgInternalName;
    private boolean resizable;
    private boolean modal;

    protected Shell shell;
    protected boolean scrolledContainer;
    protected ShellWrapper.BoundsRestorationType boundsRestorationType = ShellWrapper.BoundsRestorationType.NONE;
    /** If set, {@link #open()} returns once the shell shows: the caller's event loop runs it. */
    protected boolean doNotDispatchEvents;

    /**
     * Buttons by SWT id, in creation order; empty until createButtons runs, so getButtonByStyle
     * returns null before then.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    /** minimum width and height, maximum width and height, in pixels; -1 for none */
    private int[] visualBounds = {-1, -1, -1, -1};

    public JebDialog(Shell parent, String caption, boolean resizable, boolean modal) {
        this(parent, caption, resizable, modal, null);
    }

    public JebDialog(Shell parent, String caption, boolean resizable, boolean modal, String dlgInternalName) {
        super(parent, SWT.NONE);
        setText(caption);
        this.resizable = resizable;
        this.modal = modal;
        this.dlgInternalName = dlgInternalName;
    }

    /**
     * @param style SWT shell styles: the dialog is resizable with SWT.RESIZE, modal with a modal
     *            style
     */
    public JebDialog(Shell parent, int style, String caption, String dlgInternalName) {
        // Only these flags matter: SWT.RESIZE | SWT.APPLICATION_MODAL gives a resizable modal
        // dialog, while SWT.DIALOG_TRIM alone gives neither.
        this(parent, caption, (style & SWT.RESIZE) != 0,
                (style & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) != 0, dlgInternalName);
    }

    /**
     * @return the open dialog of that class, or null
     */
    public static <T extends JebDialog> T getInstance(Class<T> c) {
        // Returns the first match in opening order; the == test means a subclass never matches its
        // parent class.
        for(JebDialog dlg : openDialogs) {
            if(dlg.getClass() == c) {
                return c.cast(dlg);
            }
        }
        return null;
    }

    public Object open() {
        Shell parent = getParent();
        // A resizable dialog also gets a maximize button.
        int style = SWT.DIALOG_TRIM | (resizable ? SWT.RESIZE | SWT.MAX : 0)
                | (modal ? SWT.APPLICATION_MODAL : SWT.MODELESS);
        // With no parent, the shell is top-level on the default display.
        shell = parent == null ? new Shell(Display.getDefault(), style) : new Shell(parent, style);
        shell.setText(getText());
        shell.setLayout(new GridLayout(1, false));
        shell.addListener(SWT.Traverse, e -> {
            // Clearing doit cancels the Return traversal, so Enter does not press the default
            // button.
            if(e.detail == SWT.TRAVERSE_RETURN && !allowKeyboardEnterExecution(e)) {
                e.doit = false;
            }
        });

        // Subclasses set the container's own layout; the shell's one-column grid only makes the
        // container fill the shell.
        Composite container = new Composite(shell, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createContents(container);

        shell.pack();
        Point size = shell.getSize();
        // Example: a packed width of 700 with bounds 300 and 600 becomes 600; a height of 250 with
        // a minimum of 300 and no maximum becomes 300.
        shell.setSize(clamp(size.x, visualBounds[0], visualBounds[2]), clamp(size.y, visualBounds[1], visualBounds[3]));
        ShellWrapper.wrap(shell, getWidgetName(), boundsRestorationType);
        // Registered only once the contents exist, and removed when the shell is disposed,
        // whatever closes it.
        openDialogs.add(this);
        shell.addDisposeListener(e -> openDialogs.remove(this));
        // taken before the shell opens: showing it turns the event loop, which may close it already
        Display display = shell.getDisplay();
        shell.open();

        // A nested event loop, so other windows keep working while the caller waits. With
        // doNotDispatchEvents the loop is skipped, and null comes back while the shell is still
        // open.
        while(!doNotDispatchEvents && !shell.isDisposed()) {
            if(!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }

    protected abstract void createContents(Composite parent);

    /**
     * Bounds the size of the dialog as it first opens, in pixels; -1 leaves a bound out.
     */
    public void setVisualBounds(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        // Read only by open(), so a change applies the next time the dialog opens.
        visualBounds = new int[] {minWidth, minHeight, maxWidth, maxHeight};
    }

    private static int clamp(int value, int min, int max) {
        // A negative max skips the upper bound, and a negative min never wins. If min exceeds max,
        // min wins: clamp(500, 600, 400) is 600.
        return Math.max(min, max < 0 ? value : Math.min(max, value));
    }

    /**
     * @return the manager keeping the state of the dialogs' widgets between uses, null if the client
     *         has no context
     */
    protected StandardWidgetManager getStandardWidgetManager() {
        RcpClientContext context = RcpClientContext.getInstance();
        return context == null ? null : context.getStandardWidgetManager();
    }

    /**
     * @return the name under which the state of the dialog (its bounds, its settings) is kept: its
     *         internal name, or its class name if it was given none
     */
    public String getWidgetName() {
        return dlgInternalName != null ? dlgInternalName : getClass().getName();
    }

    public Shell getShell() {
        return shell;
    }

    public void setFocus() {
        if(shell != null && !shell.isDisposed()) {
            shell.setActive();
            shell.setFocus();
        }
    }

    /**
     * Creates the buttons whose ids are set in a mask of SWT button styles (OK, CANCEL, YES, ...).
     */
    protected void createButtons(Composite parent, int styles, int defaultStyle) {
        List<Integer> ids = new ArrayList<>();
        // Bits 0 to 30 are scanned in ascending order, so buttons appear by increasing id: OK |
        // CANCEL gives OK, then Cancel, since SWT.OK is the lower bit.
        for(int bit = 0; bit < 31; bit++) {
            if((styles & (1 << bit)) != 0) {
                ids.add(1 << bit);
            }
        }
        createButtons(parent, ids.stream().mapToInt(Integer::intValue).toArray(), defaultStyle);
    }

    protected void createButtons(Composite parent, int[] ids, int defaultId) {
        Composite c = new Composite(parent, SWT.NONE);
        // Right-aligned in a parent that uses a GridLayout; the row layout places buttons left to
        // right in the order given.
        c.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        c.setLayout(new RowLayout());
        for(int id : ids) {
            Button btn = new Button(c, SWT.PUSH);
            btn.setText(getButtonText(id, defaultButtonText(id)));
            btn.addListener(SWT.Selection, e -> onButtonClick(id));
            buttons.put(id, btn);
            if(id == defaultId) {
                // The shell's default button is the one Enter presses, unless
                // allowKeyboardEnterExecution vetoes it.
                shell.setDefaultButton(btn);
            }
        }
    }

    protected void createOkayButton(Composite parent) {
        createButtons(parent, new int[] {SWT.OK}, SWT.OK);
    }

    /** Lets the main widget of a dialog fill the dialog and grow with it. */
    protected void applyStandardGridDataForDialogWidget(Control c) {
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    protected void createOkayCancelButtons(Composite parent) {
        createButtons(parent, SWT.OK | SWT.CANCEL, SWT.OK);
    }

    private static String defaultButtonText(int id) {
        switch(id) {
        case SWT.OK:
            return "OK";
        case SWT.CANCEL:
            return "Cancel";
        case SWT.YES:
            return "Yes";
        case SWT.NO:
            return "No";
        case SWT.SAVE:
            return "Save";
        case 1 << 28:
            return "Help";
        case 1 << 29:
            return "Apply";
        default:
            return "Button";
        }
    }

    protected String getButtonText(int btnId, String defaultBtnText) {
        return defaultBtnText;
    }

    public Button getButtonByStyle(int id) {
        return buttons.get(id);
    }

    protected void onButtonClick(int buttonId) {
        // Other ids (YES, NO, SAVE and so on) do nothing here; subclasses that create those
        // buttons must override this.
        if(buttonId == SWT.OK) {
            onConfirm();
        }
        else if(buttonId == SWT.CANCEL) {
            onCancel();
        }
    }

    protected void onConfirm() {
        // Closing disposes the shell, which ends the loop in open() and unregisters the dialog.
        shell.close();
    }

    protected void onCancel() {
        shell.close();
    }

    /**
     * @return true if Enter may press the default button
     */
    protected boolean allowKeyboardEnterExecution(Event e) {
        return true;
    }
}
