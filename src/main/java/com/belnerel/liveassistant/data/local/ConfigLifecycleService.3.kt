package com.belnerel.liveassistant.data.local

import android.app.Application
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.normalizedForStorage
import kotlinx.coroutines.flow.first

class ConfigLifecycleService(
    app: Application,
) {
    private val catalog = DirectorConfigCatalogStore(app)
    private val modules = DirectorTtsModuleStore(app)
    private val speechPacks = SpeechPackStore(app)
    private val journal = ConfigOperationJournalStore(app)

    // Regenerates the local temporary speech pack for a setup draft: checks the draft
    // and its target config, persists the pack and its module bindings, activates the
    // pack, and records each step in the operation journal.
    suspend fun regenerateLocalTemporarySpeechPack(draftId: String): SpeechPack {
        val draft = requireNotNull(recoverDraftLifecycle(draftId)) { "Draft no longer exists" }
        val configId = requireNotNull(draft.targetConfigId) { "Generate a plan before generating speech assets" }
        val currentCatalog = catalog.catalogFlow.first()
        val targetRecord = checkNotNull(currentCatalog.records.firstOrNull { it.configId == configId }) {
            "Draft target config no longer exists"
        }
        require(targetRecord.planSummary.isReady && targetRecord.planVersion.isNotBlank()) {
            "Generate a plan before generating speech assets"
        }

        val currentModules = modules.modulesFlow(configId).first()
        val currentPacks = speechPacks.packsFlow.first()
        val currentRequestId = currentPacks
            .firstOrNull {
                it.configId == configId &&
                    it.sourceDraftId == draft.draftId &&
                    it.lifecycle == SpeechPackLifecycle.PENDING
            }
            ?.id
        // A pending pack from this draft that a module already points at means an earlier run got
        // past rebinding, so it is activated rather than thrown away. Any other pending packs for
        // this config and draft are recycled before a new one is built.
        if (currentRequestId != null && currentModules.any { module ->
                module.boundSpeechPackId == currentRequestId
            }
        ) {
            speechPacks.activatePendingLocalTemporaryPack(currentRequestId)
        } else {
            speechPacks.recyclePendingLocalTemporaryPacks(configId, draft.draftId)
        }

        val operation = journal.begin(
            type = ConfigOperationType.REGENERATE_SPEECH_PACK,
            configId = configId,
            draftId = configId,
        )
        try {
            val pack = LocalTemporarySpeechPackFactory.build(
                draft = draft,
                configId = configId,
                configName = targetRecord.config.configName,
                requestId = targetRecord.planVersion,
            )
            speechPacks.savePack(pack)
            journal.mark(operation.operationId, "pendingPackSaved")
            // Checks run on the pack as read back from the store and normalized, not on the
            // in-memory copy, so a save that silently dropped data fails here.
            val persistedPack = speechPacks.packsFlow.first().firstOrNull {
                it.id == pack.id && it.configId == pack.configId
            }?.normalizedForStorage() ?: error("Saved pack not found after save")
            // An empty pack, or items tagged with another config or pack id, stops the run before
            // any module is rebound.
            require(persistedPack.items.isNotEmpty()) { "Persisted pack has no speech items" }
            require(persistedPack.items.all { it.configId == configId }) { "Pack item configId mismatch" }
            require(persistedPack.items.all { it.packageId == persistedPack.id }) { "Pack item packageId mismatch" }

            val reboundModules = SpeechPackModuleBindingPolicy.bind(currentModules, persistedPack)
            modules.saveModules(configId, reboundModules)
            val persistedModules = modules.modulesFlow(configId).first()
            // At least one module must now point at the new pack; otherwise the operation is
            // journaled as failed.
            require(persistedModules.any { it.boundSpeechPackId == persistedPack.id }) {
                "Module bindings not persisted after save"
            }
            journal.mark(operation.operationId, "moduleBindingsSwitched")

            speechPacks.activatePendingLocalTemporaryPack(persistedPack.id)
            journal.mark(operation.operationId, "packActivatedAndPreviousArchived")
            journal.complete(operation.operationId)
            // The pack was read before activation, so its stored lifecycle is stale; the result
            // reports it as ACTIVE.
            return persistedPack.copy(lifecycle = SpeechPackLifecycle.ACTIVE)
        } catch (throwable: Throwable) {
            journal.fail(
                operationId = operation.operationId,
                throwable = throwable,
            )
            // Rethrown after journaling so the caller still sees the original failure.
            throw throwable
        }
    }

}
