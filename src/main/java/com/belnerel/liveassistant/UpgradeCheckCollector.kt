/*
 * On each emission, fetches update info from the URL returned by otaBaseUrl, stores it in the
 * startup state, then raises the upgrade-required dialog flag in shared Compose state.
 */
package com.belnerel.liveassistant

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.remote.AppUpdateInfo
import com.belnerel.liveassistant.data.remote.BossBackendClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class UpgradeCheckCollector(
    private val scope: CoroutineScope,
    private val context: Context,
    private val startupUpdateInfo: MutableState<AppUpdateInfo?>,
    private val showUpgradeRequiredDialog: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A failed fetch and a thrown error both leave the update info empty.
        val remote = runCatching {
            BossBackendClient().fetchAppUpdate(
                otaBaseUrl(context)
            ).getOrNull()
        }.getOrNull()
        startupUpdateInfo.value = remote
        // The flag is set even when remote is null, so the dialog still shows, just without update
        // details.
        showUpgradeRequiredDialog.value = true
    }
}
