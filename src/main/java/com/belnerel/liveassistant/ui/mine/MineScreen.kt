/*
 * Renders the account hub screen: a header card showing who is signed in and their entitlement,
 * then titled groups of rows that each call a navigation lambda supplied by the caller. Backend
 * settings and the customer profile draft come from stores created once per composition and
 * collected as Compose state. A launched effect keyed on the backend address and token checks
 * backend health and then entitlement, writing the outcome into three local text states that the
 * header and the account row display. Private helpers supply the group title, card, row, divider
 * and pill-shaped tag used throughout the layout.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.CustomerProfileDraft
import com.belnerel.liveassistant.data.local.CustomerProfileDraftStore
import com.belnerel.liveassistant.data.remote.BackendVersionCompatibility
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.backendVersionCompatibility
import com.belnerel.liveassistant.ui.design.BossShapes

@Composable
fun MineScreen(
    onOpenDirectorToolCenter: () -> Unit,
    onOpenSpeechPackCenter: () -> Unit,
    onOpenKnowledgeBaseCenter: () -> Unit,
    onOpenTtsAudioCenter: () -> Unit,
    onOpenConfigPackageCenter: () -> Unit,
    onOpenBackendIntegrationTest: () -> Unit,
    onOpenDeveloperTools: () -> Unit,
    onOpenQuickStart: () -> Unit,
    onOpenAccountEntitlement: () -> Unit,
    onOpenUsageRecords: () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    onOpenAboutHelp: () -> Unit,
    onOpenSupportChat: () -> Unit = {},
    onOpenLogin: () -> Unit = {},
    onOpenProfile: () -> Unit = {},
    onOpenVoiceCenter: () -> Unit = {},
) {
    val context = LocalContext.current
    // The stores and client are remembered so recomposition reuses them, and the application
    // context is passed so the stores do not keep the Activity alive.
    val store = remember { BossBackendSettingsStore(context.applicationContext) }
    val backendClient = remember { BossBackendClient() }
    val customerProfileStore = remember { CustomerProfileDraftStore(context.applicationContext) }
    // Until each store emits, the screen renders from a default-constructed settings object and
    // profile draft.
    val state by store.settingsFlow.collectAsState(initial = BossBackendSettings())
    val customerProfile by customerProfileStore.draftFlow.collectAsState(initial = CustomerProfileDraft())
    // These three texts are written only by the effect below, and the initial values show until it
    // first runs.
    var backendStatus by remember { mutableStateOf("未连接") }
    var backendVersion by remember { mutableStateOf("") }
    var backendEntitlement by remember { mutableStateOf("权益待查询") }
    // The effect restarts only when baseUrl or token changes, cancelling any check still running;
    // a change to the username alone does not re-query the backend.
    LaunchedEffect(state.baseUrl, state.token) {
        // With either value blank, all three texts are reset and no network call is made, so a
        // version or entitlement from a previous backend is not left on screen.
        if (state.baseUrl.isBlank() || state.token.isBlank()) {
            backendStatus = "未登录或未配置后端"
            backendVersion = ""
            backendEntitlement = "未登录"
            return@LaunchedEffect
        }
        backendStatus = "正在检查连接"
        // The health check and the entitlement query run one after the other in this coroutine,
        // and the entitlement query runs whether or not the health check succeeded.
        backendClient.health(state.baseUrl)
            .onSuccess { version ->
                backendVersion = version.version
                // The reported version is checked against the fixed string; COMPATIBLE and MISSING
                // get their own status text, and every other result is shown as connected but
                // incompatible.
                val compatibility = backendVersionCompatibility(version.version, "22.5.7")
                backendStatus = when (compatibility) {
                    BackendVersionCompatibility.COMPATIBLE -> "已连接，版本兼容"
                    BackendVersionCompatibility.MISSING -> "已连接（后端未返回版本）"
                    else -> "已连接，但版本不兼容"
                }
            }
            .onFailure {
                // The version is cleared on failure so an earlier successful value is not shown
                // next to the failure status.
                backendVersion = ""
                backendStatus = "连接失败"
            }
        backendClient.queryEntitlement(state.baseUrl, state.token)
            .onSuccess { entitlement ->
                backendEntitlement = if (entitlement.serviceActive) "已激活" else "未激活"
            }
            .onFailure {
                backendEntitlement = "查询失败"
            }
    }
    // This reads the token directly rather than relying on the effect, so on the first frame after
    // the token is cleared the header already shows the not-logged-in text instead of a stale
    // entitlement.
    val entitlementText = if (state.token.isBlank()) "未登录" else backendEntitlement
    val loggedIn = state.token.isNotBlank()
    // The title is chosen in three cases: logged in with a non-blank username shows the masked
    // username, for example "  abc " is trimmed to "abc" before masking; logged in without a
    // username falls back to a name resolved from the room name and account id; logged out shows
    // the register label.
    val accountTitle = if (loggedIn) {
        if (state.username.trim().isNotBlank()) {
            maskMineAccountPublic(state.username.trim())
        } else {
            resolveMineDisplayName(customerProfile.roomName, state.accountId)
        }
    } else {
        "注册"
    }

    // verticalScroll is applied before padding, so the 16dp padding sits inside the scrolling
    // content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "我的",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )

        // The whole header card is one click target, and its destination switches between profile
        // and login as soon as the token changes.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = if (loggedIn) onOpenProfile else onOpenLogin),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            shape = BossShapes.Large,
        ) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(accountTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(if (loggedIn) "普通客户" else "点击注册并开通账户", style = MaterialTheme.typography.bodySmall)
                    }
                    // The tag shows the same entitlementText as the account row subtitle, so both
                    // always agree.
                    MineStatusTag(text = entitlementText)
                }
                Text(
                    text = if (state.token.isBlank()) "登录后可查看套餐与可用算力字数。" else "权益和算力字数由后台账号统一管理。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        MineGroupTitle(title = "账户")
        // Each group places its rows in one card and puts a divider only between rows, never after
        // the last row.
        MineGroupedCard {
                MineListRow(
                    title = "账户与权益",
                    subtitle = entitlementText,
                    onClick = onOpenAccountEntitlement,
                )
                MineDivider()
                MineListRow(
                    title = "使用记录",
                    subtitle = "开播、激活和重要操作记录",
                    onClick = onOpenUsageRecords,
                )
        }

        MineGroupTitle(title = "设置")
        MineGroupedCard {
            MineListRow(
                title = "知识库管理",
                subtitle = "产品资料、规格、发货售后问答库（产品信息较多的客户使用）",
                onClick = onOpenKnowledgeBaseCenter,
            )
            MineDivider()
            MineListRow(
                title = "生成工具",
                subtitle = "低频操作：生成模块、重新生成音频任务、复制 JSON、清空任务。",
                onClick = onOpenDirectorToolCenter,
            )
            MineDivider()
            MineListRow(
                title = "音频任务与音频包",
                subtitle = "按当前导播配置生成固定音频任务，查看成功、失败和重试依据。",
                onClick = onOpenTtsAudioCenter,
            )
            MineDivider()
            MineListRow(
                title = "配置包导出",
                subtitle = "导出给直播系统、播放端或后端使用。",
                onClick = onOpenConfigPackageCenter,
            )
            MineDivider()
            MineListRow(
                title = "音色中心",
                subtitle = "基础音色试听，克隆音色（自定义主播声音）",
                onClick = onOpenVoiceCenter,
            )
            MineDivider()
            MineListRow(
                title = "设置",
                subtitle = "主题外观、算力设置等特殊情况才用到的功能",
                onClick = onOpenAppearance,
            )
        }

        MineGroupTitle(title = "帮助")
        MineGroupedCard {
            MineListRow(
                title = "联系客服",
                subtitle = "在线咨询，客服实时回复",
                onClick = onOpenSupportChat,
            )
            MineDivider()
            MineListRow(
                title = "关于与帮助",
                subtitle = "版本、使用教程、常见问题",
                onClick = onOpenAboutHelp,
            )
        }
    }
}

/**
 * Negative totals are clamped to zero. Totals of 60 or more are split into hours and minutes: 125
 * becomes 2 hours 5 minutes, and 60 becomes 1 hour 0 minutes. Values below 60 are shown as minutes
 * alone, so 45 stays 45 minutes.
 */
private fun formatMineMinutes(totalMinutes: Int): String {
    val safe = totalMinutes.coerceAtLeast(0)
    if (safe >= 60) {
        val hours = safe / 60
        val minutes = safe % 60
        return "${hours}小时${minutes}分钟"
    }
    return "${safe}分钟"
}

@Composable
private fun MineGroupTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Wraps grouped rows in a full-width, large-shaped card on the surface colour, which sets the
 * groups apart from the header card on surfaceVariant.
 */
@Composable
private fun MineGroupedCard(
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        shape = BossShapes.Large,
    ) {
        // The inner Column gives content a ColumnScope with no spacing, so rows sit flush and the
        // dividers alone separate them.
        Column(modifier = Modifier.fillMaxWidth()) {
            content()
        }
    }
}

/**
 * When onClick is null the row gets no click handling and no chevron, so it reads as plain
 * information.
 */
@Composable
private fun MineListRow(
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
) {
    // clickable comes before padding, so the ripple and touch area cover the padded space and not
    // just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weighted text column takes all width left over by the chevron, so long subtitles
        // wrap and then ellipsize after two lines instead of pushing the chevron off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onClick != null) {
            Text(
                text = "›",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun MineDivider() {
    // The 14dp horizontal inset matches the row padding, so dividers line up with the row text
    // rather than the card edges.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 14.dp),
        color = MaterialTheme.colorScheme.outline,
    )
}


@Composable
private fun MineStatusTag(text: String) {
    // A 999dp corner radius is larger than any tag height, and Compose clamps corners to half the
    // smaller side, so the tag always renders as a pill whatever its text length.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        // maxLines is 1 with no overflow setting, so a longer status is clipped rather than
        // wrapping and growing the header row.
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            maxLines = 1,
        )
    }
}
