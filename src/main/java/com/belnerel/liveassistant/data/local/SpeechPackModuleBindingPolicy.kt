package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackItem

/**
 * Speech-pack module binding policy.
 *
 * Policy:
 *
 * - Each `moduleKey` advertises which `SpeechPackItem.category` values
 *   it cares about. Items in other categories are ignored.
 * - `like` and `follow` share one pool, so they list the same shared
 *   category.
 * - When the resolved item list is empty we leave
 *   `boundSpeechPackId` blank and clear the bound categories rather
 *   than advertising a binding that would resolve to nothing.
 */
object SpeechPackModuleBindingPolicy {
    /**
     * Module keys not listed here get no categories, so bind leaves them unbound. A
     * "like_follow_shared" item is bound to both "like" and "follow".
     */
    private val categoriesByModule: Map<String, List<String>> = mapOf(
        "cold_scene" to listOf("cold_scene", "product_explain"),
        "closing_deal" to listOf("closing_deal"),
        "welcome" to listOf("welcome"),
        "like" to listOf("like", "like_follow_shared"),
        "follow" to listOf("follow", "like_follow_shared"),
    )

    fun bind(
        modules: List<DirectorTtsModuleConfig>,
        pack: SpeechPack,
    ): List<DirectorTtsModuleConfig> = modules.map { module ->
        val targetCategories = categoriesByModule[module.moduleKey].orEmpty()
        // sortedBy is stable, so items with equal order keep their pack order.
        val matchedIds = pack.items
            .asSequence()
            .filter { it.enabled && it.category in targetCategories }
            .sortedBy { it.order }
            .map { it.id }
            .toList()
        // With no matches the pack id and categories are cleared too, so the module carries no
        // partial binding.
        module.copy(
            boundSpeechPackId = if (matchedIds.isEmpty()) "" else pack.id,
            boundSpeechItemIds = matchedIds,
            boundSpeechCategories = if (matchedIds.isEmpty()) emptyList() else targetCategories,
        )
    }

    /**
     * Runtime resolver: given a module's `boundSpeechItemIds` and the
     * imported pack items, return the enabled items bound to the module,
     * sorted by order.
     */
    fun boundItems(
        module: DirectorTtsModuleConfig,
        pack: SpeechPack?,
    ): List<SpeechPackItem> {
        val activePack = pack ?: return emptyList()
        // Item ids bound against a different pack resolve to nothing, even if they happen to
        // match.
        if (module.boundSpeechPackId != activePack.id) return emptyList()
        // Bound ids absent from this pack are skipped; enabled is rechecked against the current
        // items.
        val allowedIds = module.boundSpeechItemIds.toSet()
        return activePack.items
            .filter { it.id in allowedIds && it.enabled }
            .sortedBy { it.order }
    }
}
