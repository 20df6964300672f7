/*
 * Wraps an SWT StyledText widget with editor behaviour that build installs as listeners: Python
 * syntax colouring on every text change, tab-to-space replacement, auto-indent on Enter, a dirty
 * flag, keyboard shortcuts and a bounded undo/redo history. Every modification is recorded as a
 * Mod in modstack, with modptr splitting undoable entries from redoable ones. undo and redo replay
 * a record through replaceTextRange, and the same modify listener then overwrites that slot with
 * the inverse edit. Subclasses react through the empty onRun, onSave, onCaretMoved and
 * onDirtyChanged hooks. build must run before any method that touches the widget.
 */
package com.callerio.jeb.rcpclient.extensions;

import com.callerio.jeb.core.output.ItemClassIdentifiers;
import com.callerio.jeb.core.output.text.StyleInfo;
import com.callerio.jeb.rcpclient.RcpClientContext;
import com.callerio.jeb.rcpclient.UIAssetManager;
import com.callerio.jeb.rcpclient.iviewers.StyleManager;
import com.callerio.jeb.util.encoding.jflex.Token;
import com.callerio.jeb.util.encoding.jflex.TokenType;
import com.callerio.jeb.util.encoding.jflex.lexers.PythonLexer;
import com.callerio.jeb.util.format.Strings;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;

public class StyledTextEditor {
    private static final ILogger logger = GlobalLog.getLogger(StyledTextEditor.class);

    private static final int MODSTACK_MAX_SIZE = 1000;

    /**
     * Holds the inverse of one edit: replacing length characters at start with inserted puts back
     * the text that the edit overwrote.
     */
    static class Mod {
        int start;
        int length;
        String inserted;

        public Mod(int start, int length, String inserted) {
            this.start = start;
            this.length = length;
            this.inserted = inserted;
        }

        @Override
        public String toString() {
            return Strings.ff("%d:%d:'%s'", start, length, inserted);
        }
    }

    /**
     * Colouring is applied only when this equals "py".
     */
    private String lang; // nullable
    private StyleManager styleman; // nullable
    private UIAssetManager aman;

    /**
     * Assigned by build; null until then.
     */
    private StyledText w;

    private List<Mod> modstack = new ArrayList<>();
    /**
     * Entries below modptr can be undone, and entries from modptr up to the end can be redone.
     */
    private int modptr = 0; // 0 = no undo available

    /**
     * Read by the extended-modify listener to tell a fresh user edit from the replay of a stored
     * record.
     */
    private int undoing; // 0=normal mod +1=undo op -1=redo op

    private int tabrepl; // if positive, spaces repl count for tabs
    private boolean dirty; // modified since last saved state (save reset)
    /**
     * Last value passed to onDirtyChanged, so the hook fires only on a real transition.
     */
    boolean dirty0; // compare old dirty value to current for event trigger

    public StyledTextEditor(String lang, StyleManager styleman) {
        this.lang = lang;
        this.styleman = styleman;
        this.aman = UIAssetManager.getInstance();
    }

    public void build(StyledText w) {
        if(w == null)
            throw new IllegalArgumentException();
        this.w = w;

        UIUtil.setBetterWordSelector(w);

        // restyle text when altered
        w.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                applyStyles();
            }
        });

        // disable default behavior for <ctrl>+<enter>; <ctrl>+<enter> triggers onRun()
        w.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Cancelling the traversal for exactly MOD1+Enter (Ctrl, or Command on macOS)
                // keeps the key in the widget, so the verify-key listener below can turn it into
                // onRun.
                if(e.stateMask == SWT.MOD1 && e.character == '\r') {
                    e.doit = false;
                }
            }
        });
        w.addVerifyKeyListener(new VerifyKeyListener() {
            @Override
            public void verifyKey(VerifyEvent e) {
                // doit false stops the newline from being inserted. Any extra modifier, such as
                // Shift, fails the equality test and the key types normally.
                if(e.stateMask == SWT.MOD1 && e.character == '\r') {
                    e.doit = false;
                    onRun();
                }
            }
        });

        w.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                // tab replacement
                if(tabrepl > 0 && e.text.equals("\t")) { // tab
                    e.text = Strings.spaces(tabrepl);
                }
                else if(e.text.equals(Strings.LINESEP)) {  // carriage-return
                    // the carriage return is considered processed, we can
                    // continue and insert extra text (if required)
                    int offset = w.getCaretOffset();
                    int lineIndex = w.getLineAtOffset(w.getCaretOffset());
                    int lineOffset = w.getOffsetAtLine(lineIndex);

                    // skip if we are at the beginning of the line
                    if(lineOffset == offset) {
                        return;
                    }

                    String line = w.getLine(lineIndex);
                    StringBuilder indent = new StringBuilder();
                    int i;
                    for(i = 0; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if(c == ' ' || c == '\t') {
                            indent.append(c);
                        }
                        else {
                            break;
                        }
                    }
                    // skip all-whitespace lines
                    if(i > 0 && i < line.length()) {
                        e.text += indent.toString();
                    }
                    return;
                }
            }
        });

        // handle dirty flag
        w.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty(true);
            }
        });

        // save all modifications (undo/redo)
        w.addExtendedModifyListener(new ExtendedModifyListener() {
            @Override
            public void modifyText(ExtendedModifyEvent e) {
                // In an ExtendedModifyEvent, length is the size of the new text and replacedText
                // is the old text, so this Mod undoes the change just made.
                Mod mod = new Mod(e.start, e.length, e.replacedText);
                // During undo, modptr was already decremented to the replayed entry. Storing the
                // new inverse there turns that entry into its redo record.
                if(undoing == 1) {
                    modstack.set(modptr, mod);
                }
                else if(undoing == -1) {
                    // During redo, modptr was already incremented past the replayed entry, so its
                    // slot at modptr - 1 becomes the undo record again.
                    modstack.set(modptr - 1, mod);
                }
                else {
                    // A fresh edit discards every redoable entry above the pointer before the new
                    // record is appended.
                    while(modptr < modstack.size()) {
                        modstack.remove(modptr);
                    }
                    modstack.add(mod);
                    ++modptr;

                    // Shift up
                    if(modstack.size() > MODSTACK_MAX_SIZE) {
                        modstack.remove(0);
                        --modptr;
                    }
                }
            }
        });

        // hooks for undo, redo, save, etc
        w.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Shortcuts fire only with MOD1 alone. Ctrl+A selects all, Ctrl+Z undoes and
                // Ctrl+Y redoes.
                if(e.stateMask == SWT.MOD1) {
                    if(e.keyCode == 's') {
                        onSave();
                    }
                    else if(e.keyCode == 'a') {
                        w.selectAll();
                    }
                    else if(e.keyCode == 'z') {
                        undo();
                    }
                    else if(e.keyCode == 'y') {
                        redo();
                    }
                }
            }
        });

        // caret relative position (line, character index - within line)
        w.addCaretListener(new CaretListener() {
            @Override
            public void caretMoved(CaretEvent event) {
                int off = event.caretOffset;
                int line = w.getLineAtOffset(off);
                int disp = off - w.getOffsetAtLine(line);
                // Row and column are 1-based. Offset 12 on line index 2, which starts at offset
                // 10, reports row 3, column 3.
                onCaretMoved(line + 1, disp + 1);
            }
        });
    }

    public StyledText getWidget() {
        return w;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * The modify listener sets this to true; callers reset it to false, for example after saving.
     * onDirtyChanged runs only when the value differs from the one last reported.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if(dirty0 != dirty) {
            dirty0 = dirty;
            onDirtyChanged(dirty);
        }
    }

    public void setTabSpaces(int cnt) {
        this.tabrepl = cnt;
    }

    public int getTabSpaces() {
        return tabrepl;
    }

    /**
     * Clears the history so no earlier edit can be undone, for example after the text is replaced
     * wholesale.
     */
    public void resetUndoStack() {
        modstack.clear();
        modptr = 0;
        undoing = 0;
    }

    /**
     * Does nothing when modptr is 0. If the replay throws and no RcpClientContext exists, the
     * exception propagates; otherwise the whole history is dropped and the error is reported
     * silently. undoing is reset in every case, and the caret is then placed after the restored
     * text.
     */
    public void undo() {
        if(modptr == 0) {
            return;
        }
        Mod mod = modstack.get(--modptr);
        undoing = 1;
        try {
            w.replaceTextRange(mod.start, mod.length, mod.inserted);
        }
        catch(Exception ex) {
            if(RcpClientContext.getInstance() == null) {
                throw ex;
            }
            modstack.clear();
            modptr = 0;
            RcpClientContext.getInstance().getErrorHandler().processThrowableSilent(ex);
        }
        finally {
            undoing = 0;
        }
        w.setCaretOffset(mod.start + mod.inserted.length());
    }

    /**
     * Does nothing when modptr equals the stack size, because then nothing lies above the pointer.
     * Errors are handled as in undo.
     */
    public void redo() {
        if(modptr == modstack.size()) {
            return;
        }
        Mod mod = modstack.get(modptr++);
        undoing = -1;
        try {
            w.replaceTextRange(mod.start, mod.length, mod.inserted);
        }
        catch(Exception ex) {
            if(RcpClientContext.getInstance() == null) {
                throw ex;
            }
            modstack.clear();
            modptr = 0;
            RcpClientContext.getInstance().getErrorHandler().processThrowableSilent(ex);
        }
        finally {
            undoing = 0;
        }
        w.setCaretOffset(mod.start + mod.inserted.length());
    }

    /**
     * Re-lexes the whole buffer on each call and replaces all style ranges at once. If the lexer
     * throws, the token list is empty and all colouring is removed.
     */
    public void applyStyles() {
        if(styleman == null) {
            return;
        }
        if(!"py".equals(lang)) {
            return;
        }

        String buffer = w.getText();

        List<Token> tokens;
        PythonLexer parser = new PythonLexer();
        try {
            tokens = parser.parse(buffer);
        }
        catch(Exception e) {
            tokens = Collections.emptyList();
        }

        List<StyleRange> srlist = new ArrayList<>();
        for(Token token : tokens) {
            // Tokens without a mapped class get no range and keep the widget's default look.
            ItemClassIdentifiers id = jflexTokenTypeToClassId(token.type);
            if(id == null) {
                continue;
            }
            StyleInfo si = styleman.getStyle(id);
            if(si == null) {
                // A class without its own style falls back to DEFAULT. If even that is missing,
                // the token is left unstyled.
                si = styleman.getStyle(ItemClassIdentifiers.DEFAULT);
                if(si == null) {
                    continue;
                }
            }

            Color fg = null;
            if(si.getForegroundColor() != null) {
                fg = aman.getColor(si.getForegroundColor());
            }
            Color bg = null;
            if(si.getBackgroundColor() != null) {
                bg = aman.getColor(si.getBackgroundColor());
            }
            // A colour that the style leaves null stays null in the range, and the widget then
            // uses its default.
            srlist.add(new StyleRange(token.start, token.length, fg, bg));
        }
        w.setStyleRanges(srlist.toArray(new StyleRange[srlist.size()]));
    }

    /**
     * Folds the lexer's variant types into one display class each, so REGEX and STRING2 both
     * colour as STRING. Any other type returns null, meaning unstyled.
     */
    public static ItemClassIdentifiers jflexTokenTypeToClassId(TokenType tokenType) {
        switch(tokenType) {
        case COMMENT:
        case COMMENT2:
            return ItemClassIdentifiers.COMMENT;
        case IDENTIFIER:
            return ItemClassIdentifiers.IDENTIFIER;
        case KEYWORD:
        case KEYWORD2:
            return ItemClassIdentifiers.KEYWORD;
        case NUMBER:
            return ItemClassIdentifiers.NUMBER;
        case REGEX:
        case REGEX2:
        case STRING:
        case STRING2:
            return ItemClassIdentifiers.STRING;
        case TYPE:
        case TYPE2:
            return ItemClassIdentifiers.CLASS_NAME;
        default:
            return null;
        }
    }

    /**
     * Called for MOD1+Enter; empty here, for subclasses to override.
     */
    protected void onRun() {
    }

    /**
     * Called for MOD1+S; empty here.
     */
    protected void onSave() {
    }

    /**
     * Receives the 1-based row and column after each caret move; empty here.
     */
    protected void onCaretMoved(int row, int col) {
    }

    /**
     * Receives each transition of the dirty flag; empty here.
     */
    protected void onDirtyChanged(boolean dirty) {
    }

    /**
     * Lists entries as "start:length:'inserted'", with "*" marking the pointer. For entries A, B
     * and C, modptr 2 gives "A, B, *C" and modptr 3 gives "A, B, C*".
     */
    public String formatModstack() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for(Mod e : modstack) {
            if(i > 0) {
                sb.append(", ");
            }
            if(i == modptr) {
                sb.append("*");
            }
            sb.append(e.toString());
            ++i;
        }
        if(i == modptr) {
            sb.append("*");
        }
        return sb.toString();
    }

    public void logmodstack() {
        formatModstack();
    }
}
