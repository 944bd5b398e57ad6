/*
 * Deletes the config by the record's configId and reads no other field of the record.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.DirectorConfigRecord

suspend fun deleteRecord(service: ConfigLifecycleService, record: DirectorConfigRecord) {
    service.delete(record.configId)
}
