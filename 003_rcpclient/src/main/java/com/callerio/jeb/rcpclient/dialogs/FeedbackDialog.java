/*
 * Collects feedback text and hands it to the client's I/O service when Send is pressed, closing
 * only after the call returns without an IOException.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UI;
import com.callerio.jeb.rcpclient.extensions.UIUtil;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Sends a message, with an optional email for a reply, to the feedback service. The dialog stays
 * open while the service refuses the input.
 */
public class FeedbackDialog extends JebDialog {
    private int type;
    private RcpClientContext context;

    private Text wEmail;
    private Text wMessage;

    /**
     * @param type the kind of feedback, given to the service with the message
     */
    public FeedbackDialog(Shell parent, int type, RcpClientContext context) {
        super(parent, "Send Feedback", true, true);
        this.type = type;
        this.context = context;
    }

    @Override
    protected void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 1);

        Composite c = UIUtil.createCompositeGrid(parent, SWT.NONE, 1, 2, null);
        UIUtil.createLabel(c, "Email (optional):");
        wEmail = UIUtil.createTextboxInGrid(c, SWT.BORDER, 40, 1, true, false);

        UIUtil.createLabel(parent, "Message:");
        wMessage = UIUtil.createTextboxInGrid(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL, 60, 10,
                true, true);
        // The message box gets the focus, so typing starts there rather than in the optional email
        // field.
        wMessage.setFocus();

        createOkayCancelButtons(parent);
        // Relabelled after createOkayCancelButtons, since the OK button exists only once it has
        // been created.
        getButtonByStyle(SWT.OK).setText("Send");
    }

    @Override
    protected void onConfirm() {
        try {
            // Email and message are passed as typed; the email may be empty.
            context.getJebIoService().sendFeedback(type, wEmail.getText(), wMessage.getText());
        }
        catch(IOException e) {
            // On failure the error is shown and the method returns before super.onConfirm, so the
            // dialog stays open with the user's text for another try.
            UI.error(e.getMessage());
            return;
        }
        super.onConfirm();
    }
}
