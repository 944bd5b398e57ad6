/*
 * Drives the reminder poller from each backend settings emission: a blank URL or token stops it,
 * otherwise it starts with both values.
 */
package com.belnerel.liveassistant

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.DirectorReminderPoller
import com.belnerel.liveassistant.domain.live.RemoteControlSyncRetrier
import kotlinx.coroutines.flow.FlowCollector

class BackendSettingsCollector(
    private val context: Context
) : FlowCollector<BossBackendSettings> {
    override suspend fun emit(value: BossBackendSettings) {
        val appContext = context.applicationContext
        if (value.baseUrl.isBlank() || value.token.isBlank()) {
            DirectorReminderPoller.stop(appContext)
        } else {
            DirectorReminderPoller.start(appContext, value.baseUrl, value.token)
            // Pending syncs are resumed only on this branch, right after the poller starts.
            RemoteControlSyncRetrier.resumePending(appContext)
        }
    }
}
