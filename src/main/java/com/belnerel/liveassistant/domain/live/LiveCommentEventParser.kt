/*
 * Turns raw live-stream comment text into lists of LiveCommentEvent, with no state kept between
 * calls. The entry points are parseBatch and parseServerPayload. Each first tries a JSON array,
 * then a wrapper or single JSON object, then line-by-line parsing. In line parsing, each line may
 * be a JSON object or "nickname<separator>content" text. Every JSON path goes through
 * parseJsonObject, which reads each field from several alias keys and drops items that have no
 * content. Results are capped at 300, and the server path trims them further to maxBatchSize.
 */
package com.belnerel.liveassistant.domain.live

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object LiveCommentEventParser {
    fun parseBatch(rawText: String, configId: String, platform: String, liveRoomId: String): List<LiveCommentEvent> {
        val trimmedText = rawText.trim()
        if (trimmedText.isBlank()) return emptyList()
        // A blank platform becomes "抖音" and is passed down, but a JSON item's own "platform" field
        // still takes precedence in parseJsonObject.
        val actualPlatform = platform.ifBlank { "抖音" }

        // JSON is tried only when the whole text is bracketed, and an empty JSON result falls
        // through to line parsing, so text like "[hello]" becomes one comment from "观众1" with
        // content "[hello]".
        if ((trimmedText.startsWith("[") && trimmedText.endsWith("]")) || (trimmedText.startsWith("{") && trimmedText.endsWith("}"))) {
            val jsonArrayEvents = parseJsonArrayPayload(trimmedText, configId, actualPlatform, liveRoomId)
            val wrappedOrSingleEvents = if (jsonArrayEvents.isEmpty()) {
                parseWrappedJsonPayload(trimmedText, configId, actualPlatform, liveRoomId)
            } else {
                jsonArrayEvents
            }
            if (wrappedOrSingleEvents.isNotEmpty()) {
                return wrappedOrSingleEvents.take(300)
            }
        }

        return trimmedText
            .replace("\r\n", "\n")
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapIndexed { index, line -> 
                parseLine(index, line, configId, actualPlatform, liveRoomId) 
            }
            .filter { it.content.isNotBlank() }
            .take(300)
    }

    fun parseServerPayload(
        payload: String,
        configId: String,
        platform: String,
        liveRoomId: String,
        maxBatchSize: Int = 50
    ): List<LiveCommentEvent> {
        val text = payload.trim()
        if (text.isBlank()) return emptyList()
        val actualPlatform = platform.ifBlank { "抖音" }

        // Unlike parseBatch, a bracketed array that yields no events returns an empty list here
        // instead of falling back to line parsing.
        if (text.startsWith("[") && text.endsWith("]")) {
            return parseJsonArrayPayload(text, configId, actualPlatform, liveRoomId).take(maxBatchSize.coerceIn(1, 300))
        }

        // This returns empty at once for text that is not wrapped in braces, so plain text reaches
        // the final parseBatch fallback.
        val wrapped = parseWrappedJsonPayload(text, configId, actualPlatform, liveRoomId)
        if (wrapped.isNotEmpty()) return wrapped.take(maxBatchSize.coerceIn(1, 300))

        if (text.startsWith("{") && text.endsWith("}")) {
            return parseWrappedJsonPayload(text, configId, actualPlatform, liveRoomId).take(maxBatchSize.coerceIn(1, 300))
        }

        // parseBatch already caps at 300; the limit is then clamped, so maxBatchSize 0 keeps 1
        // event and 500 keeps 300.
        return parseBatch(text, configId, actualPlatform, liveRoomId).take(maxBatchSize.coerceIn(1, 300))
    }

    private fun parseJsonArrayPayload(
        payload: String,
        configId: String,
        platform: String,
        liveRoomId: String
    ): List<LiveCommentEvent> {
        if (!payload.startsWith("[") || !payload.endsWith("]")) return emptyList()
        return try {
            val array = JSONArray(payload)
            buildList {
                for (i in 0 until array.length()) {
                    // Elements that are not objects, such as strings or numbers, are skipped, and
                    // rawText is the re-serialized item rather than the original substring.
                    val item = array.optJSONObject(i) ?: continue
                    parseJsonObject(item, item.toString(), configId, platform, liveRoomId)?.let(::add)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseWrappedJsonPayload(
        payload: String,
        configId: String,
        platform: String,
        liveRoomId: String
    ): List<LiveCommentEvent> {
        if (!payload.startsWith("{") || !payload.endsWith("}")) return emptyList()
        return try {
            val obj = JSONObject(payload)
            // The first matching wrapper key decides the result; otherwise the object itself is a comment
            val arrayKeys = listOf("data", "comments", "messages", "items", "list")
            for (key in arrayKeys) {
                // A key whose value is a string or number matches neither check and the loop moves
                // on, but an empty array under a key returns an empty list without treating the
                // object itself as a comment.
                val array = obj.optJSONArray(key)
                if (array != null) {
                    return buildList {
                        for (i in 0 until array.length()) {
                            val item = array.optJSONObject(i) ?: continue
                            parseJsonObject(item, item.toString(), configId, platform, liveRoomId)?.let(::add)
                        }
                    }
                }
                val objKey = obj.optJSONObject(key)
                if (objKey != null) {
                    val single = parseJsonObject(objKey, objKey.toString(), configId, platform, liveRoomId)
                    return if (single != null) listOf(single) else emptyList()
                }
            }
            // Here rawText is the whole payload string rather than a re-serialized object.
            val single = parseJsonObject(obj, payload, configId, platform, liveRoomId)
            if (single != null) listOf(single) else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The sample mixes colon-separated lines with one JSON line, so both branches of parseLine are
     * exercised through parseBatch.
     */
    fun sampleText(): String {
        return """
            小王：这个苹果15能用吗
            阿明：多少钱
            丽丽：什么时候发货
            {"nickname":"老张","content":"有运费险吗","platform":"抖音"}
            小李：怎么加微信
            宝妈：这个颜色会不会掉色
            路人甲：1号链接是这个吗
            小周：可以无线充电吗
        """.trimIndent()
    }

    /**
     * This produces the array shape that the first branch of parseServerPayload accepts, with the
     * arguments placed into every item.
     */
    fun sampleServerJsonArray(platform: String = "抖音", liveRoomId: String = ""): String {
        return """
            [
              {
                "id": "msg_001",
                "nickname": "小王",
                "content": "这个苹果15能用吗",
                "platform": "$platform",
                "liveRoomId": "$liveRoomId"
              },
              {
                "id": "msg_002",
                "nickname": "阿明",
                "content": "多少钱",
                "platform": "$platform",
                "liveRoomId": "$liveRoomId"
              },
              {
                "id": "msg_003",
                "nickname": "丽丽",
                "content": "什么时候发货",
                "platform": "$platform",
                "liveRoomId": "$liveRoomId"
              }
            ]
        """.trimIndent()
    }

    private fun parseLine(
        index: Int, 
        line: String, 
        configId: String, 
        platform: String, 
        liveRoomId: String
    ): LiveCommentEvent {
        val jsonEvent = parseSimpleJsonLine(line, configId, platform, liveRoomId)
        if (jsonEvent != null) return jsonEvent

        // "nickname<separator>content"; full-width separators are checked first
        val separator = listOf("：", ":", "｜", "|").firstOrNull { line.contains(it) }
        if (separator != null) {
            // The split happens at the first occurrence of the chosen separator, and separator
            // order wins over position: "a:b：c" picks "：", giving nickname "a:b" and content "c".
            val nickname = line.substringBefore(separator).trim()
            val content = line.substringAfter(separator).trim()
            // If either side is blank, as in ":hello", the whole line becomes the content under a
            // generated viewer name.
            if (nickname.isNotBlank() && content.isNotBlank()) {
                // A fresh random id is made on each call, so parsing the same text twice gives
                // different ids.
                return LiveCommentEvent(
                    id = UUID.randomUUID().toString(),
                    configId = configId,
                    platform = platform.ifBlank { "抖音" },
                    liveRoomId = liveRoomId,
                    viewerName = nickname.take(20),
                    content = content,
                    rawText = line
                )
            }
        }

        return LiveCommentEvent(
            id = UUID.randomUUID().toString(),
            configId = configId,
            platform = platform.ifBlank { "抖音" },
            liveRoomId = liveRoomId,
            viewerName = "观众${index + 1}",
            content = line,
            rawText = line
        )
    }

    private fun parseSimpleJsonLine(
        line: String, 
        configId: String, 
        platform: String, 
        liveRoomId: String
    ): LiveCommentEvent? {
        val trimmed = line.trim()
        // Invalid JSON returns null so the line is handled as plain text; rawText keeps the
        // untrimmed line.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null
        return try {
            val obj = JSONObject(trimmed)
            parseJsonObject(obj, line, configId, platform, liveRoomId)
        } catch (_: Exception) {
            null
        }
    }

    private fun parseJsonObject(
        obj: JSONObject,
        rawText: String,
        configId: String,
        platform: String,
        liveRoomId: String
    ): LiveCommentEvent? {
        // With org.json, optString gives an empty string for a missing key, so the first non-blank
        // value among the four keys wins, or "观众" if none has one.
        val nickname = obj.optString("nickname").ifBlank { 
            obj.optString("viewerName").ifBlank { 
                obj.optString("name").ifBlank { 
                    obj.optString("userName").ifBlank { "观众" } 
                } 
            } 
        }
        var content = obj.optString("content")
        if (content.isBlank()) {
            content = obj.optString("comment").ifBlank {
                obj.optString("text").ifBlank {
                    obj.optString("msg")
                }
            }
        }
        // An object with no content under any of the four keys yields null, and every caller skips
        // it.
        if (content.isBlank()) return null
        
        // An id supplied in the payload is kept as is; only when all three id keys are blank is a
        // random one made.
        val id = obj.optString("id").ifBlank { 
            obj.optString("msgId").ifBlank { 
                obj.optString("messageId").ifBlank { UUID.randomUUID().toString() } 
            } 
        }
        val actualPlatform = obj.optString("platform").ifBlank { platform.ifBlank { "抖音" } }
        val actualRoomId = obj.optString("liveRoomId").ifBlank { 
            obj.optString("roomId").ifBlank { liveRoomId } 
        }
        return LiveCommentEvent(
            id = id,
            configId = configId,
            platform = actualPlatform,
            liveRoomId = actualRoomId,
            viewerName = nickname.take(20),
            content = content,
            rawText = rawText
        )
    }
}
