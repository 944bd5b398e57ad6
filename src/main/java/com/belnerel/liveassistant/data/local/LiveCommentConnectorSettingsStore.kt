/*
 * Keeps the list of live-comment connector settings as one JSON array string under a single key in
 * a Preferences DataStore. Reads go through settingsFlow, which parses the whole array again on
 * every DataStore emission. saveSettings parses, merges and rewrites the array inside one edit
 * transaction, so the read-modify-write cannot interleave with another edit. toJsonText and
 * parseSettings are the two halves of the stored format, so a field added to one must be added to
 * the other.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.domain.live.LiveCommentConnectMode
import com.belnerel.liveassistant.domain.live.LiveCommentConnectorSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate sits at top level so the process shares one DataStore for this file name, because
 * the library rejects two active DataStores on the same file.
 */
private val Context.liveCommentConnectorSettingsDataStore by preferencesDataStore(
    name = "live_comment_connector_settings_store"
)

class LiveCommentConnectorSettingsStore(
    private val context: Context
) {
    // A missing key becomes an empty string, which parseSettings turns into an empty list, so the
    // flow emits [] before anything has been saved or after clearAll.
    val settingsFlow: Flow<List<LiveCommentConnectorSettings>> =
        context.liveCommentConnectorSettingsDataStore.data.map { prefs ->
            parseSettings(prefs[Keys.SETTINGS_JSON].orEmpty())
        }

    // updatedAt is always replaced with the current time, whatever the caller passed; for example,
    // saving B over a stored [A, B, C] writes [B, A, C].
    suspend fun saveSettings(settings: LiveCommentConnectorSettings) {
        context.liveCommentConnectorSettingsDataStore.edit { prefs ->
            val existing = parseSettings(prefs[Keys.SETTINGS_JSON].orEmpty())
            // Newest entry first, one entry per configId, at most 100 entries kept
            val all = listOf(settings.copy(updatedAt = System.currentTimeMillis())) +
                existing.filterNot { it.configId == settings.configId }
            // distinctBy also removes duplicate configIds that were already in the stored text,
            // keeping the first, and take(100) drops entries from the end, which holds the ones
            // saved longest ago.
            prefs[Keys.SETTINGS_JSON] = all.distinctBy { it.configId }.take(100).toJsonText()
        }
    }

    suspend fun clearAll() {
        context.liveCommentConnectorSettingsDataStore.edit { prefs ->
            prefs.remove(Keys.SETTINGS_JSON)
        }
    }

    // mode is written by its enum name, and parseSettings reads it back with valueOf, so renaming
    // an enum constant sends older entries to MANUAL_SIMULATOR.
    private fun List<LiveCommentConnectorSettings>.toJsonText(): String {
        val array = JSONArray()
        for (item in this) {
            array.put(
                JSONObject()
                    .put("configId", item.configId)
                    .put("enabled", item.enabled)
                    .put("platform", item.platform)
                    .put("liveRoomId", item.liveRoomId)
                    .put("mode", item.mode.name)
                    .put("serverUrl", item.serverUrl)
                    .put("accessToken", item.accessToken)
                    .put("collectorToken", item.collectorToken)
                    .put("useOwnServer", item.useOwnServer)
                    .put("pollingSeconds", item.pollingSeconds)
                    .put("autoProcess", item.autoProcess)
                    .put("maxBatchSize", item.maxBatchSize)
                    .put("lastStatusText", item.lastStatusText)
                    .put("updatedAt", item.updatedAt)
            )
        }
        return array.toString()
    }

    // Entries that are not objects or have a blank configId are skipped. pollingSeconds is raised
    // to at least 1, and maxBatchSize is clamped to 1..300, so 500 becomes 300 and 0 becomes 1. A
    // missing updatedAt takes the current time on each parse. Text that is not a JSON array yields
    // an empty list, and the next saveSettings then writes only its own entry.
    internal fun parseSettings(raw: String): List<LiveCommentConnectorSettings> {
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val configId = item.optString("configId").takeIf { it.isNotBlank() } ?: continue
                    val mode = runCatching {
                        LiveCommentConnectMode.valueOf(item.optString("mode", LiveCommentConnectMode.MANUAL_SIMULATOR.name))
                    }.getOrDefault(LiveCommentConnectMode.MANUAL_SIMULATOR)
                    // A blank or missing platform is replaced by a fixed default platform name.
                    val platform = item.optString("platform").ifBlank { "抖音" }
                    add(
                        LiveCommentConnectorSettings(
                            configId = configId,
                            enabled = item.optBoolean("enabled", false),
                            platform = platform,
                            liveRoomId = item.optString("liveRoomId"),
                            mode = mode,
                            serverUrl = item.optString("serverUrl"),
                            accessToken = item.optString("accessToken"),
                            collectorToken = item.optString("collectorToken"),
                            useOwnServer = item.optBoolean("useOwnServer", false),
                            pollingSeconds = item.optInt("pollingSeconds", 3).coerceAtLeast(1),
                            autoProcess = item.optBoolean("autoProcess", true),
                            maxBatchSize = item.optInt("maxBatchSize", 50).coerceIn(1, 300),
                            lastStatusText = item.optString("lastStatusText"),
                            updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private object Keys {
        val SETTINGS_JSON = stringPreferencesKey("settings_json")
    }
}
