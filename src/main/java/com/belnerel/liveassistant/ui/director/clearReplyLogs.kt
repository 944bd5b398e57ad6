/*
 * Deletes the reply logs stored for the config id from the basic settings, and no other store is
 * touched.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.LiveCommentReplyLogStore
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings

internal suspend fun clearReplyLogs(
    logStore: LiveCommentReplyLogStore,
    basicSettings: DirectorBasicSettings
) {
    logStore.clearLogs(basicSettings.configId)
}
