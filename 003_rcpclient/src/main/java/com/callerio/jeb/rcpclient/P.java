/*
 * Defines string constants that name the desktop client's user-interface properties, alongside
 * those inherited from com.callerio.jeb.client.P. Every value begins with a dot, so each reads as
 * the tail of a longer dotted name rather than a complete key. Dotted segments group the keys:
 * .ui, .ui.omnibox, .ui.state, .ui.text, .ui.graphs, .ui.tree, .ui.native, .ui.dialogs,
 * .ui.logger, .ui.assistant and .ui.android. The class has no state and no methods. Lookups match
 * the string values, never the Java field names.
 */
package com.callerio.jeb.rcpclient;

/**
 * JEB user and developer properties definitions.
 * 
 */
public class P extends com.callerio.jeb.client.P {
    /**
     * The flat .ui keys come first. This class fixes only their text; the value type of each
     * property is settled by whatever code reads or writes it.
     */
    public static final String propnameUiAutoOpenDefaultUnit = ".ui.AutoOpenDefaultUnit";
    public static final String propnameUiTheme = ".ui.Theme";
    public static final String propnameUiCodeFont = ".ui.CodeFont";
    public static final String propnameUiItemStyles = ".ui.ItemStyles";
    /**
     * The history and persistence keys are distinct strings, so each feature keeps its data under
     * its own property. Reusing one constant for two features would make them share a single
     * stored value.
     */
    public static final String propnameUiTextHistoryData = ".ui.TextHistoryData";
    public static final String propnameUiWidgetBoundsHistoryData = ".ui.WidgetBoundsHistoryData";
    public static final String propnameUiWidgetPersistenceData = ".ui.WidgetPersistenceData";
    public static final String propnameUiDialogPersistenceData = ".ui.DialogPersistenceData";
    public static final String propnameUiRecentlyOpenedFiles = ".ui.RecentlyOpenedFiles";
    public static final String propnameUiRecentlyExecutedScripts = ".ui.RecentlyExecutedScripts";
    public static final String propnameUiAllowInternalCommands = ".ui.AllowInternalCommands";
    public static final String propnameUiOptionsDialogAdvancedMode = ".ui.OptionsDialogAdvancedMode";
    public static final String propnameUiAlwaysLoadFragments = ".ui.AlwaysLoadFragments";
    public static final String propnameUiExpandTreeNodesOnFiltering = ".ui.ExpandTreeNodesOnFiltering";
    public static final String propnameUiProjectUnitSync = ".ui.ProjectUnitSync";
    public static final String propnameUiConsolePartSync = ".ui.ConsolePartSync";
    public static final String propnameUiDoNotReplaceViews = ".ui.DoNotReplaceViews";
    public static final String propnameUiAutoDecompileCode = ".ui.AutoDecompileCode";
    public static final String propnameUiShowWarningNotificationsInStatus = ".ui.ShowWarningNotificationsInStatus";
    public static final String propnameUiKeyboardShortcutsFile = ".ui.KeyboardShortcutsFile";
    public static final String propnameUiPreferRealAddressesInDialogs = ".ui.PreferRealAddressesInDialogs";
    public static final String propnameUiPythonInterpreterHistory = ".ui.PythonInterpreterHistory";
    public static final String propnameUiBrowseHistoryKeyboardShortcut = ".ui.BrowseHistoryKeyboardShortcut";
    public static final String propnameUiSeenTips = ".ui.SeenTips";
    public static final String propnameUiLastSeenTip = ".ui.LastSeenTip";
    public static final String propnameUiShowParserPropertiesDialogOnNewFile = ".ui.ShowParserPropertiesDialogOnNewFile";
    public static final String propnameUiGloballyDisablePopupsOnMouseHover = ".ui.GloballyDisablePopupsOnMouseHover";
    public static final String propnameUiDoNotUseBrowser = ".ui.DoNotUseBrowser";
    /**
     * The omnibox keys sit one level deeper, under .ui.omnibox, unlike the flat .ui entries above
     * them.
     */
    public static final String propnameUiOmniboxEnabled = ".ui.omnibox.Enabled";
    public static final String propnameUiOmniboxMaxRecordCount = ".ui.omnibox.MaxRecordCount";
    public static final String propnameUiOmniboxSearchTimeOutMs = ".ui.omnibox.SearchTimeOutMs";
    public static final String propnameUiOmniboxIncludeUnitTextDocuments = ".ui.omnibox.IncludeUnitTextDocuments";

    /**
     * The .ui.state keys cover window, layout and presentation state. Changing the text of a value
     * moves the key, so anything saved under the old text is no longer found through this
     * constant.
     */
    public static final String propnameUiStateMainShellBounds = ".ui.state.MainShellBounds";
    public static final String propnameUiStateProjectFolderRatio = ".ui.state.UiStateProjectFolderRatio";
    public static final String propnameUiStateConsolesFolderRatio = ".ui.state.ConsolesFolderRatio";
    public static final String propnameUiStateHideToolbar = ".ui.state.HideToolbar";
    public static final String propnameUiStateHideStatusbar = ".ui.state.HideStatusbar";
    public static final String propnameUiStateDecompInitialLocation = ".ui.state.DecompInitialLocation";
    public static final String propnameUiStateSavePresentationToDatabase = ".ui.state.SavePresentationToDatabase";
    public static final String propnameUiStateReloadPresentationFromDatabase = ".ui.state.ReloadPresentationFromDatabase";

    /**
     * The .ui.text keys apply to text views. The last two nest one level further, under
     * .ui.text.cfg.
     */
    public static final String propnameUiTextOverviewBarThickness = ".ui.text.OverviewBarThickness";
    public static final String propnameUiTextViewportBarThickness = ".ui.text.ViewportBarThickness";
    public static final String propnameUiTextDisplayEolAtEod = ".ui.text.DisplayEolAtEod";
    public static final String propnameUiTextCharactersPerLineMax = ".ui.text.CharactersPerLineMax";
    public static final String propnameUiTextCharactersPerLineAtEnd = ".ui.text.CharactersPerLineAtEnd";
    public static final String propnameUiTextWrapLines = ".ui.text.WrapLines";
    public static final String propnameUiTextScrollLineSize = ".ui.text.ScrollLineSize";
    public static final String propnameUiTextRedrawPolicy = ".ui.text.RedrawPolicy";
    public static final String propnameUiTextForceDisplayHorizontalScrollbar = ".ui.text.ForceDisplayHorizontalScrollbar";
    public static final String propnameUiTextPreferLegacyFindDialog = ".ui.text.PreferLegacyFindDialog";
    public static final String propnameUiTextDisplayAssistantButtonInDecompiledFragments = ".ui.text.DisplayAssistantButtonInDecompiledFragments";
    public static final String propnameUiTextCfgShowAddresses = ".ui.text.cfg.ShowAddresses";
    public static final String propnameUiTextCfgShowBytesCount = ".ui.text.cfg.ShowBytesCount";

    /**
     * The graph keys form their own .ui.graphs segment, separate from the text keys.
     */
    public static final String propnameUiGraphsLockView = ".ui.graphs.LockView";
    public static final String propnameUiGraphsKeepInMainDock = ".ui.graphs.KeepInMainDock";
    public static final String propnameUiGraphsAutoGenerate = ".ui.graphs.AutoGenerate";

    /**
     * This group and the next use the same five trailing names: Threshold, MaxElements,
     * MinSmartSize, SmartSeparators and SmartForce. This group is under .ui.tree.flatBucket, so
     * each setting has its own key per bucket kind.
     */
    public static final String propnameUiTreeBucketFlatThreshold = ".ui.tree.flatBucket.Threshold";
    public static final String propnameUiTreeBucketFlatMaxElements = ".ui.tree.flatBucket.MaxElements";
    public static final String propnameUiTreeBucketFlatMinSmartSize = ".ui.tree.flatBucket.MinSmartSize";
    public static final String propnameUiTreeBucketFlatSmartSeparators = ".ui.tree.flatBucket.SmartSeparators";
    public static final String propnameUiTreeBucketFlatSmartForce = ".ui.tree.flatBucket.SmartForce";
    /**
     * This group mirrors the five names above and differs only in the treeBucket segment. An edit
     * to one group therefore does not carry over to the other.
     */
    public static final String propnameUiTreeBucketTreeThreshold = ".ui.tree.treeBucket.Threshold";
    public static final String propnameUiTreeBucketTreeMaxElements = ".ui.tree.treeBucket.MaxElements";
    public static final String propnameUiTreeBucketTreeMinSmartSize = ".ui.tree.treeBucket.MinSmartSize";
    public static final String propnameUiTreeBucketTreeSmartSeparators = ".ui.tree.treeBucket.SmartSeparators";
    public static final String propnameUiTreeBucketTreeSmartForce = ".ui.tree.treeBucket.SmartForce";
    /**
     * These keys sit directly under .ui.tree or under .ui.tree.code, outside both bucket groups.
     */
    public static final String propnameUiTreeUseExplicitDefaultPackage = ".ui.tree.UseExplicitDefaultPackage";
    public static final String propnameUiTreeCodeAlwaysShowExtraColumns = ".ui.tree.code.AlwaysShowExtraColumns";
    public static final String propnameUiTreeCodeUseCache = ".ui.tree.code.UseCache";

    /**
     * The .ui.native segment holds this one key directly. The emulator keys further down sit one
     * level below it, under .ui.native.emu.
     */
    public static final String propnameUiNativeDisableTypePreparsing = ".ui.native.DisableTypePreparsing";

    /**
     * The two survey timestamp keys differ only in their number, so each is stored and read
     * separately.
     */
    public static final String propnameUiSurveyCustomSurvey1Timestamp = ".ui.survey.CustomSurvey1Timestamp";
    public static final String propnameUiSurveyCustomSurvey2Timestamp = ".ui.survey.CustomSurvey2Timestamp";

    /**
     * The dialog keys are split by dialog, into .ui.dialogs.goto and .ui.dialogs.rename.
     */
    public static final String propnameUiDialogsGotoDisableAutoLoadUnitAddresses = ".ui.dialogs.goto.DisableAutoLoadUnitAddresses";
    public static final String propnameUiDialogsGotoDisableAutoGeneratedDescription = ".ui.dialogs.goto.DisableAutoGeneratedDescription";
    public static final String propnameUiDialogsGotoAutoCompleteCaseSensitive = ".ui.dialogs.goto.AutoCompletCaseSensitive";
    public static final String propnameUiDialogsRenameBypassChecks = ".ui.dialogs.rename.BypassChecks";

    /**
     * The emulator keys all share the .ui.native.emu prefix, which is separate from the .ui.native
     * key above.
     */
    public static final String propnameUiNativeEmuMaxIterCount = ".ui.native.emu.MaxIterCount";
    public static final String propnameUiNativeEmuAllowOpt = ".ui.native.emu.AllowOpt";
    public static final String propnameUiNativeEmuResetOtherRegiters = ".ui.native.emu.ResetOtherRegisters";
    public static final String propnameUiNativeEmuRecordMemoryWrites = ".ui.native.emu.RecordMemoryWrites";
    public static final String propnameUiNativeEmuPostDisplayMods = ".ui.native.emu.PostDisplayMods";
    public static final String propnameUiNativeEmuPostUpdateAST = ".ui.native.emu.PostUpdateAST";

    /**
     * The logger keys sit under .ui.logger.
     */
    public static final String propnameUiLoggerMaxLength = ".ui.logger.LoggerMaxLength";
    public static final String propnameUiLoggerColorize = ".ui.logger.Colorize";

    /**
     * The assistant group has two timestamp keys and four numbered run-count keys, and each is a
     * separate string.
     */
    public static final String propnameUiAssistantDisclaimerShownTs = ".ui.assistant.DisclaimerShownTs";
    public static final String propnameUiAssistantLastQueryTs = ".ui.assistant.LastQueryTs";
    public static final String propnameUiAssistantRunCount1 = ".ui.assistant.RunCount1";
    public static final String propnameUiAssistantRunCount2 = ".ui.assistant.RunCount2";
    public static final String propnameUiAssistantRunCount3 = ".ui.assistant.RunCount3";
    public static final String propnameUiAssistantRunCount4 = ".ui.assistant.RunCount4";

    /**
     * Both Android groups end with TotalTimeout, but one is under .ui.android.ga and the other
     * under .ui.android.gu. They are therefore two distinct keys.
     */
    public static final String propnameUiAndroidGAMethodTimeout = ".ui.android.ga.MethodTimeout";
    public static final String propnameUiAndroidGATotalTimeout = ".ui.android.ga.TotalTimeout";
    public static final String propnameUiAndroidGAInclusionList = ".ui.android.ga.InclusionList";
    public static final String propnameUiAndroidGAExclusionList = ".ui.android.ga.ExclusionList";

    public static final String propnameUiAndroidGUTotalTimeout = ".ui.android.gu.TotalTimeout";
    public static final String propnameUiAndroidGUUseUnpackedDex = ".ui.android.gu.UseUnpackedDex";
    public static final String propnameUiAndroidGUUseUnpackedLibs = ".ui.android.gu.UseUnpackedLibs";
    public static final String propnameUiAndroidGUMonitorEvents = ".ui.android.gu.MonitorEvents";
}
