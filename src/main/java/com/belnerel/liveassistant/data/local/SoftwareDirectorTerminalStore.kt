/*
 * Keeps one terminal record as a single JSON string in a Preferences DataStore, plus a separate
 * key holding the last plan id that was auto-bound. terminalFlow decodes that JSON on every
 * emission. Each mutator reads the current record once with first(), copies it with the changed
 * fields and a fresh updatedAt, and writes the whole record back through save. When no record is
 * stored, every mutator except create returns without writing.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.belnerel.liveassistant.domain.model.SoftwareDirectorTerminal
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore

class SoftwareDirectorTerminalStore(
    private val context: Context
) {
    /**
     * Emits null when the key is missing, blank, not valid JSON or has no terminalId.
     */
    val terminalFlow: Flow<SoftwareDirectorTerminal?> = context.softwareDirectorTerminalDataStore
        .data
        .map { prefs -> parse(prefs[Keys.JSON].orEmpty()) }

    /**
     * A blank or whitespace-only name falls back to a fixed default. The new record is persisted
     * at once and replaces any stored record.
     */
    suspend fun create(displayName: String): SoftwareDirectorTerminal {
        val terminal = SoftwareDirectorTerminal(
            terminalId = UUID.randomUUID().toString(),
            displayName = displayName.trim().ifBlank { "我的直播手机" }
        )
        save(terminal)
        return terminal
    }

    /**
     * Rewrites the whole JSON under one key, using the same field names that parse reads back.
     */
    suspend fun save(terminal: SoftwareDirectorTerminal) {
        context.softwareDirectorTerminalDataStore.edit { prefs ->
            prefs[Keys.JSON] = JSONObject()
                .put("terminalId", terminal.terminalId)
                .put("displayName", terminal.displayName)
                .put("licenseCode", terminal.licenseCode)
                .put("selectedConfigId", terminal.selectedConfigId)
                .put("selectedConfigName", terminal.selectedConfigName)
                .put("isRunning", terminal.isRunning)
                .put("volume", terminal.volume)
                .put("muted", terminal.muted)
                .put("playbackSpeed", terminal.playbackSpeed)
                .put("updatedAt", terminal.updatedAt)
                .toString()
        }
    }

    /**
     * A blank name keeps the existing name, but updatedAt is still refreshed.
     */
    suspend fun rename(displayName: String) {
        val current = terminalFlow.first() ?: return
        save(
            current.copy(
                displayName = displayName.trim().ifBlank { current.displayName },
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * A blank code is stored as an empty string, so this can also clear the license.
     */
    suspend fun bindLicenseCode(cardCode: String) {
        val current = terminalFlow.first() ?: return
        save(
            current.copy(
                licenseCode = cardCode.trim(),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun selectConfig(configId: String, configName: String) {
        val current = terminalFlow.first() ?: return
        save(
            current.copy(
                selectedConfigId = configId.trim(),
                selectedConfigName = configName.trim(),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun setRunning(running: Boolean) {
        val current = terminalFlow.first() ?: return
        save(
            current.copy(
                isRunning = running,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Volume is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
     */
    suspend fun updateOutput(volume: Int, muted: Boolean) {
        val current = terminalFlow.first() ?: return
        save(
            current.copy(
                volume = volume.coerceIn(0, 100),
                muted = muted,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Clamped to the same 0.8..1.5 range that parse enforces, so 2.0 is stored as 1.5.
     */
    suspend fun updatePlaybackSpeed(speed: Float) {
        val current = terminalFlow.first() ?: return
        save(
            current.copy(
                playbackSpeed = speed.coerceIn(0.8f, 1.5f),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * With no record and plan "abc" not yet auto-bound, this creates a record bound to "abc" and
     * saves "abc" as auto-bound. Because delete leaves that key in place, a later call with "abc"
     * returns null rather than recreating the record. A different plan id still creates one. With
     * an existing record, the auto-bound key is overwritten in every case, even with a blank id.
     */
    suspend fun ensureForPlan(configId: String, displayName: String): SoftwareDirectorTerminal? {
        val safeConfigId = configId.trim()
        val safeName = displayName.trim().ifBlank { "我的直播间" }
        val current = terminalFlow.first()
        if (current == null) {
            // Skip auto-creation when no plan is given or this plan was already auto-bound once.
            val prefs = context.softwareDirectorTerminalDataStore.data.first()
            val alreadyAutoBoundToThisPlan = prefs[Keys.AUTO_BOUND_CONFIG_ID].orEmpty() == safeConfigId
            if (safeConfigId.isBlank() || alreadyAutoBoundToThisPlan) return null
        }

        // The new record is saved twice: once by create, then again with the plan id and name.
        val terminal = current ?: create(safeName).copy(selectedConfigId = safeConfigId, selectedConfigName = safeName).also { save(it) }
        // Only fills in a plan when the terminal has none, so an existing selection is never
        // replaced.
        if (terminal.selectedConfigId.isBlank()) {
            selectConfig(safeConfigId, safeName)
        }
        context.softwareDirectorTerminalDataStore.edit { prefs ->
            prefs[Keys.AUTO_BOUND_CONFIG_ID] = safeConfigId
        }
        return terminal
    }

    /**
     * Removes only the terminal JSON and keeps the auto-bound plan id.
     */
    suspend fun delete() {
        context.softwareDirectorTerminalDataStore.edit { prefs ->
            prefs.remove(Keys.JSON)
        }
    }

    /**
     * Missing fields fall back to empty strings or defaults, with volume 70 and speed 1.0, both
     * clamped. Malformed JSON is caught by runCatching and yields null.
     */
    private fun parse(raw: String): SoftwareDirectorTerminal? {
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            SoftwareDirectorTerminal(
                terminalId = json.optString("terminalId"),
                displayName = json.optString("displayName"),
                licenseCode = json.optString("licenseCode"),
                selectedConfigId = json.optString("selectedConfigId"),
                selectedConfigName = json.optString("selectedConfigName"),
                isRunning = json.optBoolean("isRunning", false),
                volume = json.optInt("volume", 70).coerceIn(0, 100),
                muted = json.optBoolean("muted", false),
                playbackSpeed = json.optDouble("playbackSpeed", 1.0).toFloat().coerceIn(0.8f, 1.5f),
                updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
            ).takeIf { it.terminalId.isNotBlank() }
        }.getOrNull()
    }

    private object Keys {
        val JSON: Preferences.Key<String> = stringPreferencesKey("terminal")
        val AUTO_BOUND_CONFIG_ID: Preferences.Key<String> = stringPreferencesKey("auto_bound_config_id")
    }
}

/**
 * The delegate ties one DataStore to this file name for every Context that uses this property.
 */
private val Context.softwareDirectorTerminalDataStore: DataStore<Preferences> by preferencesDataStore(name = "software_director_terminal")
