/*
 * Builds a one-line label for a code hierarchy view and formats counts of classes or methods for
 * it. buildLabel places the label in its own composite and installs a ResizeListener on both the
 * parent and the label, which recomputes the composite's left margin so the label sits
 * right-aligned beside the preceding sibling, or falls back to the composite's own position or the
 * parent's left edge when there is no room. The populate helpers walk tree items or code nodes,
 * counting classes when the unit has any and methods otherwise, and flag the count as unsure when
 * a collapsed group hides children. bindTree hooks filter-text and expansion events to
 * updateFooter.
 */
package com.callerio.jeb.rcpclient.parts.units.code;

import com.callerio.jeb.core.output.tree.ICodeNode;
import com.callerio.jeb.core.units.code.ICodeClass;
import com.callerio.jeb.core.units.code.ICodeMethod;
import com.callerio.jeb.core.units.code.ICodeUnit;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.extensions.viewers.FilteredTreeViewer;
import com.callerio.jeb.util.format.PluralFormatter;

import java.util.List;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

public class CodeUnitHierarchyFooter {
    /* when building the label, the parent is used to
     * check whether the composite of the label is too wide,
     * and therefore the label can no longer be considered as right aligned.
     * It must contain the composite of the label and the labels
     * which are on the left in the layout.
     * */
    private Composite parent;
    /**
     * Created by whichever build method ran last; setText needs it and parent to be set first.
     */
    private Label label;
    private ICodeUnit unit;
    private ResizeListener listener;

    public CodeUnitHierarchyFooter(ICodeUnit unit) {
        if(unit == null) {
            throw new IllegalArgumentException();
        }
        this.unit = unit;
    }

    /**
     * A filler label takes the spare width in the two-column grid and pushes the label right; this
     * variant installs no resize listener.
     */
    public void buildRightAlignedOneLineLabel(Composite parent) {
        this.parent = parent;
        Composite c = new Composite(parent, SWT.NONE);
        c.setLayoutData(UIUtil.createGridDataFillHorizontally());
        UIUtil.setStandardLayout(c, 2, 0);

        Label filler = new Label(c, SWT.LEFT);
        filler.setLayoutData(UIUtil.createGridDataFillHorizontally());

        label = new Label(c, SWT.WRAP);
        label.setLayoutData(UIUtil.createGridDataFillHorizontalRightAligned());
    }

    public Label buildLabel(Composite parent) {
        this.parent = parent;
        Composite c = new Composite(parent, SWT.NONE);
        // The single-column layout's marginLeft is the value ResizeListener adjusts to position
        // the label.
        GridLayout gl = UIUtil.setStandardLayout(c, 1, 0, 0);
        label = new Label(c, SWT.WRAP);
        label.setLayoutData(UIUtil.createGridDataFillHorizontalRightAligned());

        listener = new ResizeListener(c, gl);
        // Both parent and label resizes trigger realignment, since either can change the space
        // available.
        parent.addListener(SWT.Resize, listener);
        label.addListener(SWT.Resize, listener);
        return label;
    }

    private class ResizeListener implements Listener {
        Composite c;
        GridLayout gl;
        /**
         * Gap in pixels kept between the label's end and the parent's right edge.
         */
        int spaceFromRight = 20;
        /**
         * Guards against reentry, because the layout calls inside the handler can raise further
         * resize events; finally clears it even when an exception escapes.
         */
        boolean disabled = false;

        public ResizeListener(Composite c, GridLayout gl) {
            this.c = c;
            this.gl = gl;
        }

        @Override
        public void handleEvent(Event event) {
            // A zero width means the composite has not been laid out yet.
            if(c.getBounds().width == 0 || disabled)
                return;

            disabled = true;
            try {
                int totalWidth = parent.getSize().x;
                Control previous = null;

                // previous ends as the sibling just before the composite in the parent's child
                // order.
                for(Control child: parent.getChildren()) {
                    if(child == c) {
                        break;
                    }
                    previous = child;
                }

                if(previous == null) {
                    /* no control on the left of the label's composite */
                    return;
                }

                int previousElementEnd = previous.getBounds().x + previous.getBounds().width;

                // Subtracting marginLeft gives the label's own width; for total 500, previous
                // ending at 200, and a composite 150 wide with margin 50, 200+100+3 fits, so the
                // margin becomes 500-200-100-20 = 180.
                if(previousElementEnd + (c.getBounds().width - gl.marginLeft) + 3 <= totalWidth) {
                    /* there's enough space left, align with the previous control */
                    int space = totalWidth - previousElementEnd - (c.getBounds().width - gl.marginLeft) - spaceFromRight;
                    if(space < 0) {
                        gl.marginLeft = 0;
                    }
                    else {
                        gl.marginLeft = space;
                    }
                }
                else {
                    /* align to the side of the parent or our own coordinates */
                    int xBound = c.getBounds().x;
                    // When the content would overrun from the composite's own x, the parent's left
                    // edge is used instead.
                    if(xBound + (c.getBounds().width - gl.marginLeft) >= totalWidth) {
                        xBound = 0;
                    }
                    int space = totalWidth - xBound - (c.getBounds().width - gl.marginLeft) - spaceFromRight;
                    // Negative space is clamped to a zero margin.
                    if(space < 0) {
                        gl.marginLeft = 0;
                    }
                    else {
                        gl.marginLeft = space;
                    }
                }
                parent.layout(true, true);
                // Assumes parent has at least two ancestors, whose layout is redone so the new
                // margin is applied.
                parent.getParent().getParent().layout(true, true);
            }
            finally {
                disabled = false;
            }
        }
    };

    /**
     * The count is followed directly by the unsure marker and then the word chosen by
     * PluralFormatter.
     */
    private static String buildText(int count, boolean classes, String unsure) {
        return count + unsure + " " + (classes ? PluralFormatter.count(count, "class", "classes")
                : PluralFormatter.countS(count, "method"));
    }

    private void setText(int count, boolean classes, String unsure) {
        label.setText(buildText(count, classes, unsure));
        // Relayouts the grandparent of parent, since the new text can change the label's width.
        parent.getParent().getParent().layout(true, true);
    }

    public void resetFooter() {
    }

    /**
     * Collects one count; hasClasses, fixed at construction, selects whether classes or methods
     * are counted, and unsure marks hidden children.
     */
    private class FooterResult {
        private boolean unsure;
        private int count;
        private boolean hasClasses;

        private FooterResult() {
            // A disposed unit leaves hasClasses false, so methods are what would be counted.
            if(unit.isDisposed())
                return;

            List<? extends ICodeClass> classes = unit.getClasses();
            // A null class list counts as no classes.
            hasClasses = classes != null && !classes.isEmpty();
        }
    }

    public void updateFooter(FilteredTreeViewer treeViewer) {
    }

    /**
     * Counted nodes skip their children; an uncounted item with children recurses only while
     * expanded and otherwise marks the result unsure.
     */
    private void populate(TreeItem[] items, FooterResult footerResult) {
        /*iterate over the visible tree leaves*/
        for(TreeItem t: items) {
            if(t.getData() instanceof ICodeNode) {
                if(populate((ICodeNode) t.getData(), footerResult)) {
                    continue;
                }
            }
            /*
             * if the group is expanded, recursively see the children;
             * otherwise the count is uncertain
             * */
            if(t.getItemCount() > 0) {
                if(t.getExpanded()) {
                    populate(t.getItems(), footerResult);
                }
                else {
                    footerResult.unsure = true;
                }
            }
        }
    }

    /**
     * Walks the model's code nodes instead of tree items, so expansion state plays no part and
     * unsure is never set.
     */
    private void populateRecursive(ICodeNode node, FooterResult footerResult) {
        /* looks at the ICodeNode to update the FooterResult */
        if(populate(node, footerResult)) {
            /* if populate returns true,
             * node was a leaf actually counted as a leaf */
            return;
        }
        for(ICodeNode child: node.getChildren()) {
            populateRecursive(child, footerResult);
        }
    }

    /**
     * Returns true when the node was counted, which callers take as a leaf whose children need no
     * visit.
     */
    private boolean populate(ICodeNode node, FooterResult footerResult) {
        /* looks at the ICodeNode to update the FooterResult */
        if(footerResult.hasClasses && node.getObject() instanceof ICodeClass) {
            /*if class is showing*/
            ++footerResult.count;
            return true;
        }
        if(!footerResult.hasClasses && node.getObject() instanceof ICodeMethod) {
            /*if method is showing*/
            ++footerResult.count;
            return true;
        }
        return false;
    }

    /**
     * Only filter text changes and expansions trigger updateFooter; collapsing is ignored.
     */
    public void bindTree(final FilteredTreeViewer treeViewer) {
        treeViewer.addFilteredTextListener(new Listener() {

            @Override
            public void handleEvent(Event event) {
                updateFooter(treeViewer);
            }

        });
        treeViewer.addTreeListener(new ITreeViewerListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                updateFooter(treeViewer);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });
    }
}
