/*
 * Stores per-configId DirectorBasicSettings records as one JSON array string under a single
 * Preferences DataStore key, and exposes them as a Flow that re-parses the array on every
 * DataStore emission. Every mutation runs inside one DataStore edit: it parses the current text,
 * changes the list in memory, and writes the whole array back, so each change is a single atomic
 * read-modify-write. toJsonText and parseSettings are the two halves of the format and must use
 * the same keys. Parsing fills absent fields with defaults and drops entries without a configId.
 * Role history is nested as its own array through toJsonArray and parseRoleHistory.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorRoleVersion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * 导演中控页面“基础配置”的本地持久化。
 *
 * 这里按导演中控的 configId 独立保存基础配置，
 * 所有修改都会写入此 DataStore。
 */
class DirectorBasicSettingsStore(private val context: Context) {

    /**
     * A missing key parses to an empty list, and so does unreadable JSON, so collectors never see
     * an exception from bad stored text.
     */
    val settingsFlow: Flow<List<DirectorBasicSettings>> = context.directorBasicSettingsDataStore.data
        .map { preferences ->
            parseSettings(preferences[Keys.SETTINGS_JSON].orEmpty())
        }

    /**
     * Upsert by configId: the saved record goes to the front and any older record with the same id
     * is removed, e.g. current [A, B, C] plus a new B gives [B', A, C]. If the stored text could
     * not be parsed, current is empty and only the incoming record is written.
     */
    suspend fun saveSettings(settings: DirectorBasicSettings) {
        context.directorBasicSettingsDataStore.edit { preferences ->
            val current = parseSettings(preferences[Keys.SETTINGS_JSON].orEmpty())
            // The caller's updatedAt is always replaced by the save time.
            val incoming = listOf(settings.copy(updatedAt = System.currentTimeMillis()))
            val updated = (incoming + current.filterNot { it.configId == settings.configId })
                .filter { it.configId.isNotBlank() }
                .take(200)
            preferences[Keys.SETTINGS_JSON] = updated.toJsonText()
        }
    }


    /**
     * Removes the whole key, so settingsFlow then emits an empty list.
     */
    suspend fun clearAll() {
        context.directorBasicSettingsDataStore.edit { preferences ->
            preferences.remove(Keys.SETTINGS_JSON)
        }
    }

    /**
     * Moves the records from the old id to the new one; the returned count is the number of old-id
     * records found, even when nothing is written.
     */
    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int =
        rewriteConfigId(oldConfigId, newConfigId, copy = false)

    /**
     * Duplicates the source records under the target id, replacing whatever the target held
     * before.
     */
    suspend fun copyByConfigId(sourceConfigId: String, targetConfigId: String): Int =
        rewriteConfigId(sourceConfigId, targetConfigId, copy = true)

    /**
     * Returns how many records had the id, 0 if none; the list is rewritten either way.
     */
    suspend fun deleteByConfigId(configId: String): Int {
        var deletedCount = 0
        context.directorBasicSettingsDataStore.edit { preferences ->
            val current = parseSettings(preferences[Keys.SETTINGS_JSON].orEmpty())
            val updated = current.filterNot { it.configId == configId }
            // deletedCount is set inside the edit lambda and is read only after edit has returned.
            deletedCount = current.size - updated.size
            preferences[Keys.SETTINGS_JSON] = updated.toJsonText()
        }
        return deletedCount
    }

    /**
     * Clears the id and name on every record bound to knowledgeBaseId and returns how many
     * matched. A blank argument matches every record whose bound id is already blank.
     */
    suspend fun unbindKnowledgeBase(knowledgeBaseId: String): Int {
        var changedCount = 0
        context.directorBasicSettingsDataStore.edit { preferences ->
            val current = parseSettings(preferences[Keys.SETTINGS_JSON].orEmpty())
            val updated = current.map { settings ->
                if (settings.boundKnowledgeBaseId != knowledgeBaseId) return@map settings
                changedCount += 1
                settings.copy(
                    boundKnowledgeBaseId = "",
                    boundKnowledgeBaseName = ""
                )
            }
            preferences[Keys.SETTINGS_JSON] = updated.toJsonText()
        }
        return changedCount
    }

    /**
     * Shared body of migrate and copy; copy = true keeps the source records, false removes them.
     */
    private suspend fun rewriteConfigId(
        oldConfigId: String,
        newConfigId: String,
        copy: Boolean
    ): Int {
        // Blank ids fail with IllegalArgumentException before the DataStore is touched.
        require(oldConfigId.isNotBlank() && newConfigId.isNotBlank())
        var migratedCount = 0
        context.directorBasicSettingsDataStore.edit { preferences ->
            val current = parseSettings(preferences[Keys.SETTINGS_JSON].orEmpty())
            val oldSettings = current.filter { it.configId == oldConfigId }
            // Set before the early returns below, so the caller gets the source count even when
            // the edit writes nothing.
            migratedCount = oldSettings.size

            val newSettings = current.filter { it.configId == newConfigId }
            // Move with nothing at the source leaves storage unchanged.
            if (!copy && oldSettings.isEmpty()) return@edit
            // Move onto an occupied target never overwrites it. When both ids are the same string,
            // both filters return the same list, so this path returns quietly.
            if (!copy && newSettings.isNotEmpty()) {
                if (oldSettings.isNotEmpty() && oldSettings != newSettings) {
                    // Throwing inside edit aborts the transaction, so no partial migration is
                    // persisted.
                    throw IllegalStateException("Basic settings migration conflict: both $oldConfigId and $newConfigId exist")
                }
                return@edit
            }

            // Each moved or copied record gets the new id and a fresh updatedAt.
            val rewritten = oldSettings.map { it.copy(configId = newConfigId, updatedAt = System.currentTimeMillis()) }
            // Existing target records are always dropped, and in move mode the source records too.
            // For example, [X(old), Y] moved becomes [X'(new), Y]. A copy from an id with no
            // records therefore deletes the target's records and returns 0.
            val updated = rewritten + current.filterNot {
                it.configId == newConfigId || (!copy && it.configId == oldConfigId)
            }
            preferences[Keys.SETTINGS_JSON] = updated.toJsonText()
        }
        return migratedCount
    }

    /**
     * Each field name here must match the key read in parseSettings. A field written only here is
     * lost on read, and a field only read falls back to its default.
     */
    private fun List<DirectorBasicSettings>.toJsonText(): String {
        val array = JSONArray()
        // Keyword lists are stored as nested JSON arrays and role history as an array of objects.
        forEach { settings ->
            array.put(
                JSONObject()
                    .put("configId", settings.configId)
                    .put("platformName", settings.platformName)
                    .put("liveRoomId", settings.liveRoomId)
                    .put("liveRoomInternalId", settings.liveRoomInternalId)
                    .put("liveRoomAccountId", settings.liveRoomAccountId)
                    .put("liveRoomShareUrl", settings.liveRoomShareUrl)
                    .put("liveRoomCanonicalUrl", settings.liveRoomCanonicalUrl)
                    .put("liveRoomTitle", settings.liveRoomTitle)
                    .put("liveRoomAnchorName", settings.liveRoomAnchorName)
                    .put("liveRoomStatus", settings.liveRoomStatus)
                    .put("liveRoomResolvedAt", settings.liveRoomResolvedAt)
                    .put("liveRoomResolveStatus", settings.liveRoomResolveStatus)
                    .put("audienceName", settings.audienceName)
                    .put("robotName", settings.robotName)
                    .put("entryTypeText", settings.entryTypeText)
                    .put("allowedEntryText", settings.allowedEntryText)
                    .put("forbiddenEntryText", settings.forbiddenEntryText)
                    .put("batchMessageCount", settings.batchMessageCount)
                    .put("enableTimedInit", settings.enableTimedInit)
                    .put("timedInitIntervalSeconds", settings.timedInitIntervalSeconds)
                    .put("timedInitTemplate", settings.timedInitTemplate)
                    .put("ignoreNumericNickname", settings.ignoreNumericNickname)
                    .put("ignoreMaskedNickname", settings.ignoreMaskedNickname)
                    .put("ignoredNicknameKeywords", JSONArray(settings.ignoredNicknameKeywords))
                    .put("ignoredCommentKeywords", JSONArray(settings.ignoredCommentKeywords))
                    .put("enableVariableScript", settings.enableVariableScript)
                    .put("audienceNameVariables", settings.audienceNameVariables)
                    .put("toneVariables", settings.toneVariables)
                    .put("boundKnowledgeBaseId", settings.boundKnowledgeBaseId)
                    .put("boundKnowledgeBaseName", settings.boundKnowledgeBaseName)
                    .put("enableKnowledgeBaseForComment", settings.enableKnowledgeBaseForComment)
                    .put("knowledgeBaseMinScore", settings.knowledgeBaseMinScore)
                    .put("normalCommentMaxChars", settings.normalCommentMaxChars)
                    .put("allowModelSupplementWhenKnowledgeMiss", settings.allowModelSupplementWhenKnowledgeMiss)
                    .put("normalCommentImmediateTts", settings.normalCommentImmediateTts)
                    .put("knowledgeMissFallbackText", settings.knowledgeMissFallbackText)
                    .put("roleRuleVersion", settings.roleRuleVersion)
                    .put("roleRuleUpdatedAt", settings.roleRuleUpdatedAt)
                    .put("roleRuleUpdatedBy", settings.roleRuleUpdatedBy)
                    .put("roleHistory", settings.roleHistory.toJsonArray())
                    .put("voiceId", settings.voiceId)
                    .put("voiceName", settings.voiceName)
                    .put("voiceSpeed", settings.voiceSpeed)
                    .put("voiceVolume", settings.voiceVolume)
                    .put("voicePitch", settings.voicePitch)
                    .put("voicePreviewedVoiceId", settings.voicePreviewedVoiceId)
                    .put("voicePreviewedAt", settings.voicePreviewedAt)
                    .put("updatedAt", settings.updatedAt)
            )
        }
        return array.toString()
    }

    /**
     * Turns the stored JSON text into records, substituting a default for any key that is absent.
     */
    private fun parseSettings(json: String): List<DirectorBasicSettings> {
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not JSON objects are skipped, not treated as errors.
                    val item = array.optJSONObject(index) ?: continue
                    val configId = item.optString("configId")
                    // Records without a configId are skipped, so blank ids never reach the list.
                    if (configId.isBlank()) continue
                    // optString without a default yields an empty string for a missing key. An
                    // absent or empty ignoredCommentKeywords list reads back as
                    // DEFAULT_COMMENT_BLOCK_WORDS, and a missing updatedAt takes the parse time,
                    // so it differs on each read.
                    add(
                        DirectorBasicSettings(
                            configId = configId,
                            platformName = item.optString("platformName", "抖音"),
                            liveRoomId = item.optString("liveRoomId"),
                            liveRoomInternalId = item.optString("liveRoomInternalId"),
                            liveRoomAccountId = item.optString("liveRoomAccountId"),
                            liveRoomShareUrl = item.optString("liveRoomShareUrl"),
                            liveRoomCanonicalUrl = item.optString("liveRoomCanonicalUrl"),
                            liveRoomTitle = item.optString("liveRoomTitle"),
                            liveRoomAnchorName = item.optString("liveRoomAnchorName"),
                            liveRoomStatus = item.optString("liveRoomStatus"),
                            liveRoomResolvedAt = item.optString("liveRoomResolvedAt"),
                            liveRoomResolveStatus = item.optString("liveRoomResolveStatus", "UNBOUND"),
                            audienceName = item.optString("audienceName", "家人们"),
                            robotName = item.optString("robotName", "小智"),
                            entryTypeText = item.optString("entryTypeText", "小黄车卖货"),
                            allowedEntryText = item.optString("allowedEntryText", "小黄车、商品卡、几号链接"),
                            forbiddenEntryText = item.optString("forbiddenEntryText", "微信、私信、电话、站外平台、小风车、小房子"),
                            batchMessageCount = item.optInt("batchMessageCount", 1),
                            enableTimedInit = item.optBoolean("enableTimedInit", true),
                            timedInitIntervalSeconds = item.optInt("timedInitIntervalSeconds", 200),
                            timedInitTemplate = item.optString(
                                "timedInitTemplate",
                                "你现在正在直播，必须遵守提示词里的约束规范。禁止说夸大承诺、医疗保健违规词、绝对化用语和站外引导。介绍产品时只讲真实卖点、使用感受和实际功能，语言自然真诚，不要机械重复。所有回答必须围绕当前直播间资料和允许入口，不要引导微信、私信、电话或站外平台。"
                            ),
                            ignoreNumericNickname = item.optBoolean("ignoreNumericNickname", false),
                            ignoreMaskedNickname = item.optBoolean("ignoreMaskedNickname", false),
                            ignoredNicknameKeywords = item.optJSONArray("ignoredNicknameKeywords").toStringList(),
                            ignoredCommentKeywords = item.optJSONArray("ignoredCommentKeywords").toStringList()
                                .ifEmpty { DirectorBasicSettings.DEFAULT_COMMENT_BLOCK_WORDS },
                            enableVariableScript = item.optBoolean("enableVariableScript", true),
                            audienceNameVariables = item.optString("audienceNameVariables", "家人们、老铁们、朋友们、老板们、新进来的家人们"),
                            toneVariables = item.optString("toneVariables", "来、注意看、简单说一下、给大家说清楚"),
                            boundKnowledgeBaseId = item.optString("boundKnowledgeBaseId"),
                            boundKnowledgeBaseName = item.optString("boundKnowledgeBaseName"),
                            enableKnowledgeBaseForComment = item.optBoolean("enableKnowledgeBaseForComment", true),
                            knowledgeBaseMinScore = item.optInt("knowledgeBaseMinScore", 3),
                            normalCommentMaxChars = item.optInt("normalCommentMaxChars", 60),
                            allowModelSupplementWhenKnowledgeMiss = item.optBoolean("allowModelSupplementWhenKnowledgeMiss", true).takeIf { !item.has("allowModelSupplementWhenKnowledgeMiss") } ?: item.optBoolean("allowModelSupplementWhenKnowledgeMiss", true),
                            normalCommentImmediateTts = item.optBoolean("normalCommentImmediateTts", true),
                            knowledgeMissFallbackText = item.optString("knowledgeMissFallbackText", "宝子，这个问题我这边先不乱说，具体可以看一下商品页面说明，或者直接在公屏换个问法，我给你抓重点讲清楚。"),
                            roleRuleVersion = item.optInt("roleRuleVersion", 1),
                            roleRuleUpdatedAt = item.optLong("roleRuleUpdatedAt", 0L),
                            roleRuleUpdatedBy = item.optString("roleRuleUpdatedBy"),
                            roleHistory = parseRoleHistory(item.optJSONArray("roleHistory")),
                            voiceId = item.optString("voiceId"),
                            voiceName = item.optString("voiceName"),
                            voiceSpeed = item.optString("voiceSpeed", "1.0"),
                            voiceVolume = item.optString("voiceVolume", "1.0"),
                            voicePitch = item.optString("voicePitch", "1.0"),
                            voicePreviewedVoiceId = item.optString("voicePreviewedVoiceId"),
                            voicePreviewedAt = item.optLong("voicePreviewedAt", 0L),
                            updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Any failure while parsing yields an empty list, not a partial one, so one malformed
            // entry that throws hides every record.
            emptyList()
        }
    }

    /**
     * Trims each entry, drops blanks and keeps only the first of each duplicate, in order: [" a ",
     * "", "a", "b"] becomes ["a", "b"]. Null input gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val value = optString(index).trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()
    }


    /**
     * Writes the same four keys that parseRoleHistory reads back.
     */
    private fun List<DirectorRoleVersion>.toJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { version ->
            array.put(
                JSONObject()
                    .put("version", version.version)
                    .put("description", version.description)
                    .put("createdAt", version.createdAt)
                    .put("createdBy", version.createdBy)
            )
        }
        return array
    }

    /**
     * Entries with a blank description are dropped, versions below 1 are raised to 1, and a
     * missing createdBy gets a default. Only the last 30 entries that remain are kept, so the
     * earliest are discarded, e.g. 35 valid entries keep entries 6 through 35.
     */
    private fun parseRoleHistory(array: JSONArray?): List<DirectorRoleVersion> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val description = item.optString("description").trim()
                if (description.isBlank()) continue
                add(
                    DirectorRoleVersion(
                        version = item.optInt("version", 1).coerceAtLeast(1),
                        description = description,
                        createdAt = item.optLong("createdAt", 0L),
                        createdBy = item.optString("createdBy", "本机用户")
                    )
                )
            }
        }.takeLast(30)
    }

    /**
     * The whole list lives under this one key, so every write replaces all records at once.
     */
    private object Keys {
        val SETTINGS_JSON = stringPreferencesKey("director_basic_settings_json")
    }
}
