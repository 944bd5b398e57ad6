/*
 * Keeps cloned voices as one JSON array string in private SharedPreferences, along with an account
 * ID that is created on first use and a capped clone-attempt counter. Every write path reads the
 * full list through list(), changes it in memory and rewrites the whole array, so list() is the
 * only parser and its filtering applies before each save.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ClonedVoiceStore(context: Context) {
    companion object {
        const val MAX_CLONE_ATTEMPTS: Int = 5
        private const val KEY_ITEMS = "items"
        private const val KEY_CLONE_ATTEMPTS = "clone_attempts"
        private const val KEY_ACCOUNT_ID = "account_id"
    }

    private val preferences = context.applicationContext.getSharedPreferences("cloned_voice_store", Context.MODE_PRIVATE)

    fun list(): List<ClonedVoice> {
        return runCatching {
            // Malformed JSON or a non-object element throws inside runCatching, and then the whole
            // list comes back empty rather than partly read.
            val array = JSONArray(preferences.getString(KEY_ITEMS, "[]"))
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    val voiceId = item.optString("voiceId")
                    // Entries with a blank voiceId are dropped here, so the next write also erases
                    // them.
                    if (voiceId.isNotBlank()) {
                        add(
                            ClonedVoice(
                                voiceId = voiceId,
                                displayName = item.optString("displayName", voiceId),
                                targetModel = item.optString("targetModel"),
                                createdAt = item.optLong("createdAt"),
                                fallbackMode = item.optBoolean("fallbackMode"),
                                previewFilePath = item.optString("previewFilePath"),
                            )
                        )
                    }
                }
            }.sortedByDescending { it.createdAt }
        }.getOrElse {
            emptyList()
        }
    }

    fun add(voice: ClonedVoice) {
        // Removing any entry with the same voiceId first makes add an upsert. Storage order does
        // not matter, because list() re-sorts by createdAt when it reads.
        val next = list().filterNot { it.voiceId == voice.voiceId }.toMutableList()
        next += voice
        val array = JSONArray()
        next.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("voiceId", item.voiceId)
                    put("displayName", item.displayName)
                    put("targetModel", item.targetModel)
                    put("createdAt", item.createdAt)
                    put("fallbackMode", item.fallbackMode)
                    put("previewFilePath", item.previewFilePath)
                }
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a list() call right after this sees the change.
        preferences.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    fun accountId(): String {
        // A blank stored value is treated as absent and replaced by a new UUID, which later calls
        // then reuse.
        val existing = preferences.getString(KEY_ACCOUNT_ID, "").orEmpty()
        if (existing.isNotBlank()) {
            return existing
        }
        val generated = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_ACCOUNT_ID, generated).apply()
        return generated
    }

    fun cloneAttempts(): Int {
        // With no counter stored, the default is the number of saved voices. For example, three
        // voices and no counter give 3, which leaves 2 remaining. The result is clamped to 0..5
        // either way.
        return preferences.getInt(KEY_CLONE_ATTEMPTS, list().size).coerceIn(0, MAX_CLONE_ATTEMPTS)
    }

    fun remainingCloneAttempts(): Int {
        return (MAX_CLONE_ATTEMPTS - cloneAttempts()).coerceAtLeast(0)
    }

    fun recordSuccessfulClone() {
        // The first call stores list size + 1. After that the counter no longer follows the list,
        // so remove() does not restore attempts.
        preferences.edit().putInt(KEY_CLONE_ATTEMPTS, (cloneAttempts() + 1).coerceAtMost(MAX_CLONE_ATTEMPTS)).apply()
    }

    fun rename(voiceId: String, displayName: String) {
        // The name is trimmed and cut to 30 characters before the blank check, so input that is
        // only whitespace fails with IllegalArgumentException.
        val normalizedName = displayName.trim().take(30)
        require(normalizedName.isNotBlank()) { "名称不能为空。" }
        val allItems = list().map { item ->
            if (item.voiceId == voiceId) item.copy(displayName = normalizedName) else item
        }
        // Each add() re-reads and rewrites the whole array. An unknown voiceId leaves every entry
        // unchanged.
        allItems.forEach { add(it) }
    }

    fun remove(voiceId: String) {
        val next = list().filterNot { it.voiceId == voiceId }
        val array = JSONArray()
        next.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("voiceId", item.voiceId)
                    put("displayName", item.displayName)
                    put("targetModel", item.targetModel)
                    put("createdAt", item.createdAt)
                    put("fallbackMode", item.fallbackMode)
                    put("previewFilePath", item.previewFilePath)
                }
            )
        }
        preferences.edit().putString(KEY_ITEMS, array.toString()).apply()
    }
}
