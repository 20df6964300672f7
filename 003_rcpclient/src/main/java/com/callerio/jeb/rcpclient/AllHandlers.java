/*
 * Keeps one lazily created registry with one instance of each menu command handler of the client,
 * in a fixed order. Menus are filled by matching each handler's package name against the group's
 * key in Main.MENUS, so the package a handler class lives in decides which menu shows it, and list
 * order decides its place there. Other code looks up the shared instance of a handler by its exact
 * class.
 */
package com.callerio.jeb.rcpclient;

import com.callerio.jeb.rcpclient.handlers.JebBaseHandler;
import com.callerio.jeb.rcpclient.handlers.actions.ActionDecompileHandler;
import com.callerio.jeb.rcpclient.handlers.actions.ActionJumpToHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditClearHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditCopyHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditFindHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditFindnextHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditOmniboxFocusHandler;
import com.callerio.jeb.rcpclient.handlers.edition.EditSelectAllHandler;
import com.callerio.jeb.rcpclient.handlers.file.FileExportFastDecompilationHandler;
import com.callerio.jeb.rcpclient.handlers.help.HelpPlaySokobanHandler;
import com.callerio.jeb.rcpclient.handlers.help.HelpPlaySudokuHandler;
import com.callerio.jeb.rcpclient.handlers.help.HelpRegisterUserHandler;
import com.callerio.jeb.rcpclient.handlers.help.HelpSendFeedbackHandler;
import com.callerio.jeb.rcpclient.handlers.internal.InternalAsyncDownloadHandler;
import com.callerio.jeb.rcpclient.handlers.internal.InternalPerflogPrint;
import com.callerio.jeb.rcpclient.handlers.internal.InternalPerflogReset;
import com.callerio.jeb.rcpclient.handlers.internal.InternalSimulateDecompilationsHandler;
import com.callerio.jeb.rcpclient.handlers.internal.InternalVerifyTrackedImageObjectsHandler;
import com.callerio.jeb.rcpclient.handlers.nativeactions.ActionGendecPluginsHandler;
import com.callerio.jeb.rcpclient.handlers.nativeactions.ActionNavigateToEntryPointHandler;
import com.callerio.jeb.rcpclient.handlers.nativeactions.ActionNavigateToHighLevelEntryPointHandler;
import com.callerio.jeb.rcpclient.handlers.navigation.NavigationAutoDecompHandler;
import com.callerio.jeb.rcpclient.handlers.windows.WindowFocusCrossReferencesHandler;
import com.callerio.jeb.rcpclient.handlers.windows.WindowFocusNavigationHistoryHandler;
import com.callerio.jeb.rcpclient.handlers.windows.WindowFocusOverridesHandler;
import com.callerio.jeb.rcpclient.handlers.windows.WindowFocusQuickSearchHandler;
import com.callerio.jeb.rcpclient.handlers.windows.WindowFocusTypeHierarchyHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;

/**
 * One instance of each handler of the client, created with the client's context.
 */
public class AllHandlers {
    /**
     * Created on the first getInstance call and then kept for as long as the class stays loaded.
     */
    private static AllHandlers instance;

    private final List<JebBaseHandler> handlers = new ArrayList<>();

    /**
     * Synchronized so that threads racing on the first call still share one registry; every later
     * call returns that same object.
     */
    public static synchronized AllHandlers getInstance() {
        if(instance == null) {
            instance = new AllHandlers();
        }
        return instance;
    }

    /**
     * Each handler is created here, once; a new handler class must be added to this list, at the
     * place it should take within its menu.
     */
    private AllHandlers() {
        handlers.add(new FileExportFastDecompilationHandler());
        handlers.add(new NavigationAutoDecompHandler());
        handlers.add(new HelpPlaySokobanHandler());
        handlers.add(new HelpPlaySudokuHandler());
        handlers.add(new HelpRegisterUserHandler());
        handlers.add(new HelpSendFeedbackHandler());
        handlers.add(new InternalPerflogPrint());
        handlers.add(new InternalPerflogReset());
        handlers.add(new InternalVerifyTrackedImageObjectsHandler());
        handlers.add(new InternalAsyncDownloadHandler());
        handlers.add(new InternalSimulateDecompilationsHandler());
        handlers.add(new EditCopyHandler());
        handlers.add(new EditSelectAllHandler());
        handlers.add(new EditFindHandler());
        handlers.add(new EditFindnextHandler());
        handlers.add(new EditClearHandler());
        handlers.add(new EditOmniboxFocusHandler());
        handlers.add(new ActionJumpToHandler());
        handlers.add(new ActionDecompileHandler());
        handlers.add(new ActionNavigateToEntryPointHandler());
        handlers.add(new ActionNavigateToHighLevelEntryPointHandler());
        handlers.add(new ActionGendecPluginsHandler());
        handlers.add(new WindowFocusCrossReferencesHandler());
        handlers.add(new WindowFocusNavigationHistoryHandler());
        handlers.add(new WindowFocusOverridesHandler());
        handlers.add(new WindowFocusQuickSearchHandler());
        handlers.add(new WindowFocusTypeHierarchyHandler());
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect every later fillManager and
     * get.
     */
    public List<JebBaseHandler> getAll() {
        return handlers;
    }

    /**
     * Adds the handlers of a group: those of a menu of the menu bar, given by its index (0 for
     * File, 1 for Edit...).
     */
    public void fillManager(IMenuManager menuMgr, int group) {
        // Matching is on the end of the package name: if Main.MENUS[group][0] were "edition",
        // every handler in a package ending in .edition would be added, in list order.
        for(JebBaseHandler h : handlers) {
            // The leading dot keeps a key from matching the tail of a longer segment, so a key
            // "actions" does not pick up the handlers in the package ending in .nativeactions.
            if(h.getClass().getPackageName().endsWith("." + Main.MENUS[group][0])) {
                menuMgr.add(h);
            }
        }
    }

    /**
     * Compares exact classes, so a subclass instance is never returned for its parent class; null
     * when no handler of that class is registered.
     */
    public <T extends JebBaseHandler> T get(Class<T> c) {
        for(JebBaseHandler h : handlers) {
            if(h.getClass() == c) {
                return c.cast(h);
            }
        }
        return null;
    }
}
