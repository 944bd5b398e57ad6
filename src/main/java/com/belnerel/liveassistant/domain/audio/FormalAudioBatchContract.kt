/*
 * Builds fingerprints, version hashes and reuse checks that decide which speech pack items still
 * need formal TTS audio and which existing recordings can be reused. Items are first collapsed
 * into groups by `uniqueAssetGroups`, keyed by a hash of normalized text plus provider and voice
 * settings. Those groups are then matched against stored `TtsAudioTask` records or manifest
 * entries, and a match also needs the local file to pass
 * `LiveAudioFileCache.isReadyLocalAudioFile`. `buildPreflight` splits the groups into reused and
 * missing work, and `resolvePackStatus` folds per-asset manifest states into a single pack state.
 * All hashes come from the private SHA-256 helper at the end, so any change to a separator or
 * normalization step changes every stored fingerprint.
 */
package com.belnerel.liveassistant.domain.audio

import com.belnerel.liveassistant.domain.model.FormalAudioAssetManifestItem
import com.belnerel.liveassistant.domain.model.FormalAudioAssetStatus
import com.belnerel.liveassistant.domain.model.FormalAudioManifestAssetStatus
import com.belnerel.liveassistant.domain.model.FormalAudioPackStatus
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackItem
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import com.belnerel.liveassistant.ui.live.LiveAudioFileCache

import java.security.MessageDigest

object FormalAudioBatchContract {
    const val PARTIAL_VALIDATION_BATCH = "PARTIAL_VALIDATION_BATCH"
    const val FORMAL_AUDIO_PACKAGE_BATCH = "FORMAL_AUDIO_PACKAGE_BATCH"

    /**
     * Priority order for the validation sample: the first usable item of each listed category is
     * picked before any other category is considered.
     */
    private val preferredModules = listOf("cold_scene", "welcome", "closing_deal")

    fun selectThreeDifferentModules(items: List<SpeechPackItem>): List<SpeechPackItem> {
        val enabled = items.filter { it.enabled && it.id.isNotBlank() && it.text.isNotBlank() }
        val selected = preferredModules.mapNotNull { category ->
            enabled.firstOrNull { it.category == category }
        }.toMutableList()
        // Fallback when some preferred categories are absent. `groupBy` keeps first-appearance
        // order, so remaining slots go to the earliest item of each unused category. For example,
        // if only `welcome` matched, the first `like` and first `follow` items in list order fill
        // slots two and three.
        if (selected.size < 3) {
            val used = selected.map { it.category }.toSet()
            enabled.filter { it.category !in used }
                .groupBy { it.category }
                .values
                .mapNotNull { it.firstOrNull() }
                .forEach { candidate ->
                    if (selected.size < 3) selected += candidate
                }
        }
        return selected.take(3)
    }

    fun isVerifiedFormalAsset(
        task: TtsAudioTask,
        configId: String,
        voiceId: String
    ): Boolean {
        // Unlike `isReusableFor`, this checks no fingerprint, so a verified file for the same
        // config and voice counts even if the item text has since changed.
        return task.configId == configId &&
            task.voiceId == voiceId &&
            task.formalAssetStatus == FormalAudioAssetStatus.VERIFIED &&
            task.itemId.isNotBlank() &&
            LiveAudioFileCache.isReadyLocalAudioFile(task.filePath)
    }

    /**
     * Internal whitespace runs collapse to one space and the ends are trimmed, so "Hi  there\n"
     * and "Hi there" hash identically. The voice parameters are only trimmed.
     */
    fun fingerprint(text: String, voiceId: String, speed: String, volume: String, pitch: String): String {
        val normalized = listOf(
            text.trim().replace(Regex("\\s+"), " "),
            voiceId.trim(),
            speed.trim(),
            volume.trim(),
            pitch.trim()
        ).joinToString("|")
        return sha256(normalized)
    }

    fun assetFingerprint(
        text: String,
        provider: String,
        voiceId: String,
        speed: String,
        volume: String,
        pitch: String
    ): String {
        // Wraps the provider-less fingerprint with the lowercased provider, so "Alibaba_Qwen" and
        // "alibaba_qwen" give the same asset key.
        return sha256(listOf(provider.trim().lowercase(), fingerprint(text, voiceId, speed, volume, pitch)).joinToString("|"))
    }

    fun voiceVersion(provider: String, voiceId: String, speed: String, volume: String, pitch: String): String {
        // Hashes the voice settings alone, without any text, so it changes only when provider,
        // voice or tuning changes.
        return sha256(listOf(provider.trim().lowercase(), voiceId.trim(), speed.trim(), volume.trim(), pitch.trim()).joinToString("|"))
    }

    fun speechPackVersion(pack: SpeechPack): String {
        val source = buildString {
            append(pack.id)
            append('|')
            append(pack.updatedAt)
            // Disabled items are left out and the rest are sorted by id, so reordering items does
            // not change the version. Editing any enabled item's text or `updatedAt`, or the
            // pack's `updatedAt`, does change it.
            pack.items.filter { it.enabled }.sortedBy { it.id }.forEach { item ->
                append('|')
                append(item.id)
                append('|')
                append(item.text)
                append('|')
                append(item.updatedAt)
            }
        }
        return sha256(source)
    }

    fun legacyTextFingerprint(text: String): String {
        // Oldest fingerprint form: trimmed text only, with no whitespace collapsing and no voice
        // settings.
        return sha256(text.trim())
    }

    fun uniqueAssetGroups(
        items: List<SpeechPackItem>,
        configId: String,
        voiceId: String,
        speed: String,
        volume: String,
        pitch: String,
        provider: String
    ): List<FormalAudioAssetGroup> {
        // Items whose normalized text hashes the same under these settings share one asset. The
        // sorted map orders groups by hex fingerprint, so output order is stable between runs.
        return items
            .filter { it.configId == configId && it.enabled && it.id.isNotBlank() && it.text.isNotBlank() }
            .groupBy { item -> assetFingerprint(item.text, provider, voiceId, speed, volume, pitch) }
            .toSortedMap()
            .map { (fingerprint, groupItems) ->
                val sorted = groupItems.sortedWith(compareBy({ it.category }, { it.order }, { it.id }))
                FormalAudioAssetGroup(
                    assetFingerprint = fingerprint,
                    canonicalItem = sorted.first(),
                    items = sorted
                )
            }
    }

    fun isReusableFor(
        group: FormalAudioAssetGroup,
        task: TtsAudioTask,
        configId: String,
        voiceId: String,
        provider: String
    ): Boolean {
        // Rebuilt from the task's own speed, volume and pitch. Each accepted stored form below
        // also needs this to equal the group key, so a task recorded with other tuning never
        // matches.
        val taskFingerprint = assetFingerprint(
            text = group.canonicalItem.text,
            provider = provider,
            voiceId = voiceId,
            speed = task.speed,
            volume = task.volume,
            pitch = task.pitch
        )
        // A stored fingerprint may be the asset, the provider-less or the text-only form.
        val fingerprintMatches = task.textFingerprint == group.assetFingerprint && taskFingerprint == group.assetFingerprint ||
            task.textFingerprint == fingerprint(
                text = group.canonicalItem.text,
                voiceId = voiceId,
                speed = task.speed,
                volume = task.volume,
                pitch = task.pitch
            ) && taskFingerprint == group.assetFingerprint ||
            task.textFingerprint == legacyTextFingerprint(group.canonicalItem.text) && taskFingerprint == group.assetFingerprint
        return task.configId == configId &&
            task.itemId in group.items.map { it.id } &&
            task.voiceId == voiceId &&
            task.ttsProvider.ifBlank { provider }.equals(provider, ignoreCase = true) &&
            task.formalAssetStatus == FormalAudioAssetStatus.VERIFIED &&
            fingerprintMatches &&
            LiveAudioFileCache.isReadyLocalAudioFile(task.filePath)
    }

    fun isCompleteFormalManifest(
        tasks: List<TtsAudioTask>,
        expectedItems: List<SpeechPackItem>,
        configId: String,
        voiceId: String
    ): Boolean {
        // Speed, volume and pitch are fixed at "1.0" and the provider at "alibaba_qwen", so tasks
        // generated with other tuning do not count toward completeness.
        val groups = uniqueAssetGroups(expectedItems, configId, voiceId, speed = "1.0", volume = "1.0", pitch = "1.0", provider = "alibaba_qwen")
        // An empty plan, meaning no enabled items with text for this config, is reported as
        // incomplete rather than trivially complete.
        if (groups.isEmpty()) return false
        return groups.all { group -> tasks.any { task -> isReusableFor(group, task, configId, voiceId, "alibaba_qwen") } }
    }

    fun isReusableManifestAsset(
        asset: FormalAudioAssetManifestItem,
        group: FormalAudioAssetGroup,
        configId: String,
        voiceId: String,
        provider: String
    ): Boolean {
        return asset.configId == configId &&
            asset.speechItemId in group.items.map { it.id } &&
            asset.speakerId == voiceId &&
            asset.provider.equals(provider, ignoreCase = true) &&
            asset.textFingerprint == group.assetFingerprint &&
            asset.status == FormalAudioManifestAssetStatus.VERIFIED &&
            LiveAudioFileCache.isReadyLocalAudioFile(asset.localFilePath)
    }

    fun buildPreflight(
        items: List<SpeechPackItem>,
        tasks: List<TtsAudioTask>,
        configId: String,
        voiceId: String,
        speed: String,
        volume: String,
        pitch: String
    ): FormalAudioPreflight {
        val plan = uniqueAssetGroups(items, configId, voiceId, speed, volume, pitch, "alibaba_qwen")
            .map { group ->
                FormalAudioPlanItem(
                    item = group.canonicalItem,
                    fingerprint = group.assetFingerprint,
                    reusedTask = tasks.firstOrNull { task -> isReusableFor(group, task, configId, voiceId, "alibaba_qwen") }
                )
            }
        // Every plan entry lands in exactly one of the two lists.
        val reused = plan.filter { it.reusedTask != null }
        val missing = plan.filter { it.reusedTask == null }
        return FormalAudioPreflight(plan, reused, missing)
    }

    fun resolvePackStatus(assets: List<FormalAudioAssetManifestItem>): FormalAudioPackStatus {
        // Checks run in precedence order; the first that holds decides the status.
        if (assets.isEmpty()) return FormalAudioPackStatus.NOT_STARTED
        if (assets.all { it.status == FormalAudioManifestAssetStatus.VERIFIED }) return FormalAudioPackStatus.COMPLETE
        // Any asset still in flight makes the pack in progress, even if others have failed.
        if (assets.any { it.status in setOf(
                FormalAudioManifestAssetStatus.GENERATING,
                FormalAudioManifestAssetStatus.GENERATED,
                FormalAudioManifestAssetStatus.DOWNLOADING,
                FormalAudioManifestAssetStatus.DOWNLOADED,
                FormalAudioManifestAssetStatus.VERIFYING
            ) }) return FormalAudioPackStatus.IN_PROGRESS
        // Reached only when nothing is in flight and not all assets are verified. A mix such as
        // [VERIFIED, FAILED] gives PARTIAL; only an all-FAILED list falls through to FAILED.
        if (assets.any { it.status != FormalAudioManifestAssetStatus.FAILED }) return FormalAudioPackStatus.PARTIAL
        return FormalAudioPackStatus.FAILED
    }

    fun backendTtsScene(category: String): String {
        // Matching ignores case and surrounding spaces; unknown categories fall back to the
        // generic script pack scene.
        return when (category.trim().lowercase()) {
            "welcome" -> "WELCOME_NAMED"
            "product_explain", "product_explanation" -> "PRODUCT_EXPLANATION"
            "like" -> "LIKE_THANKS"
            "follow" -> "FOLLOW_THANKS"
            "comment_latest" -> "COMMENT_REPLY"
            "cold_scene" -> "COLD_SCENE"
            "closing_deal" -> "SALES_PUSH"
            "admin_broadcast" -> "ADMIN_BROADCAST"
            "comment_keyword" -> "KEYWORD_REPLY"
            "live_time_report", "time_report" -> "LIVE_TIME_REPORT"
            else -> "SCRIPT_PACK"
        }
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so every result is 64 characters long.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }
}
