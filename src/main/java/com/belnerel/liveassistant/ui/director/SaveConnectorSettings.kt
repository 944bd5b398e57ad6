/*
 * Persists connector settings through the store; the auto polling loop uses it to record each
 * poll's status message.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings

suspend fun saveConnectorSettings(
    connectorStore: LiveCommentConnectorSettingsStore,
    nextSettings: LiveCommentConnectorSettings
) {
    connectorStore.saveSettings(nextSettings)
}
