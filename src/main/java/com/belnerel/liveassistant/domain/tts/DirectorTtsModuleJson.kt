/*
 * Serializes director module configs to JSON text with the org.json classes. toJsonText writes
 * every module through the toJsonObject extension. keywordReplyJsonText writes a smaller export
 * that holds only keyword reply items. Both add a version string and a count beside the array, and
 * both indent by two spaces.
 */
package com.belnerel.liveassistant.domain.tts

import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import org.json.JSONArray
import org.json.JSONObject

object DirectorTtsModuleJson {
    fun toJsonText(modules: List<DirectorTtsModuleConfig>): String {
        val root = JSONObject()
        val modulesArray = JSONArray()
        modules.forEach { module ->
            modulesArray.put(module.toJsonObject())
        }
        root.put("version", "1.0")
        // module_count is the size of the input list, which matches the array length because each
        // module adds one entry.
        root.put("module_count", modules.size)
        root.put("modules", modulesArray)
        return root.toString(2)
    }

    fun keywordReplyJsonText(modules: List<DirectorTtsModuleConfig>): String {
        val root = JSONObject()
        val array = JSONArray()
        val keywordItems = modules
            .filter { it.moduleKey == "comment_keyword" }
            .flatMap { it.items }
        keywordItems.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("enabled", item.enabled)
                    .put("keywords", JSONArray(item.keywords))
                    .put("reply_text", item.replyText)
                    .put("audio_path", item.audioPath)
                    .put("remark", item.remark)
            )
        }
        root.put("version", "1.0")
        // The count is read from the built array, so it covers items from every matching module.
        root.put("keyword_reply_count", array.length())
        root.put("items", array)
        return root.toString(2)
    }

    private fun DirectorTtsModuleConfig.toJsonObject(): JSONObject {
        val itemsArray = JSONArray()
        // Every field is written for every item whatever its mode, so fields unused by that mode
        // still appear with their stored values.
        items.forEach { item ->
            itemsArray.put(
                JSONObject()
                    .put("id", item.id)
                    .put("mode", item.mode.name)
                    .put("enabled", item.enabled)
                    .put("text", item.text)
                    .put("audio_path", item.audioPath)
                    .put("dynamic_text", item.dynamicText)
                    .put("fixed_text", item.fixedText)
                    .put("fixed_audio_path", item.fixedAudioPath)
                    .put("template_text", item.templateText)
                    .put("keywords", JSONArray(item.keywords))
                    .put("reply_text", item.replyText)
                    .put("product_index", item.productIndex)
                    .put("sort_index", item.sortIndex)
                    .put("remark", item.remark)
            )
        }

        // Keys are snake_case forms of the property names. enabled_item_count and has_dynamic_cost
        // are written as the config reports them, not recounted from the items.
        return JSONObject()
            .put("module_key", moduleKey)
            .put("module_title", moduleTitle)
            .put("module_type", moduleType.name)
            .put("enabled", enabled)
            .put("play_mode", playMode.name)
            .put("interval_seconds", intervalSeconds)
            .put("idle_seconds_before_start", idleSecondsBeforeStart)
            .put("process_interval_seconds", processIntervalSeconds)
            .put("max_items_per_round", maxItemsPerRound)
            .put("cooldown_seconds_after_round", cooldownSecondsAfterRound)
            .put("min_interval_seconds", minIntervalSeconds)
            .put("max_queue_size", maxQueueSize)
            .put("can_be_interrupted", canBeInterrupted)
            .put("allow_interrupt_others", allowInterruptOthers)
            .put("can_interrupt_others", canInterruptOthers)
            .put("priority", priority)
            .put("allow_full_tts", allowFullTts)
            .put("allow_customer_edit_template", allowCustomerEditTemplate)
            .put("enabled_item_count", enabledItemCount)
            .put("has_dynamic_cost", hasDynamicCost)
            .put("items", itemsArray)
    }
}
