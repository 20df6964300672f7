/*
 * Starts the desktop client. main creates the display; start builds the client context and loads a
 * project from the command-line files; run then pumps SWT events until the main shell closes. The
 * context is created first, and it receives the engines, the shell, the omnibox and the part
 * manager as each is made. run reaches the context again through RcpClientContext.getInstance to
 * log failures, so start must have run before it.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.JebCoreService;
import com.callerio.jeb.core.input.FileInput;
import com.callerio.jeb.rcpclient.extensions.UIUtil;
import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.omnibox.Omnifind;
import com.callerio.jeb.rcpclient.parts.PartManager;

import java.io.File;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Starts the client: the files named on the command line are opened in a project.
 */
public class Main {
    /**
     * Menus of the menu bar: the last part of a handler's package, and the menu's label.
     */
    static final String[][] MENUS = {{"file", "&File"}, {"edition", "&Edit"}, {"navigation", "&Navigation"},
            {"actions", "&Action"}, {"nativeactions", "Nati&ve"}, {"windows", "&Window"}, {"help", "&Help"},
            {"internal", "&Internal"}};

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = start(display, args);
        run(display, shell);
        // Disposing the display runs the disposeExec hooks registered elsewhere. These free cached
        // images and fonts and detach the log destination.
        display.dispose();
    }

    /**
     * Runs the event loop until the shell is closed. A command's failure goes to the client's
     * error handler, and the client goes on.
     */
    static void run(Display display, Shell shell) {
        while(!shell.isDisposed()) {
            // Catching inside the loop keeps one failing event from ending the client; Error is
            // caught too, so it is logged and the loop goes on.
            try {
                if(!display.readAndDispatch()) {
                    // sleep blocks until another event arrives, so the loop does not spin when the
                    // queue is empty.
                    display.sleep();
                }
            }
            catch(RuntimeException | Error e) {
                RcpClientContext.getInstance().getErrorHandler().processThrowable(e, false, false, false, null, null,
                        null);
            }
        }
    }

    /**
     * Creates the client's context, the engines with a project holding the given files, and opens
     * the main shell.
     */
    public static Shell start(Display display, String[] paths) {
        // Settings come from .rcpclient.properties in the user's home folder. The constructor also
        // makes this context the one returned by getInstance.
        RcpClientContext context = new RcpClientContext(
                new File(System.getProperty("user.home"), ".rcpclient.properties"));

        IEnginesContext engctx = JebCoreService.getDefaultEnginesContext();
        IRuntimeProject prj = engctx.loadProject("Project");
        // Each command-line path becomes an input of the single project named Project; with no
        // arguments the project stays empty.
        for(String path : paths) {
            prj.processInput(new FileInput(new File(path)));
        }
        // The engines are attached only after the inputs are processed, so getOpenedProject
        // returns null until this line.
        context.setEnginesContext(engctx);

        UsageTracker usageTracker = new UsageTracker(display);

        Shell shell = new Shell(display);
        shell.setText("Client");
        UIUtil.setStandardLayout(shell, 1, 0, 0);
        // getActiveShell falls back to this shell when no shell is active.
        context.setMainShell(shell);
        // the toolbar, with the omnibox, above the part area
        ToolBar toolbar = new ToolBar(shell, SWT.FLAT);
        // A SEPARATOR tool item can host a control. Its width is set explicitly below to the
        // omnibox's preferred width.
        ToolItem omniboxItem = new ToolItem(toolbar, SWT.SEPARATOR);
        Omnifind omnibox = new Omnifind(toolbar, SWT.BORDER, context);
        omnibox.setTextDocSearchEnabled(true);
        omniboxItem.setControl(omnibox);
        omniboxItem.setWidth(omnibox.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        context.setOmnibox(omnibox);
        Composite partArea = new Composite(shell, SWT.NONE);
        partArea.setLayout(new FillLayout());
        // The part area takes all remaining space below the toolbar.
        partArea.setLayoutData(UIUtil.createGridDataFill(true, true));
        context.setPartManager(new PartManager(context, partArea));
        // The menu bar is built after the part manager is set, since that is the last piece of the
        // context that start creates.
        shell.setMenuBar(createMenuBar(shell));
        // The usage tracker lives as long as the main shell.
        shell.addDisposeListener(e -> usageTracker.dispose());
        shell.setSize(1200, 800);
        shell.open();
        return shell;
    }

    /**
     * Builds one submenu per MENUS row, in row order. The index i tells AllHandlers which handlers
     * fill it, and a submenu that gets none is left off the bar. Example: if no handler fills
     * index 7, Internal is not shown.
     */
    static Menu createMenuBar(Shell shell) {
        MenuManager bar = new MenuManager();
        for(int i = 0; i < MENUS.length; i++) {
            MenuManager m = new MenuManager(MENUS[i][1]);
            AllHandlers.getInstance().fillManager(m, i);
            // handlers are enabled (and check marks set) by their canExecute, each time the menu shows
            m.addMenuListener(JebBaseHandler::updateEnabled);
            if(!m.isEmpty()) {
                bar.add(m);
            }
        }
        Menu menu = bar.createMenuBar(shell);
        // the menus' items are made now, so that their key shortcuts work before a menu is shown
        bar.updateAll(true);
        return menu;
    }
}
