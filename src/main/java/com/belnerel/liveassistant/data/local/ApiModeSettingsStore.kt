/*
 * Persists ApiModeSettings as a single JSON string under one DataStore preferences key and exposes
 * it as a Flow that re-parses the text on every preferences change. saveSettings serializes the
 * fields with JSONObject and overwrites the key, while clearSettings removes it, after which the
 * flow emits default ApiModeSettings(). Reading tolerates missing fields with per-field fallbacks,
 * and any parse failure yields the defaults as a whole.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class ApiModeSettingsStore(private val context: Context) {

    /**
     * The key is absent before the first save and after clearSettings, so orEmpty turns that null
     * into a blank string, which parseSettings maps to defaults.
     */
    val settingsFlow: Flow<ApiModeSettings> = context.apiModeSettingsDataStore.data.map { preferences ->
        parseSettings(preferences[Keys.SETTINGS_JSON].orEmpty())
    }

    suspend fun saveSettings(settings: ApiModeSettings) {
        // The whole JSON blob is replaced, so all fields are written together rather than merged
        // with the stored ones.
        context.apiModeSettingsDataStore.edit { preferences ->
            preferences[Keys.SETTINGS_JSON] = toJsonText(settings)
        }
    }

    suspend fun clearSettings() {
        context.apiModeSettingsDataStore.edit { preferences ->
            preferences.remove(Keys.SETTINGS_JSON)
        }
    }

    private fun toJsonText(settings: ApiModeSettings): String {
        val json = JSONObject()
        json.put("managedGatewayBaseUrl", settings.managedGatewayBaseUrl)
        json.put("managedCustomerToken", settings.managedCustomerToken)
        json.put("managedCustomerName", settings.managedCustomerName)
        json.put("managedLiveMaxCostText", settings.managedLiveMaxCostText)
        json.put("managedHourlyMaxCostText", settings.managedHourlyMaxCostText)
        json.put("managedAiPerMinuteText", settings.managedAiPerMinuteText)
        json.put("managedTtsCharsPerMinuteText", settings.managedTtsCharsPerMinuteText)
        json.put("platformLlmModel", settings.platformLlmModel)
        json.put("platformTtsModel", settings.platformTtsModel)
        json.put("platformVoiceId", settings.platformVoiceId)
        json.put("platformVoiceName", settings.platformVoiceName)
        json.put("ttsSpeed", settings.ttsSpeed)
        json.put("ttsVolume", settings.ttsVolume)
        json.put("ttsPitch", settings.ttsPitch)
        json.put("ttsFormat", settings.ttsFormat)
        json.put("ttsSampleRate", settings.ttsSampleRate)
        return json.toString()
    }

    // Blank or malformed stored JSON falls back to the default settings.
    private fun parseSettings(text: String): ApiModeSettings {
        if (text.isBlank()) return ApiModeSettings()
        return try {
            // Malformed text makes this constructor throw, which the catch below turns into
            // defaults.
            val json = JSONObject(text)
            ApiModeSettings(
                managedGatewayBaseUrl = json.optString("managedGatewayBaseUrl"),
                managedCustomerToken = json.optString("managedCustomerToken"),
                managedCustomerName = json.optString("managedCustomerName"),
                managedLiveMaxCostText = json.optString("managedLiveMaxCostText", "10"),
                managedHourlyMaxCostText = json.optString("managedHourlyMaxCostText", "5"),
                managedAiPerMinuteText = json.optString("managedAiPerMinuteText", "20"),
                managedTtsCharsPerMinuteText = json.optString("managedTtsCharsPerMinuteText", "3000"),
                platformLlmModel = json.optString("platformLlmModel", "qwen-turbo"),
                platformTtsModel = json.optString("platformTtsModel", "qwen3-tts-flash-realtime"),
                platformVoiceId = json.optString("platformVoiceId", "Cherry"),
                platformVoiceName = json.optString("platformVoiceName", "芊悦"),
                ttsSpeed = json.optString("ttsSpeed", "1.0"),
                ttsVolume = json.optString("ttsVolume", "1.0"),
                ttsPitch = json.optString("ttsPitch", "1.0"),
                ttsFormat = json.optString("ttsFormat", "mp3"),
                ttsSampleRate = json.optString("ttsSampleRate", "24000")
            )
        } catch (e: Exception) {
            ApiModeSettings()
        }
    }

    /**
     * Renaming this key would leave previously saved JSON unread, so settings would come back as
     * defaults.
     */
    private object Keys {
        val SETTINGS_JSON = stringPreferencesKey("api_mode_settings_json")
    }
}
