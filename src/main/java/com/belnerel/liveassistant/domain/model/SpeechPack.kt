package com.belnerel.liveassistant.domain.model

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
    val totalCount: Int
        get() = when {
            // Items take precedence over the preview and module counts, even when every item is
            // disabled, which yields zero. Only enabled items are counted, after
            // normalizedUniqueSpeechTexts.
            items.isNotEmpty() -> items.filter { it.enabled }.map { it.text }.normalizedUniqueSpeechTexts().size
            // Each module's list goes through normalizedUniqueSpeechTexts separately, so identical
            // text in two modules counts twice.
            generatedTextPreview.isNotEmpty() -> generatedTextPreview.values.sumOf { it.normalizedUniqueSpeechTexts().size }
            else -> moduleCounts.values.sum()
        }

    val cooldownStatusText: String
        get() {
            // A lastUsedAt of zero or less means never used, so no cooldown applies.
            if (lastUsedAt <= 0) return "未使用"
            // Whole days elapsed since the pack was last used
            val daysSinceLastUse = ((System.currentTimeMillis() - lastUsedAt) / (24 * 60 * 60 * 1000)).toInt()
            // With cooldownDays 15, three days since use leaves 12 days.
            return if (daysSinceLastUse >= cooldownDays) "可复用" else "冷却中，还差 ${cooldownDays - daysSinceLastUse} 天"
        }

    val optionText: String
        get() = "改写强度：${rewriteMode.text}｜自动TTS：${if (autoGenerateTts) "是" else "否"}｜自动绑定：${if (autoBindToCurrentModules) "是" else "否"}"
}
