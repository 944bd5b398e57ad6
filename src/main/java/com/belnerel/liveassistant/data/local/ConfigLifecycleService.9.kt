package com.belnerel.liveassistant.data.local

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.first

class ConfigLifecycleService(
    private val context: Context,
    private val exporterResolver: ConfigExporterResolver
) {
    private val catalog = DirectorConfigCatalogStore(context)
    private val journal = ConfigOperationJournalStore(context)

    // Runs a journaled sub-step only if it has not completed yet, then records it as done.
    private suspend fun copyStep(
        journal: ConfigOperationJournal,
        step: String,
        action: suspend () -> Unit
    ) {
        // Skipping completed steps lets a resumed operation rerun without repeating finished work.
        if (step in journal.completedSubSteps) return
        action()
        // The parameter named journal shadows the store field, so the qualifier is needed to reach
        // the store's mark.
        this@ConfigLifecycleService.journal.mark(journal.operationId, step)
    }

    suspend fun switch(configId: String) {
        catalog.switchCurrent(configId)
    }

    // Copies a migrated or legacy-backed configuration into a new native record with fresh ids.
    suspend fun upgradeFromHistory(configId: String): String? {
        val catalog = catalog.catalogFlow.first()
        val record = catalog.records.firstOrNull {
            it.configId == configId &&
                it.lifecycle == DirectorConfigLifecycle.ACTIVE &&
                (it.migrationStatus == "MIGRATED" || it.legacyReference.isNotBlank())
        } ?: return null
        val now = System.currentTimeMillis()
        val newId = UUID.randomUUID().toString()
        // The source record is left in place; the copy points back through legacyReference as
        // "upgraded:" plus the old id.
        val upgraded = record.copy(
            configId = newId,
            config = record.config.copy(id = newId, createdAt = now, updatedAt = now),
            products = SetupDraftPolicy.regenerateProductIds(record.products),
            lifecycle = DirectorConfigLifecycle.ACTIVE,
            createdAt = now,
            updatedAt = now,
            archiveLocalFilename = "",
            archiveUri = "",
            migrationStatus = "NATIVE",
            legacyReference = "upgraded:" + record.configId
        )
        // The local catalog snapshot shadows the store, so this.catalog is required here.
        this.catalog.upsert(upgraded)
        return newId
    }
}
