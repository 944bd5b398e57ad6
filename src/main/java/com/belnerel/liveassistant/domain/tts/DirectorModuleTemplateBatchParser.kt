/*
 * Turns pasted multi-line text into new items for one module, one item per non-blank line.
 * parseBatch cleans and numbers the lines, and parseLine builds each item according to the
 * module's type. For two of the types, splitFirstSeparator divides a line into a left part and a
 * right part. A missing part is filled from per-module-key defaults, with a generic fallback for
 * unknown keys.
 */
package com.belnerel.liveassistant.domain.tts

import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import kotlin.math.min

object DirectorModuleTemplateBatchParser {
    /**
     * startIndex defaults to the current item count, so the new items are numbered after the
     * existing ones.
     */
    fun parseBatch(
        module: DirectorTtsModuleConfig,
        rawText: String,
        startIndex: Int = module.items.size
    ): List<DirectorTtsModuleItem> {
        val lines = rawText
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // Indices count only the kept lines, so with startIndex 3 the second non-blank line gets
        // itemIndex 4, even if blank lines came before it.
        return lines.mapIndexed { index, line ->
            parseLine(
                module = module,
                line = line,
                itemIndex = startIndex + index
            )
        }
    }

    private fun parseLine(
        module: DirectorTtsModuleConfig,
        line: String,
        itemIndex: Int
    ): DirectorTtsModuleItem {
        // With key "welcome" and itemIndex 4, the id is "welcome_5_" followed by the milliseconds.
        // Lines parsed in one call can share the timestamp but differ by position.
        val id = "${module.moduleKey}_${itemIndex + 1}_${System.currentTimeMillis()}"

        return when (module.moduleType) {
            DirectorTtsModuleType.FIXED_AUDIO -> {
                DirectorTtsModuleItem(
                    id = id,
                    mode = DirectorTtsItemMode.FIXED_AUDIO,
                    text = line,
                    audioPath = "",
                    sortIndex = itemIndex
                )
            }

            DirectorTtsModuleType.DYNAMIC_SPLICE -> {
                // The text left of the separator is the dynamic text and the text right of it is
                // the fixed text. With no separator, the dynamic text falls back to the module
                // default and the whole line becomes the fixed text.
                val (dynamicPart, fixedPart) = splitFirstSeparator(line)
                DirectorTtsModuleItem(
                    id = id,
                    mode = DirectorTtsItemMode.DYNAMIC_SPLICE,
                    dynamicText = dynamicPart.ifBlank { defaultDynamicText(module.moduleKey) },
                    fixedText = fixedPart.ifBlank {
                        // This is reached only when a separator has nothing after it. A line
                        // holding {NAME} gets the module's default suffix, and any other line is
                        // kept whole, separator included.
                        if (line.contains("{NAME}")) {
                            defaultFixedSuffix(module.moduleKey)
                        } else {
                            line
                        }
                    },
                    fixedAudioPath = "",
                    sortIndex = itemIndex
                )
            }

            DirectorTtsModuleType.FULL_TTS -> {
                DirectorTtsModuleItem(
                    id = id,
                    mode = DirectorTtsItemMode.FULL_TTS,
                    templateText = line,
                    sortIndex = itemIndex
                )
            }

            DirectorTtsModuleType.KEYWORD_AUDIO -> {
                val (keywordPart, replyPart) = splitFirstSeparator(line)
                // For "a，b/c|reply", the keyword part yields [a, b, c] and the reply is "reply".
                val keywords = keywordPart
                    .split("，", ",", "、", "/", " ")
                    .map { it.trim() }
                    .filter { it.isNotBlank() }

                DirectorTtsModuleItem(
                    id = id,
                    mode = DirectorTtsItemMode.KEYWORD_AUDIO,
                    keywords = keywords.ifEmpty { listOf(keywordPart.ifBlank { "关键词" }) },
                    replyText = replyPart.ifBlank { "家人们，这个问题可以看一下商品说明。" },
                    audioPath = "",
                    sortIndex = itemIndex
                )
            }
        }
    }

    // Splits at the first full-width or ASCII bar; without one, everything goes to the second part.
    private fun splitFirstSeparator(line: String): Pair<String, String> {
        val fullWidthIndex = line.indexOf('｜')
        val halfWidthIndex = line.indexOf('|')
        // Takes whichever bar comes first, so "a|b｜c" splits into "a" and "b｜c".
        val separatorIndex = when {
            fullWidthIndex >= 0 && halfWidthIndex >= 0 -> min(fullWidthIndex, halfWidthIndex)
            fullWidthIndex >= 0 -> fullWidthIndex
            halfWidthIndex >= 0 -> halfWidthIndex
            else -> -1
        }

        if (separatorIndex < 0) {
            return "" to line.trim()
        }

        return line.substring(0, separatorIndex).trim() to line.substring(separatorIndex + 1).trim()
    }

    private fun defaultDynamicText(moduleKey: String): String {
        return when (moduleKey) {
            "welcome" -> "欢迎 {NAME}"
            "like" -> "感谢 {NAME} 点赞"
            "follow" -> "感谢 {NAME} 关注"
            "comment_latest" -> "看到 {NAME} 的问题了"
            else -> "感谢 {NAME}"
        }
    }

    private fun defaultFixedSuffix(moduleKey: String): String {
        return when (moduleKey) {
            "welcome" -> "进来可以先看一下小黄车。"
            "like" -> "喜欢的家人可以帮忙点点赞。"
            "follow" -> "关注后开播福利不会错过。"
            "comment_latest" -> "具体可以看一下小黄车里的商品说明。"
            else -> "后面的固定内容请在这里填写。"
        }
    }
}
