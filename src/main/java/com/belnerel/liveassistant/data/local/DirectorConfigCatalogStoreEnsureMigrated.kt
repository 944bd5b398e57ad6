/*
 * Merges a legacy current config and its generation history into the stored catalog as MIGRATED
 * records, skipping any whose original id is already present. The merged catalog is written, and
 * MIGRATED_V1 set, only while that flag is not yet true.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.belnerel.liveassistant.domain.model.DirectorConfig

internal suspend fun DirectorConfigCatalogStore.ensureMigratedFromLegacyPreferences(
    config: DirectorConfig?,
    history: List<GeneratedConfigHistoryItem>,
    preferences: MutablePreferences
) {
    val migrated = preferences[DirectorConfigCatalogStore.Keys.MIGRATED_V1] == true
    val now = System.currentTimeMillis()
    val records = catalogForWrite(preferences).records.toMutableList()

    // Legacy entries already present in the catalog are recognised by their original id.
    if (config != null && records.none { it.legacyOriginalConfigId == config.id }) {
        // The new record's id comes from asUuidOrRandom, while the legacy id is kept in
        // legacyOriginalConfigId, which every duplicate check here matches on.
        records += config.toRecord(asUuidOrRandom(config.id), now).copy(
            legacyOriginalConfigId = config.id,
            origin = "MIGRATED"
        )
    }

    history.forEach { item ->
        if (records.none { it.legacyOriginalConfigId == item.id }) {
            val configId = asUuidOrRandom(item.id)
            // History items carry only names, live type and time, so the rule lists and text
            // fields start empty and generatedAt fills both timestamps.
            records += DirectorConfig(
                id = configId,
                configName = item.configName,
                roomName = item.roomName,
                liveTypeText = item.liveTypeText,
                streamProfile = "",
                viewerRules = emptyList(),
                lifeEventRules = emptyList(),
                topicTransitionRules = emptyList(),
                safetyDraftRules = emptyList(),
                richEventRules = emptyList(),
                pacingDraftRules = emptyList(),
                fortuneModeDraftRules = emptyList(),
                directorVoiceDraftRules = emptyList(),
                generatedSummary = "",
                generatedAt = item.generatedAt,
                updatedAt = item.generatedAt
            ).toRecord(configId, now).copy(
                legacyOriginalConfigId = item.id,
                origin = "MIGRATED",
                sourceHistoryId = "history:" + item.id
            )
        }
    }

    val nextRecords = records.toList()
    val currentInPrefs = catalogForWrite(preferences).currentConfigId
    // A current id already stored in preferences is kept. Otherwise the first ACTIVE record
    // becomes current, or none if no record is ACTIVE.
    val currentConfigId = currentInPrefs ?: nextRecords.firstOrNull { it.lifecycle == DirectorConfigLifecycle.ACTIVE }?.configId
    DirectorConfigCatalog(
        records = nextRecords,
        currentConfigId = currentConfigId
    ).also { if (!migrated) writeCatalog(preferences, it) }

    if (!migrated) preferences.set(DirectorConfigCatalogStore.Keys.MIGRATED_V1, true)
}
