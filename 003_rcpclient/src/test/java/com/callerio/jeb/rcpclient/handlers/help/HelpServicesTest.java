/*
 * Drives the Help menu's register and feedback dialogs against the service returned by the client
 * context, then checks the result on that service. Each dialog is modal, so the steps that fill it
 * and press its buttons are scheduled with later before select opens it. Fields are found by
 * position: first the email, then the password or the message.
 */
package com.callerio.jeb.rcpclient.handlers.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.callerio.jeb.client.jebio.JebIoService;
import com.callerio.jeb.rcpclient.ClientTestBase;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.dialogs.FeedbackDialog;
import com.callerio.jeb.rcpclient.dialogs.JebDialog;
import com.callerio.jeb.rcpclient.dialogs.jebio.JebIoLoginDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * Help > Register... and Help > Send Feedback..., with the local stand-ins of the services.
 */
class HelpServicesTest extends ClientTestBase {
    private static JebIoService service() {
        return RcpClientContext.getInstance().getJebIoService();
    }

    @Test
    void registerCreatesTheAccount() {
        later(() -> {
            JebIoLoginDialog dlg = JebDialog.getInstance(JebIoLoginDialog.class);
            // The login dialog opened by this command is titled Register.
            assertEquals("Register", dlg.getShell().getText());
            List<Text> fields = findAll(dlg.getShell(), Text.class);
            fields.get(0).setText("ann@example.org");
            fields.get(1).setText("pw1");
            press(dlg, SWT.OK);
        });
        select("Help", "Register...");
        // A second registration with the same email must fail with IOException, which shows that
        // the first one created the account.
        assertThrows(IOException.class, () -> service().register("ann@example.org", "pw2"));
    }

    @Test
    void feedbackIsSent() {
        // Counting before the command lets the check hold no matter what feedback was sent
        // earlier.
        int before = service().getFeedbacks().size();
        later(() -> {
            FeedbackDialog dlg = JebDialog.getInstance(FeedbackDialog.class);
            List<Text> fields = findAll(dlg.getShell(), Text.class);
            fields.get(0).setText("ann@example.org");
            fields.get(1).setText("The views are fine.");
            press(dlg, SWT.OK);
        });
        select("Help", "Send Feedback...");
        List<JebIoService.Feedback> sent = service().getFeedbacks();
        assertEquals(before + 1, sent.size());
        JebIoService.Feedback f = sent.get(sent.size() - 1);
        // Feedback from this dialog carries type 1, and the email and message are stored exactly
        // as typed.
        assertEquals(1, f.type);
        assertEquals("ann@example.org", f.email);
        assertEquals("The views are fine.", f.message);
    }

    @Test
    void emptyFieldsAreRefusedAndTheDialogsStayOpen() {
        List<String> errors = new ArrayList<>();
        later(() -> {
            JebIoLoginDialog dlg = JebDialog.getInstance(JebIoLoginDialog.class);
            List<Text> fields = findAll(dlg.getShell(), Text.class);
            fields.get(0).setText("bob@example.org");
            // With the password still empty, OK is refused with an error box; once the password is
            // filled, OK closes the dialog.
            pressRefused(dlg, errors);
            fields.get(1).setText("pw");
            press(dlg, SWT.OK);
        });
        select("Help", "Register...");
        later(() -> {
            FeedbackDialog dlg = JebDialog.getInstance(FeedbackDialog.class);
            // An empty message is refused the same way, and Cancel then closes the dialog without
            // sending anything.
            pressRefused(dlg, errors);
            press(dlg, SWT.CANCEL);
        });
        select("Help", "Send Feedback...");
        // Errors are collected in order: the missing password from the first dialog, then the
        // empty message from the second.
        assertEquals(List.of("A password is required", "The message is empty"), errors);
    }

    /** Presses OK, reads and closes the error box that it brings, and sees the dialog stay open. */
    private static void pressRefused(JebDialog dlg, List<String> errors) {
        // The box handler is set up before OK is pressed, because the error box appears during the
        // press.
        closeBox("Error", errors);
        press(dlg, SWT.OK);
        assertFalse(dlg.getShell().isDisposed());
    }
}
