/*
 * Saves the given connector settings to the store exactly as passed, with no merging or checks.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings

suspend fun saveConnectorSettings(
    store: LiveCommentConnectorSettingsStore,
    settings: LiveCommentConnectorSettings,
) {
    store.saveSettings(settings)
}
