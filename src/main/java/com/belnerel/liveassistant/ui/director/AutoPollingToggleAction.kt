/*
 * Wraps the auto polling toggle as a function object so it can be passed where a () -> Unit
 * callback is expected.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings

import kotlinx.coroutines.CoroutineScope

class AutoPollingToggleAction(
    private val settingsProvider: () -> LiveCommentConnectorSettings,
    private val scope: CoroutineScope,
    private val autoPollingEnabled: MutableState<Boolean>,
    private val autoPollingLastText: MutableState<String>,
    private val autoPollingCount: MutableState<Int>,
    private val connectorStore: LiveCommentConnectorSettingsStore
) : () -> Unit {
    /**
     * Each call forwards the stored settings provider, scope, shared states and store unchanged to
     * autoPollingToggle; the provider is only passed on, not called here.
     */
    override fun invoke() {
        autoPollingToggle(
            settingsProvider = settingsProvider,
            scope = scope,
            autoPollingEnabled = autoPollingEnabled,
            autoPollingLastText = autoPollingLastText,
            autoPollingCount = autoPollingCount,
            connectorStore = connectorStore
        )
    }
}
