/*
 * Lists the comments of one unit, or of every unit in the opened project, as rows tied to a unit
 * and an address. provide() walks the chosen units, and retrieveUnitComments turns each comment
 * into list items. The hideMC flag is set from a checkbox and decides whether meta-comments are
 * included.
 */
package com.callerio.jeb.rcpclient.dialogs;

import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.RuntimeProjectUtil;
import com.callerio.jeb.core.units.IInteractiveUnit;
import com.callerio.jeb.core.units.IUnit;
import com.callerio.jeb.core.units.impl.AbstractCommentManager;
import com.callerio.jeb.core.units.impl.Comment;
import com.callerio.jeb.core.units.impl.MetaComment;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.extensions.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Present comments (inline, pre-comment, meta-comments) to the user.
 */
public class ShowCommentsDialog extends RefsBaseDialog {
    /**
     * Null selects project scope: provide() then walks every unit of the opened project, and the
     * title becomes "Project Comments".
     */
    IUnit unit;
    Button btnHideMC;
    /**
     * Read by retrieveUnitComments; when true, meta-comments are left out of the rows.
     */
    boolean hideMC;

    public ShowCommentsDialog(Shell parent, IUnit unit, RcpClientContext context) {
        super(parent, (unit == null ? "Project" : "Unit") + " Comments", context, false, "Comment");
        this.unit = unit;
    }

    @Override
    protected List<E> provide() {
        List<E> list = new ArrayList<>();

        // A disposed unit yields an empty list. With no unit, the list is also empty when there is
        // no context or no opened project.
        if(unit != null) {
            if(!unit.isDisposed()) {
                retrieveUnitComments(unit, list);
            }
        }
        else if(context != null) {
            IRuntimeProject prj = context.getOpenedProject();
            if(prj != null) {
                for(IUnit unit : RuntimeProjectUtil.getAllUnits(prj)) {
                    retrieveUnitComments(unit, list);
                }
            }
        }

        return list;
    }

    /**
     * Appends rows for one unit; units that are not interactive add nothing. Without a comment
     * manager it falls back to the unit's inline-comment map and skips null texts.
     */
    void retrieveUnitComments(IUnit unit, List<E> list) {
        if(!(unit instanceof IInteractiveUnit)) {
            return;
        }
        IInteractiveUnit interactiveUnit = (IInteractiveUnit)unit;

        AbstractCommentManager<?, ?> cm = interactiveUnit.getCommentManager();
        if(cm == null) {
            Map<String, String> map = interactiveUnit.getInlineComments();
            for(Map.Entry<String, String> entry : map.entrySet()) {
                String addr = entry.getKey();
                String text = entry.getValue();
                if(text != null) {
                    list.add(new E(unit, addr, text));
                }
            }
        }
        else {
            // Each address yields its inline text, then its pre-comment, then one row per
            // meta-comment, each only if non-null. For example, an address with both texts and two
            // meta-comments gives four rows that share that address.
            for(Map.Entry<String, Comment> entry : cm.getComments().entrySet()) {
                String addr = entry.getKey();
                Comment comment = entry.getValue();
                String text = comment.getInline();
                if(text != null) {
                    list.add(new E(unit, addr, text));
                }
                text = comment.getPre();
                if(text != null) {
                    list.add(new E(unit, addr, text));
                }
                if(!hideMC) {
                    for(MetaComment mc : comment.getMetaComments()) {
                        text = mc.toString();
                        if(text != null) {
                            list.add(new E(unit, addr, text));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void createPreButtonsArea(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayout(new RowLayout());

        btnHideMC = UIUtil.createCheckbox(c, "Hide meta-comments", new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The flag is updated before reload(true) so the rebuilt list reflects the new
                // checkbox state.
                hideMC = btnHideMC.getSelection();
                reload(true);
            }
        });
    }
}
