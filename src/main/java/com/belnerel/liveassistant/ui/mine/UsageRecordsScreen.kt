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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossUsageSummary
import com.belnerel.liveassistant.ui.design.BossInfoCard
import com.belnerel.liveassistant.ui.design.BossSecondaryButton
import com.belnerel.liveassistant.ui.design.BossSectionHeader
import com.belnerel.liveassistant.ui.design.BossSpacing

/** 使用记录：近 7 天的算力字数消耗（合计与按天）。 */
@Composable
fun UsageRecordsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { BossBackendSettingsStore(context.applicationContext) }
    val backendClient = remember { BossBackendClient() }
    val settings by store.settingsFlow.collectAsState(initial = BossBackendSettings())
    val usage = remember { mutableStateOf<BossUsageSummary?>(null) }
    val message = remember { mutableStateOf("") }

    LaunchedEffect(settings.baseUrl, settings.token) {
        if (settings.baseUrl.isBlank() || settings.token.isBlank()) {
            usage.value = null
            message.value = "登录后可查看使用记录。"
            return@LaunchedEffect
        }
        backendClient.accountUsageSummary(settings.baseUrl, settings.token)
            .onSuccess { usage.value = it; message.value = "" }
            .onFailure { message.value = it.message ?: "读取使用记录失败" }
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
            BossSectionHeader("使用记录", Modifier.weight(1f), "近 7 天算力字数消耗")
        }
        BossInfoCard(title = "算力消耗") {
            UsageRecordsColumnContent(usage)
            if (message.value.isNotBlank()) {
                Text(message.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
