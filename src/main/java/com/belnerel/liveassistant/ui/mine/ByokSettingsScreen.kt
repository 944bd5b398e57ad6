/*
 * A Compose screen where the user binds or clears their own model API key on the backend and sees
 * which compute mode the backend currently reports. Backend address and token come from the
 * settings store's flow. A local refresh function copies the entitlement fields from the backend
 * response into screen state. It runs when the screen opens, whenever address or token change, and
 * after each successful bind or unbind. Both actions share one busy flag that disables the inputs,
 * and one message line that shows their outcome.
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.belnerel.liveassistant.data.remote.BossBackendClient
import kotlinx.coroutines.launch

@Composable
fun ByokSettingsScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one store instance survives recomposition; the application context keeps it
    // from holding on to the activity.
    val store = remember { BossBackendSettingsStore(context.applicationContext) }
    val client = remember { BossBackendClient() }
    // Until the flow emits, the default settings object is used, so the first refresh can run
    // against default values before stored ones arrive.
    val settings by store.settingsFlow.collectAsState(initial = BossBackendSettings())

    // Holds only the unsaved key being typed; it is cleared after a successful save and never
    // prefilled from the backend.
    var apiKey by remember { mutableStateOf("") }
    // One flag for both bind and unbind: while true, the field and both buttons are disabled, so
    // only one request runs at a time.
    var busy by remember { mutableStateOf(false) }
    // Shared outcome line: each action empties it first, and a later refresh failure overwrites
    // any success text.
    var message by remember { mutableStateOf("") }
    // 算力模式（由后端权益决定）
    var currentMode by remember { mutableStateOf("managed") }
    // The backend reports this and the suspended flag separately; the mode card reads them in a
    // fixed order.
    var byokReady by remember { mutableStateOf(false) }
    var byokSuspended by remember { mutableStateOf(false) }
    // Drives the save button label and whether the clear button is shown.
    var apiKeyBoundState by remember { mutableStateOf(false) }
    // 直播权益是否已激活、权益状态与平台实时语音剩余字数
    var serviceActive by remember { mutableStateOf(false) }
    var planStatusState by remember { mutableStateOf("") }
    var liveRealtimeCharsBalance by remember { mutableStateOf(0L) }
    // These captured values are what the bind and unbind calls send; refresh instead reads the
    // settings at call time.
    val baseUrl = settings.baseUrl
    val token = settings.token

    // Returns true only when the query succeeds. When either value is blank it makes no request
    // and shows a login prompt. All callers ignore the result.
    suspend fun refreshEntitlement(): Boolean =
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) {
            message = "请先在“我的 → 账户与权益”登录并连接后端。"
            false
        } else {
            // On success, every entitlement field is copied over. On failure, the earlier values
            // stay and only the message changes.
            client.queryEntitlement(settings.baseUrl, settings.token).fold(
                onSuccess = {
                    currentMode = it.mode
                    byokReady = it.byokReady
                    byokSuspended = it.byokSuspended
                    apiKeyBoundState = it.apiKeyBound
                    // 直播权益与实时语音剩余额度同样来自 entitlement 响应
                    serviceActive = it.serviceActive
                    planStatusState = it.planStatus
                    liveRealtimeCharsBalance = it.liveRealtimeCharsBalance
                    true
                },
                onFailure = {
                    message = it.message ?: "查询算力模式失败。"
                    false
                },
            )
        }

    // 进入屏幕 / 后端地址或登录态变化时拉取当前算力模式，保持展示与后端一致
    LaunchedEffect(baseUrl, token) {
        // Keyed on address and token, so a new login or backend address cancels this run and
        // queries again.
        refreshEntitlement()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "算力设置",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            OutlinedButton(onClick = onBack) { Text("返回") }
        }
        Text(
            text = "选择直播算力由谁提供：平台托管（按额度扣费）或绑定你自己的阿里云百炼 API Key（算力走你的账户，不消耗平台字符余额）。",
            style = MaterialTheme.typography.bodySmall,
        )

        // 当前算力模式只读展示卡片
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(text = "当前算力模式", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Branch order matters. For example, mode "byok" with ready false and suspended
                // true skips the first line and shows the suspended text. A non-byok mode with a
                // bound key shows the saved-key hint, not the plain metered line.
                Text(
                    text = when {
                        currentMode == "byok" && byokReady -> "自带算力（BYOK）— 算力走你的账户，不消耗平台字符余额"
                        currentMode == "byok" && byokSuspended -> "自带算力（BYOK）— 已挂起：绑定算力 Key 恢复 BYOK，或直接兑换平台托管卡密切回托管算力"
                        currentMode == "byok" -> "自带算力（BYOK）— 已开启，但 Key 未生效"
                        apiKeyBoundState -> "平台托管 — 你的算力 Key 已保存验证，兑换 BYOK 年卡密后自动切换"
                        else -> "平台托管 — 按额度扣费"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The plan status string is shown only when the service is active.
                Text(
                    text = if (serviceActive) "直播权益：已激活（$planStatusState）" else "直播权益：未激活",
                    style = MaterialTheme.typography.bodySmall,
                )
                // 仅平台托管态展示平台直播实时语音剩余额度；BYOK 不消耗平台余额
                if (currentMode != "byok") {
                    // Hidden in byok mode, since that mode does not draw on the platform balance.
                    Text(
                        text = "平台直播实时语音剩余：$liveRealtimeCharsBalance 字",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // 算力 Key：用户自己的阿里云百炼 API Key（sk-...）。提供后算力走用户账户、不消耗平台字符余额（BYOK）。
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(text = "算力 Key（自带算力 BYOK）", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(
                            text = "算力 Key = 你自己的阿里云百炼 API Key（以 sk- 开头）。填写并保存后，直播算力（实时语音 ASR、融合文本模型、建议生成、复盘等）全部走你自己的百炼账户，不消耗平台字符余额；已绑定卡密（licenseKeyId，选填）的高级功能（直播链路、建议生成等）也无需额外付费（平台绑定卡密通道仅作保留，卡密调用平台字符余额计费，非 BYOK 不支持融合器）。取消 Key 后回到平台托管权益。",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        OutlinedTextField(
                            value = apiKey,
                            onValueChange = { apiKey = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("输入算力 Key（sk-开头）") },
                            singleLine = true,
                            enabled = !busy,
                        )
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && apiKey.isNotBlank(),
                            onClick = {
                                scope.launch {
                                    busy = true
                                    message = ""
                                    // The network call suspends here. The busy flag set above
                                    // keeps a second tap from starting another request meanwhile.
                                    val saveResult = client.bindByokApiKey(baseUrl, token, apiKey.trim())
                                        .onSuccess {
                                            // The input is emptied only on success, so after a
                                            // failure the user can edit and retry.
                                            apiKey = ""
                                            // Only the masked form returned by the backend is
                                            // shown, never the typed key.
                                            message = "算力 Key 已保存（${it.maskedApiKey}），算力已切换为 BYOK（走你的百炼账户）。"
                                        }
                                        .onFailure { message = it.message ?: "保存算力 Key 失败。" }
                                    // Re-querying makes the mode card, bound flag and balance
                                    // match what the backend now holds, not what the client
                                    // assumes.
                                    if (saveResult.isSuccess) refreshEntitlement()
                                    // Reached after both outcomes, so the controls are enabled
                                    // again whether the save worked or not.
                                    busy = false
                                }
                            },
                        ) {
                            // The busy label wins. Otherwise the label depends on whether the
                            // backend last reported a bound key.
                            Text(if (busy) "处理中..." else if (apiKeyBoundState) "更新算力 Key" else "保存算力 Key")
                        }
                        // Appears only after a refresh reports a bound key, so it tracks backend
                        // state, not this session's actions.
                        if (apiKeyBoundState) {
                            OutlinedButton(
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                                onClick = {
                                    scope.launch {
                                        busy = true
                                        message = ""
                                        val clearResult = client.unbindByokApiKey(baseUrl, token)
                                            .onSuccess { message = "算力 Key 已清除，算力已恢复平台托管。" }
                                            .onFailure { message = it.message ?: "清除算力 Key 失败。" }
                                        // After a successful clear, the refresh should report the
                                        // key as unbound, which removes this button.
                                        if (clearResult.isSuccess) refreshEntitlement()
                                        busy = false
                                    }
                                },
                            ) {
                                Text("清除算力 Key（恢复平台托管）")
                            }
                        }
                    }
                }
            }
        }

        // Hidden when empty, so clearing the message at the start of each action also clears the
        // old outcome.
        if (message.isNotBlank()) {
            Text(text = message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }

        // Static explanatory text only; nothing here reads or changes state.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(text = "关于算力费用", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(text = "• 已绑定算力 Key（BYOK 自带百炼）：算力走你自己的百炼账户，不消耗任何平台字符余额；已绑定卡密（licenseKeyId，选填）的高级功能（直播链路、建议生成等）同样不额外扣费。取消算力 Key 后回到平台托管权益。", style = MaterialTheme.typography.bodySmall)
                Text(text = "• 未绑定算力 Key（平台托管算力）：实时直播的 ASR 转写、主播自己说话的「直播语音实时建议」以及直播问答/人设生成走平台算力，按「直播次数包 + 实时语音字符余额」计费。直播次数包用尽或实时语音余额归零后，直播辅助请点「兑换直播次数包」；想省更多，可绑定一把全渠道 Pro 卡密（≈50 元覆盖你的使用）改走 BYOK 算力。", style = MaterialTheme.typography.bodySmall)
                Text(text = "• 直播链路（客户提问语音 ASR + 融合 LLM 回复）实际走直播算力：自带算力 Key（BYOK）花你自己的百炼账户；以平台托管算力回复时按「直播次数包 + 实时语音字符余额」计费，次数包用尽或实时语音余额归零后，直播辅助请点「兑换直播次数包」；、绑定全渠道卡密走 BYOK 不走此扣费。具体额度与年限请以卡密规格为准（年=365 天）。", style = MaterialTheme.typography.bodySmall)
                Text(text = "• 「直播语音实时建议」两台手机各用各的麦：对方麦走报号成本控制（关键词命中才调 LLM，见频道内说明），你自己的麦说话条条都会推实时建议，实时语音余额充足时实时出；仅当实时语音余额归零时，你自己麦（主播语音）实时回复才停摆（客户提问仍可实时回复）；任一麦均可随时点「稍后补答」从同一缓冲区事后补答。实时语音余额留有少量即可正常使用，用尽后再点「稍后补答」事后补答。", style = MaterialTheme.typography.bodySmall)
                Text(text = "• 「常见问答 → 生成人设库(LLM)」与「文案助手」同样走平台算力：自带算力 Key（BYOK）花你自己的百炼账户，不消耗平台字符余额；否则按「直播次数包 + 实时语音字符余额」计费，次数包用尽或实时语音余额归零后点「兑换直播次数包」。", style = MaterialTheme.typography.bodySmall)
                Text(text = "• 你的算力 Key（sk-...）只存后端服务器：点「保存」经 HTTPS 发到你自己的后端落盘，后端重启不丢；列表只返掩码，未经你主动操作绝不泄露、绝不外发；不经直播后台转发到第三方。", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
