/*
 * Reduces everything a setup review depends on to one SHA-256 hex string and checks a draft's
 * stored review against it. stableReviewFingerprint writes each input as a labelled text line,
 * sorting modules, tasks, packs and their ids so that store ordering does not change the hash.
 * isReviewConfirmationCurrent then compares the draft's saved version with a fresh fingerprint.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import java.security.MessageDigest

/**
 * A zero reviewPassedAt means no review was recorded; any difference in the fingerprint also voids
 * it.
 */
internal fun isReviewConfirmationCurrent(
    assetsComplete: Boolean,
    draft: SetupDraft,
    sourceFingerprint: String
): Boolean = assetsComplete && draft.reviewPassedAt > 0L && draft.reviewVersion == sourceFingerprint

internal fun stableReviewFingerprint(
    draft: SetupDraft,
    config: DirectorConfigRecord?,
    setting: DirectorBasicSettings?,
    modules: List<DirectorTtsModuleConfig>,
    tasks: List<TtsAudioTask>,
    packs: List<SpeechPack>
): String {
    // Null values are rendered by the string templates as "null", so a missing config hashes
    // differently from an empty one. Products keep the draft's order, so reordering them changes
    // the result.
    val source = buildList {
        add("draft=${draft.draftId}")
        add("profile=${draft.profile.liveType}|${draft.profile.roomName}|${draft.profile.audienceName}|${draft.profile.assistantName}")
        add("products=${draft.products.joinToString(";") { "${it.productId}|${it.name}|${it.linkNo}|${it.priceSpec}|${it.sellingPoints}|${it.afterSaleAndShipping}" }}")
        add("room=${draft.room.platform}|${draft.room.shareLink}|${draft.room.roomId}")
        add("voice=${draft.voice.voiceId}|${draft.voice.speed}|${draft.voice.pitch}|${draft.voice.volume}|${draft.voice.previewedVoiceId}")
        add("config=${config?.configId}|${config?.planVersion}|${config?.planSummary?.inputFingerprint}|${config?.planSummary?.productCount}|role=${config?.config?.roleDescription.orEmpty().trim()}")
        add("setting=${setting?.voiceId}|${setting?.voiceSpeed}|${setting?.voicePitch}|${setting?.voiceVolume}|${setting?.liveRoomId}|${setting?.liveRoomShareUrl}|roleRuleVersion=${setting?.roleRuleVersion ?: 0}")
        add("modules=${modules.sortedBy { it.moduleKey }.joinToString(";") { module ->
            "${module.moduleKey}|${module.enabled}|${module.boundSpeechPackId}|${module.boundSpeechItemIds.sorted()}|${module.boundSpeechCategories.sorted()}|${module.items.joinToString(",") { item -> "${item.id}|${item.mode}|${item.text}|${item.fixedText}|${item.replyText}" }}"
        }}")
        // Test audio and partial validation batches do not count toward the review state
        add("tasks=${tasks
            .filterNot { it.moduleKey == "phase3_test_audio" || it.validationBatch == "PARTIAL_VALIDATION_BATCH" }
            .sortedBy { it.id }.joinToString(";") { task ->
            "${task.id}|${task.itemId}|${task.voiceId}|${task.status}|${task.filePath}"
        }}")
        // The preview map is sorted by key so that map iteration order cannot alter the hash.
        add("packs=${packs.sortedBy { it.id }.joinToString(";") { pack ->
            "${pack.id}|${pack.sourceDraftId}|${pack.sourcePlanVersion}|${pack.sourceType}|${pack.items.sortedBy { it.id }.joinToString(",") { item ->
                "${item.id}|${item.category}|${item.text}|${item.enabled}"
            }}|${pack.generatedTextPreview.toSortedMap()}"
        }}")
    }.joinToString("\n")
    val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
    // Formats each byte as two lowercase hex digits, negative bytes included, giving a
    // 64-character string.
    return digest.joinToString("") { "%02x".format(it) }
}
