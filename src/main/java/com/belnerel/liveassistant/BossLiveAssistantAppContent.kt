/*
 * Routes the app between full-screen sub-pages and the bottom-tab shell, using only MutableState
 * objects hoisted by the caller. subPage chooses what is drawn: any non-null value renders one
 * screen, and null renders MainTabShell with BossLiveAssistantTabContent plus the three update
 * dialogs. The source states (speechPackSource, voiceSettingsSource, directorCenterSource,
 * returnToSettingsPage, voiceCenterMode) are written by whichever callback opens a sub-page. They
 * are read again when that page is left, so the system back handler and each screen's onBack can
 * return to the page that opened it. Every exit writes subPage, and most exits also write
 * currentTab, so the tab shown after a sub-page closes is fixed at that moment.
 */
package com.belnerel.liveassistant

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.AppUpdateInfo
import com.belnerel.liveassistant.ui.director.ColdSpeechPackManagerScreen
import com.belnerel.liveassistant.ui.director.ContentFactoryScreen
import com.belnerel.liveassistant.ui.director.DirectorConfigCenterScreen
import com.belnerel.liveassistant.ui.director.DirectorRuleManagerMode
import com.belnerel.liveassistant.ui.director.DirectorRuleManagerScreen
import com.belnerel.liveassistant.ui.exporter.ConfigPackageCenterScreen
import com.belnerel.liveassistant.ui.mine.AboutHelpScreen
import com.belnerel.liveassistant.ui.mine.AccountEntitlementScreen
import com.belnerel.liveassistant.ui.mine.AccountSettingsScreen
import com.belnerel.liveassistant.ui.mine.ByokSettingsScreen
import com.belnerel.liveassistant.ui.mine.DanmakuConnectorScreen
import com.belnerel.liveassistant.ui.mine.DirectorToolCenterScreen
import com.belnerel.liveassistant.ui.mine.KnowledgeBaseCenterScreen
import com.belnerel.liveassistant.ui.mine.LoginRegisterScreen
import com.belnerel.liveassistant.ui.mine.ProviderVoiceLibraryScreen
import com.belnerel.liveassistant.ui.mine.QuickStartV1Screen
import com.belnerel.liveassistant.ui.mine.SettingsScreen
import com.belnerel.liveassistant.ui.mine.SpeechPackCenterScreen
import com.belnerel.liveassistant.ui.mine.SupportChatScreen
import com.belnerel.liveassistant.ui.mine.SystemSettingsScreen
import com.belnerel.liveassistant.ui.mine.UsageRecordsScreen
import com.belnerel.liveassistant.ui.mine.VoiceCenterMode
import com.belnerel.liveassistant.ui.mine.VoiceCenterScreen
import com.belnerel.liveassistant.ui.mine.VoiceSettingsScreen
import com.belnerel.liveassistant.ui.tts.TtsAudioCenterScreen
import kotlinx.coroutines.CoroutineScope

// Shows the open sub-page, or the tab shell plus the update dialogs when no sub-page is open.
@Composable
internal fun BossLiveAssistantAppContent(
    subPage: MutableState<SubPage?>,
    selectedDirectorTabKeyState: MutableState<String>,
    speechPackSourceState: MutableState<SecondaryPageSource>,
    currentTab: MutableState<BottomTab>,
    voiceSettingsSourceState: MutableState<SecondaryPageSource>,
    createNewSetupDraftState: MutableState<Boolean>,
    returnToSettingsPageState: MutableState<Boolean>,
    pendingShareText: String,
    onPendingShareConsumed: () -> Unit,
    activeDirectorConfigIdState: MutableState<String>,
    directorCenterSourceState: MutableState<SecondaryPageSource>,
    speechPackFocusModuleKeyState: MutableState<String>,
    contentFactoryConfigIdState: MutableState<String>,
    voiceCenterModeState: MutableState<VoiceCenterMode>,
    bossBackendSettingsStore: BossBackendSettingsStore,
    showUpgradeRequiredDialogState: MutableState<Boolean>,
    updateScope: CoroutineScope,
    context: Context,
    startupDownloading: MutableState<Boolean>,
    startupUpdateInfo: MutableState<AppUpdateInfo?>,
    startupProgress: MutableState<Int>,
    showForceUpdateState: MutableState<Boolean>,
    showOptionalUpdateState: MutableState<Boolean>,
) {
    // Property delegation over the caller's MutableState objects: a write inside any callback
    // below goes straight to the hoisted state, so the caller sees it and recomposition follows.
    var activeDirectorConfigId by activeDirectorConfigIdState
    var selectedDirectorTabKey by selectedDirectorTabKeyState
    var directorCenterSource by directorCenterSourceState
    var speechPackSource by speechPackSourceState
    var speechPackFocusModuleKey by speechPackFocusModuleKeyState
    var contentFactoryConfigId by contentFactoryConfigIdState
    var voiceSettingsSource by voiceSettingsSourceState
    var createNewSetupDraft by createNewSetupDraftState
    var returnToSettingsPage by returnToSettingsPageState
    var voiceCenterMode by voiceCenterModeState
    var showUpgradeRequiredDialog by showUpgradeRequiredDialogState
    // Read-only here: nothing in this function clears showForceUpdate, and its dialog has no way
    // to dismiss itself.
    val showForceUpdate by showForceUpdateState
    var showOptionalUpdate by showOptionalUpdateState

    // Catches the system back gesture only while a sub-page is open and that page is not
    // QUICK_START or QUICK_START_V1. With subPage null, or on those two pages, this handler is off
    // and the gesture goes to the next enabled back handler or the activity.
    BackHandler(
        enabled = subPage.value != null && subPage.value !in setOf(
            SubPage.QUICK_START,
            SubPage.QUICK_START_V1
        )
    ) {
        // Most branches repeat the onBack logic of the screen rendered below for the same
        // sub-page, so the gesture and the on-screen back button usually reach the same place; the
        // rule-manager and non-picker voice-center branches differ from their buttons.
        when (subPage.value) {
            // The rule managers are opened from the director center's comment tab, so back reopens
            // the center with the "comment" tab key selected and leaves currentTab unchanged.
            SubPage.KEYWORD_RULE_MANAGER, SubPage.IGNORE_RULE_MANAGER -> {
                selectedDirectorTabKey = "comment"
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
            }
            // Restores the "cold" tab key so the center reopens on the tab that launched the
            // manager, and also selects the DIRECTOR_CONFIG bottom tab.
            SubPage.COLD_SPEECH_PACK_MANAGER -> {
                selectedDirectorTabKey = "cold"
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                currentTab.value = BottomTab.DIRECTOR_CONFIG
            }
            SubPage.SPEECH_PACK_CENTER -> {
                // The exit depends on the stored opener. onOpenWordPackManager stores DIRECTOR and
                // onOpenGlobalSpeechPacks stores QUICK_START, so packs opened through the global
                // entry return to the quick-start page even though the director center opened
                // them.
                when (speechPackSource) {
                    SecondaryPageSource.DIRECTOR -> {
                        subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                        currentTab.value = BottomTab.DIRECTOR_CONFIG
                    }
                    SecondaryPageSource.QUICK_START -> {
                        subPage.value = SubPage.QUICK_START
                        currentTab.value = BottomTab.LIVE_CONSOLE
                    }
                    SecondaryPageSource.MINE -> {
                        subPage.value = null
                        currentTab.value = BottomTab.MINE
                    }
                }
            }
            // Same idea for voice settings, but any source other than QUICK_START or DIRECTOR
            // falls to else and closes to the Mine tab.
            SubPage.VOICE_SETTINGS -> {
                when (voiceSettingsSource) {
                    SecondaryPageSource.QUICK_START -> {
                        subPage.value = SubPage.QUICK_START
                        currentTab.value = BottomTab.LIVE_CONSOLE
                    }
                    SecondaryPageSource.DIRECTOR -> {
                        subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                        currentTab.value = BottomTab.DIRECTOR_CONFIG
                    }
                    else -> {
                        subPage.value = null
                        currentTab.value = BottomTab.MINE
                    }
                }
            }
            // returnToSettingsPage is set to true only by SettingsScreen's two openers in this
            // function and is never set back to false here. Once set, it stays true for later
            // visits from other paths, such as AboutHelpScreen's danmaku link. While it is false,
            // back treats the page as part of quick start.
            SubPage.BYOK_SETTINGS -> {
                if (returnToSettingsPage) {
                    subPage.value = null
                    currentTab.value = BottomTab.MINE
                } else {
                    subPage.value = SubPage.QUICK_START
                    currentTab.value = BottomTab.LIVE_CONSOLE
                }
            }
            SubPage.DANMAKU_CONNECTOR -> {
                if (returnToSettingsPage) {
                    subPage.value = null
                    currentTab.value = BottomTab.MINE
                } else {
                    subPage.value = SubPage.QUICK_START
                    currentTab.value = BottomTab.LIVE_CONSOLE
                }
            }
            // Clears the new-setup draft flag before closing quick start, as QuickStartV1Screen's
            // onBack does.
            SubPage.QUICK_START -> {
                createNewSetupDraft = false
                subPage.value = null
                currentTab.value = BottomTab.LIVE_CONSOLE
            }
            // Within this function only onGoVoiceAssetSettings writes directorCenterSource, and it
            // writes QUICK_START. The stored value chooses between reopening QUICK_START and
            // closing to the DIRECTOR_CONFIG tab.
            SubPage.DIRECTOR_CONFIG_CENTER -> {
                if (directorCenterSource == SecondaryPageSource.QUICK_START) {
                    subPage.value = SubPage.QUICK_START
                    currentTab.value = BottomTab.LIVE_CONSOLE
                } else {
                    subPage.value = null
                    currentTab.value = BottomTab.DIRECTOR_CONFIG
                }
            }
            // Within this function the content factory is opened only by the director center's
            // onOpenContentFactory, so back returns there.
            SubPage.CONTENT_FACTORY -> {
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                currentTab.value = BottomTab.DIRECTOR_CONFIG
            }
            // DIRECTOR_FIXED_PICKER mode is set by onOpenTtsAudioCenter and returns to the
            // director center. Any other mode only closes the sub-page and keeps the current tab,
            // whereas VoiceCenterScreen's onBack also selects DIRECTOR_CONFIG.
            SubPage.VOICE_CENTER -> {
                if (voiceCenterMode == VoiceCenterMode.DIRECTOR_FIXED_PICKER) {
                    subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                    currentTab.value = BottomTab.DIRECTOR_CONFIG
                } else {
                    subPage.value = null
                }
            }
            else -> {
                // Remaining sub-pages, such as USAGE_RECORDS or LOGIN_REGISTER, close to the tab
                // shell and keep currentTab as it was.
                subPage.value = null
            }
        }
    }

    // Renders exactly one screen for the current sub-page. When a callback writes subPage, the
    // state change recomposes this when and swaps the screen.
    when (subPage.value) {
        // KEYWORD and IGNORE share one screen and differ only in mode. This onBack does not touch
        // selectedDirectorTabKey, which onOpenRuleManager already set to "comment".
        SubPage.KEYWORD_RULE_MANAGER -> DirectorRuleManagerScreen(
            mode = DirectorRuleManagerMode.KEYWORD,
            configId = activeDirectorConfigId,
            onBackToDirector = {
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
            },
        )
        SubPage.IGNORE_RULE_MANAGER -> DirectorRuleManagerScreen(
            mode = DirectorRuleManagerMode.IGNORE,
            configId = activeDirectorConfigId,
            onBackToDirector = {
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
            },
        )
        // forceAi is true only when the pack center was opened with a QUICK_START source, for
        // example through the director center's onOpenGlobalSpeechPacks.
        SubPage.SPEECH_PACK_CENTER -> SpeechPackCenterScreen(
            configId = activeDirectorConfigId,
            focusedModuleKey = speechPackFocusModuleKey,
            forceAi = speechPackSource == SecondaryPageSource.QUICK_START,
            onBack = {
                when (speechPackSource) {
                    SecondaryPageSource.DIRECTOR -> {
                        subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                        currentTab.value = BottomTab.DIRECTOR_CONFIG
                    }
                    SecondaryPageSource.QUICK_START -> {
                        subPage.value = SubPage.QUICK_START
                        currentTab.value = BottomTab.LIVE_CONSOLE
                    }
                    // The MINE exit closes the sub-page and selects the Mine tab. The voice-asset
                    // callback below opens the director center on the "basic" tab key and marks it
                    // as entered from quick start, so that center's back then leads to
                    // QUICK_START.
                    SecondaryPageSource.MINE -> {
                        subPage.value = null
                        currentTab.value = BottomTab.MINE
                    }
                }
            },
            onGoVoiceAssetSettings = {
                selectedDirectorTabKey = "basic"
                directorCenterSource = SecondaryPageSource.QUICK_START
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
            },
            onGoQuickStartCenter = {
                subPage.value = SubPage.QUICK_START
                currentTab.value = BottomTab.LIVE_CONSOLE
            },
        )
        // Restores the "cold" tab key so the director center reopens on the tab that launched this
        // manager.
        SubPage.COLD_SPEECH_PACK_MANAGER -> ColdSpeechPackManagerScreen(
            configId = activeDirectorConfigId,
            onBack = {
                selectedDirectorTabKey = "cold"
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                currentTab.value = BottomTab.DIRECTOR_CONFIG
            },
        )
        // isQuickStart follows voiceSettingsSource, and onBack routes by it as the back handler
        // does. onSaved always goes to the quick-start page, whatever the source.
        SubPage.VOICE_SETTINGS -> VoiceSettingsScreen(
            configId = activeDirectorConfigId,
            isQuickStart = voiceSettingsSource == SecondaryPageSource.QUICK_START,
            onBack = {
                when (voiceSettingsSource) {
                    SecondaryPageSource.QUICK_START -> {
                        subPage.value = SubPage.QUICK_START
                        currentTab.value = BottomTab.LIVE_CONSOLE
                    }
                    SecondaryPageSource.DIRECTOR -> {
                        subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                        currentTab.value = BottomTab.DIRECTOR_CONFIG
                    }
                    else -> {
                        subPage.value = null
                        currentTab.value = BottomTab.MINE
                    }
                }
            },
            onSaved = {
                subPage.value = SubPage.QUICK_START
                currentTab.value = BottomTab.LIVE_CONSOLE
            },
        )
        // Both quick-start values render the same screen. onGoDirectorConfig stores the chosen id
        // before switching pages, so DirectorConfigCenterScreen gets it as initialConfigId.
        // directorCenterSource is left as it was, so the center's back target is whatever was
        // stored last.
        SubPage.QUICK_START, SubPage.QUICK_START_V1 -> QuickStartV1Screen(
            onBack = {
                createNewSetupDraft = false
                subPage.value = null
                currentTab.value = BottomTab.LIVE_CONSOLE
            },
            onGoDirectorConfig = { configId ->
                activeDirectorConfigId = configId
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                currentTab.value = BottomTab.DIRECTOR_CONFIG
            },
        )
        // Same returnToSettingsPage rule as the back handler: true closes to the Mine tab, false
        // reopens quick start.
        SubPage.BYOK_SETTINGS -> ByokSettingsScreen(
            onBack = {
                if (returnToSettingsPage) {
                    subPage.value = null
                    currentTab.value = BottomTab.MINE
                } else {
                    subPage.value = SubPage.QUICK_START
                    currentTab.value = BottomTab.LIVE_CONSOLE
                }
            },
        )
        SubPage.DANMAKU_CONNECTOR -> DanmakuConnectorScreen(
            onBack = {
                if (returnToSettingsPage) {
                    subPage.value = null
                    currentTab.value = BottomTab.MINE
                } else {
                    subPage.value = SubPage.QUICK_START
                    currentTab.value = BottomTab.LIVE_CONSOLE
                }
            },
        )
        // The initial id and tab key seed the screen from hoisted state, and the screen reports
        // the resolved id and each tab change back. After a child page returns here, the center
        // therefore reopens on the same config and tab.
        SubPage.DIRECTOR_CONFIG_CENTER -> DirectorConfigCenterScreen(
            initialConfigId = activeDirectorConfigId,
            initialSelectedTabKey = selectedDirectorTabKey,
            onConfigIdResolved = { resolvedId ->
                activeDirectorConfigId = resolvedId
            },
            onSelectedTabKeyChanged = { key ->
                selectedDirectorTabKey = key
            },
            onBack = {
                if (directorCenterSource == SecondaryPageSource.QUICK_START) {
                    subPage.value = SubPage.QUICK_START
                    currentTab.value = BottomTab.LIVE_CONSOLE
                } else {
                    subPage.value = null
                    currentTab.value = BottomTab.DIRECTOR_CONFIG
                }
            },
            onOpenRuleManager = { mode, configId ->
                activeDirectorConfigId = configId
                selectedDirectorTabKey = "comment"
                subPage.value = if (mode == DirectorRuleManagerMode.KEYWORD) {
                    // Each child opener stores configId in activeDirectorConfigId before
                    // switching, because the child screens in this when read their config from it.
                    // The rule-manager opener also sets the "comment" tab key that the back
                    // handler restores.
                    SubPage.KEYWORD_RULE_MANAGER
                } else {
                    // onOpenTtsAudioCenter below opens VOICE_CENTER in DIRECTOR_FIXED_PICKER mode,
                    // which is what routes its back to this center. onOpenGlobalVoiceSettings and
                    // onOpenGlobalSpeechPacks tag their pages with the QUICK_START source, so
                    // leaving them lands on the quick-start page rather than here.
                    // onOpenGlobalSpeechPacks also clears speechPackFocusModuleKey.
                    SubPage.IGNORE_RULE_MANAGER
                }
            },
            onOpenWordPackManager = { configId, moduleKey ->
                activeDirectorConfigId = configId
                speechPackFocusModuleKey = moduleKey
                speechPackSource = SecondaryPageSource.DIRECTOR
                subPage.value = SubPage.SPEECH_PACK_CENTER
            },
            onOpenColdSpeechPackManager = { configId ->
                activeDirectorConfigId = configId
                selectedDirectorTabKey = "cold"
                subPage.value = SubPage.COLD_SPEECH_PACK_MANAGER
            },
            onOpenContentFactory = { configId ->
                activeDirectorConfigId = configId
                contentFactoryConfigId = configId
                subPage.value = SubPage.CONTENT_FACTORY
            },
            onOpenTtsAudioCenter = {
                voiceSettingsSource = SecondaryPageSource.DIRECTOR
                voiceCenterMode = VoiceCenterMode.DIRECTOR_FIXED_PICKER
                subPage.value = SubPage.VOICE_CENTER
            },
            onAutoSaveCurrentConfig = { _, _ -> },
            onSaveBeforeLeave = { _ -> },
            pendingShareText = pendingShareText,
            onConsumePendingShareText = onPendingShareConsumed,
            fromQuickStartGuide = directorCenterSource == SecondaryPageSource.QUICK_START,
            onOpenGlobalVoiceSettings = {
                voiceSettingsSource = SecondaryPageSource.QUICK_START
                subPage.value = SubPage.VOICE_SETTINGS
            },
            onOpenGlobalSpeechPacks = {
                speechPackFocusModuleKey = ""
                speechPackSource = SecondaryPageSource.QUICK_START
                subPage.value = SubPage.SPEECH_PACK_CENTER
            },
        )
        // contentFactoryConfigId wins when it has non-whitespace content; if it is blank, the
        // active director config id is used. deviceId is derived from the same settings store
        // through rememberBossBackendDeviceId.
        SubPage.CONTENT_FACTORY -> ContentFactoryScreen(
            settingsStore = bossBackendSettingsStore,
            configId = contentFactoryConfigId.ifBlank { activeDirectorConfigId },
            deviceId = rememberBossBackendDeviceId(bossBackendSettingsStore),
            onBack = {
                subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                currentTab.value = BottomTab.DIRECTOR_CONFIG
            },
        )
        // Both this screen and the config package center close to the tab shell with the Mine tab
        // selected, whatever their callback names say.
        SubPage.TTS_AUDIO_CENTER -> TtsAudioCenterScreen(
            onBackToDirectorConfig = {
                subPage.value = null
                currentTab.value = BottomTab.MINE
            },
        )
        SubPage.CONFIG_PACKAGE_CENTER -> ConfigPackageCenterScreen(
            onBackToDirectorConfig = { subPage.value = null; currentTab.value = BottomTab.MINE },
        )
        SubPage.DIRECTOR_TOOL_CENTER -> DirectorToolCenterScreen(
            onBackToMine = { subPage.value = null; currentTab.value = BottomTab.MINE },
        )
        SubPage.KNOWLEDGE_BASE_CENTER -> KnowledgeBaseCenterScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
        )
        // onGoLogin swaps to LOGIN_REGISTER without changing currentTab. That page's back and
        // success then close to the Mine tab, not to this entitlement page.
        SubPage.ACCOUNT_ENTITLEMENT -> AccountEntitlementScreen(
            onBack = {
                subPage.value = null
                currentTab.value = BottomTab.MINE
            },
            onGoLogin = { subPage.value = SubPage.LOGIN_REGISTER },
        )
        // LIBRARY mode shows the provider library, which closes to Mine; every other mode shows
        // VoiceCenterScreen.
        SubPage.VOICE_CENTER -> {
            if (voiceCenterMode == VoiceCenterMode.LIBRARY) {
                ProviderVoiceLibraryScreen(
                    onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
                )
            } else {
                // Settings are collected only while this branch is composed. Until the flow emits,
                // a default BossBackendSettings() is passed.
                val settings by bossBackendSettingsStore.settingsFlow.collectAsState(
                    initial = BossBackendSettings(),
                )
                VoiceCenterScreen(
                    settings = settings,
                    configId = activeDirectorConfigId,
                    directorName = "",
                    centerMode = voiceCenterMode,
                    onBack = {
                        if (voiceCenterMode == VoiceCenterMode.DIRECTOR_FIXED_PICKER) {
                            subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
                            currentTab.value = BottomTab.DIRECTOR_CONFIG
                        } else {
                            // Non-picker modes close to the DIRECTOR_CONFIG tab here, while the
                            // back gesture leaves currentTab unchanged for them.
                            subPage.value = null
                            currentTab.value = BottomTab.DIRECTOR_CONFIG
                        }
                    },
                )
            }
        }
        SubPage.USAGE_RECORDS -> UsageRecordsScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
        )
        // onGoLogin closes to the LIVE_CONSOLE tab rather than opening LOGIN_REGISTER.
        SubPage.SYSTEM_SETTINGS -> SystemSettingsScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
            onGoLogin = { subPage.value = null; currentTab.value = BottomTab.LIVE_CONSOLE },
        )
        // Both openers set returnToSettingsPage before switching, so the BYOK and danmaku pages
        // close to the Mine tab, not back to this settings page.
        SubPage.APPEARANCE_SETTINGS -> SettingsScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
            onOpenByokSettings = {
                returnToSettingsPage = true
                subPage.value = SubPage.BYOK_SETTINGS
            },
            onOpenDanmakuConnector = {
                returnToSettingsPage = true
                subPage.value = SubPage.DANMAKU_CONNECTOR
            },
        )
        // Each link replaces the sub-page directly, so no trace of this help page remains. Their
        // back actions close to the Mine tab, except DANMAKU_CONNECTOR, which follows whatever
        // returnToSettingsPage holds.
        SubPage.ABOUT_HELP -> AboutHelpScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
            onGoSystemSettings = { subPage.value = SubPage.SYSTEM_SETTINGS },
            onGoAccountEntitlement = { subPage.value = SubPage.ACCOUNT_ENTITLEMENT },
            onGoDanmakuConnector = { subPage.value = SubPage.DANMAKU_CONNECTOR },
            onOpenSupportChat = { subPage.value = SubPage.SUPPORT_CHAT },
        )
        SubPage.SUPPORT_CHAT -> SupportChatScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
        )
        // Back and successful login do the same thing: close to the Mine tab.
        SubPage.LOGIN_REGISTER -> LoginRegisterScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
            onLoginSuccess = { subPage.value = null; currentTab.value = BottomTab.MINE },
        )
        SubPage.ACCOUNT_SETTINGS -> AccountSettingsScreen(
            onBack = { subPage.value = null; currentTab.value = BottomTab.MINE },
            onLoggedOut = { subPage.value = null; currentTab.value = BottomTab.MINE },
        )
        null -> {
            // With no sub-page open, the tab shell owns navigation, and selecting a tab only
            // writes currentTab.
            MainTabShell(
                selectedTab = currentTab.value,
                onTabSelected = { currentTab.value = it },
            ) {
                // Receives the state objects themselves, not their values, so anything it writes
                // to subPage or the source states is read by this function on the next
                // recomposition. The call's result is invoked at once with ().
                BossLiveAssistantTabContent(
                    createNewSetupDraftState,
                    subPage,
                    selectedDirectorTabKeyState,
                    directorCenterSourceState,
                    currentTab,
                    activeDirectorConfigIdState,
                    speechPackFocusModuleKeyState,
                    speechPackSourceState,
                    voiceCenterModeState,
                )()
            }
            // The dialogs are drawn only in the null branch. Opening any sub-page hides them
            // without clearing their flags, and they show again once the tab shell returns.
            if (showUpgradeRequiredDialog) {
                // Dismissible upgrade notice: a tap outside or the later button clears the flag.
                // Confirm hands the update state objects to directDownloadUpdate and leaves the
                // dialog open.
                AlertDialog(
                    onDismissRequest = { showUpgradeRequiredDialog = false },
                    title = { Text("当前应用版本已不可用") },
                    text = {
                        Text(
                            buildString {
                                append("请下载并安装最新版本后继续使用。\n\n")
                                // The version and changelog lines are added only when non-blank,
                                // and trim() removes the trailing newlines. With null update info
                                // the body is just the first sentence.
                                startupUpdateInfo.value?.versionName.orEmpty().takeIf { it.isNotBlank() }?.let {
                                    append("最新版本：$it")
                                    append("\n")
                                }
                                startupUpdateInfo.value?.changelog.orEmpty().takeIf { it.isNotBlank() }?.let {
                                    append("\n更新日志：\n")
                                    append(it)
                                    append("\n")
                                }
                            }.trim()
                        )
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                directDownloadUpdate(
                                    context = context,
                                    scope = updateScope,
                                    downloading = startupDownloading,
                                    info = startupUpdateInfo,
                                    progress = startupProgress,
                                )
                            },
                            modifier = Modifier.testTag("main-upgrade-required-confirm"),
                        ) {
                            Text("立即下载")
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showUpgradeRequiredDialog = false },
                            modifier = Modifier.testTag("main-upgrade-required-cancel"),
                        ) {
                            Text("稍后")
                        }
                    },
                )
            }
            // Force-update dialog: onDismissRequest does nothing and there is no dismiss button,
            // so it stays until showForceUpdate is cleared outside this function.
            if (showForceUpdate) {
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text("当前应用版本已不可用，请立即升级") },
                    text = {
                        Text(
                            buildString {
                                append("为保证使用安全与服务可用性，客户端当前版本已无法继续使用。\n\n")
                                append("当前版本：${BuildConfig.VERSION_NAME}\n")
                                // A null or blank versionName is replaced by a fixed fallback
                                // text. The changelog section is appended only when non-blank, and
                                // this body is not trimmed.
                                append("最新版本：${startupUpdateInfo.value?.versionName.orEmpty().ifBlank { "请以管理员发布的版本为准" }}")
                                startupUpdateInfo.value?.changelog.orEmpty().takeIf { it.isNotBlank() }?.let {
                                    append("\n\n更新日志：\n")
                                    append(it)
                                }
                            }
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                directDownloadUpdate(
                                    context = context,
                                    scope = updateScope,
                                    downloading = startupDownloading,
                                    info = startupUpdateInfo,
                                    progress = startupProgress,
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // UpdateButtonLabel builds the label from startupProgress, and its
                            // result is invoked with the Button's RowScope receiver.
                            UpdateButtonLabel(startupProgress)(this)
                        }
                    },
                )
            }
            // Optional update: dismissal and the cancel button clear showOptionalUpdate. The title
            // shows versionName with no fallback, unlike the body line.
            if (showOptionalUpdate) {
                AlertDialog(
                    onDismissRequest = { showOptionalUpdate = false },
                    title = { Text("发现新版本 ${startupUpdateInfo.value?.versionName.orEmpty()}") },
                    text = {
                        Text(
                            buildString {
                                append("建议升级到最新版，以获得最新功能和问题修复。\n\n")
                                append("当前版本：${BuildConfig.VERSION_NAME}\n")
                                append("最新版本：${startupUpdateInfo.value?.versionName.orEmpty().ifBlank { "请以管理员发布的版本为准" }}")
                                startupUpdateInfo.value?.changelog.orEmpty().takeIf { it.isNotBlank() }?.let {
                                    append("\n\n更新日志：\n")
                                    append(it)
                                }
                            }
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                directDownloadUpdate(
                                    context = context,
                                    scope = updateScope,
                                    downloading = startupDownloading,
                                    info = startupUpdateInfo,
                                    progress = startupProgress,
                                )
                            },
                            modifier = Modifier.testTag("optional-update-download"),
                        ) {
                            // Confirm makes the same directDownloadUpdate call as the other
                            // dialogs and does not close this one.
                            Text("立即下载")
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showOptionalUpdate = false },
                            modifier = Modifier.testTag("optional-update-cancel"),
                        ) {
                            Text("取消")
                        }
                    },
                )
            }
        }
    }
}
