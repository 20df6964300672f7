/*
 * Asks for an email and a password, in a sign-in or a registration flavour chosen by
 * setJebRegistrationMode before open(). The mode sets the title, the intro label and the OK
 * button's text when the contents are built. On OK in registration mode, the credentials go to the
 * service taken from the client context, and a failure keeps the dialog open with the error shown.
 * In sign-in mode, OK closes the dialog directly.
 */
package com.callerio.jeb.rcpclient.dialogs.jebio;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * In registration mode, creates an account for the online services with an email and a password.
 * The dialog stays open while the service refuses the input.
 */
public class JebIoLoginDialog extends JebDialog {
    private RcpClientContext context;
    private boolean registrationMode;

    private Text wEmail;
    private Text wPassword;

    public JebIoLoginDialog(Shell parent, RcpClientContext context) {
        super(parent, "Sign in", false, true);
        this.context = context;
    }

    public void setJebRegistrationMode(boolean registrationMode) {
        this.registrationMode = registrationMode;
        // The title is set here as well, because the constructor always starts with the sign-in
        // one.
        setText(registrationMode ? "Register" : "Sign in");
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);
        UIUtil.createWrappedLabel(parent, registrationMode ? "Create an account for the online services."
                : "Sign in to the online services.");

        Composite c = UIUtil.createCompositeGrid(parent, SWT.NONE, 1, 2, null);
        UIUtil.createLabel(c, "Email:");
        wEmail = UIUtil.createTextboxInGrid(c, SWT.BORDER, 40, 1, true, false);
        UIUtil.createLabel(c, "Password:");
        wPassword = UIUtil.createTextboxInGrid(c, SWT.BORDER | SWT.PASSWORD, 40, 1, true, false);
        wEmail.setFocus();

        createOkayCancelButtons(parent);
        getButtonByStyle(SWT.OK).setText(registrationMode ? "Register" : "Sign in");
    }

    @Override
    protected void onConfirm() {
        if(registrationMode) {
            try {
                context.getJebIoService().register(wEmail.getText(), wPassword.getText());
            }
            catch(IOException e) {
                // The user sees the exception's message. Returning before super.onConfirm() leaves
                // the dialog open, so the input can be corrected and sent again.
                UI.error(e.getMessage());
                return;
            }
        }
        super.onConfirm();
    }
}
