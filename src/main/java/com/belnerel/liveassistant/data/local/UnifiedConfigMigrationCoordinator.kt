/*
 * Runs a one-time, resumable migration: it builds the config catalog from legacy stores, copies
 * each config-scoped store from every old config id to its new id, absorbs legacy modules into the
 * current config and migrates setup drafts. Progress is kept as JSON in its own DataStore; each
 * finished step adds a marker to completedSubSteps and is saved at once, so a run after a failure
 * skips what is already done. migrate serializes runs through a mutex shared by every instance in
 * the process, and state() reads the last saved snapshot. A COMPLETED state returns at once; any
 * thrown error is recorded as FAILED with its message and rethrown.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

private val Context.unifiedConfigMigrationDataStore: DataStore<Preferences> by preferencesDataStore(name = "unified_config_migration")

internal class UnifiedConfigMigrationCoordinator(context: Context) {
    private val app = context.applicationContext
    private val catalog = DirectorConfigCatalogStore(app)
    private val drafts = SetupDraftRepository(app)
    private val basic = DirectorBasicSettingsStore(app)
    private val modules = DirectorTtsModuleStore(app)
    private val tasks = TtsAudioTaskStore(app)
    private val scriptAudio = ScriptAudioPackStateStore(app)
    private val speechPacks = SpeechPackStore(app)
    private val formalAudioManifests = FormalAudioPackManifestStore(app)
    private val devices = LiveDeviceStore(app)

    suspend fun state(): UnifiedConfigMigrationState =
        parse(app.unifiedConfigMigrationDataStore.data.first()[Keys.STATE_JSON].orEmpty())

    suspend fun migrate(): UnifiedConfigMigrationState = processMutex.withLock { migrateLocked() }

    // Every finished step is recorded in completedSubSteps so an interrupted run resumes where it stopped.
    private suspend fun migrateLocked(): UnifiedConfigMigrationState {
        // A COMPLETED state returns without touching any store, so repeated calls after success
        // are cheap.
        var current = state()
        if (current.status == UnifiedMigrationStatus.COMPLETED) return current
        // Retries keep the first startedAt and clear lastError; the RUNNING status is saved before
        // any step so an interrupted run is visible.
        current = current.copy(status = UnifiedMigrationStatus.RUNNING, lastError = "", startedAt = current.startedAt.takeIf { it > 0L } ?: System.currentTimeMillis())
        save(current)
        try {
            if ("catalog" !in current.completedSubSteps) {
                catalog.ensureMigratedFromLegacy(DirectorConfigStore(app), GeneratedConfigHistoryStore(app))
                current = current.copy(completedSubSteps = current.completedSubSteps + "catalog")
                save(current)
            }
            // The id map is rebuilt from the catalog on every run and merged over the saved map,
            // so catalog entries win for an old id already present.
            val idMap = catalog.catalogFlow.first().records
                .filter { it.legacyOriginalConfigId.isNotBlank() }
                .associate { it.legacyOriginalConfigId to it.configId }
            current = current.copy(oldToNewConfigIdMap = current.oldToNewConfigIdMap + idMap)
            // Pairs whose old and new ids are equal are skipped, since nothing needs copying.
            current.oldToNewConfigIdMap.forEach { (oldId, newId) ->
                if (oldId != newId) {
                    // Every store except devices is copied, so the data under the old id stays;
                    // devices are moved instead.
                    listOf(
                        "basic" to suspend { basic.copyByConfigId(oldId, newId) },
                        "modules" to suspend { modules.copyByConfigId(oldId, newId) },
                        "tasks" to suspend { tasks.copyByConfigId(oldId, newId) },
                        "scriptAudio" to suspend { scriptAudio.copyByConfigId(oldId, newId) },
                        "speechPacks" to suspend { speechPacks.copyByConfigId(oldId, newId) },
                        "formalAudioManifest" to suspend { formalAudioManifests.copyByConfigId(oldId, newId, emptyMap(), emptyMap()) },
                        "devices" to suspend { devices.migrateConfigId(oldId, newId) }
                    ).forEach { (name, action) ->
                        val marker = "$name:$oldId:$newId"
                        if (marker !in current.completedSubSteps) {
                            // The marker is saved only after the action returns, so an action that
                            // finished but was not recorded runs again on the next attempt.
                            action()
                            current = current.copy(completedSubSteps = current.completedSubSteps + marker)
                            save(current)
                        }
                    }
                }
            }
            // Recorded after the loop finishes; the loop itself is driven by the per-pair markers,
            // not by this one.
            current = current.copy(completedSubSteps = current.completedSubSteps + "config_scoped_stores")
            save(current)
            if ("legacy_module_bucket" !in current.completedSubSteps) {
                // Legacy modules are absorbed only when the catalog has a current record with a
                // non-blank config id; the marker is recorded either way, so this step never runs
                // again.
                catalog.currentRecordFlow.first()?.configId?.takeIf { it.isNotBlank() }?.let { modules.absorbLegacyModules(it) }
                current = current.copy(completedSubSteps = current.completedSubSteps + "legacy_module_bucket")
                save(current)
            }
            if ("drafts" !in current.completedSubSteps) {
                // The legacy draft migration is guarded by the "drafts" marker, which is added
                // only together with COMPLETED below.
                drafts.ensureMigratedFromLegacy(CustomerProfileDraftStore(app))
            }
            // Runs on every attempt: a NEW draft with no target config gets one only when exactly
            // one catalog record has the same non-blank room name; zero or several matches leave
            // the draft unchanged.
            drafts.listActiveDrafts().filter { it.targetConfigId == null && it.mode == SetupDraftMode.NEW }.forEach { draft ->
                val matches = catalog.recordsFlow.first().filter { it.profile.roomName.isNotBlank() && it.profile.roomName == draft.profile.roomName }
                if (matches.size == 1) drafts.updateTargetConfigId(draft.draftId, matches.single().configId)
            }
            current = current.copy(completedSubSteps = current.completedSubSteps + "drafts")
            // The "drafts" marker and COMPLETED status are saved in one write, so a later call
            // returns at the top.
            current = current.copy(status = UnifiedMigrationStatus.COMPLETED, completedAt = System.currentTimeMillis())
            save(current)
            return current
        } catch (error: Throwable) {
            current = current.copy(status = UnifiedMigrationStatus.FAILED, lastError = error.message.orEmpty())
            save(current)
            throw error
        }
    }

    // Writes the whole snapshot under one key, replacing the previous one.
    private suspend fun save(state: UnifiedConfigMigrationState) {
        app.unifiedConfigMigrationDataStore.edit { it[Keys.STATE_JSON] = toJson(state) }
    }

    private fun toJson(state: UnifiedConfigMigrationState): String =
        JSONObject()
            .put("migrationVersion", state.migrationVersion)
            .put("status", state.status.name)
            .put("oldToNewConfigIdMap", JSONObject(state.oldToNewConfigIdMap))
            .put("completedSubSteps", JSONArray(state.completedSubSteps.toList()))
            .put("lastError", state.lastError)
            .put("startedAt", state.startedAt)
            .put("completedAt", state.completedAt)
            .toString()

    // A blank string gives a fresh NOT_STARTED state; a missing or unknown status name also reads
    // as NOT_STARTED.
    private fun parse(text: String): UnifiedConfigMigrationState =
        runCatching {
            if (text.isBlank()) UnifiedConfigMigrationState() else JSONObject(text).run {
                val map = optJSONObject("oldToNewConfigIdMap")?.let { json ->
                    buildMap { json.keys()?.forEach { key -> put(key, json.optString(key)) } }
                }.orEmpty()
                val steps = optJSONArray("completedSubSteps")?.let { array ->
                    buildSet { repeat(array.length()) { add(array.optString(it)) } }
                }.orEmpty()
                UnifiedConfigMigrationState(
                    optInt("migrationVersion", 1),
                    UnifiedMigrationStatus.values().firstOrNull { it.name == optString("status") } ?: UnifiedMigrationStatus.NOT_STARTED,
                    map,
                    steps,
                    optString("lastError"),
                    optLong("startedAt"),
                    optLong("completedAt")
                )
            }
        }.getOrElse { UnifiedConfigMigrationState(status = UnifiedMigrationStatus.FAILED, lastError = "Migration state is corrupted") }

    private object Keys {
        val STATE_JSON = stringPreferencesKey("state_json")
    }

    // Held in the companion object, so every coordinator in the process shares one mutex and only
    // one migration runs at a time.
    private companion object {
        val processMutex = Mutex()
    }
}
