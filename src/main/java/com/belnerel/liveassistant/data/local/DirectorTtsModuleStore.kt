/*
 * Stores the TTS module lists of every config as one JSON string in a Preferences DataStore,
 * grouped into buckets keyed by config id. Reads map the stored text through parseModuleBuckets
 * into a map of config id to modules. Each write runs one DataStore edit that parses the current
 * text, changes the map and writes the whole string back via toJsonText. Text stored as a bare
 * top-level array is read into the LEGACY_UNASSIGNED_CONFIG_ID bucket, which absorbLegacyModules
 * and migrateConfigId can move under a real config id. Parsing fills in defaults, drops entries
 * with blank keys or ids, and reads malformed text as empty.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * A top-level delegate, so every DirectorTtsModuleStore in the process works on the same DataStore
 * file, whichever Context it was built with.
 */
internal val Context.directorTtsModuleDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "director_tts_module_store",
)

class DirectorTtsModuleStore(
    private val context: Context
) {
    companion object {
        /**
         * Bucket id for modules parsed from the bare-array format or written by the deprecated
         * saveModules overload.
         */
        const val LEGACY_UNASSIGNED_CONFIG_ID = "__stage22_legacy_unassigned__"

        /**
         * Written into the root object on every save; parseModuleBuckets never reads it back, so
         * it does not affect how stored text is parsed.
         */
        private const val SCHEMA_VERSION = 2
    }

    // Emits only the legacy bucket, or an empty list when no such bucket exists.
    @Deprecated("Migration-only legacy reader; formal callers must provide configId")
    val modulesFlow: Flow<List<DirectorTtsModuleConfig>> =
        context.directorTtsModuleDataStore.data.map { preferences ->
            parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty())[LEGACY_UNASSIGNED_CONFIG_ID].orEmpty()
        }

    // Re-parses the whole stored text each time the DataStore emits, so a change to any config
    // causes a new emission here. An unknown configId yields an empty list.
    fun modulesFlow(configId: String): Flow<List<DirectorTtsModuleConfig>> =
        context.directorTtsModuleDataStore.data.map { preferences ->
            parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty())[configId].orEmpty()
        }

    fun allModulesFlow(): Flow<Map<String, List<DirectorTtsModuleConfig>>> =
        context.directorTtsModuleDataStore.data.map { preferences ->
            parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty())
        }

    // Returns true only when the legacy bucket was actually moved. A blank configId returns false
    // without opening an edit.
    suspend fun absorbLegacyModules(configId: String): Boolean {
        if (configId.isBlank()) return false
        var moved = false
        context.directorTtsModuleDataStore.edit { preferences ->
            val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()
            val legacy = buckets[LEGACY_UNASSIGNED_CONFIG_ID].orEmpty()
            // Modules already stored under configId are never overwritten. If that bucket is
            // non-empty, the legacy bucket stays where it is and nothing is written.
            if (legacy.isNotEmpty() && buckets[configId].isNullOrEmpty()) {
                buckets[configId] = legacy
                buckets.remove(LEGACY_UNASSIGNED_CONFIG_ID)
                preferences[Keys.MODULES_JSON] = buckets.toJsonText()
                moved = true
            }
        }
        return moved
    }

    // Replaces the whole legacy bucket and leaves every other bucket as it was.
    @Deprecated("Migration-only legacy writer; formal callers must provide configId")
    suspend fun saveModules(modules: List<DirectorTtsModuleConfig>) {
        context.directorTtsModuleDataStore.edit { preferences ->
            val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()
            buckets[LEGACY_UNASSIGNED_CONFIG_ID] = modules
            preferences[Keys.MODULES_JSON] = buckets.toJsonText()
        }
    }

    // Replaces the whole bucket. An empty list keeps the config as an empty bucket in the JSON
    // instead of removing it. A blank configId throws before any edit starts.
    suspend fun saveModules(configId: String, modules: List<DirectorTtsModuleConfig>) {
        require(configId.isNotBlank()) { "configId must not be blank" }
        context.directorTtsModuleDataStore.edit { preferences ->
            val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()
            buckets[configId] = modules
            preferences[Keys.MODULES_JSON] = buckets.toJsonText()
        }
    }

    // Matches modules by moduleKey. A match is replaced at its current position; otherwise the
    // module is appended. Example: bucket [a, b] with a new b gives [a, b'], while a new c gives
    // [a, b, c].
    suspend fun upsertModule(configId: String, module: DirectorTtsModuleConfig) {
        require(configId.isNotBlank()) { "configId must not be blank" }
        context.directorTtsModuleDataStore.edit { preferences ->
            val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()
            val current = buckets[configId].orEmpty()
            buckets[configId] = if (current.any { it.moduleKey == module.moduleKey }) {
                current.map { if (it.moduleKey == module.moduleKey) module else it }
            } else {
                current + module
            }
            preferences[Keys.MODULES_JSON] = buckets.toJsonText()
        }
    }

    // With null, the whole stored key is removed, including the legacy bucket and every config.
    // With an id, only that bucket is dropped, and the rest is rewritten in the current format.
    suspend fun clearModules(configId: String? = null) {
        context.directorTtsModuleDataStore.edit { preferences ->
            if (configId == null) {
                preferences.remove(Keys.MODULES_JSON)
            } else {
                val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()
                buckets.remove(configId)
                preferences[Keys.MODULES_JSON] = buckets.toJsonText()
            }
        }
    }

    // Merges the old bucket into the new one and returns the number of modules the old bucket
    // held. Example: old [a, b] and new [b, c], with b identical in both, gives new [b, c, a],
    // drops old and returns 2.
    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int {
        if (oldConfigId == newConfigId) return 0
        var count = 0
        context.directorTtsModuleDataStore.edit { preferences ->
            val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()

            val oldModules = buckets[oldConfigId].orEmpty()
            // Set before the empty check, so an empty or missing old bucket returns 0 without
            // writing anything.
            count = oldModules.size

            val newModules = buckets[newConfigId].orEmpty()
            // Leaves the edit without assigning any preference, so the stored text stays as it
            // was.
            if (oldModules.isEmpty()) return@edit

            if (newModules.isNotEmpty()) {
                val newByKey = newModules.associateBy { it.moduleKey }
                // Same key with different content in both configs cannot be merged.
                val conflicts = oldModules.filter { src ->
                    val dup = newByKey[src.moduleKey]
                    dup != null && dup != src
                }
                // Throwing inside edit makes the edit fail without writing, and the exception
                // reaches the caller, so neither bucket changes.
                if (conflicts.isNotEmpty()) {
                    throw IllegalStateException("Module migration conflict for ${conflicts.first().moduleKey}")
                }

                // Identical duplicates are dropped. Modules already in the new bucket keep their
                // order and come first.
                val toKeep = oldModules.filter { src ->
                    !newByKey.containsKey(src.moduleKey)
                }
                buckets[newConfigId] = newModules + toKeep
            } else {
                buckets[newConfigId] = oldModules
            }

            buckets.remove(oldConfigId)
            preferences[Keys.MODULES_JSON] = buckets.toJsonText()
        }
        return count
    }

    // Copies the source bucket into the target and returns how many modules were copied. Each item
    // id, non-blank pack id and bound speech item id is looked up in its map; an id not found
    // there gets a fresh random UUID. A blank pack id stays blank.
    suspend fun copyByConfigId(
        sourceConfigId: String,
        targetConfigId: String,
        itemIdMap: Map<String, String> = emptyMap(),
        packageIdMap: Map<String, String> = emptyMap(),
        speechItemIdMap: Map<String, String> = emptyMap()
    ): Int {
        var count = 0
        context.directorTtsModuleDataStore.edit { preferences ->
            val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()
            val source = buckets[sourceConfigId].orEmpty()
            val copied = source.map { module ->
                module.copy(
                    items = module.items.map { item ->
                        item.copy(id = itemIdMap[item.id] ?: UUID.randomUUID().toString())
                    },
                    boundSpeechPackId = module.boundSpeechPackId.takeIf { it.isNotBlank() }
                        ?.let { packageIdMap[it] ?: UUID.randomUUID().toString() }
                        .orEmpty(),
                    boundSpeechItemIds = module.boundSpeechItemIds.map { speechItemIdMap[it] ?: UUID.randomUUID().toString() }
                )
            }
            count = copied.size
            // An empty source leaves the target bucket untouched. A non-empty source replaces the
            // target bucket entirely instead of merging into it.
            if (copied.isNotEmpty()) buckets[targetConfigId] = copied
            // Written even when nothing was copied, so legacy bare-array text is rewritten in the
            // bucketed format here as well.
            preferences[Keys.MODULES_JSON] = buckets.toJsonText()
        }
        return count
    }

    // Returns how many modules the removed bucket held, or 0 if there was none. The text is
    // rewritten in either case.
    suspend fun deleteByConfigId(configId: String): Int {
        var count = 0
        context.directorTtsModuleDataStore.edit { preferences ->
            val buckets = parseModuleBuckets(preferences[Keys.MODULES_JSON].orEmpty()).toMutableMap()
            count = buckets.remove(configId).orEmpty().size
            preferences[Keys.MODULES_JSON] = buckets.toJsonText()
        }
        return count
    }

    // Produces {"schemaVersion":2,"configs":{"<configId>":[...]}}. Every bucket is written,
    // including empty ones.
    private fun Map<String, List<DirectorTtsModuleConfig>>.toJsonText(): String =
        JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("configs", JSONObject().apply {
                this@toJsonText.forEach { (configId, modules) ->
                    put(configId, modules.toJsonArray())
                }
            })
            .toString()

    private fun List<DirectorTtsModuleConfig>.toJsonText(): String = toJsonArray().toString()

    // Field names here must match the keys parseModules and parseItems read. A key renamed on only
    // one side falls back to its parse default on the next read.
    private fun List<DirectorTtsModuleConfig>.toJsonArray(): JSONArray =
        JSONArray().apply {
            this@toJsonArray.forEach { module ->
                put(
                    JSONObject().apply {
                        put("moduleKey", module.moduleKey)
                        put("moduleTitle", module.moduleTitle)
                        // Enums are stored by constant name. A name that no longer exists reads
                        // back as the fallback chosen in parseModuleType, parsePlayMode or
                        // parseItemMode.
                        put("moduleType", module.moduleType.name)
                        put("enabled", module.enabled)
                        put("playMode", module.playMode.name)
                        put("intervalSeconds", module.intervalSeconds)
                        put("idleSecondsBeforeStart", module.idleSecondsBeforeStart)
                        put("processIntervalSeconds", module.processIntervalSeconds)
                        put("maxItemsPerRound", module.maxItemsPerRound)
                        put("cooldownSecondsAfterRound", module.cooldownSecondsAfterRound)
                        put("minIntervalSeconds", module.minIntervalSeconds)
                        put("maxQueueSize", module.maxQueueSize)
                        put("canBeInterrupted", module.canBeInterrupted)
                        put("allowInterruptOthers", module.allowInterruptOthers)
                        put("canInterruptOthers", module.canInterruptOthers)
                        put("priority", module.priority)
                        put("allowFullTts", module.allowFullTts)
                        put("allowCustomerEditTemplate", module.allowCustomerEditTemplate)
                        put("boundSpeechPackId", module.boundSpeechPackId)
                        put("boundSpeechItemIds", JSONArray(module.boundSpeechItemIds))
                        put("boundSpeechCategories", JSONArray(module.boundSpeechCategories))
                        put("items", JSONArray().apply {
                            module.items.forEach { item ->
                                put(
                                    JSONObject().apply {
                                        put("id", item.id)
                                        put("mode", item.mode.name)
                                        put("enabled", item.enabled)
                                        put("text", item.text)
                                        put("audioPath", item.audioPath)
                                        put("dynamicText", item.dynamicText)
                                        put("fixedText", item.fixedText)
                                        put("fixedAudioPath", item.fixedAudioPath)
                                        put("templateText", item.templateText)
                                        put("keywords", JSONArray(item.keywords))
                                        put("replyText", item.replyText)
                                        put("productIndex", item.productIndex)
                                        put("sortIndex", item.sortIndex)
                                        put("remark", item.remark)
                                    }
                                )
                            }
                        })
                    }
                )
            }
        }

    // Any parse failure returns an empty map. The next write then starts from that empty map, so
    // unreadable text is replaced by only the buckets written from then on.
    private fun parseModuleBuckets(value: String): Map<String, List<DirectorTtsModuleConfig>> {
        if (value.isBlank()) return emptyMap()
        return try {
            val text = value.trim()
            // A top-level array is the legacy format without config buckets.
            if (text.startsWith("[")) {
                mapOf(LEGACY_UNASSIGNED_CONFIG_ID to parseModules(JSONArray(text)))
            } else {
                val root = JSONObject(text)
                // A root object without a "configs" object reads as no buckets at all.
                val configs = root.optJSONObject("configs") ?: return emptyMap()
                buildMap {
                    configs.names()?.let { names ->
                        for (index in 0 until names.length()) {
                            val configId = names.optString(index)
                            // Blank config ids are skipped, so such a bucket is not returned and
                            // is dropped on the next write.
                            if (configId.isNotBlank()) {
                                put(configId, parseModules(configs.optJSONArray(configId)))
                            }
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            emptyMap()
        }
    }

    // Entries that are not JSON objects are skipped, and modules whose moduleKey is missing or
    // blank are removed after building. An exception here empties only this bucket, because
    // parseModuleBuckets sees a normal return.
    private fun parseModules(array: JSONArray?): List<DirectorTtsModuleConfig> {
        if (array == null) return emptyList()
        return try {
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val moduleKey = item.optString("moduleKey")
                    val moduleTitle = item.optString("moduleTitle")
                    val moduleType = parseModuleType(item.optString("moduleType"))
                    // Missing fields take the defaults below: enabled true, interval 30, idle 1,
                    // max items 2, queue 10, priority 10, and every interrupt or permission flag
                    // false.
                    val enabled = item.optBoolean("enabled", true)
                    val playMode = parsePlayMode(item.optString("playMode"))
                    val intervalSeconds = item.optInt("intervalSeconds", 30)
                    val idleSecondsBeforeStart = item.optInt("idleSecondsBeforeStart", 1)
                    // Comment modules are fixed at 1 second; a stored 45 for welcome is read as 15.
                    val processIntervalSeconds = when (moduleKey) {
                        "comment_keyword" -> 1
                        "comment_latest" -> 1
                        "welcome" -> item.optInt("processIntervalSeconds", 15).let { if (it == 45) 15 else it }
                        else -> item.optInt("processIntervalSeconds", 45)
                    }
                    val maxItemsPerRound = item.optInt("maxItemsPerRound", 2)
                    // The two comment modules always get cooldown and minimum interval 0, whatever
                    // is stored. Every other key reads those fields with defaults 20 and 5.
                    val isNonCommentModule = moduleKey != "comment_latest" && moduleKey != "comment_keyword"
                    val cooldownSecondsAfterRound = if (isNonCommentModule) item.optInt("cooldownSecondsAfterRound", 20) else 0
                    val minIntervalSeconds = if (isNonCommentModule) item.optInt("minIntervalSeconds", 5) else 0
                    val maxQueueSize = item.optInt("maxQueueSize", 10)
                    val canBeInterrupted = item.optBoolean("canBeInterrupted", false)
                    val allowInterruptOthers = item.optBoolean("allowInterruptOthers", false)
                    val canInterruptOthers = item.optBoolean("canInterruptOthers", false)
                    val priority = item.optInt("priority", 10)
                    val allowFullTts = item.optBoolean("allowFullTts", false)
                    val allowCustomerEditTemplate = item.optBoolean("allowCustomerEditTemplate", false)
                    val boundSpeechPackId = item.optString("boundSpeechPackId")
                    val boundSpeechItemIds = parseStringList(item.optJSONArray("boundSpeechItemIds"))
                    val boundSpeechCategories = parseStringList(item.optJSONArray("boundSpeechCategories"))
                    val items = parseItems(item.optJSONArray("items"))
                    add(
                        DirectorTtsModuleConfig(
                            moduleKey = moduleKey,
                            moduleTitle = moduleTitle,
                            moduleType = moduleType,
                            enabled = enabled,
                            playMode = playMode,
                            intervalSeconds = intervalSeconds,
                            idleSecondsBeforeStart = idleSecondsBeforeStart,
                            processIntervalSeconds = processIntervalSeconds,
                            maxItemsPerRound = maxItemsPerRound,
                            cooldownSecondsAfterRound = cooldownSecondsAfterRound,
                            minIntervalSeconds = minIntervalSeconds,
                            maxQueueSize = maxQueueSize,
                            canBeInterrupted = canBeInterrupted,
                            allowInterruptOthers = allowInterruptOthers,
                            canInterruptOthers = canInterruptOthers,
                            priority = priority,
                            items = items,
                            allowFullTts = allowFullTts,
                            allowCustomerEditTemplate = allowCustomerEditTemplate,
                            boundSpeechPackId = boundSpeechPackId,
                            boundSpeechItemIds = boundSpeechItemIds,
                            boundSpeechCategories = boundSpeechCategories
                        )
                    )
                }
            }.filter { it.moduleKey.isNotBlank() }
        } catch (exception: Exception) {
            emptyList()
        }
    }

    // sortIndex defaults to the entry's position in the raw array, counted before blank-id items
    // are removed. Example: [{no id}, {id:"x"}] yields only x, with sortIndex 1.
    private fun parseItems(array: JSONArray?): List<DirectorTtsModuleItem> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    DirectorTtsModuleItem(
                        id = item.optString("id"),
                        mode = parseItemMode(item.optString("mode")),
                        enabled = item.optBoolean("enabled", true),
                        text = item.optString("text"),
                        audioPath = item.optString("audioPath"),
                        dynamicText = item.optString("dynamicText"),
                        fixedText = item.optString("fixedText"),
                        fixedAudioPath = item.optString("fixedAudioPath"),
                        templateText = item.optString("templateText"),
                        keywords = parseStringList(item.optJSONArray("keywords")),
                        replyText = item.optString("replyText"),
                        productIndex = item.optInt("productIndex", 0),
                        sortIndex = item.optInt("sortIndex", index),
                        remark = item.optString("remark")
                    )
                )
            }
        }.filter { it.id.isNotBlank() }
    }

    // Each entry is trimmed. Empty or whitespace-only entries are dropped, so stored duplicates
    // survive but blank ones do not.
    private fun parseStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val text = array.optString(index).trim()
                if (text.isNotBlank()) add(text)
            }
        }
    }

    // valueOf throws for an unknown or empty name, and that case falls back to FIXED_AUDIO.
    private fun parseModuleType(value: String): DirectorTtsModuleType =
        try {
            DirectorTtsModuleType.valueOf(value)
        } catch (exception: Exception) {
            DirectorTtsModuleType.FIXED_AUDIO
        }

    private fun parseItemMode(value: String): DirectorTtsItemMode =
        try {
            DirectorTtsItemMode.valueOf(value)
        } catch (exception: Exception) {
            DirectorTtsItemMode.FIXED_AUDIO
        }

    // An unknown or empty play mode name falls back to RANDOM.
    private fun parsePlayMode(value: String): DirectorTtsPlayMode =
        try {
            DirectorTtsPlayMode.valueOf(value)
        } catch (exception: Exception) {
            DirectorTtsPlayMode.RANDOM
        }

    private object Keys {
        /**
         * This single key holds every bucket, so each write rewrites the data of every config.
         */
        val MODULES_JSON = stringPreferencesKey("director_tts_modules_json")
    }
}
