/*
 * Derives the setup wizard's readiness by combining the draft, config catalog, basic settings, TTS
 * modules, audio tasks and speech packs into one SetupReadiness on every emission. calculate
 * treats the steps as a chain in which each step also requires the one before it, and REVIEW
 * additionally requires a stored fingerprint that still matches the current data. runReview
 * re-checks that chain, confirms that the draft still owns its config, stores the fingerprint,
 * activates the config, then waits for the flow to report REVIEW complete. The top-level helpers
 * turn stored state into a wizard position and per-step operation states.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Returns the number of the first incomplete step, falling back to REVIEW once all are complete;
 * coerceIn keeps the result within 1..REVIEW.number.
 */
fun resolveWizardStep(readiness: SetupReadiness, lastStep: Int): Int {
    return (readiness.firstIncompleteStep ?: SetupStep.REVIEW).number.coerceIn(1, SetupStep.REVIEW.number)
}

/**
 * A null config or planSummary counts as not ready; basic settings must exist and at least one
 * module must be saved.
 */
fun persistedPlanIsReady(config: DirectorConfigRecord?, basicExists: Boolean, moduleCount: Int): Boolean {
    return config?.planSummary?.isReady == true && basicExists && moduleCount > 0
}

/**
 * Branch order sets priority: generating outranks everything, and a saved plan reports READY even
 * when the failed flag is also set.
 */
fun resolvePlanOperationState(
    persistedPlanReady: Boolean,
    generating: Boolean,
    failed: Boolean
): SetupOperationState = when {
    generating -> SetupOperationState.GENERATING
    persistedPlanReady -> SetupOperationState.READY
    failed -> SetupOperationState.FAILED
    else -> SetupOperationState.IDLE
}

/**
 * Without a plan this is always IDLE, even if failed; any local speech gives PARTIAL before failed
 * is checked. This function never returns READY. Example: planReady=true, count=0, failed=true
 * gives FAILED.
 */
fun resolveAssetsOperationState(
    planReady: Boolean,
    localSpeechCount: Int,
    generating: Boolean,
    failed: Boolean
): SetupOperationState = when {
    generating -> SetupOperationState.GENERATING
    !planReady -> SetupOperationState.IDLE
    localSpeechCount > 0 -> SetupOperationState.PARTIAL
    failed -> SetupOperationState.FAILED
    else -> SetupOperationState.IDLE
}

class SetupReadinessRepository(context: Context) {
    private val app = context.applicationContext
    private val drafts = SetupDraftRepository(app)
    private val catalog = DirectorConfigCatalogStore(app)
    private val basic = DirectorBasicSettingsStore(app)
    private val modules = DirectorTtsModuleStore(app)
    private val audioTasks = TtsAudioTaskStore(app)
    private val speechPacks = SpeechPackStore(app)

    /**
     * The six-flow combine delivers an untyped array, so each value is cast back by position; the
     * indices must follow the argument order above.
     */
    @Suppress("UNCHECKED_CAST")
    fun readinessFlow(draftId: String): Flow<SetupReadiness> = combine(
        drafts.draftFlow(draftId),
        catalog.catalogFlow,
        basic.settingsFlow,
        modules.allModulesFlow(),
        audioTasks.tasksFlow,
        speechPacks.packsFlow
    ) { values ->
        calculate(
            draft = values[0] as SetupDraft?,
            catalog = values[1] as DirectorConfigCatalog,
            basicSettings = values[2] as List<DirectorBasicSettings>,
            modulesByConfig = values[3] as Map<String, List<DirectorTtsModuleConfig>>,
            tasks = values[4] as List<TtsAudioTask>,
            packs = values[5] as List<SpeechPack>
        )
    }

    fun calculate(
        draft: SetupDraft?,
        catalog: DirectorConfigCatalog,
        basicSettings: List<DirectorBasicSettings>,
        modulesByConfig: Map<String, List<DirectorTtsModuleConfig>>,
        tasks: List<TtsAudioTask>,
        packs: List<SpeechPack> = emptyList()
    ): SetupReadiness {
        // With no draft, only PROFILE is blocked and the draftId is empty.
        if (draft == null) {
            return SetupReadiness(
                draftId = "",
                blockedReasons = mapOf(SetupStep.PROFILE to "请先创建直播资料草稿")
            )
        }
        val target = draft.targetConfigId
        // Only an ACTIVE record for the target counts; a null target or an inactive record leaves
        // record null, so PLAN cannot become ready.
        val record = target?.let { id -> catalog.records.firstOrNull { it.configId == id && it.lifecycle == DirectorConfigLifecycle.ACTIVE } }
        val profileReady = draft.profile.roomName.isNotBlank() && draft.profile.liveType.isNotBlank() && SetupProductRules.areAllComplete(draft.products)
        val roomReady = profileReady && LiveRoomConnectionPolicy.isReady(draft.room)
        val settings = target?.let { id -> basicSettings.firstOrNull { it.configId == id } }
        // Once basic settings are saved for the target, their voice takes precedence over the
        // draft's voice; either way, the previewed voice must equal the selected one.
        val voiceReady = roomReady && if (settings != null) {
            settings.voiceId.isNotBlank() && settings.voicePreviewedVoiceId == settings.voiceId
        } else {
            draft.voice.voiceId.isNotBlank() && draft.voice.previewedVoiceId == draft.voice.voiceId
        }
        val persistedPlanReady = voiceReady && persistedPlanIsReady(
            config = record,
            basicExists = settings != null,
            moduleCount = modulesByConfig[target].orEmpty().size
        )
        val selectedVoiceId = settings?.voiceId.orEmpty()
        // Counts only successful tasks for the target whose voice matches the saved settings'
        // voice (empty when there are no settings), excluding test and partial-validation audio,
        // and only when the file exists on disk.
        val selectedTasks = tasks.filter { task ->
            task.configId == target &&
                task.status == TtsAudioStatus.SUCCESS &&
                task.voiceId == selectedVoiceId &&
                task.moduleKey != "phase3_test_audio" &&
                task.validationBatch != "PARTIAL_VALIDATION_BATCH" &&
                task.filePath.isNotBlank() && File(task.filePath).isFile
        }
        // A pack qualifies when it is active for the target and has content. It must come from
        // this draft or match the record's current plan version; when the plan version is blank,
        // any pack with items counts. At least one module must also bind it with selected item
        // ids.
        val speechPackReady = packs.any { pack ->
            pack.configId == target &&
                pack.lifecycle == SpeechPackLifecycle.ACTIVE &&
                (pack.items.isNotEmpty() || pack.generatedTextPreview.isNotEmpty()) &&
                (pack.sourceDraftId == draft.draftId ||
                    (record != null && record.planVersion.isNotBlank() && pack.sourcePlanVersion == record.planVersion) ||
                    (record != null && record.planVersion.isBlank() && pack.items.isNotEmpty())) &&
                modulesByConfig[target].orEmpty().any { it.boundSpeechPackId == pack.id && it.boundSpeechItemIds.isNotEmpty() }
        }
        // Without a bound speech pack, fixed audio for the cold scene (and for the closing, if enabled) is required.
        val legacyAssetsReady = persistedPlanReady && (selectedTasks.any { it.moduleKey == "cold_scene" } &&
            (!modulesByConfig[target].orEmpty().any { it.moduleKey == "closing" && it.enabled } ||
                selectedTasks.any { it.moduleKey == "closing" }))
        val assetsReady = persistedPlanReady && (speechPackReady || legacyAssetsReady)
        // The fingerprint covers all of the target's tasks and active packs, not just the ones
        // counted as ready, so any change to them invalidates a previous review.
        val reviewFingerprint = stableReviewFingerprint(
            draft = draft,
            config = record,
            setting = settings,
            modules = modulesByConfig[target].orEmpty(),
            tasks = tasks.filter { it.configId == target },
            packs = packs.filter { it.configId == target && it.lifecycle == SpeechPackLifecycle.ACTIVE }
        )
        // A review stays passed only while assets are ready and the draft's stored version equals
        // this freshly computed fingerprint.
        val reviewPassed = isReviewConfirmationCurrent(
            assetsComplete = assetsReady,
            draft = draft,
            sourceFingerprint = reviewFingerprint
        )
        val completed = buildSet {
            if (profileReady) add(SetupStep.PROFILE)
            if (roomReady) add(SetupStep.ROOM)
            if (voiceReady) add(SetupStep.VOICE)
            if (persistedPlanReady) add(SetupStep.PLAN)
            if (assetsReady) add(SetupStep.ASSETS)
            if (reviewPassed) add(SetupStep.REVIEW)
        }
        // when stops at the first unmet step, so the map holds at most one reason and is empty
        // when everything is complete.
        val blocked = buildMap<SetupStep, String> {
            when {
                !profileReady -> put(SetupStep.PROFILE, "请完成直播资料、至少一件商品并保存配置")
                !roomReady -> put(SetupStep.ROOM, when (draft.room.connectionState) {
                    LiveRoomConnectionState.AWAITING_CONFIRMATION -> "请确认识别出的主播与直播间"
                    LiveRoomConnectionState.CONNECTING, LiveRoomConnectionState.RECONNECTING -> "正在建立直播数据连接"
                    LiveRoomConnectionState.INTERRUPTED -> "直播数据连接已中断，请重新连接"
                    LiveRoomConnectionState.LIVE_ENDED -> "当前直播已结束，请连接新的直播间"
                    // For a resolve failure, the draft's own error text is shown if it is
                    // non-blank.
                    LiveRoomConnectionState.RESOLVE_FAILED -> draft.room.connectionError.ifBlank { "直播间识别失败，请重试" }
                    else -> "请识别并连接抖音直播间"
                })
                !voiceReady -> put(SetupStep.VOICE, "请选择仍启用的音色并完成试听")
                !persistedPlanReady -> put(SetupStep.PLAN, "请生成并保存导播方案")
                !assetsReady -> put(SetupStep.ASSETS, "请生成与当前音色一致的可播放固定音频")
                !reviewPassed -> put(SetupStep.REVIEW, "请执行配置检查")
            }
        }
        // The fingerprint is returned as reviewVersion so that runReview can persist exactly the
        // value that calculate compares against.
        return SetupReadiness(draft.draftId, target, completed, blocked, reviewFingerprint)
    }

    suspend fun runReview(draftId: String): SetupReadiness {
        val readiness = readinessFlow(draftId).first()
        // Each step other than REVIEW must be complete; otherwise require throws
        // IllegalArgumentException carrying the single blocked reason.
        SetupStep.entries
            .filterNot { it == SetupStep.REVIEW }
            .forEach { step -> require(readiness.isComplete(step)) { readiness.blockedReasons.values.firstOrNull() ?: "请先完成前五步" } }
        val currentDraft = drafts.getDraft(draftId)
        requireNotNull(currentDraft) { "Draft no longer exists" }
        val targetConfigId = readiness.configId ?: throw IllegalArgumentException("Current draft has no configuration")
        val currentCatalog = catalog.catalogFlow.first()
        val targetRecord = currentCatalog.records.firstOrNull {
            it.configId == targetConfigId && it.lifecycle == DirectorConfigLifecycle.ACTIVE
        }
        // The config must still be active and have been created or last edited by this draft.
        require(
            targetRecord != null &&
                (targetRecord.sourceDraftId == currentDraft.draftId || targetRecord.lastEditDraftId == currentDraft.draftId)
        ) { "Current configuration is no longer owned by this draft" }
        // The write happens before activation, and the fingerprint comes from the snapshot checked
        // above.
        drafts.markReviewPassed(draftId, readiness.reviewVersion)
        ConfigSelectionRepository(app).activateCompletedConfig(targetConfigId)
        // Suspends until a combined emission shows REVIEW complete, meaning the stored version has
        // been read back and still matches the data.
        return readinessFlow(draftId).first { it.isComplete(SetupStep.REVIEW) }
    }
}
