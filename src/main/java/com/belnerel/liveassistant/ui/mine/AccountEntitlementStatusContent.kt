/*
 * Displays and refreshes the account's entitlement status. The caller owns three mutable states
 * (status text, detail text and a loading flag). This class only reads them while composing. When
 * the button is tapped, it passes them to refreshEntitlement together with the scope, settings and
 * backend client. Recomposition then reflects any values written to those states.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.ui.design.BossPrimaryButton
import com.belnerel.liveassistant.ui.design.BossSpacing
import com.belnerel.liveassistant.ui.design.BossStatusBadge
import com.belnerel.liveassistant.ui.design.BossStatusTone
import kotlinx.coroutines.CoroutineScope

internal class AccountEntitlementStatusContent(
    private val settings: State<BossBackendSettings>,
    private val scope: CoroutineScope,
    private val backendClient: BossBackendClient,
    private val entitlementStatus: MutableState<String>,
    private val entitlementDetail: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(BossSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            BossStatusBadge(
                text = entitlementStatus.value,
                tone = if (entitlementStatus.value.contains("ACTIVE")) BossStatusTone.Success else BossStatusTone.Warning,
            )
        }
        Text(text = entitlementDetail.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        BossPrimaryButton(
            text = if (loading.value) "刷新中..." else "刷新权益",
            onClick = { refreshEntitlement(scope, settings, entitlementStatus, entitlementDetail, backendClient, loading) },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
