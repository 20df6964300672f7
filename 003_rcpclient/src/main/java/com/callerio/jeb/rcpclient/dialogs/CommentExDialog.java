/*
 * Edits the two user comments at one address, the inline comment and the header comment placed
 * above, and lists the meta comments read-only. Callers may set a Comment and a description before
 * open. createContents fills the boxes from the Comment and records the starting texts in
 * cmtInline0 and cmtPre0. onConfirm captures both boxes, and open returns the inline text, which
 * is null unless the dialog was confirmed. The hasXChanged methods compare the captured text with
 * the starting text, so call them only after a confirmed open.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.client.S;
import com.callerio.jeb.core.units.impl.Comment;
import com.callerio.jeb.core.units.impl.MetaComment;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CommentExDialog extends JebDialog {
    private static final ILogger logger = GlobalLog.getLogger(CommentExDialog.class);

    private Font font;
    private String address;
    private Comment comment;

    private String description;

    /**
     * Starting texts, set to "" when no comment was given, used only as the baseline for the
     * change checks.
     */
    private String cmtInline0;
    private String cmtPre0;

    private Text wInline;
    private Text wPre;

    /**
     * Filled only in onConfirm; they stay null on cancel.
     */
    private String cmtInline;
    private String cmtPre;

    public CommentExDialog(Shell parent, String address) {
        super(parent, S.s(204), true, true);
        this.scrolledContainer = true;
        this.font = UIUtil.getCodeFont();
        this.address = address;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    @Override
    public String open() {
        super.open();
        return cmtInline;
    }

    @Override
    public void createContents(Composite parent) {
        UIUtil.setStandardLayout(parent, 2);

        // A caller-supplied description replaces the address-based heading entirely.
        String msg = description;
        if(msg == null) {
            if(address == null) {
                msg = "Comments at unknown address";
            }
            else {
                msg = Strings.ff("Comments at address: %s", address);
            }
        }

        Label label = new Label(parent, SWT.NONE);
        label.setText(msg);
        label.setLayoutData(UIUtil.createGridDataSpanHorizontally(2));

        new Label(parent, SWT.NONE).setText("Primary (inline): ");
        wInline = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
        wInline.setFont(font);
        GridData griddata = UIUtil.createGridDataForText(wInline, 50, 3, true);
        wInline.setLayoutData(griddata);

        new Label(parent, SWT.NONE).setText("Header (above): ");
        wPre = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
        wPre.setFont(font);
        griddata = UIUtil.createGridDataForText(wPre, 50, 2, true);
        wPre.setLayoutData(griddata);

        // meta comments are displayed read-only
        new Label(parent, SWT.NONE).setText("Meta Comments: ");
        Text wMeta = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
        wMeta.setFont(font);
        wMeta.setLayoutData(UIUtil.createGridDataFillHorizontally());
        griddata = UIUtil.createGridDataForText(wMeta, 50, 2, true);
        // The meta box takes the leftover vertical space, so the two editable boxes keep their
        // requested heights when the dialog is resized.
        griddata.grabExcessVerticalSpace = true;
        griddata.verticalAlignment = GridData.FILL;
        wMeta.setLayoutData(griddata);

        // When a comment exists, the inline box is filled first and takes focus with its text
        // selected; the header-box branch below only runs if nothing was focused yet.
        boolean focused = false;
        if(comment == null) {
            cmtInline0 = "";
            cmtPre0 = "";
        }
        else {
            cmtInline0 = Strings.safe(comment.getInline());
            wInline.setText(cmtInline0);
            if(!focused) {
                focused = true;
                wInline.selectAll();
                wInline.setFocus();
            }
            cmtPre0 = Strings.safe(comment.getPre());
            wPre.setText(cmtPre0);
            if(!focused) {
                focused = true;
                wPre.selectAll();
                wPre.setFocus();
            }

            StringBuilder sb = new StringBuilder();
            // Each meta comment is written on its own line using its string form.
            for(MetaComment c : comment.getMetaComments()) {
                Strings.ff(sb, "%s\n", c);
            }
            String meta = sb.toString();
            // With no meta comments, the read-only box is left blank.
            if(!meta.isEmpty()) {
                wMeta.setText(meta);
            }
        }

        // With no comment, the inline box is empty but still receives focus.
        if(!focused) {
            wInline.setFocus();
        }

        createOkayCancelButtons(parent);

        // text box ctrl+tab traversal mod
        Button btnOk = getButtonByStyle(SWT.OK);
        UIUtil.customizeTextWidgetNavigation(wInline, btnOk);
        UIUtil.customizeTextWidgetNavigation(wPre, btnOk);
    }

    @Override
    protected void onConfirm() {
        // Both boxes are read here so their texts are available to callers after the dialog
        // closes.
        cmtInline = wInline.getText();
        cmtPre = wPre.getText();
        super.onConfirm();
    }

    public boolean hasInlineCommentChanged() {
        // For example, an untouched box whose starting text was "x" compares equal and returns
        // false; this needs a confirmed open, since cmtInline is null otherwise.
        return !cmtInline.equals(cmtInline0);
    }

    public String getInline() {
        return cmtInline;
    }

    public boolean hasPreCommentChanged() {
        return !cmtPre.equals(cmtPre0);
    }

    public String getPre() {
        return cmtPre;
    }
}
