/*
 * Modal dialog that asks for a native type, prototype or signature string, checks it as the user
 * types, and returns the accepted text from open. The constructor fixes the kind from an integer
 * code and looks up a related native code unit, which enables the type chooser. createContents
 * builds the description, a content-assisted text field backed by a history, and a pre-parsing
 * hint label. A key listener and the chooser update preparsingOkay through updatePreparsingWidget,
 * and onButtonClick refuses OK while that flag is false. setDescription and setInitialValue only
 * take effect if called before the contents are built.
 */
package com.callerio.jeb.rcpclient.dialogs.nativecode;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.units.INativeCodeUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.code.asm.type.INativeType;
import com.callerio.jeb.core.units.code.asm.type.TypeStringParseException;
import com.callerio.jeb.core.units.code.asm.type.TypeStringParser;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.ShellWrapper;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.controls.ContentAssistedText;
import com.callerio.jeb.rcpclient.handlers.nativeactions.NativeActionUtil;
import com.callerio.jeb.rcpclient.util.TextHistory;
import com.callerio.jeb.util.base.OSType;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class NativeTypeDialog extends JebDialog {
    private static final ILogger logger = GlobalLog.getLogger(NativeTypeDialog.class);

    private int what; // 0 for type, 1 for prototype, 2 for signature
    private String kindName;
    private String kindNamePlural;
    private String target;
    private TextHistory textHistory;
    /**
     * May be null; the Select button is then disabled.
     */
    private INativeCodeUnit<?> pbcu;

    private ContentAssistedText wText;
    /**
     * Stays null unless OK is accepted, so open returns null on cancel or close.
     */
    private String input;
    private String description;
    private String initialValue;
    /**
     * Result of the last pre-parse, which gates the OK button.
     */
    private boolean preparsingOkay;

    private Label wPreparsingHint;

    public NativeTypeDialog(Shell parent, int what, String target, TextHistory textHistory, IUnit unit) {
        super(parent, "Edit a type", true, true, "nativeTypeEditDialog");
        this.scrolledContainer = true;
        this.boundsRestorationType = ShellWrapper.BoundsRestorationType.SIZE_AND_POSITION;
        this.what = what;

        // Any code outside 0 to 2 makes the constructor throw.
        switch(what) {
        case 0:
            this.kindName = "type";
            break;
        case 1:
            this.kindName = "prototype";
            break;
        case 2:
            this.kindName = "signature";
            break;
        default:
            throw new RuntimeException();
        }

        // Used only in the help window's title.
        this.kindNamePlural = kindName + "s";
        this.target = target;
        this.textHistory = textHistory;
        this.pbcu = NativeActionUtil.getRelatedNativeCodeUnit(unit);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInitialValue(String initialValue) {
        this.initialValue = initialValue;
    }

    @Override
    public String open() {
        super.open();
        return input;
    }

    @Override
    public void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent);

        Label hint = new Label(parent, SWT.WRAP);
        hint.setLayoutData(UIUtil.createGridDataFillHorizontally());
        // The target is appended to either the default or a custom description, e.g. kind
        // prototype with target X gives "Input the desired prototype: X".
        if(description == null) {
            description = "Input the desired " + kindName + ": ";
        }
        if(target != null) {
            description += target;
        }
        hint.setText(description);

        Composite textComposite = UIUtil.createCompositeGrid(parent, SWT.NONE, 1, 2, 0);

        wText = new ContentAssistedText(textComposite, SWT.BORDER, S.s(779) + ":\t", textHistory, true, false);
        wText.setLayoutData(UIUtil.createGridDataFillHorizontally());
        if(initialValue != null) {
            wText.getWidget().setText(initialValue);
            wText.getWidget().forceFocus();
            // Outside Windows the text is selected at once. On Windows the selection is deferred
            // by a 5 ms display timer, and any failure there is ignored.
            if(!OSType.determine().isWindows()) {
                wText.getWidget().selectAll();
            }
            else {
                parent.getDisplay().timerExec(5, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            wText.selectAll();
                        }
                        catch(Exception e) {
                            // not important if we can't select the text
                        }
                    }
                });
            }
        }
        UIUtil.disableTabOutput(wText);

        Button btnSelect = UIUtil.createPushbox(textComposite, "Select...", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                NativeTypeChooserDialog dlg = new NativeTypeChooserDialog(getShell(), pbcu);
                INativeType type = dlg.open();
                if(type != null) {
                    // The chosen type's signature replaces the text and is marked valid without
                    // being parsed.
                    wText.setText(type.getSignature());
                    updatePreparsingWidget(true, null);
                }
            }
        });
        btnSelect.setEnabled(pbcu != null);

        Composite hintComposite = new Composite(parent, SWT.NONE);
        hintComposite.setLayout(new FillLayout());
        hintComposite.setLayoutData(UIUtil.createGridDataFillHorizontally());
        wPreparsingHint = new Label(hintComposite, SWT.WRAP);
        // The initial state counts as valid, so OK works on empty or untouched text.
        updatePreparsingWidget(true, null);

        wText.getWidget().addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                boolean success = true;
                String hint = null;

                String s = wText.getText();
                // Blank text, or text still equal to the initial value, skips parsing and counts
                // as valid with the default hint; anything else is verified with the kind code.
                if(!Strings.isBlank(s) && (initialValue == null || !s.equals(initialValue))) {
                    try {
                        TypeStringParser.verify(what, s, true);
                        hint = "The input " + kindName + " looks correct, you may apply it.";
                    }
                    catch(TypeStringParseException e1) {
                        hint = "Invalid " + kindName + "!";
                        success = false;
                    }
                }

                updatePreparsingWidget(success, hint);
            }
        });

        createButtons(parent, SWT.OK | SWT.CANCEL, SWT.OK);
    }

    /**
     * A null hint falls back to a default message chosen by success.
     */
    private void updatePreparsingWidget(boolean success, String hint) {
        preparsingOkay = success;
        if(hint == null) {
            hint = success ? "< pre-parsing result >" : "< pre-parsing failed! >";
        }
        wPreparsingHint.setText(hint);
    }

    @Override
    protected void onButtonClick(int buttonId) {
        if(buttonId == SWT.OK) {
            // The dialog stays open so the user can correct the text.
            if(!preparsingOkay) {
                UI.warn("The input " + kindName + " is incorrect!");
                return;
            }
            wText.confirm();
            input = wText.getText();
            shell.close();
        }
        else if(buttonId == 268435456) {
            String msg = "";
            if(what == 1) {
                msg = "Format:\n" 
                        + "    <calling-convention> return-type ([param1-type[, param2-type[, ...]]])\n\n"
                        + "Examples:\n" 
                        + "    void()\n" 
                        + "    int()\n" 
                        + "    int(void)\n"
                        + "    int(unsigned int)\n" 
                        + "    unsigned char * (UINT32, char x)\n" 
                        + "    char* __cdecl (int, double)\n" 
                        + "    <__stdcall> char* (int, double)\n"
                        + "    <__o32> int ()\n";
            }
            else if(what == 0) {
                msg = "IMPORTANT: Array types are not supported in this widget!\n"
                        + "To apply an array type, first apply the non-array type, then use the 'Edit array' command (keyboard: '*') and specify the array size.\n\n" 
                        + "Format:\n" 
                        + "  type-spec\n\n"
                        + "Examples:\n" 
                        + "  int\n" 
                        + "  unsigned int\n" 
                        + "  UINT32 *\n";
            }
            else if(what == 2) {
                msg = "Format:\n" 
                        + "    return-type [calling-convention] [attributes] routine-name([type1 name1[, type2 name2[, ...]]])\n\n"
                        + "Examples:\n" 
                        + "    void __cdecl f()\n" 
                        + "    void f(void)\n" 
                        + "    void f(int a)\n" 
                        + "    void f(unsigned, unsigned int *)\n" 
                        + "    void f(int a, void __cdecl (*pf[4])(int a))\n" 
                        + "    void f(int a, ...)\n" 
                        + "    void f(int a[3])\n" 
                        + "    void __attribute__((noreturn)) exit(int code)\n" 
                        + "    void __cdecl __declspec(noreturn) exit(int)\n";
            }
            UI.info(shell, "Help for native " + kindNamePlural, msg);
        }
        else {
            // Any other button, cancel included, closes without setting input.
            shell.close();
        }
    }
}
