/*
 * Upgrades the record's config from its history, passing only the configId and suspending until
 * the service returns.
 */
package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.DirectorConfigRecord

suspend fun upgradeRecord(service: ConfigLifecycleService, record: DirectorConfigRecord) {
    service.upgradeFromHistory(record.configId)
}
