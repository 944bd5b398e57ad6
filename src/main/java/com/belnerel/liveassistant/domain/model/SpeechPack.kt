/*
 * Models a stored pack of speech texts along with the helpers that clean it. SpeechPack derives
 * its count and status text from its items, its preview map or its module counts.
 * normalizeSpeechText and normalizedUniqueSpeechTexts clean texts and remove duplicates, and
 * normalizedForStorage applies them to a whole pack, rebuilding items from the preview when there
 * are none. The remaining functions map module keys to titles and build audio file names.
 */
package com.belnerel.liveassistant.domain.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class SpeechPack(
    val id: String,
    val configId: String,
    val configName: String,
    val packName: String,
    val rewriteMode: SpeechPackRewriteMode = SpeechPackRewriteMode.MEDIUM,
    val moduleCounts: Map<String, Int> = emptyMap(),
    val autoGenerateTts: Boolean = true,
    val autoBindToCurrentModules: Boolean = true,
    val cooldownDays: Int = 15,
    val generatedTextPreview: Map<String, List<String>> = emptyMap(),
    val createdAt: Long = System.currentTimeMillis(),
    val lastUsedAt: Long = 0,
    val usedCount: Int = 0,
    val lifecycle: SpeechPackLifecycle = SpeechPackLifecycle.ACTIVE,
    val deletedAt: Long = 0,
    val sourceDraftId: String = "",
    val sourcePlanVersion: String = "",
    val voiceId: String = "",
    val voiceName: String = "",
    val items: List<SpeechPackItem> = emptyList(),
    val sourceType: SpeechPackSourceType = SpeechPackSourceType.IMPORTED,
    val updatedAt: Long = createdAt
) {
    /**
     * Uses the first non-empty source: enabled items, then preview texts, then stored module
     * counts, so two enabled items that normalize to the same text count as 1.
     */
    val totalCount: Int
        get() = when {
            items.isNotEmpty() -> items.filter { it.enabled }.map { it.text }.normalizedUniqueSpeechTexts().size
            generatedTextPreview.isNotEmpty() -> generatedTextPreview.values.sumOf { it.normalizedUniqueSpeechTexts().size }
            else -> moduleCounts.values.sum()
        }

    val cooldownStatusText: String
        get() {
            // Zero or less, including the default, means the pack was never used.
            if (lastUsedAt <= 0) return "未使用"
            // Whole days elapsed since the pack was last used
            val daysSinceLastUse = ((System.currentTimeMillis() - lastUsedAt) / (24 * 60 * 60 * 1000)).toInt()
            // With cooldownDays 15 and 4 whole days elapsed, the text reports 11 days left; from
            // 15 days on, the pack counts as reusable.
            return if (daysSinceLastUse >= cooldownDays) "可复用" else "冷却中，还差 ${cooldownDays - daysSinceLastUse} 天"
        }

    val optionText: String
        get() = "改写强度：${rewriteMode.text}｜自动TTS：${if (autoGenerateTts) "是" else "否"}｜自动绑定：${if (autoBindToCurrentModules) "是" else "否"}"
}

fun String.normalizeSpeechText(): String {
    return trim()
        .replace("".toRegex(), "")
        .replace('，', ',')
        .replace('。', '.')
        .replace('！', '!')
        .replace('？', '?')
        .replace("".toRegex(), " ")
        .trim()
}

/**
 * filter runs in list order, so seen.add keeps only the first occurrence of each normalized text
 * and returns false for repeats.
 */
fun List<String>.normalizedUniqueSpeechTexts(): List<String> {
    val seen = linkedSetOf<String>()
    return map { it.normalizeSpeechText() }
        .filter { it.isNotBlank() }
        .filter { seen.add(it) }
}

fun SpeechPack.normalizedForStorage(): SpeechPack {
    val cleanPreview = generatedTextPreview
        .mapValues { it.value.normalizedUniqueSpeechTexts() }
        .filterValues { it.isNotEmpty() }
    // A preview size wins over the stored count for its module, and zero counts are dropped, but a
    // cold_scene key from moduleCounts is added back even when its count is 0.
    val cleanCounts = (moduleCounts.keys + cleanPreview.keys)
        .associateWith { cleanPreview[it]?.size ?: moduleCounts[it] ?: 0 }
        .filterValues { it > 0 }
        .let { counts ->
            if ("cold_scene" in moduleCounts.keys) counts + ("cold_scene" to (counts["cold_scene"] ?: 0))
            else counts
        }
    // Existing items are tied to this pack's id and configId, normalized, stripped of blanks, and
    // deduplicated by category and text, keeping the first.
    val cleanItems = if (items.isNotEmpty()) {
        items.map { item ->
            item.copy(
                configId = configId,
                packageId = id,
                text = item.text.normalizeSpeechText()
            )
        }.filter { it.text.isNotBlank() }.distinctBy { it.category to it.text }
    } else {
        // Legacy packs only carry preview texts; derive stable item ids from pack, module, index and text
        cleanPreview.flatMap { (moduleKey, texts) ->
            texts.mapIndexed { index, text ->
                val normalized = text.normalizeSpeechText()
                // nameUUIDFromBytes returns the same id for the same input, so normalizing a pack
                // again yields the same item ids.
                SpeechPackItem(
                    id = UUID.nameUUIDFromBytes("$id|$moduleKey|$index|$normalized".toByteArray()).toString(),
                    configId = configId,
                    packageId = id,
                    category = moduleKey,
                    text = normalized,
                    order = index,
                    createdAt = createdAt,
                    updatedAt = createdAt,
                    sourceType = if (sourceDraftId.isBlank()) SpeechPackSourceType.MIGRATED_LEGACY else SpeechPackSourceType.LOCAL_TEMPORARY
                )
            }
        }.distinctBy { it.category to it.text }
    }
    // Per-category item counts replace cleanCounts whenever any items exist.
    val cleanModuleCounts = cleanItems.groupingBy { it.category }.eachCount().ifEmpty { cleanCounts }
    return copy(
        moduleCounts = cleanModuleCounts,
        generatedTextPreview = cleanPreview,
        items = cleanItems,
        sourceType = when {
            // An imported pack that references a source draft is reclassified as local temporary.
            sourceType == SpeechPackSourceType.IMPORTED && sourceDraftId.isNotBlank() -> SpeechPackSourceType.LOCAL_TEMPORARY
            else -> sourceType
        }
    )
}

/**
 * Listed keys map to fixed titles, and any other key is returned unchanged.
 */
fun speechPackModuleTitle(moduleKey: String): String {
    return when (moduleKey) {
        "follow" -> ""
        "comment_keyword" -> ""
        "cold_scene" -> ""
        "comment_latest" -> ""
        "like" -> ""
        "stats" -> ""
        "product_explain" -> ""
        "welcome" -> ""
        "closing_deal" -> ""
        else -> moduleKey
    }
}

fun buildSpeechPackAudioFileName(
    packName: String,
    moduleKey: String,
    index: Int,
    createdAt: Long
): String {
    // A blank result falls back to a fixed name, so this segment is never empty.
    val safePackName = packName.replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "speech_pack" }
    val timestamp = SimpleDateFormat("", Locale.getDefault()).format(Date(createdAt))
    val safeModuleKey = moduleKey.replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "module" }
    // The index is clamped to at least 1 and zero-padded to three digits, so 0 and 1 both give
    // 001, while 1234 stays 1234.
    return "${safePackName}_${timestamp}_${safeModuleKey}_${index.coerceAtLeast(1).toString().padStart(3, '0')}"
}
