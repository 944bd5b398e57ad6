/*
 * Shows either a login prompt or the account's entitlement cards, depending on whether the stored
 * token is blank. The screen collects backend settings and the local director terminal as states.
 * It keeps the entitlement status, detail and loading flag in plain MutableStates that it passes
 * down to refreshEntitlement and AccountEntitlementStatusContent, and refreshEntitlement writes
 * into those same states from a coroutine. A LaunchedEffect keyed on base URL and token starts a
 * query whenever a logged-in session appears or changes.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.ui.design.BossInfoCard
import com.belnerel.liveassistant.ui.design.BossSecondaryButton
import com.belnerel.liveassistant.ui.design.BossSectionHeader
import com.belnerel.liveassistant.ui.design.BossSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 账户与权益：未登录时引导登录；已登录时显示权益状态、设备绑定与本机导播终端。 */
@Composable
fun AccountEntitlementScreen(
    onBack: () -> Unit,
    onGoLogin: () -> Unit,
) {
    val context = LocalContext.current
    val store = remember { BossBackendSettingsStore(context.applicationContext) }
    val terminalStore = remember { SoftwareDirectorTerminalStore(context.applicationContext) }
    val backendClient = remember { BossBackendClient() }
    val scope = rememberCoroutineScope()
    val settings = store.settingsFlow.collectAsState(initial = BossBackendSettings())
    // Stays null until the terminal store first emits.
    val terminal = terminalStore.terminalFlow.collectAsState(initial = null)
    // These three states are shared with refreshEntitlement and AccountEntitlementStatusContent. A
    // new query overwrites the previous result in place and does not clear it first.
    val entitlementStatus = remember { mutableStateOf("权益待查询") }
    val entitlementDetail = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }

    // Queries again whenever the session or backend changes, so a fresh login shows its own plan.
    LaunchedEffect(settings.value.baseUrl, settings.value.token) {
        if (settings.value.token.isNotBlank()) {
            // The query runs in the screen's scope, not in the effect's own coroutine, so when a
            // key change restarts the effect, a query already started is not cancelled.
            refreshEntitlement(scope, settings, entitlementStatus, entitlementDetail, backendClient, loading)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(BossSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(BossSpacing.lg),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(BossSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BossSecondaryButton(text = "返回", onClick = onBack)
            BossSectionHeader("账户与权益", Modifier.weight(1f), "套餐、设备绑定和可用算力字数")
        }
        if (settings.value.token.isBlank()) {
            BossInfoCard(title = "未登录") {
                AccountEntitlementLoginContent(onGoLogin)()
            }
        } else {
            BossInfoCard(title = "当前权益") {
                // Falls back to the account id when no username is stored.
                FormalInfoRow("账号", settings.value.username.ifBlank { settings.value.accountId })
                FormalInfoRow("设备绑定", if (settings.value.deviceBound) "本机已绑定" else "本机未绑定")
                with(AccountEntitlementStatusContent(settings, scope, backendClient, entitlementStatus, entitlementDetail, loading)) { invoke() }
            }
            BossInfoCard(title = "本机导播终端") {
                with(AccountEntitlementTerminalContent(terminal)) { invoke() }
            }
        }
    }
}

/**
 * Starts one entitlement query in [scope]; the results land in the given states. "ACTIVE" in the
 * status marks an active service (the badge tone reads it), so an inactive one never contains it.
 */
internal fun refreshEntitlement(
    scope: CoroutineScope,
    settings: State<BossBackendSettings>,
    entitlementStatus: MutableState<String>,
    entitlementDetail: MutableState<String>,
    backendClient: BossBackendClient,
    loading: MutableState<Boolean>,
) {
    // One snapshot of the settings is taken here, and the launched query keeps using it even if
    // the settings change meanwhile.
    val current = settings.value
    // Both a backend URL and a token are needed. Without either, the states get a not-logged-in
    // message at once and loading is left untouched.
    if (current.baseUrl.isBlank() || current.token.isBlank()) {
        entitlementStatus.value = "未登录"
        entitlementDetail.value = "请先登录后再查询权益。"
        return
    }
    // Set before launching, so the loading state shows at once.
    loading.value = true
    scope.launch {
        backendClient.queryEntitlement(current.baseUrl, current.token)
            .onSuccess {
                // For example, an active service with planStatus "X" reads "ACTIVE · X".
                entitlementStatus.value = if (it.serviceActive) "ACTIVE · ${it.planStatus}" else "未激活"
                entitlementDetail.value = buildString {
                    // A blank summary falls back to a text chosen by serviceActive. The three
                    // balances follow on their own lines, and the end time appears only when the
                    // server sent one.
                    append(it.summary.ifBlank { if (it.serviceActive) "服务已开通" else "服务未开通" })
                    append("\n话术字数余额：${it.scriptCharsBalance}")
                    append("\n固定语音字数余额：${it.fixedTtsCharsBalance}")
                    append("\n直播语音字数余额：${it.liveRealtimeCharsBalance}")
                    if (it.serviceEndAt.isNotBlank()) append("\n到期时间：${it.serviceEndAt}")
                }
            }
            .onFailure {
                entitlementStatus.value = "查询失败"
                entitlementDetail.value = it.message ?: "查询权益失败"
            }
        // Runs after either branch, so loading clears on success and on failure alike.
        loading.value = false
    }
}

/** One label/value line of the formal info cards: the label takes 38% of the width, the value the rest. */
@Composable
internal fun FormalInfoRow(label: String, value: String) {
    // Top alignment keeps a label level with the first line of a value that wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(BossSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.38f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.62f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
