package com.belnerel.liveassistant.data.local

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.first

class ConfigLifecycleService(
    private val context: Context,
) {
    /**
     * The application context is held so that no Activity stays referenced by the stores.
     */
    private val app = context.applicationContext

    private val catalog = DirectorConfigCatalogStore(app)
    private val modules = DirectorTtsModuleStore(app)
    private val basic = DirectorBasicSettingsStore(app)
    private val devices = LiveDeviceStore(app)
    private val audioTasks = TtsAudioTaskStore(app)
    private val scriptAudio = ScriptAudioPackStateStore(app)
    private val speechPacks = SpeechPackStore(app)
    private val formalAudioPacks = FormalAudioPackRepository(app)
    private val drafts = SetupDraftRepository(app)
    private val journal = ConfigOperationJournalStore(app)

    // ── Lifecycle migration ───────────────────────────────────────────────────────

    suspend fun prepareMigration() {
        // Legacy data is migrated before the current record is read, so the modules are absorbed
        // into a migrated config.
        catalog.ensureMigratedFromLegacy(DirectorConfigStore(app), GeneratedConfigHistoryStore(app))
        catalog.currentRecordFlow.first()?.let { current ->
            modules.absorbLegacyModules(current.configId)
        }
    }

    // ── Draft lifecycle ───────────────────────────────────────────────────────────

    suspend fun recoverDraftLifecycle(draftId: String): SetupDraft? {
        val draft = drafts.getDraft(draftId) ?: return null
        val targetId = draft.targetConfigId
        // Only NEW drafts naming a target are checked; EDIT drafts and untargeted NEW drafts come
        // back unchanged and unsaved.
        if (draft.mode != SetupDraftMode.NEW || targetId.isNullOrBlank()) return draft
        val target = catalog.catalogFlow.first().records.firstOrNull { it.configId == targetId }
        // The target counts only if it is ACTIVE and records this draft as its source; anything
        // else is treated as absent or foreign.
        val targetExistsAndOwnsDraft = target != null &&
            target.lifecycle == DirectorConfigLifecycle.ACTIVE &&
            target.sourceDraftId == draft.draftId
        val (recovered, recovery) = recoverIllegalNewTarget(
            draft,
            targetExistsAndOwnsDraft,
        )
        if (recovery == DraftLifecycleRecovery.CLEAR_FOREIGN_OR_MISSING) {
            Log.w(
                "ConfigLifecycle",
                "Recovered illegal NEW target association for draft=$draftId; target was absent or foreign",
            )
        }
        // Saved even when nothing was recovered.
        drafts.save(recovered)
        return recovered
    }

    suspend fun createFromDraft(draft: SetupDraft): DirectorConfigRecord {
        // Reloads the draft by id and applies lifecycle recovery first, so the caller's copy is
        // used only for its id; a deleted draft throws here.
        val recovered = recoverDraftLifecycle(draft.draftId)
            ?: throw IllegalArgumentException("Draft no longer exists")
        val record = when (recovered.mode) {
            // NEW goes through lookup by source draft id, so a repeated call for the same draft
            // can resolve to an existing active record.
            SetupDraftMode.NEW -> catalog.getOrCreateActiveBySourceDraftId(recovered)
            SetupDraftMode.EDIT -> {
                val targetId = requireNotNull(recovered.targetConfigId)
                val existing = catalog.catalogFlow.first().records
                    .firstOrNull { it.configId == targetId && it.lifecycle == DirectorConfigLifecycle.ACTIVE }
                    ?: throw IllegalStateException("Draft target config no longer exists")
                existing
            }
        }
        drafts.bindCreatedConfig(recovered.draftId, record.configId)
        persistDraftVoice(record.configId, recovered)
        return record
    }

    suspend fun updateFromDraft(draft: SetupDraft): DirectorConfigRecord {
        require(draft.mode == SetupDraftMode.EDIT) { "EDIT draft required" }
        val targetId = requireNotNull(draft.targetConfigId) { "targetConfigId required for edit" }
        // Unlike createFromDraft, there is no ACTIVE check here, and a missing target throws
        // NoSuchElementException.
        val existing = catalog.catalogFlow.first().records.first { it.configId == targetId }
        val updatedRecord = existing.copy(
            summary = "",
            updatedAt = System.currentTimeMillis(),
            sourceDraftId = draft.draftId,
            config = existing.config.copy(
                roomName = draft.profile.roomName.trim(),
                songName = draft.profile.roomName.trim(),
                liveType = draft.profile.liveType,
                roleDescription = buildFullRoleDescription(
                    draft.profile,
                    draft.products,
                    automaticEntryRules(draft.profile.liveType),
                ),
                generatedAt = System.currentTimeMillis(),
            ),
            profile = draft.profile,
            products = draft.products,
            room = draft.room,
            planSummary = DirectorPlanSummary(),
        )
        catalog.upsert(updatedRecord)
        persistDraftVoice(updatedRecord.configId, draft)
        return updatedRecord
    }

}
