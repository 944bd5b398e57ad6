/*
 * Persists a single DirectorConfig as one JSON string under one key in a Preferences DataStore and
 * exposes it as a Flow. Saving serializes every field into a JSONObject, and reading parses it
 * back. Reading yields null when the key is absent, blank or unparseable. Lists are stored as JSON
 * arrays and blank entries are dropped on read, so a save-then-read round trip can shorten lists.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.belnerel.liveassistant.domain.model.DirectorConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

class DirectorConfigStore(
    private val context: Context
) {
    /**
     * Emits again on every DataStore change. A missing key becomes an empty string through
     * orEmpty, which parseDirectorConfig turns into null.
     */
    val currentConfigFlow: Flow<DirectorConfig?> = context.directorConfigDataStore.data.map { preferences ->
        parseDirectorConfig(preferences[Keys.CURRENT_CONFIG_JSON].orEmpty())
    }

    /**
     * Replaces any previously stored config, since only one key holds it.
     */
    suspend fun saveCurrentConfig(config: DirectorConfig) {
        context.directorConfigDataStore.edit { preferences ->
            preferences[Keys.CURRENT_CONFIG_JSON] = config.toJsonText()
        }
    }

    /**
     * After the key is removed, currentConfigFlow emits null.
     */
    suspend fun clearCurrentConfig() {
        context.directorConfigDataStore.edit { preferences ->
            preferences.remove(Keys.CURRENT_CONFIG_JSON)
        }
    }

    private fun DirectorConfig.toJsonText(): String {
        return JSONObject().apply {
            put("id", id)
            put("configName", configName)
            put("roomName", roomName)
            put("liveTypeText", liveTypeText)
            put("roleDescription", roleDescription)
            put("baseInitRules", baseInitRules.toJsonArray())
            put("danmuRules", danmuRules.toJsonArray())
            put("coldSceneTexts", coldSceneTexts.toJsonArray())
            put("closingTexts", closingTexts.toJsonArray())
            put("welcomeTexts", welcomeTexts.toJsonArray())
            put("likeTexts", likeTexts.toJsonArray())
            put("followTexts", followTexts.toJsonArray())
            put("statsTexts", statsTexts.toJsonArray())
            put("rawJson", rawJson)
            put("createdAt", createdAt)
            put("updatedAt", updatedAt)
        }.toString()
    }

    /**
     * With org.json, missing string fields come back as empty strings, missing longs as 0 and
     * missing arrays as empty lists. Any exception from malformed text or construction returns
     * null instead of propagating to the flow.
     */
    private fun parseDirectorConfig(text: String): DirectorConfig? {
        if (text.isBlank()) return null
        return try {
            val json = JSONObject(text)
            DirectorConfig(
                id = json.optString("id"),
                configName = json.optString("configName"),
                roomName = json.optString("roomName"),
                liveTypeText = json.optString("liveTypeText"),
                roleDescription = json.optString("roleDescription"),
                baseInitRules = json.optJSONArray("baseInitRules").toStringList(),
                danmuRules = json.optJSONArray("danmuRules").toStringList(),
                coldSceneTexts = json.optJSONArray("coldSceneTexts").toStringList(),
                closingTexts = json.optJSONArray("closingTexts").toStringList(),
                welcomeTexts = json.optJSONArray("welcomeTexts").toStringList(),
                likeTexts = json.optJSONArray("likeTexts").toStringList(),
                followTexts = json.optJSONArray("followTexts").toStringList(),
                statsTexts = json.optJSONArray("statsTexts").toStringList(),
                rawJson = json.optString("rawJson"),
                createdAt = json.optLong("createdAt"),
                updatedAt = json.optLong("updatedAt")
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun List<String>.toJsonArray(): JSONArray {
        return JSONArray().apply {
            this@toJsonArray.forEach(::put)
        }
    }

    /**
     * Reads each index with optString, so non-string items come back as text. Blank items are
     * skipped, so ["a", " ", "b"] gives ["a", "b"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until length()) {
            val item = optString(index)
            if (item.isNotBlank()) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * The key name is part of the stored data, and renaming it leaves earlier saved configs
     * unread.
     */
    private object Keys {
        val CURRENT_CONFIG_JSON = stringPreferencesKey("current_director_config_json")
    }
}
