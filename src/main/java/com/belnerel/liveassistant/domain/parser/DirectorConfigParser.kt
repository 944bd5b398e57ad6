/*
 * Turns loosely formatted text, such as a reply that wraps JSON in code fences, into a
 * ParsedDirectorConfig. parse first cuts out the outermost brace-delimited span, then reads each
 * named field through parseList or parseAnchorProfile. These pass values to anyToDisplayText,
 * which recurses through jsonObjectToText and jsonArrayToList so that nested objects and arrays
 * flatten into newline-joined text, with keys relabelled by friendlyKey. Any parse failure returns
 * null instead of throwing.
 */
package com.belnerel.liveassistant.domain.parser

import org.json.JSONArray
import org.json.JSONObject

object DirectorConfigParser {

    fun parse(rawText: String): ParsedDirectorConfig? {
        val jsonText = extractJsonObject(rawText)
        // Blank input returns null early. Text that has no braces still goes to JSONObject, fails
        // there and ends in the catch.
        if (jsonText.isBlank()) return null

        return try {
            val root = JSONObject(jsonText)
            // Missing keys are not errors: optString gives an empty string and parseList gives an
            // empty list, so a bare {} yields a config whose fields are all empty.
            ParsedDirectorConfig(
                configName = root.optString("config_name").trim(),
                roleDescription = parseAnchorProfile(root),
                baseInit = parseList(root, "base_init"),
                danmuRules = parseList(root, "danmu_rules"),
                coldSceneTexts = parseList(root, "cold_scene_texts"),
                closingTexts = parseList(root, "closing_texts"),
                welcomeTemplates = parseList(root, "welcome_templates"),
                likeTemplates = parseList(root, "like_templates"),
                followTemplates = parseList(root, "follow_templates"),
                statsTemplates = parseList(root, "stats_templates")
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Strips code fences, then keeps the text from the first '{' to the last '}'. For example,
     * 'Sure: ```json {"a":1} ``` done' becomes {"a":1}. When there is no such pair, the cleaned
     * text is returned unchanged.
     */
    private fun extractJsonObject(rawText: String): String {
        val cleaned = rawText
            .replace("```json", "")
            .replace("```JSON", "")
            .replace("```", "")
            .trim()

        val start = cleaned.indexOf('{')
        val end = cleaned.lastIndexOf('}')
        return if (start >= 0 && end > start) {
            cleaned.substring(start, end + 1)
        } else {
            cleaned
        }
    }

    /**
     * An object becomes 'label：text' lines, with the listed keys first in that fixed order and any
     * other keys after them. An array becomes its non-blank items, one per line. Any other value
     * becomes its trimmed string.
     */
    private fun parseAnchorProfile(root: JSONObject): String {
        val value = root.opt("anchor_profile") ?: return ""
        return when (value) {
            is JSONObject -> {
                val logicalKeys = listOf(
                    "role_description",
                    "role",
                    "identity",
                    "name",
                    "tone",
                    "style",
                    "task",
                    "rules"
                )
                val lines = mutableListOf<String>()

                logicalKeys.forEach { key ->
                    val text = anyToDisplayText(value.opt(key))
                    if (text.isNotBlank()) lines.add("${friendlyKey(key)}：$text")
                }

                value.keys().forEach { key ->
                    if (key !in logicalKeys) {
                        val text = anyToDisplayText(value.opt(key))
                        if (text.isNotBlank()) lines.add("${friendlyKey(key)}：$text")
                    }
                }

                lines.joinToString("\n")
            }
            is JSONArray -> jsonArrayToList(value).joinToString("\n")
            else -> value.toString().trim()
        }
    }

    private fun parseList(root: JSONObject, key: String): List<String> {
        val value = root.opt(key) ?: return emptyList()
        // An object becomes one entry holding its rendered text. A string is split into lines by
        // splitTextList. Any other scalar becomes a single entry. Every branch drops blank
        // results.
        return when (value) {
            is JSONArray -> jsonArrayToList(value)
            is JSONObject -> listOf(jsonObjectToText(value)).filter { it.isNotBlank() }
            is String -> splitTextList(value)
            else -> listOf(value.toString()).filter { it.isNotBlank() }
        }
    }

    private fun jsonArrayToList(array: JSONArray): List<String> {
        val result = mutableListOf<String>()
        // Items that render blank, including empty nested arrays or objects, are skipped, so
        // positions in the result may not match the source array.
        for (index in 0 until array.length()) {
            val text = anyToDisplayText(array.opt(index))
            if (text.isNotBlank()) result.add(text)
        }
        return result
    }

    private fun anyToDisplayText(value: Any?): String {
        return when (value) {
            null -> ""
            is JSONObject -> jsonObjectToText(value)
            is JSONArray -> jsonArrayToList(value).joinToString("\n")
            else -> value.toString().trim()
        }
    }

    /**
     * Uses the same layout as the object branch of parseAnchorProfile, but with keys for rule and
     * script entries. For example, {"question":"价格","answer":"99"} gives two lines: 问题：价格, then
     * 回答：99.
     */
    private fun jsonObjectToText(obj: JSONObject): String {
        val preferredKeys = listOf(
            "title",
            "trigger",
            "condition",
            "user_message",
            "question",
            "answer",
            "reply",
            "content",
            "text",
            "script",
            "words",
            "sentence",
            "rule",
            "example",
            "note"
        )
        val lines = mutableListOf<String>()

        preferredKeys.forEach { key ->
            val text = anyToDisplayText(obj.opt(key))
            if (text.isNotBlank()) {
                lines.add("${friendlyKey(key)}：$text")
            }
        }

        obj.keys().forEach { key ->
            if (key !in preferredKeys) {
                val text = anyToDisplayText(obj.opt(key))
                if (text.isNotBlank()) {
                    lines.add("${friendlyKey(key)}：$text")
                }
            }
        }

        return lines.joinToString("\n").trim()
    }

    /**
     * Splits on newlines, trims each line and strips any run of leading list markers, so '-
     * 欢迎\n\n• 谢谢' yields [欢迎, 谢谢]. Only the listed characters are stripped, so a numbered prefix
     * such as '1.' keeps its digit.
     */
    private fun splitTextList(text: String): List<String> {
        return text
            .split("\n")
            .map { line ->
                line.trim()
                    .trimStart('-', '•', '*', '、', '，', '.', '。')
                    .trim()
            }
            .filter { it.isNotBlank() }
    }

    /**
     * Maps known keys to display labels. script, text, words and sentence share one label, and
     * unknown keys are returned unchanged.
     */
    private fun friendlyKey(key: String): String {
        return when (key) {
            "role_description" -> "角色介绍"
            "role" -> "角色"
            "identity" -> "身份"
            "name" -> "名称"
            "tone" -> "语气"
            "style" -> "风格"
            "task" -> "任务"
            "rules" -> "规则"
            "title" -> "标题"
            "trigger" -> "触发条件"
            "condition" -> "适用场景"
            "user_message" -> "观众问题"
            "question" -> "问题"
            "answer" -> "回答"
            "reply" -> "回复"
            "content" -> "内容"
            "script", "text", "words", "sentence" -> "话术"
            "rule" -> "规则"
            "example" -> "示例"
            "note" -> "备注"
            else -> key
        }
    }
}
