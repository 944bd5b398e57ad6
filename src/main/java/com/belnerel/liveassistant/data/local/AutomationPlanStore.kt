/*
 * Keeps one plan per config id as a single JSON array string in a Preferences DataStore. Writes go
 * through toJsonText and reads through parseSteps. stepsFlow re-emits whenever the store changes,
 * while stepsFor reads one snapshot. Each save replaces the whole list for that id.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists each automation's plan as a JSON array, keyed by the config id to
 * which it belongs (key: "plan_<configId>").
 */
internal val Context.automationPlanDataStore: DataStore<Preferences> by preferencesDataStore(name = "automation_plan_store")

class AutomationPlanStore(private val context: Context) {

    private object Keys {
        const val PREFIX = "plan_"
    }

    // For example, config id "abc" maps to the key "plan_abc", so plans for different configs
    // never share an entry.
    private fun keyFor(configId: String): Preferences.Key<String> =
        stringPreferencesKey("${Keys.PREFIX}$configId")

    /** Live list of the plan steps stored for the given config id. */
    val stepsFlow: (String) -> Flow<List<AutomationPlanStep>> = { configId ->
        context.automationPlanDataStore.data.map { prefs ->
            parseSteps(prefs[keyFor(configId)] ?: "")
        }
    }

    /** One-shot snapshot read of the plan steps for the given config id. */
    suspend fun stepsFor(configId: String): List<AutomationPlanStep> =
        parseSteps(context.automationPlanDataStore.data.first()[keyFor(configId)] ?: "")

    /** Overwrites the plan for the given config id. */
    suspend fun saveSteps(configId: String, steps: List<AutomationPlanStep>) {
        // The whole array is rewritten, so saving an empty list stores "[]", which parses back to
        // an empty list.
        context.automationPlanDataStore.edit { prefs ->
            prefs[keyFor(configId)] = steps.toJsonText()
        }
    }

    /** Removes every stored plan. */
    suspend fun clearAll() {
        // This clears every key in this store, so plans for all config ids are removed.
        context.automationPlanDataStore.edit { prefs -> prefs.clear() }
    }

    private fun List<AutomationPlanStep>.toJsonText(): String {
        val arr = JSONArray()
        forEach { s ->
            arr.put(
                JSONObject()
                    .put("id", s.id)
                    .put("hourOffset", s.hourOffset)
                    .put("packId", s.packId)
                    .put("packName", s.packName)
                    .put("voiceId", s.voiceId)
                    .put("voiceName", s.voiceName)
                    .put("enabled", s.enabled)
            )
        }
        return arr.toString()
    }

    private fun parseSteps(text: String): List<AutomationPlanStep> {
        // A missing key reaches here as "", so an unsaved config yields an empty list.
        if (text.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            val out = mutableListOf<AutomationPlanStep>()
            for (i in 0 until arr.length()) {
                // Array entries that are not JSON objects are skipped rather than failing the
                // whole read.
                val o = arr.optJSONObject(i) ?: continue
                // A blank id gets a fresh random UUID on each read until the list is saved again.
                // hourOffset is clamped only when read: 30 becomes 24.0, 0.1 becomes 0.5, and a
                // missing value becomes 2.0.
                out.add(
                    AutomationPlanStep(
                        id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                        hourOffset = o.optDouble("hourOffset", 2.0).coerceIn(0.5, 24.0),
                        packId = o.optString("packId"),
                        packName = o.optString("packName"),
                        voiceId = o.optString("voiceId"),
                        voiceName = o.optString("voiceName"),
                        enabled = o.optBoolean("enabled", true),
                    )
                )
            }
            out
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
