/*
 * Holds the client's shared state and services. These are the settings file and the UI properties
 * built on it, the engines and their project, and the main shell, part manager and omnibox. There
 * are also the log document and helpers that run long, network and script tasks. The constructor
 * must run first, on the display's thread: it reads the settings, routes the global log into the
 * log document and publishes itself through getInstance. Main then fills in the engines, shell,
 * omnibox and part manager with the setters. The task methods run work on other threads but make
 * the caller wait until it ends.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.client.api.IGraphicalClientContext;
import com.callerio.jeb.client.api.IUnitFragmentPositionChangeListener;
import com.callerio.jeb.client.api.UnitFragmentPosition;
import com.callerio.jeb.client.jebio.JebIoService;
import com.callerio.jeb.client.telemetry.Telemetry;
import com.callerio.jeb.core.EnginesContextUtil;
import com.callerio.jeb.core.IEnginesContext;
import com.callerio.jeb.core.IRuntimeProject;
import com.callerio.jeb.core.properties.IPropertyManager;
import com.callerio.jeb.core.properties.impl.FilePropertyManager;
import com.callerio.jeb.rcpclient.extensions.StandardWidgetManager;
import com.callerio.jeb.rcpclient.handlers.file.scripts.ScriptManager;
import com.callerio.jeb.rcpclient.iviewers.StyleManager;
import com.callerio.jeb.rcpclient.omnibox.Omnifind;
import com.callerio.jeb.rcpclient.parts.PartManager;
import com.callerio.jeb.rcpclient.util.TextHistory;
import com.callerio.jeb.util.base.CallableWithProgressCallback;
import com.callerio.jeb.util.base.IProgressCallback;
import com.callerio.jeb.util.base.RunnableWithProgressCallback;
import com.callerio.jeb.util.logging.GlobalLog;
import com.callerio.jeb.util.net.Net;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The client's context: its settings, the engines and the opened project, the main shell.
 */
public class RcpClientContext implements IRcpClientContext, IGraphicalTaskExecutor, IGraphicalClientContext {
    /**
     * Set at the end of construction; the last context created wins, and it is null before any
     * exists.
     */
    private static RcpClientContext instance;

    private IPropertyManager propertyManager;
    private RcpClientProperties uiProperties;
    private Telemetry telemetry = new Telemetry();
    private Net net = new Net();
    private JebIoService jebIoService = new JebIoService();
    private IEnginesContext engctx;
    private Shell mainShell;
    private PartManager partManager;
    private Omnifind omnibox;
    private StyleManager styleManager = new StyleManager();
    private FontManager fontManager = new FontManager();
    /**
     * Text of the log console, written only on the display's thread by the destination from
     * addLogDestination.
     */
    private IDocument logDocument = new Document();
    private TextHistory findTextHistory = new TextHistory();
    private ThemeManager themeManager = new ThemeManager();
    private ErrorHandler errorHandler = new ErrorHandler();
    private StandardWidgetManager standardWidgetManager;
    /**
     * Caret-move listeners; notifyUnitFragmentPositionChanged walks a copy, so a listener may
     * unregister itself while being told.
     */
    private List<IUnitFragmentPositionChangeListener> fragmentPositionListeners = new ArrayList<>();
    /**
     * Created on first use by getScriptManager.
     */
    private ScriptManager scriptManager;

    public static RcpClientContext getInstance() {
        return instance;
    }

    /**
     * @param settingsFile the file that keeps the client's settings
     */
    public RcpClientContext(File settingsFile) {
        propertyManager = new FilePropertyManager(settingsFile);
        uiProperties = new RcpClientProperties(propertyManager);
        standardWidgetManager = new StandardWidgetManager(propertyManager);
        // the log console colors its lines unless told not to
        if(propertyManager.getString(".ui.logger.Colorize").isEmpty()) {
            propertyManager.setBoolean(".ui.logger.Colorize", true);
        }
        // the log records at the level chosen in the log console, INFO unless one was chosen
        if(propertyManager.getString(".LogLevel").isEmpty()) {
            propertyManager.setInteger(".LogLevel", GlobalLog.LEVEL_INFO);
        }
        // The global level is applied before the destination is added, so the first records routed
        // already follow it.
        GlobalLog.setGlobalLevel(getLogLevel());
        addLogDestination();
        instance = this;
        // decompiles what the caret of a code view is on, when the setting asks for it
        new AutoDecompiler(this);
    }

    public IPropertyManager getPropertyManager() {
        return propertyManager;
    }

    public RcpClientProperties getUiProperties() {
        return uiProperties;
    }

    public Telemetry getTelemetry() {
        return telemetry;
    }

    /**
     * @return the client's access to the network
     */
    public Net getNetworkUtility() {
        return net;
    }

    /**
     * @return the sign-in, registration and feedback services
     */
    public JebIoService getJebIoService() {
        return jebIoService;
    }

    /**
     * @return the folder where the client is installed: the one holding its jar (or its classes
     *         folder)
     */
    public String getBaseDirectory() {
        // The parent of the code location is returned. Example: a jar at /opt/client/client.jar
        // gives /opt/client; a classes folder /work/build/classes gives /work/build. A location
        // that is not a valid URI becomes IllegalStateException.
        try {
            return new File(RcpClientContext.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParent();
        }
        catch(URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setEnginesContext(IEnginesContext engctx) {
        this.engctx = engctx;
    }

    public IEnginesContext getEnginesContext() {
        return engctx;
    }

    /**
     * @return the first project of the engines, or null
     */
    public IRuntimeProject getOpenedProject() {
        // Also null before Main attaches the engines.
        return engctx == null ? null : EnginesContextUtil.getMainProject(engctx);
    }

    public void setMainShell(Shell shell) {
        mainShell = shell;
    }

    public void setPartManager(PartManager partManager) {
        this.partManager = partManager;
    }

    @Override
    public PartManager getPartManager() {
        return partManager;
    }

    public void setOmnibox(Omnifind omnibox) {
        this.omnibox = omnibox;
    }

    /**
     * @return the omnibox of the main shell's toolbar, null if there is none
     */
    public Omnifind getOmnibox() {
        return omnibox;
    }

    @Override
    public ThemeManager getThemeManager() {
        return themeManager;
    }

    public Shell getActiveShell() {
        // Display.getCurrent is null off the display's thread, so calls from other threads get the
        // main shell, or null before setMainShell.
        Shell shell = Display.getCurrent() == null ? null : Display.getCurrent().getActiveShell();
        return shell != null ? shell : mainShell;
    }

    /**
     * The records of the program's log go to the log document, on the display's thread; those below
     * the level chosen in the log console are left out.
     */
    private void addLogDestination() {
        // The display is taken from Display.getCurrent, so the constructor must run on the
        // display's thread.
        Display display = Display.getCurrent();
        Consumer<String> destination = s -> {
            // The second character of a record is read as its level letter. Records of two
            // characters or fewer are always kept. getLogLevel is read for each record, so a new
            // level chosen in the console applies at once.
            if(s.length() > 2 && GlobalLog.getLevelFromPrefixLetter(s.charAt(1)) < getLogLevel()) {
                return;
            }
            Runnable append = () -> {
                try {
                    // Appends at the end; the offset is the current length, so a
                    // BadLocationException is not expected here.
                    logDocument.replace(logDocument.getLength(), 0, s);
                }
                catch(BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            };
            // On the display's thread the record is appended at once. From other threads it is
            // queued with asyncExec, and dropped once the display is disposed.
            if(Display.getCurrent() == display) {
                append.run();
            }
            else if(!display.isDisposed()) {
                display.asyncExec(append);
            }
        };
        GlobalLog.addDestination(destination);
        // Removing the destination on dispose stops records from being queued to a display that is
        // gone.
        display.disposeExec(() -> GlobalLog.removeDestination(destination));
    }

    /**
     * @return the text shown in the log console
     */
    public IDocument getLogDocument() {
        return logDocument;
    }

    /**
     * @return the lowest level of the records shown in the log console, 0 for all
     */
    public int getLogLevel() {
        return propertyManager.getInteger(".LogLevel");
    }

    /**
     * @return the manager of the views: the part manager
     */
    public IViewManager getViewManager() {
        // PartManager serves as the view manager, so this is null until Main sets the part
        // manager.
        return partManager;
    }

    public StyleManager getStyleManager() {
        return styleManager;
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    /**
     * @return the strings searched with the Find dialogs
     */
    public static TextHistory getStandardFindTextHistory(RcpClientContext context) {
        // One history per context, shared by every Find dialog that passes the same context.
        return context.findTextHistory;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * @return the manager keeping the state of the client's widgets between uses
     */
    public StandardWidgetManager getStandardWidgetManager() {
        return standardWidgetManager;
    }

    /**
     * Keeps the state of the widget from one use to the next, under the key.
     */
    public void wrapWidget(Control ctl, String key) {
        standardWidgetManager.wrapWidget(ctl, key);
    }

    /**
     * Runs the task on a thread of its own while a dialog shows its progress, and returns once it is
     * done. A task with a progress callback reports its progress in the dialog; an error it throws
     * goes to the error handler.
     */
    @Override
    public void executeTask(String taskName, Runnable runnable) {
        // Runs with no Cancel button.
        executeTask(taskName, false, runnable);
    }

    /**
     * Same as {@link #executeTask(String, Runnable)}.
     *
     * @param cancellable true to give the dialog a Cancel button
     */
    public void executeTask(String taskName, boolean cancellable, Runnable runnable) {
        // Executors.callable wraps the runnable so runInDialog has one way to call it, and its
        // result is null. The runnable is passed too, so that a progress callback on it can be
        // found.
        runInDialog(new ProgressMonitorDialog(getActiveShell()), taskName, cancellable, runnable,
                Executors.callable(runnable));
    }

    /**
     * Runs the task in the dialog, which counts 100 steps; a task with a progress callback moves
     * the dialog's bar. An error it throws goes to the error handler, and null is returned.
     *
     * @param task the runnable or the callable that the call runs
     */
    private Object runInDialog(ProgressMonitorDialog dlg, String taskName, boolean cancellable, Object task,
            Callable<?> call) {
        // A one-slot array carries the result out of the lambda, since a lambda cannot assign a
        // local variable.
        Object[] result = new Object[1];
        try {
            // With fork true the lambda runs on another thread. dlg.run keeps dispatching the
            // display's events and returns once the lambda ends.
            dlg.run(true, cancellable, monitor -> {
                monitor.beginTask(taskName, 100);
                // The callback is set before the call, so progress reported from the very start
                // moves the bar.
                if(task instanceof RunnableWithProgressCallback) {
                    ((RunnableWithProgressCallback)task).setCallback(progressCallback(monitor));
                }
                else if(task instanceof CallableWithProgressCallback) {
                    ((CallableWithProgressCallback<?>)task).setCallback(progressCallback(monitor));
                }
                try {
                    result[0] = call.call();
                }
                catch(Exception e) {
                    // Wrapping lets any Exception leave through the form that run allows; below,
                    // the cause is unwrapped for the error handler.
                    throw new InvocationTargetException(e);
                }
                monitor.done();
            });
        }
        catch(InvocationTargetException e) {
            // taskName becomes the logged details.
            errorHandler.processThrowable(e.getCause(), false, false, false, taskName, null, null);
        }
        catch(InterruptedException e) {
            // cancelled
        }
        // Stays null when the task failed or was cancelled.
        return result[0];
    }

    /**
     * @return a callback that moves the monitor's bar, whose task counts 100 steps
     */
    private static IProgressCallback progressCallback(IProgressMonitor monitor) {
        // Turns absolute progress into a percentage and reports only the increase over the last
        // call, since worked takes a delta.
        return new IProgressCallback() {
            int percent;

            @Override
            public void progress(long current, long total) {
                // A total of zero or less is skipped. Example: progress(25, 200) gives 12 and
                // worked(12); then progress(100, 200) gives 50 and worked(38). The product current
                // * 100 is computed as a long.
                if(total > 0) {
                    int p = (int)(current * 100 / total);
                    monitor.worked(p - percent);
                    percent = p;
                }
            }
        };
    }

    /**
     * Runs the task on a thread of its own and returns its result once it is done; a dialog shows
     * its progress only if it runs longer than the delay. A task with a progress callback reports
     * its progress in the dialog; an error it throws goes to the error handler, and null is
     * returned.
     *
     * @param delay in milliseconds
     * @param cancellable true to give the dialog a Cancel button
     */
    public Object executeTaskWithPopupDelay(int delay, String taskName, boolean cancellable, Callable<?> callable) {
        // Display.getCurrent is used below, so this must be called on the display's thread.
        ProgressMonitorDialog dlg = new ProgressMonitorDialog(getActiveShell());
        // Without this, run would open the dialog at once; here short tasks show nothing.
        dlg.setOpenOnRun(false);
        Display.getCurrent().timerExec(delay, () -> {
            // The timer fires while run dispatches events. Once the task has ended, the dialog is
            // closed and its shell is gone, so nothing opens.
            if(dlg.getShell() != null && !dlg.getShell().isDisposed()) {
                dlg.open();
            }
        });
        // The callable serves both as the object checked for a progress callback and as the call
        // that yields the result.
        return runInDialog(dlg, taskName, cancellable, callable, callable);
    }

    /**
     * Runs a network task on a thread of its own and waits for its result, at most for the timeout.
     * An error it throws is thrown again.
     *
     * @param timeout in milliseconds
     * @return the task's result, null if it did not end in time
     */
    public <T> T executeNetworkTask(int timeout, Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        // A daemon thread does not keep the JVM running at exit if the task is still waiting on
        // the network.
        Thread t = new Thread(task, "Network task");
        t.setDaemon(true);
        t.start();
        try {
            // Blocks the caller for up to timeout milliseconds. Example: a timeout of 3000 with a
            // task needing 5000 returns null after about 3000.
            return task.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch(TimeoutException | InterruptedException e) {
            // cancel(true) interrupts the task's thread.
            task.cancel(true);
            return null;
        }
        catch(ExecutionException e) {
            // The task's own exception becomes the cause of an unchecked exception.
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * @return the folder the client was started in
     */
    public String getCurrentDirectory() {
        return System.getProperty("user.dir");
    }

    /**
     * The listener is told each time the caret or the active item of a unit fragment moves.
     */
    public void registerUnitFragmentPositionChangeListener(IUnitFragmentPositionChangeListener listener) {
        fragmentPositionListeners.add(listener);
    }

    public void unregisterUnitFragmentPositionChangeListener(IUnitFragmentPositionChangeListener listener) {
        fragmentPositionListeners.remove(listener);
    }

    @Override
    public void notifyUnitFragmentPositionChanged(UnitFragmentPosition position) {
        // The copy keeps the loop valid if a listener registers or unregisters during onUpdate.
        for(IUnitFragmentPositionChangeListener listener : new ArrayList<>(fragmentPositionListeners)) {
            listener.onUpdate(position);
        }
    }

    public Shell getMainShell() {
        return mainShell;
    }

    @Override
    public IRuntimeProject getMainProject() {
        return getOpenedProject();
    }

    @Override
    public int displayMessageBox(String caption, String message, Integer iconType, String[] buttons) {
        // Returns the index of the button pressed. Button 0 is the default. With no buttons given
        // there is a single OK, and with no icon type the information icon is used.
        return new MessageDialog(getActiveShell(), caption, null, message,
                iconType == null ? MessageDialog.INFORMATION : iconType, 0,
                buttons == null ? new String[] {"OK"} : buttons).open();
    }

    /**
     * @return the folder of the user's scripts: the "scripts" folder of the client's base folder
     */
    public String getScriptsDirectory() {
        return new File(getBaseDirectory(), "scripts").getPath();
    }

    /**
     * @return the manager of the scripts of the scripts folder
     */
    public ScriptManager getScriptManager() {
        if(scriptManager == null) {
            // Created once and then reused.
            scriptManager = new ScriptManager(new File(getScriptsDirectory()));
        }
        return scriptManager;
    }

    /**
     * Runs a script file with this context. An error of the script is logged and shown over the
     * shell.
     *
     * @return true if the script ran to its end
     */
    public boolean executeScript(Shell shell, String path) {
        try {
            // Only RuntimeException is caught. The error is logged with "Script " plus the path as
            // details, then shown over the given shell.
            getScriptManager().execute(this, new File(path));
            return true;
        }
        catch(RuntimeException e) {
            errorHandler.processThrowable(e, false, false, false, "Script " + path, null, null);
            MessageDialog.openError(shell, "Script error", e.toString());
            return false;
        }
    }

    /**
     * @return the folder a file dialog last chose, as kept in the settings, or null
     */
    public String getDefaultPathForDialog(String dialogName) {
        // Example: dialogName "open" reads the key .ui.dialogs.DefaultPath.open; an empty stored
        // string is returned as null.
        String path = propertyManager.getString(".ui.dialogs.DefaultPath." + dialogName);
        return path.isEmpty() ? null : path;
    }

    public void setDefaultPathForDialog(String dialogName, String path) {
        // The stored path is what getDefaultPathForDialog returns next time for the same name.
        propertyManager.setString(".ui.dialogs.DefaultPath." + dialogName, path);
    }
}
