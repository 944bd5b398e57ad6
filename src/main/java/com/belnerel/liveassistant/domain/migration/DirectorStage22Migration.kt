/*
 * Reorganises a list of director TTS module configs by moving every item out of the
 * "product_explain" and "fixed_script" modules into other modules, then drops those two source
 * modules. migrateModules drives the flow: it keys the remaining modules by moduleKey, has
 * appendMigratedItems copy each source item (reshaped by copyForTarget and deduplicated by
 * semanticKey) into its target, and records one ItemMapping per source item. Product items all go
 * to "cold_scene", while fixed-script items are routed by classifyFixedScriptItem. The result puts
 * modules in a fixed key order, applies the stage22 titles and carries an Audit built from the
 * collected mappings.
 */
package com.belnerel.liveassistant.domain.migration

import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode

/**
 * Stage22 legacy director data absorption.
 */
object DirectorStage22Migration {

    /**
     * Records where one source item ended up: disposition is "MIGRATED" when a new item was
     * appended, or "DEDUPLICATED" when an equal item already existed, in which case targetItemId
     * is that existing item's id. sourceItemId keeps the raw source id, even when it is blank.
     */
    data class ItemMapping(
        val sourceModuleKey: String,
        val sourceItemId: String,
        val targetModuleKey: String,
        val targetItemId: String,
        val disposition: String,
        val audioStatus: String
    )

    /**
     * Counts derived only from the mappings plus the raw source sizes. A module appears in
     * fixedMigratedByModule only if at least one item was actually appended to it, so keys holding
     * only deduplicated items are absent.
     */
    data class Audit(
        val sourceFingerprint: String,
        val productSourceCount: Int,
        val productMigratedCount: Int,
        val productDeduplicatedCount: Int,
        val productPendingCount: Int,
        val fixedSourceCount: Int,
        val fixedMigratedByModule: Map<String, Int>,
        val fixedDeduplicatedCount: Int,
        val fixedPendingCount: Int,
        val reusedAudioCount: Int,
        val unavailableAudioCount: Int,
        val mappings: List<ItemMapping>
    )

    /**
     * changed is false only when the input is returned untouched. audit stays null when neither
     * source module was present and only titles were updated.
     */
    data class Result(
        val modules: List<DirectorTtsModuleConfig>,
        val changed: Boolean,
        val notes: List<String>,
        val audit: Audit? = null
    )

    /**
     * Returns the input unchanged when there is nothing to move and every title already matches,
     * so repeated calls on migrated data report changed = false.
     */
    fun migrateModules(modules: List<DirectorTtsModuleConfig>): Result {
        if (modules.isEmpty()) return Result(modules = modules, changed = false, notes = emptyList())
        val productSource = modules.firstOrNull { it.moduleKey == "product_explain" }
        val fixedSource = modules.firstOrNull { it.moduleKey == "fixed_script" }
        if (productSource == null && fixedSource == null && modules.none { it.needsStage22Title() }) {
            return Result(modules = modules, changed = false, notes = emptyList())
        }

        val notes = mutableListOf<String>()
        val mappings = mutableListOf<ItemMapping>()
        /**
         * associateBy keeps the last module for a repeated moduleKey, so an earlier duplicate key
         * is dropped from the output.
         */
        val working = modules
            .filterNot { it.moduleKey == "product_explain" || it.moduleKey == "fixed_script" }
            .associateBy { it.moduleKey }
            .toMutableMap()

        if (productSource != null) {
            // The cold-scene title is forced here, even on an existing module, before the product
            // items are appended.
            val target = working["cold_scene"] ?: emptyColdSceneModule()
            val result = appendMigratedItems(
                target = target.copy(moduleTitle = "冷场设置"),
                sourceModuleKey = productSource.moduleKey,
                sourceItems = productSource.items,
                targetModuleKey = "cold_scene"
            )
            working["cold_scene"] = result.module
            mappings += result.mappings
            notes += "商品讲解 ${productSource.items.size} 条已迁入冷场设置"
        }

        if (fixedSource != null) {
            // groupBy keeps the first-seen order of target keys and the source order of items
            // within each group, which fixes both the mapping order and the sort indexes.
            val grouped = fixedSource.items.groupBy { item -> classifyFixedScriptItem(item) }
            grouped.forEach { (targetKey, items) ->
                val target = working[targetKey] ?: defaultEmptyModule(targetKey)
                val result = appendMigratedItems(
                    target = target.renameStage22Module(),
                    sourceModuleKey = fixedSource.moduleKey,
                    sourceItems = items,
                    targetModuleKey = targetKey
                )
                working[targetKey] = result.module
                mappings += result.mappings
                notes += "固定话术 ${items.size} 条已迁入 ${targetKey.stage22ModuleTitle()}"
            }
        }

        /**
         * Listed keys come first, in this order, whatever their priority. Each one is removed from
         * working as it is placed, so it can't appear twice.
         */
        val ordered = mutableListOf<DirectorTtsModuleConfig>()
        listOf(
            "cold_scene",
            "closing_deal",
            "welcome",
            "like",
            "follow",
            "comment_keyword",
            "comment_latest",
            "migration_pending"
        ).forEach { key ->
            working.remove(key)?.let { ordered += it }
        }
        /**
         * Only modules with keys outside the list above are ordered by priority, highest first.
         */
        ordered += working.values.sortedByDescending { it.priority }

        val productMappings = mappings.filter { it.sourceModuleKey == "product_explain" }
        val fixedMappings = mappings.filter { it.sourceModuleKey == "fixed_script" }
        val audit = if (productSource != null || fixedSource != null) {
            Audit(
                sourceFingerprint = sourceFingerprint(productSource, fixedSource),
                productSourceCount = productSource?.items?.size ?: 0,
                productMigratedCount = productMappings.count { it.disposition == "MIGRATED" },
                productDeduplicatedCount = productMappings.count { it.disposition == "DEDUPLICATED" },
                productPendingCount = productMappings.count { it.targetModuleKey == "migration_pending" },
                fixedSourceCount = fixedSource?.items?.size ?: 0,
                fixedMigratedByModule = fixedMappings
                    .filter { it.disposition == "MIGRATED" }
                    .groupingBy { it.targetModuleKey }
                    .eachCount(),
                fixedDeduplicatedCount = fixedMappings.count { it.disposition == "DEDUPLICATED" },
                fixedPendingCount = fixedMappings.count { it.targetModuleKey == "migration_pending" },
                reusedAudioCount = mappings.count { it.audioStatus == "REUSED" },
                unavailableAudioCount = mappings.count { it.audioStatus == "UNAVAILABLE" },
                mappings = mappings
            )
        } else null
        /**
         * Titles are applied to every module here, including ones no item was moved into, so a
         * title-only run still reports changed = true.
         */
        return Result(
            modules = ordered.map { it.renameStage22Module() },
            changed = true,
            notes = notes,
            audit = audit
        )
    }

    private data class AppendResult(
        val module: DirectorTtsModuleConfig,
        val mappings: List<ItemMapping>
    )

    /**
     * Appends the source items after the target's existing items and returns the updated module
     * along with one mapping per source item. Later source items are deduplicated against both the
     * existing items and the items appended earlier in the same call.
     */
    private fun appendMigratedItems(
        target: DirectorTtsModuleConfig,
        sourceModuleKey: String,
        sourceItems: List<DirectorTtsModuleItem>,
        targetModuleKey: String
    ): AppendResult {
        val usedIds = target.items.map { it.id }.toMutableSet()
        /**
         * The new indexes start after the highest existing sortIndex. For example, existing
         * indexes 0 and 3 give a base of 4, and source items 0, 1 and 2 get 4, 5 and 6. An empty
         * target starts at 0. Deduplicated items still use up their index, which leaves gaps.
         */
        val sortIndex = target.items.maxOfOrNull { it.sortIndex }?.plus(1) ?: target.items.size
        val targetItems = target.items.toMutableList()
        val mappings = mutableListOf<ItemMapping>()
        sourceItems.forEachIndexed { index, sourceItem ->
            val oldId = sourceItem.id.ifBlank { "legacy_${sourceModuleKey}_$index" }
            val candidate = copyForTarget(
                item = sourceItem,
                id = oldId,
                targetModuleKey = targetModuleKey,
                sortIndex = sortIndex + index,
                sourceModuleKey = sourceModuleKey
            )
            // The candidate already has its target mode and text applied, so it is compared in the
            // same form as items stored in the target.
            val duplicate = targetItems.firstOrNull { existing ->
                semanticKey(existing) == semanticKey(candidate)
            }
            if (duplicate != null) {
                mappings += ItemMapping(
                    sourceModuleKey = sourceModuleKey,
                    sourceItemId = sourceItem.id,
                    targetModuleKey = targetModuleKey,
                    targetItemId = duplicate.id,
                    disposition = "DEDUPLICATED",
                    audioStatus = audioStatus(sourceItem, duplicate)
                )
                return@forEachIndexed
            }
            // On an id clash the item's 1-based position is appended to the id. For example, a
            // clashing "a1" at index 2 becomes "a1_stage22_3".
            val id = if (usedIds.add(candidate.id)) {
                candidate.id
            } else {
                candidate.id + "_stage22_" + (index + 1)
            }
            val next = candidate.copy(id = id)
            targetItems += next
            mappings += ItemMapping(
                sourceModuleKey = sourceModuleKey,
                sourceItemId = sourceItem.id,
                targetModuleKey = targetModuleKey,
                targetItemId = id,
                disposition = "MIGRATED",
                audioStatus = audioStatus(sourceItem, next)
            )
        }
        return AppendResult(target.copy(items = targetItems), mappings)
    }

    /**
     * Reshapes one source item for its target module. The preview text is the first non-blank of
     * displayText, text, templateText and replyText. The remark keeps any existing remark and adds
     * the source module and old id, joined by "；".
     */
    private fun copyForTarget(
        item: DirectorTtsModuleItem,
        id: String,
        targetModuleKey: String,
        sortIndex: Int,
        sourceModuleKey: String
    ): DirectorTtsModuleItem {
        val textPreview = item.displayText.ifBlank { item.text }.ifBlank { item.templateText }.ifBlank { item.replyText }
        val defaultRemark = listOf(
            item.remark,
            "stage22_from=$sourceModuleKey oldId=${item.id}"
        ).filter { it.isNotBlank() }.joinToString("；")
        return when (targetModuleKey) {
            "welcome", "like", "follow" -> item.copy(
                id = id,
                mode = DirectorTtsItemMode.FULL_TTS,
                text = "",
                audioPath = "",
                fixedAudioPath = "",
                templateText = textPreview,
                sortIndex = sortIndex,
                remark = defaultRemark
            )
            "migration_pending" -> item.copy(
                id = id,
                sortIndex = sortIndex,
                remark = defaultRemark + "；stage22_pending_review=unclassified"
            )
            "comment_keyword" -> item.copy(
                id = id,
                mode = DirectorTtsItemMode.KEYWORD_AUDIO,
                replyText = item.replyText.ifBlank { textPreview },
                sortIndex = sortIndex,
                remark = defaultRemark
            )
            else -> item.copy(
                id = id,
                mode = DirectorTtsItemMode.FIXED_AUDIO,
                text = textPreview,
                audioPath = item.primaryAudioPath,
                sortIndex = sortIndex,
                remark = defaultRemark
            )
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins. Any keyword or KEYWORD_AUDIO
     * mode beats the text checks, and text containing both "欢迎" and "点赞" goes to "welcome".
     */
    private fun classifyFixedScriptItem(item: DirectorTtsModuleItem): String {
        // Classified by the item's mode, keywords and visible script text; anything unmatched stays pending.
        val text = listOf(
            item.displayText,
            item.text,
            item.templateText,
            item.replyText,
            item.keywords.joinToString(" ")
        ).joinToString(" ")
        return when {
            item.mode == DirectorTtsItemMode.KEYWORD_AUDIO || item.keywords.isNotEmpty() -> "comment_keyword"
            text.contains("欢迎") || text.contains("进来") -> "welcome"
            text.contains("点赞") -> "like"
            text.contains("关注") -> "follow"
            text.contains("促单") || text.contains("下单") || text.contains("小黄车") || text.contains("链接") -> "closing_deal"
            else -> "migration_pending"
        }
    }

    /**
     * Must stay in step with needsStage22Title: "welcome" and unlisted keys keep whatever title
     * they have.
     */
    private fun DirectorTtsModuleConfig.renameStage22Module(): DirectorTtsModuleConfig {
        return when (moduleKey) {
            "cold_scene" -> if (moduleTitle != "冷场设置") copy(moduleTitle = "冷场设置") else this
            "closing_deal" -> if (moduleTitle != "促单设置") copy(moduleTitle = "促单设置") else this
            "welcome" -> this
            "like" -> if (moduleTitle != "点赞感谢") copy(moduleTitle = "点赞感谢") else this
            "follow" -> if (moduleTitle != "关注感谢") copy(moduleTitle = "关注感谢") else this
            "migration_pending" -> if (moduleTitle != "迁移待处理") copy(moduleTitle = "迁移待处理") else this
            else -> this
        }
    }

    /**
     * Used only by the early return in migrateModules, so a key renamed here but missing from this
     * list would not trigger a migration on its own.
     */
    private fun DirectorTtsModuleConfig.needsStage22Title(): Boolean {
        return when (moduleKey) {
            "cold_scene" -> moduleTitle != "冷场设置"
            "closing_deal" -> moduleTitle != "促单设置"
            "like" -> moduleTitle != "点赞感谢"
            "follow" -> moduleTitle != "关注感谢"
            "migration_pending" -> moduleTitle != "迁移待处理"
            else -> false
        }
    }

    private fun emptyColdSceneModule(): DirectorTtsModuleConfig {
        return defaultEmptyModule("cold_scene")
    }

    /**
     * Builds a blank module for a target key that is not yet in the input, using random play. Its
     * priority only matters for ordering when the key is outside the fixed order list in
     * migrateModules.
     */
    private fun defaultEmptyModule(moduleKey: String): DirectorTtsModuleConfig {
        return DirectorTtsModuleConfig(
            moduleKey = moduleKey,
            moduleTitle = moduleKey.stage22ModuleTitle(),
            moduleType = when (moduleKey) {
                "welcome", "like", "follow" -> DirectorTtsModuleType.FULL_TTS
                "comment_keyword" -> DirectorTtsModuleType.KEYWORD_AUDIO
                else -> DirectorTtsModuleType.FIXED_AUDIO
            },
            playMode = DirectorTtsPlayMode.RANDOM,
            priority = when (moduleKey) {
                "migration_pending" -> 0
                "welcome" -> 30
                "like" -> 20
                "follow" -> 40
                "cold_scene" -> 10
                "closing_deal" -> 80
                "comment_keyword" -> 90
                else -> 10
            }
        )
    }

    /**
     * Unknown keys fall back to the key itself as their title.
     */
    private fun String.stage22ModuleTitle(): String {
        return when (this) {
            "cold_scene" -> "冷场设置"
            "welcome" -> "进场欢迎"
            "like" -> "点赞感谢"
            "follow" -> "关注感谢"
            "closing_deal" -> "促单设置"
            "comment_keyword" -> "关键词弹幕回复"
            "comment_latest" -> "普通弹幕回复"
            "migration_pending" -> "迁移待处理"
            else -> this
        }
    }

    /**
     * Two items count as the same when mode, trimmed lowercase preview text (display text, then
     * text, template text and reply text) and trimmed primary audio path all match. The candidate
     * is compared with its target mode already applied.
     */
    private fun semanticKey(item: DirectorTtsModuleItem): String {
        return listOf(
            item.mode.name,
            item.displayText.ifBlank { item.text }.ifBlank { item.templateText }.ifBlank { item.replyText }.trim().lowercase(),
            item.primaryAudioPath.trim()
        ).joinToString("|")
    }

    /**
     * Returns "NONE" when the source has no primary audio. It returns "REUSED" when any audio path
     * of the resulting or matched item equals the source path, and "UNAVAILABLE" otherwise.
     */
    private fun audioStatus(source: DirectorTtsModuleItem, target: DirectorTtsModuleItem): String {
        val sourcePath = source.primaryAudioPath
        return if (sourcePath.isBlank()) "NONE"
        else if (
            target.primaryAudioPath == sourcePath ||
            target.audioPath == sourcePath ||
            target.fixedAudioPath == sourcePath
        ) "REUSED"
        else "UNAVAILABLE"
    }

    /**
     * The fingerprint depends only on item ids, display texts and primary audio paths, in list
     * order. A missing source module contributes an empty segment, and edits to other fields leave
     * the fingerprint unchanged.
     */
    private fun sourceFingerprint(
        productSource: DirectorTtsModuleConfig?,
        fixedSource: DirectorTtsModuleConfig?
    ): String {
        val raw = listOf(productSource, fixedSource).joinToString("|") { module ->
            module?.items?.joinToString(";") { item -> "${item.id}:${item.displayText}:${item.primaryAudioPath}" }.orEmpty()
        }
        // The value is the hex form of a 32-bit String hash, so equal content always gives the
        // same fingerprint, but different content is not guaranteed to differ.
        return Integer.toHexString(raw.hashCode())
    }
}
