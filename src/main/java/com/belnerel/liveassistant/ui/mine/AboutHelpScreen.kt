/*
 * Builds a scrolling help page of info cards and runs an on-demand self-check whose results it
 * lists row by row. Pressing the check button launches runSelfCheck in the screen's coroutine
 * scope with the settings last collected from BossBackendSettingsStore. The returned list replaces
 * the shown results, and the checking flag disables the button so that runs don't overlap. Each
 * failed result carries a SelfCheckAction, and the row's button turns it into one of the
 * navigation callbacks. maskValue, FaqGroup, FaqItem and AccountFaqContent are internal helpers
 * for hiding values and rendering FAQ entries.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.ui.design.BossInfoCard
import com.belnerel.liveassistant.ui.design.BossPrimaryButton
import com.belnerel.liveassistant.ui.design.BossSecondaryButton
import com.belnerel.liveassistant.ui.design.BossSectionHeader
import com.belnerel.liveassistant.ui.design.BossSpacing
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 关于与帮助：版本信息、一键自检、常见问题、联系客服与诊断信息。 */
@Composable
fun AboutHelpScreen(
    onBack: () -> Unit,
    onGoSystemSettings: () -> Unit,
    onGoAccountEntitlement: () -> Unit,
    onGoDanmakuConnector: () -> Unit,
    onOpenSupportChat: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one store and one client for the life of this composition, and the store is
    // given the application context rather than the activity's.
    val store = remember { BossBackendSettingsStore(context.applicationContext) }
    val backendClient = remember { BossBackendClient() }
    val scope = rememberCoroutineScope()
    // Holds BossBackendSettings() until the store's flow first emits, so a check started before
    // that runs against default settings.
    val diagSettings = store.settingsFlow.collectAsState(initial = BossBackendSettings())
    var checks by remember { mutableStateOf<List<SelfCheckItem>>(emptyList()) }
    var checking by remember { mutableStateOf(false) }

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
            BossSectionHeader("关于与帮助", Modifier.weight(1f), "版本、使用教程、常见问题")
        }
        BossInfoCard(title = "版本信息") {
            with(VersionInfoContent) { Content() }
        }
        BossInfoCard(title = "一键自检", subtitle = "检查后端连接、登录、权益和弹幕接入") {
            BossPrimaryButton(
                text = if (checking) "自检中..." else "开始自检",
                onClick = {
                    scope.launch {
                        checking = true
                        // Reads diagSettings.value at click time, so the check uses the settings
                        // last collected, not those of the composition that built this lambda.
                        checks = runSelfCheck(context, diagSettings.value, backendClient)
                        checking = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !checking,
            )
            // The list is empty before the first run, so no rows show. After a run there are three
            // rows when logged out and four when logged in.
            checks.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${if (item.ok) "✅" else "❌"} ${item.label}：${item.detail}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Only a failed item offers the page that fixes it.
                    if (!item.ok && item.action != SelfCheckAction.NONE) {
                        // Each action maps to one navigation callback. The NONE branch only
                        // completes the cases, because the guard above keeps it from reaching
                        // here.
                        TextButton(onClick = {
                            when (item.action) {
                                SelfCheckAction.LOGIN -> onGoAccountEntitlement()
                                SelfCheckAction.DANMAKU -> onGoDanmakuConnector()
                                SelfCheckAction.SUPPORT -> onOpenSupportChat()
                                SelfCheckAction.BACKEND -> onGoSystemSettings()
                                SelfCheckAction.NONE -> Unit
                            }
                        }) { Text("去处理") }
                    }
                }
            }
        }
        BossInfoCard(title = "常见问题") {
            with(FaqGroupsContent) { Content() }
        }
        BossInfoCard(title = "联系客服") {
            with(AboutHelpScreenSupportChatContent(onOpenSupportChat)) { invoke() }
        }
        BossInfoCard(title = "诊断信息") {
            with(AboutHelpScreenDiagnosticsContent(onGoSystemSettings, diagSettings)) { invoke() }
        }
    }
}

/** Backend, login, entitlement and danmaku checks in that order; a failed one names the page that fixes it. */
private suspend fun runSelfCheck(
    context: Context,
    settings: BossBackendSettings,
    client: BossBackendClient,
): List<SelfCheckItem> {
    val items = mutableListOf<SelfCheckItem>()
    // health's Result folds into one row. On failure the row shows the exception message, or 连接失败
    // when there is none, and links to system settings.
    items += client.health(settings.baseUrl).fold(
        onSuccess = { SelfCheckItem("后端连接", true, "已连接 ${it.version}", SelfCheckAction.NONE) },
        onFailure = { SelfCheckItem("后端连接", false, it.message ?: "连接失败", SelfCheckAction.BACKEND) },
    )
    // A blank token skips the entitlement query, so no 权益 row appears. Only a non-blank token gets
    // a passing login row and a query.
    if (settings.token.isBlank()) {
        items += SelfCheckItem("登录", false, "未登录", SelfCheckAction.LOGIN)
    } else {
        items += SelfCheckItem("登录", true, "已登录", SelfCheckAction.NONE)
        // A reachable but inactive service points to support, while a failed query points back to
        // login.
        items += client.queryEntitlement(settings.baseUrl, settings.token).fold(
            onSuccess = {
                if (it.serviceActive) SelfCheckItem("权益", true, "已激活", SelfCheckAction.NONE)
                else SelfCheckItem("权益", false, "未激活，请联系客服开通", SelfCheckAction.SUPPORT)
            },
            onFailure = { SelfCheckItem("权益", false, it.message ?: "查询失败", SelfCheckAction.LOGIN) },
        )
    }
    // A failure to read the connector store and a missing standalone_danmaku entry both leave
    // connector null, which is reported below as not enabled. first() takes only the store's
    // current list and stops listening.
    val connector = runCatching {
        LiveCommentConnectorSettingsStore(context.applicationContext).settingsFlow.first()
            .firstOrNull { it.configId == "standalone_danmaku" }
    }.getOrNull()
    items += if (connector?.enabled == true) {
        // A blank room id still counts as enabled, and 未填 is shown in its place.
        SelfCheckItem("弹幕接入", true, "已启用（直播间 ${connector.liveRoomId.ifBlank { "未填" }}）", SelfCheckAction.NONE)
    } else {
        SelfCheckItem("弹幕接入", false, "未启用", SelfCheckAction.DANMAKU)
    }
    return items
}

/**
 * Keeps the first and last four characters: "a1b2c3d4e5f6" becomes "a1b2****e5f6". Values of eight
 * characters or fewer keep only their first two; a blank value reads "未获取".
 */
internal fun maskValue(value: String): String {
    // Trimming comes first, so surrounding spaces don't count toward the length, and a value of
    // only spaces reads 未获取.
    val v = value.trim()
    return when {
        v.isBlank() -> "未获取"
        // take(2) keeps whatever a shorter value has: "x" becomes "x****" and "abcdefgh" becomes
        // "ab****".
        v.length <= 8 -> "${v.take(2)}****"
        else -> "${v.take(4)}****${v.takeLast(4)}"
    }
}

/** A titled FAQ group; tapping the title opens or closes its items. */
@Composable
internal fun FaqGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Each group keeps its own flag and starts collapsed. The flag lives in remember, so it resets
    // when the group leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(BossSpacing.sm)) {
        // The whole title row is the tap target, not only the 展开/收起 label.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(if (expanded) "收起" else "展开", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        // A collapsed group doesn't compose its items at all.
        if (expanded) content()
    }
}

/**
 * One FAQ entry: the question with a Q： prefix in medium weight, then its answer in the muted
 * variant color, two dp apart.
 */
@Composable
internal fun FaqItem(question: String, answer: String) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Q：$question", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        Text(answer, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 「账户与权益」FAQ（3 条）。 */
internal object AccountFaqContent {
    /**
     * Content is an extension on ColumnScope, so it can only be called from a block whose receiver
     * is a column scope, as in with(AccountFaqContent) { Content() }.
     */
    @Composable
    fun ColumnScope.Content() {
        FaqItem("怎么登录 / 注册？", "我的 → 点顶部账号卡片 → 登录或注册。注册需要填写运营下发的卡密，卡密决定账号权益。")
        FaqItem("权益显示未激活？", "我的 → 账户与权益 → 刷新权益。仍未激活请联系客服确认卡密或套餐状态。")
        FaqItem("换了手机怎么办？", "在新手机上登录同一账号即可绑定本机；一个账号同时只绑定一台导播手机，如需更换请联系客服。")
    }
}
