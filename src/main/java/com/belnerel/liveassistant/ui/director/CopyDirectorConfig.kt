package com.belnerel.liveassistant.ui.director

import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.local.SetupVoice
import com.belnerel.liveassistant.data.remote.FormalDirectorSyncRepository
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Copies by configId alone; the record's other fields are not read. Logged in, the copy is registered with the
 * backend (which lists only the configs registered with it) from a draft of the copied record and its voice.
 * Returns the copy's id (blank when its registration fails).
 */
suspend fun copyRecord(service: ConfigLifecycleService, record: DirectorConfigRecord): String {
    val copied = service.copy(record.configId, "")
    if (BossBackendSettingsStore(service.app).settingsFlow.first().token.isBlank()) return copied.configId
    val voiceId = service.basic.settingsFlow.first().find { it.configId == copied.configId }?.voiceId.orEmpty()
    val draft = SetupDraft(UUID.randomUUID().toString(), copied.configId, profile = copied.profile, products = copied.products,
        room = copied.room, voice = SetupVoice(voiceId))
    // A failed registration is kept in the sync record (SYNC_FAILED) and leaves the copy unlisted.
    return runCatching { FormalDirectorSyncRepository(service.app).sync(draft, copied).localConfigId }.getOrDefault("")
}
