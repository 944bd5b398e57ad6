/*
 * Forwards non-empty messages from a flow into the shared feedback state. Null or blank values are
 * dropped, so the message already shown stays.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class FeedbackCollector(
    private val feedback: MutableState<String>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank()) {
            feedback.value = value
        }
    }
}
