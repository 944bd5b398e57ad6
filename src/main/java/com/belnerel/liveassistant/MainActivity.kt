/*
 * Runs the startup path: the activity first runs the local config migration, showing a progress or
 * recovery screen, and composes the main shell only after that migration succeeds, with an
 * optional splash ad drawn on top. Text shared through ACTION_SEND is kept in Compose state and
 * handed to the shell until the shell reports it consumed. The shell keeps navigation, source and
 * update state in remembered holders and passes them down to its content. At startup the shell
 * checks for app updates, and directDownloadUpdate reads and writes that same update state.
 * otaBaseUrl resolves the backend address from stored settings with a fallback, and both the ad
 * fetch and the update calls use it.
 */
package com.belnerel.liveassistant

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import com.belnerel.liveassistant.data.local.UnifiedConfigMigrationCoordinator
import com.belnerel.liveassistant.data.local.UnifiedMigrationStatus
import com.belnerel.liveassistant.data.remote.AppAdClient
import com.belnerel.liveassistant.data.remote.AppAdConfig
import com.belnerel.liveassistant.data.remote.AppUpdateInfo
import com.belnerel.liveassistant.ui.common.AppUpdater
import com.belnerel.liveassistant.ui.common.SplashAdOverlay
import com.belnerel.liveassistant.ui.common.handleAdAction
import com.belnerel.liveassistant.ui.design.BossDimensions
import com.belnerel.liveassistant.ui.design.BossTheme
import com.belnerel.liveassistant.ui.mine.VoiceCenterMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * MainTabShell shows one bar item per value, and the selected value decides which item is
 * highlighted.
 */
enum class BottomTab { LIVE_CONSOLE, DIRECTOR_CONFIG, MINE }

/**
 * The shell holds a nullable SubPage, where null means no secondary page is open; a pending share
 * sets it to DIRECTOR_CONFIG_CENTER.
 */
enum class SubPage {
    KEYWORD_RULE_MANAGER, IGNORE_RULE_MANAGER, SPEECH_PACK_CENTER, COLD_SPEECH_PACK_MANAGER, VOICE_SETTINGS,
    QUICK_START, QUICK_START_V1, BYOK_SETTINGS, DANMAKU_CONNECTOR, DIRECTOR_CONFIG_CENTER, CONTENT_FACTORY,
    TTS_AUDIO_CENTER, CONFIG_PACKAGE_CENTER, DIRECTOR_TOOL_CENTER, KNOWLEDGE_BASE_CENTER, ACCOUNT_ENTITLEMENT,
    VOICE_CENTER, USAGE_RECORDS, SYSTEM_SETTINGS, APPEARANCE_SETTINGS, ABOUT_HELP, SUPPORT_CHAT, LOGIN_REGISTER,
    ACCOUNT_SETTINGS,
}

/** Where a secondary page was opened from; its back returns there. */
enum class SecondaryPageSource { DIRECTOR, QUICK_START, MINE }

/**
 * CHECKING and MIGRATING show StartupMigrationScreen, READY shows the shell, and FAILED shows the
 * recovery screen with its retry button.
 */
enum class StartupMigrationState { CHECKING, MIGRATING, READY, FAILED }

/**
 * Runs the startup migration, then shows the shell. The text of an ACTION_SEND intent (a shared
 * Douyin link) is handed to the shell until it is consumed.
 */
class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so that text set by onNewIntent recomposes the shell; an empty string
     * means nothing is pending.
     */
    private var pendingShareText by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A cold start reads the launch intent here, and intents that arrive later go through
        // onNewIntent.
        pendingShareText = sharedText(intent)
        setContent {
            var migrationState by remember { mutableStateOf(StartupMigrationState.CHECKING) }
            var migrationError by remember { mutableStateOf("") }
            // attempt is the key of the effect below, so each retry that increments it (0 to 1 on
            // the first retry) restarts the migration.
            var attempt by remember { mutableStateOf(0) }
            LaunchedEffect(attempt) {
                val coordinator = UnifiedConfigMigrationCoordinator(applicationContext)
                // Reset on every run so that a retry after FAILED leaves the recovery screen at
                // once.
                migrationState = StartupMigrationState.CHECKING
                runCatching {
                    // When the coordinator already reports COMPLETED, migrate is skipped and the
                    // state goes straight to READY; an exception from state() or migrate() ends in
                    // onFailure instead.
                    if (coordinator.state().status != UnifiedMigrationStatus.COMPLETED) {
                        migrationState = StartupMigrationState.MIGRATING
                        coordinator.migrate()
                    }
                }.onSuccess {
                    migrationState = StartupMigrationState.READY
                }.onFailure {
                    // A null message becomes empty, so the recovery screen falls back to its
                    // default text.
                    migrationError = it.message.orEmpty()
                    migrationState = StartupMigrationState.FAILED
                }
            }
            var splashAd by remember { mutableStateOf<AppAdConfig?>(null) }
            // The ad endpoint (/api/app/ad) sits on the backend's host, next to its /api routes.
            LaunchedEffect(Unit) {
                splashAd = AppAdClient(otaBaseUrl(applicationContext).removeSuffix("/api")).fetch().getOrNull()
                    ?.takeIf { it.enabled && it.hasContent }
            }
            Box(modifier = Modifier.fillMaxSize()) {
                when (migrationState) {
                    StartupMigrationState.READY -> BossLiveAssistantApp(
                        pendingShareText = pendingShareText,
                        onPendingShareConsumed = { pendingShareText = "" },
                    )
                    // Retry only increments attempt, and the keyed effect does the rest.
                    StartupMigrationState.FAILED -> StartupRecoveryScreen(migrationError) { attempt += 1 }
                    else -> StartupMigrationScreen(migrationState)
                }
                // Placed after the when inside the Box, so the overlay draws above whichever
                // screen is showing.
                splashAd?.let { ad ->
                    SplashAdOverlay(
                        ad = ad,
                        onDismiss = { splashAd = null },
                        onAction = { if (handleAdAction(this@MainActivity, ad)) splashAd = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of the activity's intent see it rather than
        // the launch intent.
        setIntent(intent)
        // A blank or non-send intent leaves the pending text as it is, so a plain relaunch cannot
        // drop a share that has not been consumed.
        sharedText(intent).takeIf { it.isNotBlank() }?.let { pendingShareText = it }
    }

    /**
     * Returns an empty string for a null intent, for any other action, or when the text extra is
     * missing.
     */
    private fun sharedText(intent: Intent?): String =
        if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty() else ""
}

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
            // Only CHECKING gets the first message; MIGRATING and any other state passed in get
            // the second.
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
            // A blank error falls back to the default notice.
            Text(error.ifBlank { "迁移未完成，原数据未被清除。" })
            Button(onClick = onRetry) { Text("重试") }
            Text("可在系统设置导出诊断；恢复过程不会清空数据。")
        }
    }
}

/**
 * Reads backendDeviceId from the store's flow, starting from a default BossBackendSettings() until
 * the store emits, and maps a null id to 0.
 */
@Composable
fun rememberBossBackendDeviceId(store: BossBackendSettingsStore): Int {
    val settings by store.settingsFlow.collectAsState(initial = BossBackendSettings())
    return settings.backendDeviceId ?: 0
}

@Composable
fun BossLiveAssistantApp(
    pendingShareText: String,
    onPendingShareConsumed: () -> Unit,
) {
    // Navigation and source state uses rememberSaveable so it survives activity recreation, while
    // the update flags below use remember and start over.
    val currentTab = rememberSaveable { mutableStateOf(BottomTab.LIVE_CONSOLE) }
    val subPage = rememberSaveable { mutableStateOf<SubPage?>(null) }
    val returnToSettingsPage = rememberSaveable { mutableStateOf(false) }
    val voiceCenterMode = rememberSaveable { mutableStateOf(VoiceCenterMode.LIBRARY) }
    val activeDirectorConfigId = rememberSaveable { mutableStateOf("") }
    val selectedDirectorTabKey = rememberSaveable { mutableStateOf("basic") }
    val speechPackFocusModuleKey = rememberSaveable { mutableStateOf("") }
    val speechPackSource = rememberSaveable { mutableStateOf(SecondaryPageSource.MINE) }
    val voiceSettingsSource = rememberSaveable { mutableStateOf(SecondaryPageSource.MINE) }
    val directorCenterSource = rememberSaveable { mutableStateOf(SecondaryPageSource.DIRECTOR) }
    val contentFactoryConfigId = rememberSaveable { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current
    val startupScope = androidx.compose.runtime.rememberCoroutineScope()
    val startupUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val forceUpdate = remember { mutableStateOf(false) }
    val optionalUpdate = remember { mutableStateOf(false) }
    val startupDownloading = remember { mutableStateOf(false) }
    // -1 means no download is running; values 0..100 are a download percent, and
    // directDownloadUpdate checks this range.
    val startupProgress = remember { mutableStateOf(-1) }
    LaunchedEffect(Unit) {
        // An exception and a failed result both end as null, which shows no update dialog.
        val info = runCatching {
            com.belnerel.liveassistant.data.remote.BossBackendClient()
                .fetchAppUpdate(otaBaseUrl(context))
                .getOrNull()
        }.getOrNull()
        // For example, versionCode 22600 with minVersionCode 22500 sets optionalUpdate, while
        // minVersionCode 22600 sets forceUpdate; versionCode 22590 or lower sets neither.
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
        // Each upgradeRequired emission goes to UpgradeCheckCollector together with the scope, the
        // context and the shared update state.
        com.belnerel.liveassistant.domain.live.DanmakuPollingManager.upgradeRequired.collect(
            UpgradeCheckCollector(startupScope, context, startupUpdate, upgradeRequired),
        )
    }
    val appearanceStore = remember {
        com.belnerel.liveassistant.data.local.AppAppearanceStore(context.applicationContext)
    }
    // FOLLOW_SYSTEM applies until the appearance store emits its first value.
    val appearanceMode by appearanceStore.appearanceModeFlow
        .collectAsState(initial = com.belnerel.liveassistant.data.local.AppAppearanceMode.FOLLOW_SYSTEM)
    val deviceIdStore = remember {
        com.belnerel.liveassistant.data.local.BossBackendSettingsStore(context)
    }
    // Every settings emission starts or stops the reminder poller.
    LaunchedEffect(Unit) {
        deviceIdStore.settingsFlow.collect(BackendSettingsCollector(context))
    }
    val createNewSetupDraft = rememberSaveable { mutableStateOf(false) }

    // Keyed on the text, so each new non-blank share switches to the director tab and opens the
    // config center; clearing the text to "" reruns the effect without changing anything.
    LaunchedEffect(pendingShareText) {
        if (pendingShareText.isNotBlank()) {
            currentTab.value = BottomTab.DIRECTOR_CONFIG
            subPage.value = SubPage.DIRECTOR_CONFIG_CENTER
        }
    }

    // LIGHT and DARK override the system setting, and only FOLLOW_SYSTEM asks the system.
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
            // Every holder is passed as a MutableState, so the content can both read and change
            // state owned here.
            BossLiveAssistantAppContent(
                subPage = subPage,
                selectedDirectorTabKeyState = selectedDirectorTabKey,
                speechPackSourceState = speechPackSource,
                currentTab = currentTab,
                voiceSettingsSourceState = voiceSettingsSource,
                createNewSetupDraftState = createNewSetupDraft,
                returnToSettingsPageState = returnToSettingsPage,
                pendingShareText = pendingShareText,
                onPendingShareConsumed = onPendingShareConsumed,
                activeDirectorConfigIdState = activeDirectorConfigId,
                directorCenterSourceState = directorCenterSource,
                speechPackFocusModuleKeyState = speechPackFocusModuleKey,
                contentFactoryConfigIdState = contentFactoryConfigId,
                voiceCenterModeState = voiceCenterMode,
                bossBackendSettingsStore = deviceIdStore,
                showUpgradeRequiredDialogState = upgradeRequired,
                updateScope = startupScope,
                context = context,
                startupDownloading = startupDownloading,
                startupUpdateInfo = startupUpdate,
                startupProgress = startupProgress,
                showForceUpdateState = forceUpdate,
                showOptionalUpdateState = optionalUpdate,
            )
        }
    }
}

/**
 * Reads the first settings emission; a failed read or a blank baseUrl falls back to the fixed
 * default address.
 */
internal suspend fun otaBaseUrl(context: Context): String {
    val url = runCatching {
        BossBackendSettingsStore(context.applicationContext).settingsFlow.first().baseUrl
    }.getOrNull()
    return url?.ifBlank { null } ?: "https://backend.example"
}

internal fun directDownloadUpdate(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    downloading: MutableState<Boolean>,
    info: MutableState<AppUpdateInfo?>,
    progress: MutableState<Int>,
) {
    // Returns early when there is no update info, when a download is already flagged, or when
    // progress is already in 0..100.
    val update = info.value ?: return
    if (downloading.value) return
    val current = progress.value
    if (current in 0..100) return  // 已有进度，不重复触发
    // Set before launching, so a second call made before the coroutine runs stops at the
    // downloading check.
    downloading.value = true
    scope.launch {
        // downloadApk receives the resolved base URL together with the update's URL, SHA-256 and
        // size, and reports each percent through the callback into progress.
        val result = AppUpdater.downloadApk(
            context.applicationContext,
            otaBaseUrl(context),
            update.apkUrl,
            update.apkSha256,
            update.apkSize,
        ) { percent ->
            progress.value = percent
        }
        // When installing unknown apps is not allowed, progress goes back to -1 and the system
        // settings page for this package opens; runCatching keeps a failed startActivity from
        // reaching the coroutine.
        result.onSuccess { file ->
            if (!AppUpdater.canInstall(context.applicationContext)) {
                progress.value = -1
                runCatching {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                }
            } else {
                // On this path progress keeps its last percent, so later calls return at the
                // progress check.
                AppUpdater.installApk(context.applicationContext, file)
            }
        }.onFailure {
            // Resetting progress to -1 on failure lets the next call start a new download.
            progress.value = -1
        }
        // Cleared after the result is handled, so a later call is not blocked by the downloading
        // flag.
        downloading.value = false
    }
}

@Composable
internal fun MainTabShell(
    selectedTab: BottomTab,
    onTabSelected: (BottomTab) -> Unit,
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the content all the height left above the divider and the navigation
        // bar.
        Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
            content()
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        // navigationBarsPadding keeps the bar clear of the system navigation area, because the
        // enclosing Surface pads only the status bar.
        NavigationBar(
            modifier = Modifier.navigationBarsPadding(),
            tonalElevation = BossDimensions.CardElevation,
        ) {
            NavigationBarItem(
                selected = selectedTab == BottomTab.LIVE_CONSOLE,
                onClick = { onTabSelected(BottomTab.LIVE_CONSOLE) },
                icon = { Icon(Icons.Outlined.Home, contentDescription = null) },
                label = { Text("直播助手") },
            )
            NavigationBarItem(
                selected = selectedTab == BottomTab.DIRECTOR_CONFIG,
                onClick = { onTabSelected(BottomTab.DIRECTOR_CONFIG) },
                icon = { Icon(Icons.Outlined.Tune, contentDescription = null) },
                label = { Text("直播配置") },
            )
            NavigationBarItem(
                selected = selectedTab == BottomTab.MINE,
                onClick = { onTabSelected(BottomTab.MINE) },
                icon = { Icon(Icons.Outlined.Person, contentDescription = null) },
                label = { Text("我的") },
            )
        }
    }
}
