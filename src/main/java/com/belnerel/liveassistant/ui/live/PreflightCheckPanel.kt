/*
 * Renders a card whose button runs a one-shot pre-broadcast self-check and then shows the outcome.
 * Pressing it launches a coroutine that validates the stored base URL, calls the backend health
 * check, reads the login token and device binding, and queries entitlement. It then adds rows for
 * dynamic TTS, director config, the fixed audio pack, voice and playback queue. All rows are
 * reduced to one LivePreflightStatus and published together to remembered state, and onCompleted
 * receives that status with its advice text.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi

import java.net.URI

import kotlinx.coroutines.launch

/**
 * hasCurrentConfig both gates the audio pack row and forces NEEDS_ACTION when false;
 * audioPackOverview.isReady decides between the fixed-audio outcomes in the final status.
 */
@Composable
fun PreflightCheckPanel(
    backendSettings: BossBackendSettings,
    backendClient: BossBackendApi,
    hasCurrentConfig: Boolean,
    audioPackOverview: ScriptAudioPackOverview,
    onCompleted: (LivePreflightReport) -> Unit
) {
    // The scope is tied to this composition, so a running check is cancelled if the panel leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // Drives both the button's enabled flag and its label, so taps are ignored while a run is in
    // flight.
    val isChecking = remember { mutableStateOf(false) }
    // Stays null until the first run finishes, which keeps the result header and advice hidden.
    val overall = remember { mutableStateOf<LivePreflightStatus?>(null) }
    // Replaced wholesale at the end of each run rather than appended to.
    val results = remember { mutableStateOf<List<PreflightResult>>(emptyList()) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("开播前自检", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                text = "检查后端、Base URL、登录、设备绑定和权益；不会创建测试音频。",
                style = MaterialTheme.typography.bodySmall
            )
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = !isChecking.value,
                onClick = {
                    scope.launch {
                        isChecking.value = true
                        // Rows collect here in display order and are published only once at the
                        // end, so the screen never shows a half-finished run.
                        val nextResults = mutableListOf<PreflightResult>()
                        // backendOk becomes true only when health succeeds with ok=true; it also
                        // gates the entitlement query and dynamic TTS.
                        var backendOk = false
                        var backendProblem = false
                        var entitlementProblem = false
                        var entitlementActive = false
                        // Collects missing login, unbound device, a failed entitlement query and
                        // missing config, all of which end in NEEDS_ACTION.
                        var needsAction = false
                        // The same trimmed value is used for the format checks, health and
                        // entitlement calls.
                        val baseUrl = backendSettings.baseUrl.trim()
                        val deviceBaseUrlWarning = physicalDeviceBaseUrlWarning(baseUrl)
                        val baseUrlProblem = when {
                            baseUrl.isBlank() -> {
                                nextResults += PreflightResult("Base URL", "未配置后端 Base URL。", false)
                                true
                            }

                            !isHttpBaseUrl(baseUrl) -> {
                                nextResults += PreflightResult("Base URL", "地址格式无效，请填写完整 http:// 或 https:// 地址。", false)
                                true
                            }

                            deviceBaseUrlWarning != null -> {
                                nextResults += PreflightResult("Base URL", deviceBaseUrlWarning, false)
                                true
                            }

                            else -> {
                                nextResults += PreflightResult("Base URL", baseUrl, true)
                                false
                            }
                        }
                        // Any URL problem skips the network call entirely; backendOk stays false,
                        // which also blocks entitlement and dynamic TTS.
                        if (baseUrlProblem) {
                            nextResults += PreflightResult("后端连接", "Base URL 需修正后才能检查。", false)
                        } else {
                            // A response with ok=false is still a success result but counts as a
                            // backend problem; a missing uptime is shown as 0.
                            backendClient.health(baseUrl).fold(
                                onSuccess = { health ->
                                    backendOk = health.ok
                                    nextResults += PreflightResult(
                                        "后端连接",
                                        "ok=${health.ok}，${health.appName} ${health.version}，uptime=${health.uptimeSeconds ?: 0}s",
                                        health.ok
                                    )
                                    if (!health.ok) backendProblem = true
                                },
                                onFailure = { error ->
                                    backendProblem = true
                                    nextResults += PreflightResult("后端连接", "health 检查失败：${error.message ?: "后端不可访问"}", false)
                                }
                            )
                        }

                        // Login is judged only by a non-blank stored token; the token itself is
                        // not validated here.
                        val loggedIn = backendSettings.token.isNotBlank()
                        nextResults += PreflightResult("登录状态", if (loggedIn) "已登录" else "未登录，请先到后端联调测试页登录。", loggedIn)
                        if (!loggedIn) needsAction = true
                        // Binding needs both the stored flag and a non-blank androidId.
                        val deviceBound = backendSettings.deviceBound && backendSettings.androidId.isNotBlank()
                        nextResults += PreflightResult("当前设备", if (deviceBound) "设备已绑定" else "设备未绑定，请先到后端联调测试页绑定设备。", deviceBound)
                        if (!deviceBound) needsAction = true

                        // The entitlement query runs only after health returned ok and a token
                        // exists. Otherwise there is no usable backend or credential to send, so
                        // the row fails; a missing token counts as needing action.
                        if (!backendOk || !loggedIn) {
                            nextResults += PreflightResult("账号权益", "等待后端连接和登录状态通过后再检查。", false)
                            if (!loggedIn) needsAction = true
                        } else {
                            // A failed query sets needsAction and so yields NEEDS_ACTION, while an
                            // inactive service only sets entitlementProblem; a blank planStatus is
                            // shown as "-".
                            backendClient.queryEntitlement(baseUrl, backendSettings.token).fold(
                                onSuccess = { entitlement ->
                                    entitlementActive = entitlement.serviceActive
                                    nextResults += PreflightResult(
                                        "账号权益",
                                        if (entitlement.serviceActive) {
                                            "权益可用，plan=${entitlement.planStatus.ifBlank { "-" }}"
                                        } else {
                                            "权益未激活或已失效。"
                                        },
                                        entitlement.serviceActive
                                    )
                                    if (!entitlement.serviceActive) entitlementProblem = true
                                },
                                onFailure = { error ->
                                    needsAction = true
                                    nextResults += PreflightResult("账号权益", "权益查询失败：${error.message ?: "请重新登录"}", false)
                                }
                            )
                        }

                        // Requires both health ok and active entitlement; the check creates no
                        // audio job.
                        val dynamicTtsReady = backendOk && entitlementActive
                        nextResults += PreflightResult(
                            "动态互动 TTS",
                            if (dynamicTtsReady) "后端和权益已通过；自检不会额外创建音频任务。" else "等待后端和权益通过后再生成话术音频。",
                            dynamicTtsReady
                        )
                        nextResults += PreflightResult(
                            "导播配置",
                            if (hasCurrentConfig) "当前导播配置已就绪。" else "未检测到当前导播配置。",
                            hasCurrentConfig
                        )
                        if (!hasCurrentConfig) needsAction = true
                        // The audio pack row is added only when a director config exists.
                        if (hasCurrentConfig) {
                            nextResults += PreflightResult(
                                "V2 固定音频包",
                                audioPackOverview.statusMessage(),
                                audioPackOverview.isReady
                            )
                        }
                        // The voice row simply mirrors dynamicTtsReady.
                        nextResults += PreflightResult(
                            "当前音色配置",
                            if (dynamicTtsReady) "固定话术音色已就绪，可用于动态 TTS。" else "等待动态 TTS 服务可用后再确认音色。",
                            dynamicTtsReady
                        )
                        // This row always passes.
                        nextResults += PreflightResult(
                            "播放队列",
                            "统一播放队列可用；固定音频和动态互动不会重叠播放。",
                            true
                        )

                        // Branches are checked in order, so partial audio outcomes win over the
                        // specific backend and entitlement ones. Example: valid URL, health ok,
                        // logged in, bound, config present, entitlement inactive and pack ready
                        // give needsAction false and dynamicTtsReady false, so the result is
                        // FIXED_AUDIO_ONLY.
                        val finalStatus = when {
                            baseUrlProblem -> LivePreflightStatus.BASE_URL_PROBLEM
                            needsAction || !deviceBound || !hasCurrentConfig -> LivePreflightStatus.NEEDS_ACTION
                            dynamicTtsReady && audioPackOverview.isReady -> LivePreflightStatus.READY
                            dynamicTtsReady -> LivePreflightStatus.DYNAMIC_AUDIO_ONLY
                            audioPackOverview.isReady -> LivePreflightStatus.FIXED_AUDIO_ONLY
                            backendProblem -> LivePreflightStatus.BACKEND_OFFLINE
                            entitlementProblem -> LivePreflightStatus.ENTITLEMENT_UNAVAILABLE
                            else -> LivePreflightStatus.NEEDS_ACTION
                        }

                        // The status and rows are set before onCompleted is called, and isChecking
                        // is cleared last so the button re-enables only after everything is
                        // published.
                        overall.value = finalStatus
                        results.value = nextResults
                        onCompleted(LivePreflightReport(finalStatus, preflightSuggestion(finalStatus)))
                        isChecking.value = false
                    }
                }
            ) {
                Text(if (isChecking.value) "自检中..." else "开始开播前自检")
            }

            // Only READY is drawn in the primary color; every other status also shows its advice
            // line.
            overall.value?.let { status ->
                Text(
                    text = "结果：${status.label}",
                    color = if (status == LivePreflightStatus.READY) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                if (status != LivePreflightStatus.READY) {
                    Text(
                        text = "处理建议：${preflightSuggestion(status)}",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Failed rows are drawn in the error color so they stand out from passed ones.
            results.value.forEach { result ->
                Text(
                    text = "${result.title}：${result.detail}",
                    color = if (result.passed) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * The host is read through URI and lowercased; unparseable input or a null host becomes an empty
 * host and returns null. Only the three listed hosts, which the message says suit a computer or
 * emulator, produce a warning.
 */
private fun physicalDeviceBaseUrlWarning(baseUrl: String): String? {
    val host = runCatching { URI(baseUrl).host.orEmpty().lowercase() }.getOrDefault("")
    return when (host) {
        "localhost", "10.0.2.2", "127.0.0.1" ->
            "当前地址 $host 仅适用于电脑或模拟器。实体手机请使用电脑局域网 IP，例如 http://192.168.3.3:3100/api。"

        else -> null
    }
}

/**
 * The when must cover every LivePreflightStatus value, so adding a status requires a branch here.
 * The same text is shown under the result and passed to onCompleted.
 */
private fun preflightSuggestion(status: LivePreflightStatus): String {
    return when (status) {
        LivePreflightStatus.READY -> "自检通过，可以开始导播。"
        LivePreflightStatus.FIXED_AUDIO_ONLY -> "固定音频可以播放，但动态互动 TTS 暂不可用。"
        LivePreflightStatus.DYNAMIC_AUDIO_ONLY -> "动态 TTS 可用，但固定音频包尚未生成。"
        LivePreflightStatus.BACKEND_OFFLINE -> "检查电脑后端是否启动、端口 3100 和局域网连接。"
        LivePreflightStatus.BASE_URL_PROBLEM -> "到后端联调测试页填写电脑局域网 Base URL。"
        LivePreflightStatus.ENTITLEMENT_UNAVAILABLE -> "到后端联调测试页检查登录、设备绑定和权益激活状态。"
        LivePreflightStatus.NEEDS_ACTION -> "按上方未通过项处理后，再重新执行自检。"
    }
}

private fun isHttpBaseUrl(baseUrl: String): Boolean {
    return runCatching {
        val uri = URI(baseUrl)
        (uri.scheme == "http" || uri.scheme == "https") && uri.host != null
    }.getOrDefault(false)
}
