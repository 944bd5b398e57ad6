package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.normalizedForStorage
import kotlinx.coroutines.flow.first

class ConfigLifecycleService(
    private val catalog: DirectorConfigCatalogStore,
    private val modules: DirectorTtsModuleStore,
    private val speechPacks: SpeechPackStore,
    private val drafts: SetupDraftRepository,
) {
    suspend fun ensureSpeechPackBindings(configId: String) {
        if (configId.isBlank()) return
        val record = catalog.catalogFlow.first().records.firstOrNull { it.configId == configId } ?: return
        // Newest active pack of this config, matching the record's plan version when one is set.
        val pack = speechPacks.packsFlow.first()
            .filter { it.configId == configId && it.lifecycle == SpeechPackLifecycle.ACTIVE }
            .filter { record.planVersion.isBlank() || it.sourcePlanVersion == record.planVersion }
            .maxByOrNull { it.createdAt }
            ?.normalizedForStorage()
            ?: return
        // An empty pack or no modules leaves bindings untouched.
        if (pack.items.isEmpty()) return
        val currentModules = modules.modulesFlow(configId).first()
        if (currentModules.isEmpty()) return
        // Rewrites only when some module is bound to another pack or holds no item ids; fully
        // bound configs cause no writes.
        val needsBinding = currentModules.any { it.boundSpeechPackId != pack.id || it.boundSpeechItemIds.isEmpty() }
        if (!needsBinding) return

        // The normalized pack is stored first, so the saved pack matches what modules get bound
        // to.
        speechPacks.savePack(pack)
        modules.saveModules(configId, SpeechPackModuleBindingPolicy.bind(currentModules, pack))
    }

    suspend fun ensureEditDraftForReview(configId: String): SetupDraft {
        require(configId.isNotBlank())
        val currentCatalog = catalog.catalogFlow.first()
        // Missing or inactive configs throw.
        val lockedRecord = currentCatalog.records.firstOrNull {
            it.configId == configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE
        } ?: error("Config not found")
        if (lockedRecord.sourceDraftId.isNotBlank()) {
            val sourceDraft = drafts.getDraft(lockedRecord.sourceDraftId)
            // Reused only while still active and aimed at this config; otherwise an active edit
            // draft is reused, else a new one is created.
            if (
                sourceDraft?.status == SetupDraftStatus.ACTIVE &&
                sourceDraft.targetConfigId == configId
            ) {
                catalog.upsert(lockedRecord.copy(updatedAt = System.currentTimeMillis(), draftId = sourceDraft.draftId))
                // EDIT mode is set on the returned copy only.
                return sourceDraft.copy(mode = SetupDraftMode.EDIT)
            }
        }
        val locked = lockedRecord

        val existingDraft = drafts.listActiveDrafts()
            .firstOrNull { it.targetConfigId == configId && it.mode == SetupDraftMode.EDIT }
        if (existingDraft != null) {
            catalog.upsert(locked.copy(updatedAt = System.currentTimeMillis(), draftId = existingDraft.draftId))
            return existingDraft
        }

        val created = drafts.createEditDraft(locked)
        drafts.updateStep(created.draftId, 6)
        catalog.upsert(locked.copy(updatedAt = System.currentTimeMillis(), draftId = created.draftId))
        return created
    }

}
