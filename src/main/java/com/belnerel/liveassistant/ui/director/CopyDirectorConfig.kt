package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.DirectorConfigRecord

/**
 * Copies by configId alone; the record's other fields are not read.
 */
suspend fun copyRecord(service: ConfigLifecycleService, record: DirectorConfigRecord) {
    service.copy(record.configId, "")
}
