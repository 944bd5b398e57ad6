/*
 * Clears stored comment events for the configuration whose id the basic settings carry, passing
 * the work straight to the event store.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentEventStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

internal suspend fun clearCommentEvents(eventStore: LiveCommentEventStore, basicSettings: DirectorBasicSettings) {
    eventStore.clearEvents(basicSettings.configId)
}
