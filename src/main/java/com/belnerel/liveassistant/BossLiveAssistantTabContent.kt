/*
 * Builds the screen for the selected bottom tab and turns each button press into writes on state
 * holders that the caller owns and passes in. The composable reads only currentTab; every callback
 * just writes state, and Compose recomposes whatever reads those holders. Most callbacks set
 * subPage to choose a secondary page, together with the values that page depends on, such as
 * createNewSetupDraft, the director tab key and source, the active config id or the voice center
 * mode.
 */
package com.belnerel.liveassistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.ui.director.CatalogDirectorConfigListScreen
import com.belnerel.liveassistant.ui.live.LiveConsoleScreen
import com.belnerel.liveassistant.ui.mine.MineScreen
import com.belnerel.liveassistant.ui.mine.VoiceCenterMode

// Renders the screen of the currently selected bottom tab and routes its actions to sub pages.
internal class BossLiveAssistantTabContent(
    private val createNewSetupDraft: MutableState<Boolean>,
    private val subPage: MutableState<SubPage?>,
    private val selectedDirectorTabKey: MutableState<String>,
    private val directorCenterSource: MutableState<SecondaryPageSource>,
    private val currentTab: MutableState<BottomTab>,
    private val activeDirectorConfigId: MutableState<String>,
    private val speechPackFocusModuleKey: MutableState<String>,
    private val speechPackSource: MutableState<SecondaryPageSource>,
    private val voiceCenterMode: MutableState<VoiceCenterMode>,
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * tabContent().
     */
    @Composable
    operator fun invoke() {
        // This when is a statement with no else branch, so a tab value not listed here renders
        // nothing.
        when (currentTab.value) {
            BottomTab.LIVE_CONSOLE ->
                {
                    // Starting the console and creating a config both clear or set the same draft
                    // flag, but they open different pages: QUICK_START_V1 with the flag false
                    // here, QUICK_START with the flag true below.
                    val onStartConsole =
                        {
                            createNewSetupDraft.value = false;subPage.value = SubPage.QUICK_START_V1
                        }
                    val onCreateConfig =
                        { createNewSetupDraft.value = true;subPage.value = SubPage.QUICK_START }
                    // Unlike onOpenConfig in the director tab, this also switches currentTab to
                    // DIRECTOR_CONFIG and does not touch activeDirectorConfigId.
                    val onOpenDirectorTab =
                        {
                            selectedDirectorTabKey.value = "basic"
                            directorCenterSource.value = SecondaryPageSource.DIRECTOR
                            subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                            currentTab.value = BottomTab.DIRECTOR_CONFIG
                        }
                    // These callbacks are passed by position, so their order must match
                    // LiveConsoleScreen's parameters; two lambdas of the same type in swapped
                    // positions would still compile.
                    LiveConsoleScreen(
                        onStartConsole,
                        onCreateConfig,
                        onOpenDirectorTab
                    )
                }

            BottomTab.DIRECTOR_CONFIG ->
                {
                    // The chosen id is stored before subPage changes, so the center opens with
                    // that config selected and on the "basic" tab.
                    val onOpenConfig =
                        { configId: String ->
                            activeDirectorConfigId.value = configId
                            selectedDirectorTabKey.value = "basic"
                            directorCenterSource.value = SecondaryPageSource.DIRECTOR
                            subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                        }
                    // onCreateConfig and onOpenGuidedSetup open the same QUICK_START page and
                    // differ only in the draft flag: true for AI creation, false for the guided
                    // setup.
                    val onCreateConfig =
                        { createNewSetupDraft.value = true;subPage.value = SubPage.QUICK_START }
                    val onOpenGuidedSetup =
                        { createNewSetupDraft.value = false;subPage.value = SubPage.QUICK_START }
                    CatalogDirectorConfigListScreen(
                        onOpenConfig,
                        onOpenGuide = onOpenGuidedSetup,
                        onAiCreate = onCreateConfig
                    )
                }

            BottomTab.MINE ->
                {
                    val onOpenToolCenter =
                        { subPage.value = SubPage.DIRECTOR_TOOL_CENTER }
                    // Records MINE as the speech pack source, in the same way the director paths
                    // record DIRECTOR as the director center source.
                    val onOpenSpeechPackCenter =
                        {
                            speechPackFocusModuleKey.value = "";speechPackSource.value = SecondaryPageSource.MINE
                            subPage.value = SubPage.SPEECH_PACK_CENTER
                        }
                    val onOpenKnowledgeBase =
                        { subPage.value = SubPage.KNOWLEDGE_BASE_CENTER }
                    val onOpenTtsAudioCenter =
                        { subPage.value = SubPage.TTS_AUDIO_CENTER }
                    val onOpenConfigPackage =
                        { subPage.value = SubPage.CONFIG_PACKAGE_CENTER }
                    val onOpenStandardBarrage = {}
                    val onOpenAutoBehavior = {}
                    val onOpenQuickStart =
                        { createNewSetupDraft.value = false;subPage.value = SubPage.QUICK_START }
                    val onOpenAccountEntitlement =
                        { subPage.value = SubPage.ACCOUNT_ENTITLEMENT }
                    val onOpenUsageRecords =
                        { subPage.value = SubPage.USAGE_RECORDS }
                    val onOpenAppearanceSettings =
                        { subPage.value = SubPage.APPEARANCE_SETTINGS }
                    val onOpenSystemSettings =
                        { subPage.value = SubPage.SYSTEM_SETTINGS }
                    val onOpenAboutHelp = { subPage.value = SubPage.ABOUT_HELP }
                    val onOpenSupportChat =
                        { subPage.value = SubPage.SUPPORT_CHAT }
                    val onOpenLogin = { subPage.value = SubPage.LOGIN_REGISTER }
                    val onOpenAccountSettings =
                        { subPage.value = SubPage.ACCOUNT_SETTINGS }
                    // Every callback here takes no arguments, so this long positional list is
                    // checked only by count and type, not by meaning; reordering it would silently
                    // wire buttons to the wrong pages.
                    MineScreen(
                        onOpenToolCenter,
                        onOpenSpeechPackCenter,
                        onOpenKnowledgeBase,
                        onOpenTtsAudioCenter,
                        onOpenConfigPackage,
                        onOpenStandardBarrage,
                        onOpenAutoBehavior,
                        onOpenQuickStart,
                        onOpenAccountEntitlement,
                        onOpenUsageRecords,
                        onOpenAppearanceSettings,
                        onOpenSystemSettings,
                        onOpenAboutHelp,
                        onOpenSupportChat,
                        onOpenLogin,
                        onOpenAccountSettings,
                        onOpenVoiceCenter = { voiceCenterMode.value = VoiceCenterMode.LIBRARY; subPage.value = SubPage.VOICE_CENTER },
                    )
                }
        }
    }
}
