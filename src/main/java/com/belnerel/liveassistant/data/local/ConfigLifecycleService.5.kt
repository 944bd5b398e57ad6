package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.SpeechPackSourceType
import com.belnerel.liveassistant.domain.model.normalizedForStorage
import java.util.UUID
import kotlinx.coroutines.flow.first

class ConfigLifecycleService(
    private val catalog: DirectorConfigCatalogStore,
    private val modules: DirectorTtsModuleStore,
    private val speechPacks: SpeechPackStore,
    private val journal: ConfigOperationJournalStore
) {

    // Regenerates the speech pack for one configuration, stores it as a pending pack,
    // activates it and journals each step; a failure after the journal entry is begun
    // is recorded as failed and rethrown.
    suspend fun regenerateSpeechPackForConfig(configId: String): SpeechPack {
        require(configId.isNotBlank())
        val record = catalog.catalogFlow.first().records.firstOrNull {
            it.configId == configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE
        } ?: error("当前配置不存在或已失效")
        // Falls back to the first eight characters of the id, e.g. "abcdef123456" gives
        // "direct_abcdef12".
        val planVersion = record.planVersion.ifBlank { "direct_${configId.take(8)}" }
        val placementName = record.config.configName
        val products = record.products.filter { it.name.isNotBlank() }
        require(products.isNotEmpty()) { "当前配置没有完整商品资料" }
        val existingModules = modules.modulesFlow(configId).first()
        // This runs before the journal entry begins, so a failure here is thrown without any
        // journal record.
        speechPacks.recyclePendingLocalTemporaryPacks(configId = configId, exceptDraftId = record.sourceDraftId)
        val operation = journal.begin(ConfigOperationType.REGENERATE_SPEECH_PACK, configId, configId)
        return runCatching {
            val pending = SpeechPack(
                id = UUID.randomUUID().toString(),
                configId = configId,
                placementName = placementName,
                packName = "本场话术_${configId.take(8)}",
                preview = buildPreviewFromRecord(record),
                createdAt = System.currentTimeMillis(),
                sourceDraftId = record.sourceDraftId,
                planVersion = planVersion,
                sourceType = SpeechPackSourceType.LOCAL_TEMPORARY,
                lifecycle = SpeechPackLifecycle.PENDING,
                updatedAt = System.currentTimeMillis()
            )
            speechPacks.savePack(pending)
            journal.mark(operation.operationId, "pendingPackSaved")
            // Re-read the pack from the store and check its persisted, normalized form rather than
            // the in-memory object.
            val saved = speechPacks.packsFlow.first().firstOrNull {
                it.id == pending.id && it.configId == pending.configId
            }?.normalizedForStorage() ?: error("Saved pack not found")
            require(saved.items.isNotEmpty()) { "Persisted pack has no speech items" }
            require(saved.items.all { it.configId == configId }) { "Pack item configId mismatch" }
            val boundModules = SpeechPackModuleBindingPolicy.bind(existingModules, saved)
            modules.saveModules(configId, boundModules)
            // Re-read the bindings and require one to point at the new pack before activating it,
            // so activation never happens with modules still bound elsewhere.
            val activeModules = modules.modulesFlow(configId).first()
            require(activeModules.any { it.boundSpeechPackId == saved.id }) { "Module bindings not persisted" }
            journal.mark(operation.operationId, "moduleBindingsSwitched")
            speechPacks.activatePendingLocalTemporaryPack(saved.id)
            journal.mark(operation.operationId, "packActivatedAndPreviousArchived")
            // The stored plan version is cleared only after activation, and only when one was set.
            if (record.planVersion.isNotBlank()) {
                catalog.upsert(record.copy(planVersion = "", updatedAt = System.currentTimeMillis()))
            }
            journal.complete(operation.operationId)
            // The stored copy was read while still pending, so the returned value is marked
            // active.
            saved.copy(lifecycle = SpeechPackLifecycle.ACTIVE)
        }.getOrElse { throwable ->
            journal.fail(operation.operationId, throwable)
            throw throwable
        }
    }

}
