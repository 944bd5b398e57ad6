package com.belnerel.liveassistant.domain.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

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
    val cleanCounts = (moduleCounts.keys + cleanPreview.keys)
        .associateWith { cleanPreview[it]?.size ?: moduleCounts[it] ?: 0 }
        .filterValues { it > 0 }
        .let { counts ->
            if ("cold_scene" in moduleCounts.keys) counts + ("cold_scene" to (counts["cold_scene"] ?: 0))
            else counts
        }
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
    val cleanModuleCounts = cleanItems.groupingBy { it.category }.eachCount().ifEmpty { cleanCounts }
    return copy(
        moduleCounts = cleanModuleCounts,
        generatedTextPreview = cleanPreview,
        items = cleanItems,
        sourceType = when {
            sourceType == SpeechPackSourceType.IMPORTED && sourceDraftId.isNotBlank() -> SpeechPackSourceType.LOCAL_TEMPORARY
            else -> sourceType
        }
    )
}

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
    val safePackName = packName.replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "speech_pack" }
    val timestamp = SimpleDateFormat("", Locale.getDefault()).format(Date(createdAt))
    val safeModuleKey = moduleKey.replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "module" }
    return "${safePackName}_${timestamp}_${safeModuleKey}_${index.coerceAtLeast(1).toString().padStart(3, '0')}"
}
