package com.belnerel.liveassistant

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.AppUpdateInfo
import com.belnerel.liveassistant.ui.common.AppUpdater
import com.belnerel.liveassistant.ui.design.BossDimensions
import com.belnerel.liveassistant.ui.design.BossTheme
import com.belnerel.liveassistant.ui.mine.VoiceCenterMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun StartupMigrationScreen(state: StartupMigrationState) {
    androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only CHECKING gets the checking text. Every other state shows the migration text.
            Text(if (state == StartupMigrationState.CHECKING) "正在检查数据" else "正在迁移本地配置，请稍候")
        }
    }
}

@Composable
fun StartupRecoveryScreen(error: String, onRetry: () -> Unit) {
    androidx.compose.material3.Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("本地配置需要恢复")
            // A blank error falls back to a fixed message saying the migration did not finish and
            // the original data was not cleared.
            Text(error.ifBlank { "迁移未完成，原数据未被清除。" })
            Button(onClick = onRetry) { Text("重试") }
            Text("可在系统设置导出诊断；恢复过程不会清空数据。")
        }
    }
}

@Composable
fun rememberBossBackendDeviceId(store: BossBackendSettingsStore): Int {
    // Until the store emits, default settings are used, and a null id is reported as 0.
    val settings by store.settingsFlow.collectAsState(initial = BossBackendSettings())
    return settings.backendDeviceId ?: 0
}

@Composable
fun BossLiveAssistantApp(
    pendingShareText: String,
    onPendingShareConsumed: () -> Unit,
) {
    var currentTab by rememberSaveable { mutableStateOf(BottomTab.LIVE_CONSOLE) }
    var subPage by rememberSaveable { mutableStateOf<SubPage?>(null) }
    var returnToSettingsPage by rememberSaveable { mutableStateOf(false) }

    // Back from a settings child returns to APPEARANCE_SETTINGS once when the flag is set, and
    // clears the flag. The flag is set only by onOpenAutoReplySettings. Otherwise back returns to
    // the MINE tab root with no subpage.
    fun backFromSettingsChild() {
        if (returnToSettingsPage) {
            returnToSettingsPage = false
            subPage = SubPage.APPEARANCE_SETTINGS
        } else {
            subPage = null
            currentTab = BottomTab.MINE
        }
    }

    var voiceCenterMode by rememberSaveable { mutableStateOf(VoiceCenterMode.LIBRARY) }
    var activeDirectorConfigId by rememberSaveable { mutableStateOf("") }
    var selectedDirectorTabKey by rememberSaveable { mutableStateOf("basic") }
    var speechPackFocusModuleKey by rememberSaveable { mutableStateOf("") }
    var speechPackSource by rememberSaveable { mutableStateOf<SecondaryPageSource?>(SecondaryPageSource.MINE) }
    var voiceSettingsSource by rememberSaveable { mutableStateOf<SecondaryPageSource?>(SecondaryPageSource.MINE) }
    var directorCenterSource by rememberSaveable { mutableStateOf<SecondaryPageSource>(SecondaryPageSource.DIRECTOR) }
    var contentFactoryConfigId by rememberSaveable { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current
    val startupScope = androidx.compose.runtime.rememberCoroutineScope()
    // These are held with remember rather than rememberSaveable, so update and download state
    // start over when the activity is recreated.
    val startupUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val forceUpdate = remember { mutableStateOf(false) }
    val optionalUpdate = remember { mutableStateOf(false) }
    val startupDownloading = remember { mutableStateOf(false) }
    val startupProgress = remember { mutableStateOf(-1) }
    LaunchedEffect(Unit) {
        // runCatching wraps both the client construction and the fetch, so any failure leaves info
        // null and no update dialog is shown at startup.
        val info = runCatching {
            com.belnerel.liveassistant.data.remote.BossBackendClient()
                .fetchAppUpdate(otaBaseUrl(context))
                .getOrNull()
        }.getOrNull()
        // The threshold 22590 is compared with the server's versionCode, and only a higher
        // versionCode shows a dialog. For example, versionCode 22600 with minVersionCode 22595
        // gives the forced dialog, and with minVersionCode 22500 it gives the optional one.
        if (info != null && info.versionCode > 22590) {
            startupUpdate.value = info
            if (22590 < info.minVersionCode) {
                forceUpdate.value = true
            } else {
                optionalUpdate.value = true
            }
        }
    }
    val upgradeRequired = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The flag makes only the first signal act while the dialog is up. The confirm button
        // clears it, so a later signal shows the dialog again.
        com.belnerel.liveassistant.domain.live.DanmakuPollingManager.upgradeRequired.collect {
            if (!upgradeRequired.value) {
                upgradeRequired.value = true
                // This fetches only if the startup fetch found nothing. It fills startupUpdate but
                // leaves forceUpdate alone, so the forced dialog appears only once the user taps
                // confirm.
                if (startupUpdate.value == null) {
                    val info = com.belnerel.liveassistant.data.remote.BossBackendClient()
                        .fetchAppUpdate(otaBaseUrl(context))
                        .getOrNull()
                    if (info != null && info.versionCode > 22590) {
                        startupUpdate.value = info
                    }
                }
            }
        }
    }
    val appearanceStore = remember {
        com.belnerel.liveassistant.data.local.AppAppearanceStore(context.applicationContext)
    }
    val appearanceMode by appearanceStore.appearanceModeFlow
        .collectAsState(initial = com.belnerel.liveassistant.data.local.AppAppearanceMode.FOLLOW_SYSTEM)
    val deviceIdStore = remember {
        com.belnerel.liveassistant.data.local.BossBackendSettingsStore(context)
    }
    // The device id is overridden on every settings emission, including ones where backendDeviceId
    // is null.
    LaunchedEffect(Unit) {
        deviceIdStore.settingsFlow.collect { settings ->
            com.belnerel.liveassistant.data.live.DeviceIdProvider.override(context, settings.backendDeviceId)
        }
    }
    val createNewSetupDraft = rememberSaveable { mutableStateOf(false) }

    // This is keyed on the share text, so it runs again whenever the text changes. Blank text
    // leaves navigation untouched.
    LaunchedEffect(pendingShareText) {
        if (pendingShareText.isNotBlank()) {
            currentTab = BottomTab.DIRECTOR_CONFIG
            subPage = SubPage.DIRECTOR_CONFIG_CENTER
        }
    }

    val darkTheme = when (appearanceMode) {
        com.belnerel.liveassistant.data.local.AppAppearanceMode.FOLLOW_SYSTEM -> isSystemInDarkTheme()
        com.belnerel.liveassistant.data.local.AppAppearanceMode.LIGHT -> false
        com.belnerel.liveassistant.data.local.AppAppearanceMode.DARK -> true
    }
    BossTheme(darkTheme = darkTheme) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            when (subPage) {
                SubPage.AUTO_REPLY_SETTINGS -> SecondaryPageShell(
                    title = "直播助手设置",
                    onBack = ::backFromSettingsChild,
                ) {
                    AutoReplySettingsPage()
                }

                // A null source falls back to MINE_HOME. The source is cleared after use, so an
                // entry that does not set it falls back the same way.
                SubPage.SPEECH_PACK_CENTER -> SecondaryPageShell(
                    title = "更多话术包",
                    onBack = {
                        subPage = speechPackSource?.toSubPage() ?: SubPage.MINE_HOME
                        speechPackSource = null
                    },
                ) {
                    VoiceCenterPage(
                        mode = voiceCenterMode,
                        onModeChange = { voiceCenterMode = it },
                        focusModuleKey = speechPackFocusModuleKey,
                    )
                }

                // directorCenterSource is non-null and never cleared, so back returns to whichever
                // source was set last, with DIRECTOR as the default.
                SubPage.DIRECTOR_CONFIG_CENTER -> SecondaryPageShell(
                    title = "直播配置",
                    onBack = {
                        subPage = directorCenterSource.toSubPage()
                    },
                ) {
                    DirectorConfigCenterPage(
                        requestedConfigId = activeDirectorConfigId,
                        sourceLabel = directorCenterSource.requestedLabel,
                        focusModuleKey = speechPackFocusModuleKey,
                        createNewSetupDraft = createNewSetupDraft.value,
                        externalSharedText = if (pendingShareText.isNotBlank()) pendingShareText else null,
                    )
                }

                SubPage.virtualize -> SecondaryPageShell(
                    title = "爆款素材工作台",
                    onBack = {
                        subPage = null
                    },
                ) {
                    com.belnerel.liveassistant.ui.contentfactory.VirtualizePage(
                        initialAccountId = contentFactoryConfigId,
                        directorConfigId = pendingDirectorConfigIdFromShare(
                            serviceContentFactoryConfigId = com.belnerel.liveassistant.domain.live.ServiceContentFactoryState.configId.value,
                            requestedContentFactoryConfigId = contentFactoryConfigId,
                            activeDirectorConfigId = activeDirectorConfigId,
                        ),
                        seedInputText = com.belnerel.liveassistant.domain.live.pendingContentFactorySeedFromIntent(
                            pendingShareText = pendingShareText,
                            serviceHasVideoUrl = com.belnerel.liveassistant.domain.live.ServiceContentFactoryState.videoUrl.value.isNotBlank(),
                        ),
                        consumeShare = onPendingShareConsumed,
                        onReportedEveryday = { accountId, profileId, action ->
                            com.belnerel.liveassistant.domain.live.DanmakuPollingManager
                                .restartWatcher(accountId, profileId, action)
                        },
                    )
                }

                SubPage.VOICE_SETTINGS -> SecondaryPageShell(
                    title = "播报设置",
                    onBack = {
                        subPage = voiceSettingsSource?.toSubPage() ?: SubPage.MINE_HOME
                        voiceSettingsSource = null
                    },
                ) {
                    VoiceSettingsPage()
                }

                SubPage.APPEARANCE_SETTINGS -> SecondaryPageShell(
                    title = "外观",
                    onBack = ::backFromSettingsChild,
                ) {
                    AppearanceSettingsPage()
                }

                SubPage.ABOUT -> SecondaryPageShell(
                    title = "关于",
                    onBack = ::backFromSettingsChild,
                ) {
                    AboutPage()
                }

                SubPage.SYSTEM_SETTINGS -> SecondaryPageShell(
                    title = "系统设置",
                    onBack = { subPage = SubPage.MINE_HOME },
                ) {
                    SystemSettingsPage()
                }

                null -> MainTabShell(
                    currentTab = currentTab,
                    onTabChange = { newTab ->
                        if (newTab == BottomTab.MINE) {
                            voiceCenterMode = VoiceCenterMode.LIBRARY
                            returnToSettingsPage = false
                        } else if (newTab == BottomTab.DIRECTOR_CONFIG && currentTab != BottomTab.DIRECTOR_CONFIG) {
                            subPage = SubPage.DIRECTOR_CONFIG_CENTER
                        }
                        currentTab = newTab
                    },
                ) {
                    when (currentTab) {
                        BottomTab.LIVE_CONSOLE -> LiveConsolePage(
                            onOpenDirectorCenter = {
                                currentTab = BottomTab.DIRECTOR_CONFIG
                                subPage = SubPage.DIRECTOR_CONFIG_CENTER
                            },
                            onOpenDirectorForAccount = { accountId ->
                                activeDirectorConfigId = accountId
                                directorCenterSource = SecondaryPageSource.LIVE
                                currentTab = BottomTab.DIRECTOR_CONFIG
                                subPage = SubPage.DIRECTOR_CONFIG_CENTER
                            },
                            onOpenSpeechPackCenter = {
                                currentTab = BottomTab.DIRECTOR_CONFIG
                                subPage = SubPage.SPEECH_PACK_CENTER
                                voiceCenterMode = VoiceCenterMode.STYLE_TEMPLATES
                            },
                            onOpenVoiceSettings = {
                                currentTab = BottomTab.DIRECTOR_CONFIG
                                subPage = SubPage.VOICE_SETTINGS
                            },
                            onOpenSystemSettings = {
                                currentTab = BottomTab.MINE
                                subPage = SubPage.SYSTEM_SETTINGS
                            },
                        )
                        BottomTab.DIRECTOR_CONFIG -> DirectorConfig(
                            onOpenDirectorCenter = { configId, tabKey, fromMine ->
                                activeDirectorConfigId = configId
                                selectedDirectorTabKey = tabKey ?: selectedDirectorTabKey
                                directorCenterSource = if (fromMine) SecondaryPageSource.MINE else SecondaryPageSource.DIRECTOR
                                subPage = SubPage.DIRECTOR_CONFIG_CENTER
                            },
                            onOpenSpeechPackCenter = { fromMine ->
                                speechPackSource = if (fromMine) SecondaryPageSource.MINE else SecondaryPageSource.DIRECTOR
                                subPage = SubPage.SPEECH_PACK_CENTER
                                voiceCenterMode = VoiceCenterMode.STYLE_TEMPLATES
                            },
                            onOpenVoiceSettings = { fromMine ->
                                voiceSettingsSource = if (fromMine) SecondaryPageSource.MINE else SecondaryPageSource.DIRECTOR
                                subPage = SubPage.VOICE_SETTINGS
                            },
                            onCreateNewSetup = {
                                createNewSetupDraft.value = true
                            },
                        )
                        BottomTab.MINE -> MineHomePage(
                            onOpenVoiceCenter = {
                                speechPackSource = SecondaryPageSource.MINE
                                subPage = SubPage.SPEECH_PACK_CENTER
                                voiceCenterMode = VoiceCenterMode.LIBRARY
                            },
                            onOpenAutoReplySettings = {
                                returnToSettingsPage = true
                                subPage = SubPage.AUTO_REPLY_SETTINGS
                            },
                            onOpenVoiceSettings = {
                                voiceSettingsSource = SecondaryPageSource.MINE
                                subPage = SubPage.VOICE_SETTINGS
                            },
                            onOpenAppearanceSettings = {
                                subPage = SubPage.APPEARANCE_SETTINGS
                            },
                            onOpenAbout = {
                                subPage = SubPage.ABOUT
                            },
                            onOpenSystemSettings = {
                                subPage = SubPage.SYSTEM_SETTINGS
                            },
                        )
                    }
                }
            }
            // onDismissRequest is empty, so this dialog closes only through its button. With no
            // update info, the button just closes it, and the forced dialog does not follow.
            if (upgradeRequired.value) {
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = {},
                    title = { Text("需要升级应用") },
                    text = { Text("当前版本不兼容服务器协议，请升级到最新版本后再继续弹幕轮询。") },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val info = startupUpdate.value
                                upgradeRequired.value = false
                                if (info != null) {
                                    // The forced dialog also needs startupUpdate to be non-null,
                                    // so confirming without info shows nothing further.
                                    forceUpdate.value = true
                                }
                            },
                        ) { Text("去升级") }
                    },
                )
            }
            // The non-null check here is what the !! reads inside this dialog rely on.
            if (forceUpdate.value && startupUpdate.value != null) {
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = {},
                    title = { Text("发现新版本 ${startupUpdate.value!!.versionName}") },
                    text = {
                        Text(
                            buildString {
                                append(startupUpdate.value!!.changelog)
                                if (startupDownloading.value) {
                                    append("\n")
                                    val p = startupProgress.value
                                    // -1 means no progress yet. Values 0..100 show a percentage,
                                    // and anything else shows the generic downloading text.
                                    if (p in 0..100) append("下载进度：$p%")
                                    else append("正在下载更新包…")
                                }
                            },
                        )
                    },
                    confirmButton = {
                        TextButton(
                            enabled = !startupDownloading.value,
                            onClick = {
                                startStartupDownload(
                                    startupScope,
                                    startupUpdate,
                                    startupDownloading,
                                    startupProgress,
                                    context,
                                )
                            },
                        ) { Text(if (startupDownloading.value) "下载中…" else "下载并安装") }
                    },
                )
            }
            // Unlike the forced dialog, this one can be dismissed by tapping outside it or
            // pressing back.
            if (optionalUpdate.value && startupUpdate.value != null) {
                androidx.compose.material3.AlertDialog(
                    onDismissRequest = { optionalUpdate.value = false },
                    title = { Text("发现新版本 ${startupUpdate.value!!.versionName}") },
                    text = {
                        Text(
                            buildString {
                                append(startupUpdate.value!!.changelog)
                                if (startupDownloading.value) {
                                    append("\n")
                                    val p = startupProgress.value
                                    if (p in 0..100) append("下载进度：$p%")
                                    else append("正在下载更新包…")
                                }
                            },
                        )
                    },
                    confirmButton = {
                        TextButton(
                            enabled = !startupDownloading.value,
                            onClick = {
                                startStartupDownload(
                                    startupScope,
                                    startupUpdate,
                                    startupDownloading,
                                    startupProgress,
                                    context,
                                )
                                if (AppUpdater.canInstall(context)) optionalUpdate.value = false
                            },
                        ) { Text(if (startupDownloading.value) "下载中…" else "立即升级") }
                    },
                    dismissButton = {
                        TextButton(enabled = !startupDownloading.value, onClick = { optionalUpdate.value = false }) { Text("暂不更新") }
                    },
                )
            }
        }
    }
}

/**
 * This reads only the first settings emission. A read failure or a blank baseUrl falls back to the
 * built-in URL.
 */
private suspend fun otaBaseUrl(context: Context): String {
    val url = runCatching {
        BossBackendSettingsStore(context.applicationContext).settingsFlow.first().baseUrl
    }.getOrNull()
    return url?.ifBlank { null } ?: "https://backend.example"
}

private fun startStartupDownload(
    scope: kotlinx.coroutines.CoroutineScope,
    startupUpdate: MutableState<AppUpdateInfo?>,
    startupDownloading: MutableState<Boolean>,
    startupProgress: MutableState<Int>,
    context: Context,
) {
    // A download starts only if there is update info, no download is running, and progress is
    // outside 0..100. Progress keeps its last value after a download that went on to install, so
    // later taps do nothing. Failure or a missing install permission resets it to -1, which allows
    // a retry.
    val info = startupUpdate.value ?: return
    if (startupDownloading.value) return
    val current = startupProgress.value
    if (current in 0..100) return  // 已有进度，不重复触发
    // This is set before the coroutine launches, so a second tap in the same frame already returns
    // at the check above.
    startupDownloading.value = true
    scope.launch {
        val result = AppUpdater.downloadApk(
            context.applicationContext,
            otaBaseUrl(context),
            info.apkUrl,
            info.apkSha256,
            info.apkSize,
        ) { progress ->
            startupProgress.value = progress
        }
        result.onSuccess { file ->
            if (!AppUpdater.canInstall(context.applicationContext)) {
                startupProgress.value = -1
                runCatching {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                }
            } else {
                AppUpdater.installApk(context.applicationContext, file)
            }
        }.onFailure {
            startupProgress.value = -1
        }
        // This runs after both success and failure, so the dialog buttons are enabled again either
        // way.
        startupDownloading.value = false
    }
}

@Composable
private fun MainTabShell(
    currentTab: BottomTab,
    onTabChange: (BottomTab) -> Unit,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the content all the height left after the divider and navigation bar,
        // which keeps the bar at the bottom.
        Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
            content()
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        NavigationBar(
            modifier = Modifier.navigationBarsPadding(),
            tonalElevation = BossDimensions.CardElevation,
        ) {
            NavigationBarItem(
                selected = currentTab == BottomTab.LIVE_CONSOLE,
                onClick = { onTabChange(BottomTab.LIVE_CONSOLE) },
                icon = { Icon(Icons.Outlined.Home, contentDescription = null) },
                label = { Text("直播助手") },
            )
            NavigationBarItem(
                selected = currentTab == BottomTab.DIRECTOR_CONFIG,
                onClick = { onTabChange(BottomTab.DIRECTOR_CONFIG) },
                icon = { Icon(Icons.Outlined.Tune, contentDescription = null) },
                label = { Text("直播配置") },
            )
            NavigationBarItem(
                selected = currentTab == BottomTab.MINE,
                onClick = { onTabChange(BottomTab.MINE) },
                icon = { Icon(Icons.Outlined.Person, contentDescription = null) },
                label = { Text("我的") },
            )
        }
    }
}
