package com.belnerel.liveassistant.data.local

import android.content.Context
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class ConfigLifecycleService private constructor(
    context: Context,
    private val scope: CoroutineScope
) {
    private val catalog = DirectorConfigCatalogStore.get(context, scope)
    private val modules = DirectorTtsModuleStore(context, scope)
    private val basic = DirectorBasicSettingsStore.get(context, scope)
    private val drafts = SetupDraftRepository(context.applicationContext)

    suspend fun persistDraftVoice(configId: String, draft: SetupDraft) {
        // A blank voice id saves nothing and keeps the existing settings.
        if (draft.voice.voiceId.isBlank()) return
        val current = basic.settingsFlow.first().find { it.configId == configId }
            ?: DirectorBasicSettings(configId = configId)
        basic.saveSettings(
            current.copy(
                voiceId = draft.voice.voiceId,
                voiceName = draft.voice.voiceName,
                speed = draft.voice.speed,
                volume = draft.voice.volume,
                pitch = draft.voice.pitch,
                previewedVoiceId = draft.voice.previewedVoiceId,
                previewedAt = draft.voice.previewedAt
            )
        )
    }

    suspend fun generatePlanFromDraft(draftId: String): DirectorConfigRecord {
        val initial = requireNotNull(recoverDraftLifecycle(draftId)) { "Draft no longer exists" }
        createFromDraft(initial)
        // The draft is read again after createFromDraft, so later steps use the stored draft
        // rather than the earlier snapshot. It throws if the draft was deleted in between.
        val draft = requireNotNull(drafts.getDraft(draftId)) { "Draft no longer exists" }
        val record = updateFromDraft(draft)
        // Fails with a user-facing message when no primary product can be chosen.
        val primary = requireNotNull(SetupProductRules.primary(record.products)) {
            "商品资料还不完整，请返回修改后再生成"
        }
        val entry = automaticEntryRules(record.profile.liveType)
        val config = buildPlanConfig(record, primary, entry)
        val planned = record.copy(
            config = config,
            status = "",
            voiceId = draft.voice.voiceId
        )
        catalog.upsert(planned)

        // Read-modify-write: fields not set in copy keep their stored values. With no entry,
        // defaults for this configId are used.
        val current = basic.settingsFlow.first().find { it.configId == planned.configId }
            ?: DirectorBasicSettings(configId = planned.configId)
        val basicSettings = current.copy(
                platform = draft.room.platform,
                roomId = draft.room.webRid.ifBlank { draft.room.roomId },
                internalRoomId = draft.room.internalRoomId,
                shareLink = draft.room.shareLink,
                roomName = draft.profile.roomName,
                anchorName = draft.room.anchorName,
                resolutionStatus = draft.room.resolutionStatus,
                resolvedAt = if (draft.room.resolvedAt > 0L) {
                    // resolvedAt is epoch millis, formatted in the device locale and time zone. A
                    // value of 0 or less gives an empty string.
                    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(draft.room.resolvedAt))
                } else {
                    ""
                },
                audienceName = draft.profile.audienceName,
                assistantName = draft.profile.assistantName,
                liveType = draft.profile.liveType,
                allowed = entry.allowed,
                forbidden = entry.forbidden,
                voiceId = draft.voice.voiceId,
                voiceName = draft.voice.voiceName,
                speed = draft.voice.speed,
                volume = draft.voice.volume,
                pitch = draft.voice.pitch,
                previewedVoiceId = draft.voice.previewedVoiceId,
                previewedAt = draft.voice.previewedAt
            )
        basic.saveSettings(basicSettings)

        modules.saveModules(
            planned.configId,
            DirectorTtsModuleDefaults.buildDefaultModules(config)
        )

        // The plan is marked ready only after the catalog, settings and modules are saved, so an
        // exception in any earlier step leaves it not ready. productCount counts only non-blank
        // names: three products with one blank name give 2.
        return catalog.markPlanReady(
            planned.configId,
            DirectorPlanSummary(
                generatedAt = System.currentTimeMillis(),
                fingerprint = planFingerprint(draft),
                primaryProductName = primary.name.trim(),
                productCount = draft.products.count { it.name.isNotBlank() },
                liveType = draft.profile.liveType,
                audienceName = draft.profile.audienceName,
                assistantName = draft.profile.assistantName,
                platform = draft.room.platform,
                automaticEntryLabels = entry.summary,
                disabledEntryLabels = "欢迎互动、商品讲解、防冷场、促单、点赞和关注已规划"
            )
        )
    }

}
