/*
 * Static helpers that build and configure SWT and JFace widgets, mostly in grid layouts. Most
 * builders go through a few primitives: setStandardLayout for grid layouts, createGridDataFill for
 * fill data, and setTextHints. setTextHints turns character and line counts into pixel hints from
 * a control's font, so text sizing behaves the same everywhere. Other helpers add listeners to
 * StyledText and Text widgets for scrolling, word selection and keyboard navigation. A few use or
 * check images shared through the asset manager.
 */
package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.MovementEvent;
import org.eclipse.swt.custom.MovementListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Layout and widget creation helpers.
 */
public class UIUtil {
    private static final ILogger logger = GlobalLog.getLogger(UIUtil.class);

    public static GridLayout setStandardLayout(Composite c, int numColumns) {
        // Columns are not forced to equal widths; each takes the width its content needs.
        GridLayout layout = new GridLayout(numColumns, false);
        c.setLayout(layout);
        return layout;
    }

    public static GridData createGridDataFill(boolean grabHorizontal, boolean grabVertical) {
        // Example: (true, false) stretches the control over its cell and gives it extra width from
        // the row, but no extra height.
        return new GridData(SWT.FILL, SWT.FILL, grabHorizontal, grabVertical);
    }

    public static Button createCheckbox(Composite parent, String text, SelectionListener listener) {
        Button btn = new Button(parent, SWT.CHECK);
        btn.setText(text);
        // A null listener is accepted and adds nothing.
        if(listener != null) {
            btn.addSelectionListener(listener);
        }
        return btn;
    }

    /**
     * Checks that the images shared through the asset manager were not disposed by a user.
     */
    public static void dbgImageResVerify() {
        // Zero from verifyImages is reported as all images alive; any other count is logged as
        // disposed images.
        int disposed = UIAssetManager.getInstance().verifyImages();
        if(disposed == 0) {
            logger.info("Tracked SWT images: all alive");
        }
        else {
            logger.error("Tracked SWT images: %d disposed", disposed);
        }
    }

    /**
     * A grid layout whose margins are given; the spacings stay the default ones.
     */
    public static GridLayout setStandardLayout(Composite c, int numColumns, int marginWidth, int marginHeight) {
        GridLayout layout = setStandardLayout(c, numColumns);
        layout.marginWidth = marginWidth;
        layout.marginHeight = marginHeight;
        return layout;
    }

    public static GridData createGridDataFillHorizontally() {
        // Fills and grabs the row's width, and is centred vertically without growing.
        return new GridData(SWT.FILL, SWT.CENTER, true, false);
    }

    public static GridData createGridDataFillHorizontalRightAligned() {
        // Grabs the row's extra width but places the control at the end of its cell instead of
        // stretching it.
        return new GridData(SWT.END, SWT.CENTER, true, false);
    }

    public static RowLayout createRowLayout(boolean vertical, boolean wrap) {
        RowLayout layout = new RowLayout(vertical ? SWT.VERTICAL : SWT.HORIZONTAL);
        // With wrap on, controls that do not fit move on to a new row or column.
        layout.wrap = wrap;
        return layout;
    }

    /**
     * A separator line, filling its row of a grid layout.
     */
    public static Label createSeparator(Composite parent, boolean horizontal) {
        Label sep = new Label(parent, SWT.SEPARATOR | (horizontal ? SWT.HORIZONTAL : SWT.VERTICAL));
        // A vertical separator fills its cell's height and grabs extra vertical space instead.
        sep.setLayoutData(horizontal ? createGridDataFillHorizontally() : createGridDataFill(false, true));
        return sep;
    }

    public static ToolBar createHorizontalSwtToolBar(int style, Composite parent) {
        // SWT.HORIZONTAL and SWT.FLAT are always added to the caller's style.
        return new ToolBar(parent, style | SWT.HORIZONTAL | SWT.FLAT);
    }

    public static ToolItem addToolItemPush(ToolBar toolbar, String icon, Listener listener) {
        return addToolItem(toolbar, SWT.PUSH, icon, listener);
    }

    public static ToolItem addToolItemCheck(ToolBar toolbar, String icon, Listener listener) {
        return addToolItem(toolbar, SWT.CHECK, icon, listener);
    }

    private static ToolItem addToolItem(ToolBar toolbar, int style, String icon, Listener listener) {
        ToolItem item = new ToolItem(toolbar, style);
        // The icon is a name, resolved to an image through the shared asset manager.
        item.setImage(UIAssetManager.getInstance().getImage(icon));
        item.addListener(SWT.Selection, listener);
        return item;
    }

    /**
     * A tool bar holding the actions.
     */
    public static ToolBarManager createHorizontalToolBar(int style, Composite parent, IAction... actions) {
        ToolBarManager tbm = new ToolBarManager(style | SWT.HORIZONTAL | SWT.FLAT);
        tbm.createControl(parent);
        addToolbarActions(tbm, actions);
        // update(true) creates the tool items for the actions just added.
        tbm.update(true);
        return tbm;
    }

    public static void addToolbarActions(ToolBarManager tbm, IAction[] actions) {
        for(IAction action : actions) {
            tbm.add(action);
        }
    }

    /**
     * A tool bar button that runs the code.
     */
    public static Action createToolBarActionIcon(String icon, Runnable run) {
        return createAction(IAction.AS_PUSH_BUTTON, icon, run);
    }

    /**
     * A tool bar button of a group of which the caller keeps one checked: a click toggles it and
     * runs the code.
     */
    public static Action createToolBarRadioActionIcon(String icon, Runnable run) {
        return createAction(IAction.AS_CHECK_BOX, icon, run);
    }

    private static Action createAction(int style, String icon, Runnable run) {
        // The action has no text, only the icon set below, and its run delegates to the given
        // code.
        Action action = new Action(null, style) {
            @Override
            public void run() {
                run.run();
            }
        };
        action.setImageDescriptor(UIAssetManager.getImageDescriptor(icon));
        return action;
    }

    /**
     * @return the ratio by which the image is scaled to fit in the area, keeping its proportions
     */
    public static double getBestRatio(Image image, int width, int height) {
        Rectangle bounds = image.getBounds();
        // The smaller of the two scales fits both sides: a 200x100 image in a 100x100 area gives
        // min(0.5, 1.0) = 0.5.
        return Math.min(width / (double)bounds.width, height / (double)bounds.height);
    }

    /**
     * Tracks an image owned by its creator, in debug builds; this client is a release build and
     * tracks none.
     */
    public static void dbgImageResTrack(Image image) {
    }

    /**
     * Null until canUseBrowser first runs; then it holds the answer for all later calls.
     */
    private static Boolean browserAvailable;

    /**
     * @return true if a browser widget can be created on this system (this is tried once)
     */
    public static boolean canUseBrowser(Composite parent) {
        if(browserAvailable == null) {
            try {
                // A browser is created and disposed at once, only to learn whether the system
                // supports it; an SWTError means it does not.
                new Browser(parent, SWT.NONE).dispose();
                browserAvailable = true;
            }
            catch(SWTError e) {
                logger.catchingSilent(e);
                browserAvailable = false;
            }
        }
        // Later calls return the cached answer, even when given another parent.
        return browserAvailable;
    }

    /**
     * @return the style flags of the wanted scroll bars
     */
    public static int determineIdealScrollbarFlags(boolean horizontal, boolean vertical) {
        // Example: (true, false) gives SWT.H_SCROLL only, and (false, false) gives 0.
        return (horizontal ? SWT.H_SCROLL : 0) | (vertical ? SWT.V_SCROLL : 0);
    }

    /**
     * Calls the listener with the index of the text's top line each time it changes.
     */
    public static void addTextScrolledListener(StyledText w, IntConsumer listener) {
        // A one-element array lets the lambda update the last top index it saw.
        int[] top = {w.getTopIndex()};
        // The check runs on each paint, so a change is reported when the widget next repaints
        // after scrolling, and only once per change.
        w.addListener(SWT.Paint, e -> {
            if(w.getTopIndex() != top[0]) {
                top[0] = w.getTopIndex();
                listener.accept(top[0]);
            }
        });
    }

    /**
     * Sets the directions in which the mouse wheel scrolls the text: with Shift held, it scrolls
     * horizontally.
     */
    public static void addScrollingSupport(StyledText w, boolean horizontal, boolean vertical) {
        w.addListener(SWT.MouseVerticalWheel, e -> {
            if((e.stateMask & SWT.SHIFT) != 0 && horizontal) {
                // With Shift, the text moves 10 pixels per unit of count, left for a positive
                // count. doit false stops the normal vertical scroll.
                w.setHorizontalPixel(w.getHorizontalPixel() - e.count * 10);
                e.doit = false;
            }
            else if(!vertical) {
                // With vertical scrolling off, the wheel does nothing here. Shift with horizontal
                // scrolling off behaves like no Shift.
                e.doit = false;
            }
        });
    }

    /**
     * A read-only combo box in a tool bar.
     */
    public static Combo addComboboxForToolbar(ToolBar toolbar, List<String> items, int selectedIndex) {
        // A SEPARATOR tool item is the kind that hosts a control. Its width is set from the
        // combo's packed size, so the item matches the combo.
        ToolItem item = new ToolItem(toolbar, SWT.SEPARATOR);
        Combo combo = new Combo(toolbar, SWT.READ_ONLY);
        for(String s : items) {
            combo.add(s);
        }
        combo.select(selectedIndex);
        combo.pack();
        item.setWidth(combo.getSize().x);
        item.setControl(combo);
        return combo;
    }

    /**
     * Makes the Tab key move the focus out of the control (and of its children) instead of typing
     * a tab.
     */
    public static void disableTabOutput(Control c) {
        c.addTraverseListener(e -> {
            // Setting doit marks the Tab traversal as wanted, so focus moves instead of a tab
            // character being typed.
            if(e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                e.doit = true;
            }
        });
        if(c instanceof Composite) {
            // Applied to every descendant, since the focus may sit in any child.
            for(Control child : ((Composite)c).getChildren()) {
                disableTabOutput(child);
            }
        }
    }

    public static Button createPushbox(Composite parent, String text, Consumer<SelectionEvent> listener) {
        // Adapts a lambda into a listener that handles only widgetSelected.
        return createPushbox(parent, text, SelectionListener.widgetSelectedAdapter(listener));
    }

    public static Button createPushbox(Composite parent, String text, SelectionListener listener) {
        Button btn = new Button(parent, SWT.PUSH);
        btn.setText(text);
        btn.addSelectionListener(listener);
        return btn;
    }

    /**
     * @param horizontalSpan the columns the composite spans in its parent's grid
     * @param numColumns the columns of the composite's grid
     * @param margin the composite's margins, null for the default ones
     */
    public static Composite createCompositeGrid(Composite parent, int style, int horizontalSpan, int numColumns,
            Integer margin) {
        Composite c = new Composite(parent, style);
        GridLayout layout = setStandardLayout(c, numColumns);
        if(margin != null) {
            layout.marginWidth = margin;
            layout.marginHeight = margin;
        }
        // The composite fills its parent's width and spans the given number of columns there.
        GridData data = createGridDataFillHorizontally();
        data.horizontalSpan = horizontalSpan;
        c.setLayoutData(data);
        return c;
    }

    public static Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        return label;
    }

    /**
     * A label in a grid layout, spanning the given number of columns.
     */
    public static Label createLabelInGridLayout(Composite parent, int style, String text, int horizontalSpan) {
        Label label = new Label(parent, style);
        label.setText(text);
        // Fills the spanned cells without grabbing extra space.
        label.setLayoutData(createGridDataSpanHorizontally(horizontalSpan, false, false));
        return label;
    }

    /**
     * @param widthChars the width hint, in characters, or null
     * @param heightLines the height hint, in lines, or null
     */
    public static Text createTextboxInGrid(Composite parent, int style, Integer widthChars, Integer heightLines,
            boolean grabHorizontal, boolean grabVertical) {
        Text text = new Text(parent, style);
        GridData data = createGridDataFill(grabHorizontal, grabVertical);
        // The hints are measured with the new text box's font and set on the data before it is
        // attached.
        setTextHints(text, data, widthChars, heightLines);
        text.setLayoutData(data);
        return text;
    }

    /**
     * @return the radio buttons, one per label, the first one selected
     */
    public static List<Button> createRadioButtons(Composite parent, List<String> labels, SelectionListener listener) {
        List<Button> buttons = new ArrayList<>();
        for(String label : labels) {
            Button btn = new Button(parent, SWT.RADIO);
            btn.setText(label);
            // buttons is empty only for the first label, so exactly the first button starts
            // selected; an empty label list yields no buttons.
            btn.setSelection(buttons.isEmpty());
            btn.addSelectionListener(listener);
            buttons.add(btn);
        }
        return buttons;
    }

    public static StyledText createStyledText(Composite parent, int style) {
        return new StyledText(parent, style);
    }

    public static GridData createGridDataSpanHorizontally(int horizontalSpan, boolean grabHorizontal,
            boolean grabVertical) {
        GridData data = createGridDataFill(grabHorizontal, grabVertical);
        data.horizontalSpan = horizontalSpan;
        return data;
    }

    /**
     * Layout data for a control showing text (such as a wrapped label): it fills its row, and is
     * as wide as the number of characters.
     */
    public static GridData createGridDataForText(Control c, int widthChars) {
        // -1 lines means no height hint, and the control fills its row.
        return createGridDataForText(c, widthChars, -1, true);
    }

    /**
     * A titled group with a grid layout.
     *
     * @param horizontalSpan the columns the group spans in its parent's grid
     * @param numColumns the columns of the group's grid
     */
    public static Group createGroupGrid(Composite parent, int style, String text, int horizontalSpan, int numColumns) {
        Group g = new Group(parent, style);
        g.setText(text);
        setStandardLayout(g, numColumns);
        // The group grabs extra width but not extra height.
        g.setLayoutData(createGridDataSpanHorizontally(horizontalSpan, true, false));
        return g;
    }

    /**
     * A text box that does not grab the free space of its row.
     */
    public static Text createTextboxInGrid(Composite parent, int style, int widthChars, int heightLines) {
        return createTextboxInGrid(parent, style, widthChars, heightLines, false, false);
    }

    public static Label createWrappedLabel(Composite parent, String text) {
        return createWrappedLabel(parent, SWT.NONE, text);
    }

    /**
     * A push button as wide as its text, that does not grab the free space of its row.
     */
    public static Button createTightPushbox(Composite parent, String text, SelectionListener listener) {
        Button btn = createPushbox(parent, text, listener);
        // BEGINNING alignment with no grab keeps the button at its preferred width, at the start
        // of its cell.
        btn.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        return btn;
    }

    /**
     * Makes a double-click select a whole identifier (letters, digits, '_' and '$').
     */
    public static void setBetterWordSelector(StyledText w) {
        // a double-click looks for the end of the word and for its start
        w.addWordMovementListener(new MovementListener() {
            @Override
            public void getNextOffset(MovementEvent e) {
                // Event offsets count from the start of the document, so the line offset is
                // subtracted to index into lineText.
                int pos = e.offset - e.lineOffset;
                // The end moves only when the caret is on an identifier character; otherwise
                // StyledText's own word end stays. Example: in "a.foo_bar" with the caret on f,
                // the end moves past the final r.
                if(e.movement == SWT.MOVEMENT_WORD_END && pos < e.lineText.length()
                        && isIdentifierPart(e.lineText.charAt(pos))) {
                    while(pos < e.lineText.length() && isIdentifierPart(e.lineText.charAt(pos))) {
                        pos++;
                    }
                    e.newOffset = e.lineOffset + pos;
                }
            }

            @Override
            public void getPreviousOffset(MovementEvent e) {
                int pos = e.offset - e.lineOffset;
                // Walks back over the identifier characters before the offset. Example: in "x =
                // my$var", from just after the final r the start moves back to m.
                if(e.movement == SWT.MOVEMENT_WORD_START && pos <= e.lineText.length()) {
                    while(pos > 0 && isIdentifierPart(e.lineText.charAt(pos - 1))) {
                        pos--;
                    }
                    // newOffset changes only if at least one character was passed, so after a
                    // space StyledText's own start is kept.
                    if(pos < e.offset - e.lineOffset) {
                        e.newOffset = e.lineOffset + pos;
                    }
                }
            }
        });
    }

    private static boolean isIdentifierPart(char c) {
        // Letters and digits as Character defines them, so non-ASCII letters count too.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * @return the fixed-width font of code and text views
     */
    public static Font getCodeFont() {
        RcpClientContext context = RcpClientContext.getInstance();
        // Without a client context, the JFace text font is used.
        return context == null ? JFaceResources.getTextFont() : context.getFontManager().getCodeFont();
    }

    /**
     * A one-column grid layout.
     */
    public static GridLayout setStandardLayout(Composite c) {
        return setStandardLayout(c, 1);
    }

    /**
     * Layout data filling the columns it spans, without grabbing the free space.
     */
    public static GridData createGridDataSpanHorizontally(int horizontalSpan) {
        return createGridDataSpanHorizontally(horizontalSpan, false, false);
    }

    /**
     * Layout data for a text control as wide as the number of characters and, when heightLines is
     * above 0, as high as the number of lines.
     *
     * @param fillHorizontally true to fill the row and grab its free width
     */
    public static GridData createGridDataForText(Control c, int widthChars, int heightLines,
            boolean fillHorizontally) {
        // With fillHorizontally false, the control sits at the start of its cell and keeps its
        // hinted width.
        GridData data = new GridData(fillHorizontally ? SWT.FILL : SWT.BEGINNING, SWT.CENTER, fillHorizontally,
                false);
        // Example: (c, 40, 0, true) sets only a width hint, since 0 lines becomes null.
        setTextHints(c, data, widthChars, heightLines > 0 ? heightLines : null);
        return data;
    }

    /**
     * In a multi-line text box: Tab and Shift+Tab move the focus instead of typing a tab, and
     * Ctrl+Enter presses the button.
     */
    public static void customizeTextWidgetNavigation(Text t, Button btn) {
        disableTabOutput(t);
        t.addListener(SWT.KeyDown, e -> {
            // MOD1 is Ctrl, or Command on macOS, so the shortcut follows the platform; the main
            // and the keypad Enter keys both count.
            if((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0
                    && btn != null) {
                // doit false keeps the newline out of the text before the button's selection
                // listeners run. With a null button nothing is intercepted.
                e.doit = false;
                btn.notifyListeners(SWT.Selection, new Event());
            }
        });
    }

    /**
     * Puts the text in place of the selection, and the caret after it.
     */
    public static void textinsert(StyledText w, String text) {
        // Example: in "abcdef" with "cd" selected, start is 2; inserting "XY" gives "abXYef" with
        // the caret at 4.
        int start = w.getSelection().x;
        w.insert(text);
        w.setCaretOffset(start + text.length());
    }

    /**
     * Marks the control with an information sign at its top right, which shows the help text when
     * the mouse is over it.
     */
    public static ControlDecoration createHelpDecorator(Control c, String text) {
        ControlDecoration deco = new ControlDecoration(c, SWT.TOP | SWT.RIGHT);
        deco.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION)
                .getImage());
        deco.setDescriptionText(text);
        return deco;
    }

    /** A wrapped label of the given style that fills its row. */
    public static Label createWrappedLabel(Composite parent, int style, String text) {
        // SWT.WRAP is added to the caller's style, and the fill data lets the label wrap at its
        // row's width.
        Label label = new Label(parent, style | SWT.WRAP);
        label.setText(text);
        label.setLayoutData(createGridDataFillHorizontally());
        return label;
    }

    /** The width, in pixels, of a number of average characters of the control's font. */
    public static int determineTextWidth(Control c, int chars) {
        // A throwaway GridData collects the computed hint, so the control's own layout data is
        // left untouched.
        GridData data = new GridData();
        setTextHints(c, data, chars, null);
        return data.widthHint;
    }

    /**
     * Sets the width and height hints from the control's font: a number of average characters, a
     * number of lines; null leaves a hint as it is.
     */
    private static void setTextHints(Control c, GridData data, Integer chars, Integer lines) {
        // The GC is created on the control to read its font metrics and is disposed in finally,
        // even if measuring throws.
        GC gc = new GC(c);
        try {
            if(chars != null) {
                // The width is truncated: 80 characters at an average width of 7.5 pixels give
                // 600.
                data.widthHint = (int)(chars * gc.getFontMetrics().getAverageCharacterWidth());
            }
            if(lines != null) {
                // The height is the font's line height times the line count: 20 lines of 15 pixels
                // give 300.
                data.heightHint = lines * gc.getFontMetrics().getHeight();
            }
        }
        finally {
            gc.dispose();
        }
    }
}
