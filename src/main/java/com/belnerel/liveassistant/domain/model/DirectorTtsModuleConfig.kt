/*
 * Immutable settings for one TTS module: timing, queue and interrupt rules, priority, bound speech
 * resources and items. Both computed properties are recalculated from moduleType and items on each
 * read, so copy() results stay consistent.
 */
package com.belnerel.liveassistant.domain.model

data class DirectorTtsModuleConfig(
    val moduleKey: String,
    val moduleTitle: String,
    val moduleType: DirectorTtsModuleType,
    val enabled: Boolean = true,
    val playMode: DirectorTtsPlayMode = DirectorTtsPlayMode.RANDOM,
    val intervalSeconds: Int = 30,
    val idleSecondsBeforeStart: Int = 1,
    val processIntervalSeconds: Int = 45,
    val maxItemsPerRound: Int = 2,
    val cooldownSecondsAfterRound: Int = 20,
    val minIntervalSeconds: Int = 5,
    val maxQueueSize: Int = 10,
    val canBeInterrupted: Boolean = false,
    val allowInterruptOthers: Boolean = false,
    val canInterruptOthers: Boolean = false,
    val priority: Int = 10,
    val allowFullTts: Boolean = false,
    val allowCustomerEditTemplate: Boolean = false,
    val boundSpeechPackId: String = "",
    val boundSpeechItemIds: List<String> = emptyList(),
    val boundSpeechCategories: List<String> = emptyList(),
    val items: List<DirectorTtsModuleItem> = emptyList()
) {
    /**
     * Counts only enabled items; an empty list gives 0, and three items with one disabled give 2.
     */
    val enabledItemCount: Int
        get() = items.count { it.enabled }

    /**
     * True if the module type or any item's mode is DYNAMIC_SPLICE or FULL_TTS, even for a
     * disabled item.
     */
    val hasDynamicCost: Boolean
        get() = moduleType == DirectorTtsModuleType.DYNAMIC_SPLICE ||
            moduleType == DirectorTtsModuleType.FULL_TTS ||
            items.any { it.mode == DirectorTtsItemMode.DYNAMIC_SPLICE || it.mode == DirectorTtsItemMode.FULL_TTS }
}
