/*
 * Renders the BYOK card from Compose states owned by the caller, and launches the bind or unbind
 * calls in the given coroutine scope. On each recomposition, Content reads mode, byokSuspended,
 * byokReady and apiKeyBound to choose the description, which input field shows and which buttons
 * appear. The only state Content writes itself is apiKeyText. Both buttons hand the same state
 * holders to bindByokKey or unbindByokKey, so the card redraws from whatever those calls write.
 * refreshEntitlement fills the same states from the backend's entitlement query, and it needs a
 * non-blank base URL and token first.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/// BYOK（自带算力）卡片内容：说明文字、百炼 API Key 输入框、绑定与解绑按钮。
internal class ByokSettingsContent(
    private val coroutineScope: CoroutineScope,
    private val backendClient: BossBackendClient,
    private val backendSettings: State<BossBackendSettings>,
    private val mode: MutableState<String>,
    private val byokSuspended: MutableState<Boolean>,
    private val byokReady: MutableState<Boolean>,
    private val apiKeyBound: MutableState<Boolean>,
    private val apiKeyText: MutableState<String>,
    private val isBinding: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val serviceActive: MutableState<Boolean>,
    private val planStatus: MutableState<String>,
    private val liveRealtimeChars: MutableState<Long>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("自带算力（BYOK）", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // The branches are checked in order, so a suspended BYOK state wins over byokReady;
            // for example, mode "byok" with both flags false falls through to the apiKeyBound
            // check and then to the default text.
            Text(
                if (mode.value == "byok" && byokSuspended.value) "你的 BYOK 年卡已兑换成功。绑定你的百炼 API Key 后，直播权益即刻开通。"
                else if (mode.value == "byok" && byokReady.value) "已绑定你的百炼 API Key，直播算力全部走你的账户，不消耗平台字符余额。可更换或解绑。"
                else if (apiKeyBound.value) "你的百炼 API Key 已保存并验证通过。兑换 BYOK 年卡密后，算力将切换为走你的账户；当前仍按平台托管额度计费。"
                else "把你的阿里云百炼 API Key（sk- 开头）填到这里。绑定前会先验证 Key 是否有效；托管月卡客户绑定后仍需兑换 BYOK 年卡密才会切换。",
                style = MaterialTheme.typography.bodySmall
            )
            // 非 BYOK 模式或 BYOK 待绑定：输入框 + 绑定
            if (!(mode.value == "byok" && !byokSuspended.value)) {
                // Shown when mode is not "byok", or when it is "byok" and suspended; a ready,
                // unsuspended BYOK account gets the replacement field below instead.
                OutlinedTextField(
                    value = apiKeyText.value,
                    onValueChange = { apiKeyText.value = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("阿里云百炼 API Key") },
                    placeholder = { Text("sk-…") },
                    singleLine = true
                )
            }
            // BYOK 已就绪：输入框用于更换 Key
            if (mode.value == "byok" && byokReady.value) {
                OutlinedTextField(
                    value = apiKeyText.value,
                    onValueChange = { apiKeyText.value = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("更换百炼 API Key") },
                    placeholder = { Text("sk-…") },
                    singleLine = true
                )
            }
            // The bind button follows the first field's condition, and in a ready BYOK state it
            // appears only once a replacement key is typed; with mode "byok", ready, not suspended
            // and an empty field, only unbind shows.
            if (!(mode.value == "byok" && !byokSuspended.value) || mode.value == "byok" && byokReady.value && apiKeyText.value.isNotBlank()) {
                // Enabled only for a key that is non-blank after trimming while isBinding is
                // false, so a key of spaces alone cannot be sent.
                Button(
                    onClick = {
                        coroutineScope.launch { bindByokKey(backendClient, isBinding, message, backendSettings, apiKeyText, mode, byokReady, byokSuspended, apiKeyBound, serviceActive, planStatus, liveRealtimeChars) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = apiKeyText.value.trim().isNotBlank() && !isBinding.value
                ) {
                    if (isBinding.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("验证并绑定中…")
                    } else {
                        // A suspended account's label promises activation of the entitlement,
                        // matching the first description branch.
                        Text(if (byokSuspended.value) "绑定并开通权益" else "绑定并验证")
                    }
                }
            }
            // BYOK 已就绪时显示"解绑"
            if (mode.value == "byok" && byokReady.value) {
                OutlinedButton(
                    onClick = {
                        coroutineScope.launch { unbindByokKey(backendClient, isBinding, message, backendSettings, mode, byokReady, byokSuspended, apiKeyBound, serviceActive, planStatus, liveRealtimeChars) }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // isBinding is shared with the bind button, so either operation in flight
                    // shows this spinner.
                    if (isBinding.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("解绑中…")
                    } else {
                        Text("解绑 Key")
                    }
                }
            }
        }
    }
}

/**
 * Reloads the BYOK card's states from the entitlement. Not logged in or a failed query only sets
 * message; the shown mode and balance stay as they were.
 */
internal suspend fun refreshEntitlement(
    client: BossBackendClient,
    backendSettings: State<BossBackendSettings>,
    message: MutableState<String>,
    mode: MutableState<String>,
    byokReady: MutableState<Boolean>,
    byokSuspended: MutableState<Boolean>,
    apiKeyBound: MutableState<Boolean>,
    serviceActive: MutableState<Boolean>,
    planStatus: MutableState<String>,
    liveRealtimeChars: MutableState<Long>,
) {
    // The settings are read once, so the check and the query use the same URL and token.
    val settings = backendSettings.value
    if (settings.baseUrl.isBlank() || settings.token.isBlank()) {
        message.value = "请先在“我的 → 账户与权益”登录并连接后端。"
        return
    }
    // On success every shown state, including the balance, is overwritten from the result, and
    // message is left as it was.
    client.queryEntitlement(settings.baseUrl, settings.token).onSuccess {
        mode.value = it.mode
        byokReady.value = it.byokReady
        byokSuspended.value = it.byokSuspended
        apiKeyBound.value = it.apiKeyBound
        serviceActive.value = it.serviceActive
        planStatus.value = it.planStatus
        liveRealtimeChars.value = it.liveRealtimeCharsBalance
    }.onFailure {
        // Falls back to a fixed text when the exception has no message.
        message.value = it.message ?: "查询算力模式失败。"
    }
}
