/*
 * Activates the record's completed config, passing the service only its configId and reading no
 * other field.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.ConfigSelectionRepository
import com.belnerel.liveassistant.data.local.DirectorConfigRecord

suspend fun selectRecord(repo: ConfigSelectionRepository, record: DirectorConfigRecord) {
    repo.activateCompletedConfig(record.configId)
}
