/*
 * Keeps every speech pack as one JSON array under a single key in a Preferences DataStore, and
 * exposes it as a flow of parsed packs. Each mutator runs inside DataStore.edit: it parses the
 * current JSON, rebuilds the list and writes the whole array back, so each change is one atomic
 * read-modify-write. Packs move between lifecycle states: temporary packs are saved, promoted from
 * PENDING to ACTIVE, and recycled when another pack supersedes them, and restore brings recycled
 * packs back. The config-scoped operations share rewriteConfigId to move, copy or drop every pack
 * of one config id. Parsing is lenient: missing fields get defaults and entries without an id are
 * dropped.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.SpeechPack
import com.belnerel.liveassistant.domain.model.SpeechPackItem
import com.belnerel.liveassistant.domain.model.SpeechPackLifecycle
import com.belnerel.liveassistant.domain.model.SpeechPackRewriteMode
import com.belnerel.liveassistant.domain.model.SpeechPackSourceType
import com.belnerel.liveassistant.domain.model.normalizedForStorage
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The DataStore library allows only one active DataStore per file in a process, so this top-level
 * delegate is the single way into the "speech_pack_store" file.
 */
private val Context.speechPackDataStore: DataStore<Preferences> by preferencesDataStore(name = "speech_pack_store")

class SpeechPackStore(
    private val context: Context
) {
    // Emits again after every committed edit; an absent key reads as an empty string, which
    // parsePacks turns into an empty list.
    val packsFlow: Flow<List<SpeechPack>> = context.speechPackDataStore.data.map { prefs ->
        parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
    }

    suspend fun savePack(pack: SpeechPack) {
        context.speechPackDataStore.edit { prefs ->
            val existing = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            // Every write path normalizes the incoming pack, and parsePacks normalizes each pack
            // it reads, so stored and emitted packs go through the same normalizedForStorage step.
            val normalizedPack = pack.normalizedForStorage()
            // The saved pack goes to the head and any stored pack with the same id is dropped.
            // Example: stored [A, B, C] and saving B' gives [B', A, C].
            val merged = listOf(normalizedPack) + existing.filter { it.id != normalizedPack.id }
            // Keeps at most 300 packs; the tail holds the packs saved longest ago, so with 300
            // stored and a new id, the last one is dropped.
            prefs[Keys.PACKS_JSON] = toJsonText(merged.take(300))
        }
    }

    suspend fun replaceLocalTemporaryPack(pack: SpeechPack) {
        // A blank sourceDraftId throws IllegalArgumentException before the DataStore is touched,
        // so nothing is written.
        require(pack.sourceDraftId.isNotBlank()) { "Temporary pack requires sourceDraftId" }
        context.speechPackDataStore.edit { prefs ->
            val existing = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            val normalizedPack = pack.normalizedForStorage()
            // A stored pack is recycled only if it has a different id, the same configId and
            // packName, is ACTIVE, and either came from the same draft or has a blank
            // sourceDraftId. Example: an ACTIVE pack "Evening" of config c1 with no draft id is
            // recycled when draft d1 saves a new "Evening" pack for c1; a pack with the same name
            // under config c2 is left alone.
            val retained = existing.map { item ->
                if (
                    item.id != normalizedPack.id &&
                    item.configId == normalizedPack.configId &&
                    item.packName == normalizedPack.packName &&
                    (item.sourceDraftId == normalizedPack.sourceDraftId || item.sourceDraftId.isBlank()) &&
                    item.lifecycle == SpeechPackLifecycle.ACTIVE
                ) {
                    // Recycling here stamps deletedAt but leaves updatedAt unchanged, unlike the
                    // activate and recycle-pending paths.
                    item.copy(
                        lifecycle = SpeechPackLifecycle.RECYCLED,
                        deletedAt = System.currentTimeMillis()
                    )
                } else {
                    item
                }
            }
            // Same head insertion and 300-pack cap as savePack, applied after the superseded packs
            // are recycled.
            val merged = listOf(normalizedPack) + retained.filter { it.id != normalizedPack.id }
            prefs[Keys.PACKS_JSON] = toJsonText(merged.take(300))
        }
    }

    // Promotes one PENDING pack to ACTIVE and recycles every other ACTIVE pack that shares its
    // configId, sourceDraftId and sourceType, so that group ends up with a single active pack.
    suspend fun activatePendingLocalTemporaryPack(packId: String) {
        context.speechPackDataStore.edit { prefs ->
            val existing = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            // If no stored pack has this id with PENDING lifecycle (unknown id, or already active
            // or recycled), the edit block returns without writing and the call does nothing.
            val target = existing.firstOrNull {
                it.id == packId &&
                    it.lifecycle == SpeechPackLifecycle.PENDING
            } ?: return@edit
            val merged = existing.map { item ->
                when {
                    // The target branch comes first in the when, so the promoted pack is never
                    // caught by the recycle branch below; its deletedAt is reset to 0.
                    item.id == target.id -> item.copy(
                        lifecycle = SpeechPackLifecycle.ACTIVE,
                        deletedAt = 0L,
                        updatedAt = System.currentTimeMillis()
                    )
                    item.configId == target.configId &&
                        item.sourceDraftId == target.sourceDraftId &&
                        item.sourceType == target.sourceType &&
                        item.lifecycle == SpeechPackLifecycle.ACTIVE -> item.copy(
                        lifecycle = SpeechPackLifecycle.RECYCLED,
                        deletedAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                    else -> item
                }
            }
            // Only maps over the list, so the count is unchanged and no 300 cap is applied.
            prefs[Keys.PACKS_JSON] = toJsonText(merged)
        }
    }

    // Recycles every PENDING pack of the given config and draft, except the one whose id equals
    // exceptPackId; ACTIVE and other packs are untouched.
    suspend fun recyclePendingLocalTemporaryPacks(
        configId: String,
        sourceDraftId: String,
        exceptPackId: String = ""
    ) {
        context.speechPackDataStore.edit { prefs ->
            val existing = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            val merged = existing.map { item ->
                if (
                    item.id != exceptPackId &&
                    item.configId == configId &&
                    item.sourceDraftId == sourceDraftId &&
                    item.lifecycle == SpeechPackLifecycle.PENDING
                ) {
                    item.copy(
                        lifecycle = SpeechPackLifecycle.RECYCLED,
                        deletedAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    item
                }
            }
            prefs[Keys.PACKS_JSON] = toJsonText(merged)
        }
    }

    // Deletion depends on the target's lifecycle: DRAFT and PENDING packs are removed from the
    // list outright, any other lifecycle becomes RECYCLED with a fresh deletedAt.
    suspend fun deletePack(packId: String) {
        context.speechPackDataStore.edit { prefs ->
            val existing = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            val target = existing.firstOrNull { it.id == packId }
            if (
                target?.lifecycle == SpeechPackLifecycle.DRAFT ||
                target?.lifecycle == SpeechPackLifecycle.PENDING
            ) {
                // The early return keeps the recycle rewrite below from running for packs that
                // were just removed.
                prefs[Keys.PACKS_JSON] = toJsonText(existing.filterNot { it.id == packId })
                return@edit
            }
            // Reached also for an unknown id, in which case the unchanged list is written back,
            // and for an already RECYCLED pack, whose deletedAt moves to now.
            prefs[Keys.PACKS_JSON] = toJsonText(
                existing.map { item ->
                    if (item.id == packId) {
                        item.copy(
                            lifecycle = SpeechPackLifecycle.RECYCLED,
                            deletedAt = System.currentTimeMillis()
                        )
                    } else {
                        item
                    }
                }
            )
        }
    }

    // Only a RECYCLED pack is restored, to ACTIVE with deletedAt reset to 0; an unknown id or any
    // other lifecycle returns without writing. updatedAt is left as it was.
    suspend fun restorePack(packId: String) {
        context.speechPackDataStore.edit { prefs ->
            val existing = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            val target = existing.firstOrNull { it.id == packId } ?: return@edit
            if (target.lifecycle != SpeechPackLifecycle.RECYCLED) {
                return@edit
            }
            prefs[Keys.PACKS_JSON] = toJsonText(
                existing.map {
                    if (it.id == packId) {
                        it.copy(
                            lifecycle = SpeechPackLifecycle.ACTIVE,
                            deletedAt = 0L
                        )
                    } else {
                        it
                    }
                }
            )
        }
    }

    // Removes the pack with this id whatever its lifecycle, unlike deletePack; an unknown id
    // writes the same list back.
    suspend fun purgePack(packId: String) {
        context.speechPackDataStore.edit { prefs ->
            val existing = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            prefs[Keys.PACKS_JSON] = toJsonText(existing.filterNot { it.id == packId })
        }
    }

    // Increments usedCount by one and stamps lastUsedAt; updatedAt and lifecycle stay as stored,
    // and an unknown id changes nothing.
    suspend fun markPackUsed(packId: String) {
        context.speechPackDataStore.edit { prefs ->
            val packs = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            val updated = packs.map { pack ->
                if (pack.id == packId) {
                    pack.copy(
                        lastUsedAt = System.currentTimeMillis(),
                        usedCount = pack.usedCount + 1
                    )
                } else {
                    pack
                }
            }
            prefs[Keys.PACKS_JSON] = toJsonText(updated)
        }
    }

    // Removing the key makes packsFlow emit an empty list.
    suspend fun clearAll() {
        context.speechPackDataStore.edit { prefs ->
            prefs.remove(Keys.PACKS_JSON)
        }
    }

    // Moves packs to the new config keeping their ids, createdAt and sourceDraftId. Returns how
    // many packs had the old config id; if the target already holds a conflicting pack, the
    // exception propagates and nothing is returned.
    suspend fun migrateConfigId(oldConfigId: String, newConfigId: String): Int {
        return rewriteConfigId(oldConfigId = oldConfigId, newConfigId = newConfigId, copy = false)
    }

    // Copies keep the source packs and get new ids: packageIdMap and speechItemIdMap supply ids
    // for known old ids and every other id becomes a random UUID. Copies get createdAt set to now
    // and sourceDraftId cleared.
    suspend fun copyByConfigId(
        sourceConfigId: String,
        targetConfigId: String,
        packageIdMap: Map<String, String> = emptyMap(),
        speechItemIdMap: Map<String, String> = emptyMap()
    ): Int {
        return rewriteConfigId(
            oldConfigId = sourceConfigId,
            newConfigId = targetConfigId,
            copy = true,
            packageIdMap = packageIdMap,
            speechItemIdMap = speechItemIdMap
        )
    }

    // The count is assigned inside the edit block, so it is read only after edit has returned.
    // Example: 5 stored packs with 2 in the config gives 2.
    suspend fun deleteByConfigId(configId: String): Int {
        var removedCount = 0
        context.speechPackDataStore.edit { prefs ->
            val packs = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            val filtered = packs.filterNot { it.configId == configId }
            removedCount = packs.size - filtered.size
            prefs[Keys.PACKS_JSON] = toJsonText(filtered)
        }
        return removedCount
    }

    // Three paths: a move with no source packs writes nothing; a move into a config that already
    // has packs merges by id and rejects conflicts; every other call, including every copy,
    // rewrites the source packs and replaces the target config's packs with them.
    private suspend fun rewriteConfigId(
        oldConfigId: String,
        newConfigId: String,
        copy: Boolean,
        packageIdMap: Map<String, String> = emptyMap(),
        speechItemIdMap: Map<String, String> = emptyMap()
    ): Int {
        var affected = 0
        context.speechPackDataStore.edit { prefs ->
            val packs = parsePacks(prefs[Keys.PACKS_JSON].orEmpty())
            val sourcePacks = packs.filter { it.configId == oldConfigId }
            // The count is taken before any early return or conflict, so a move with no source
            // packs returns 0.
            affected = sourcePacks.size
            val existingTargetPacks = packs.filter { it.configId == newConfigId }
            // Copy mode never returns here; with an empty source it still reaches the rewrite
            // path, which drops the target config's existing packs.
            if (!copy && sourcePacks.isEmpty()) {
                return@edit
            }
            // Migrating into a config that already has packs: keep the target's packs and move over only new ids.
            if (!copy && existingTargetPacks.isNotEmpty()) {
                val targetById = existingTargetPacks.associateBy { it.id }
                // A conflict is a pack id present in both configs whose target copy differs from
                // the source pack once configId is rewritten; identical duplicates are not
                // conflicts and the target's copy is kept.
                val conflicts = sourcePacks.filter { source ->
                    targetById[source.id]?.let { it != source.copy(configId = newConfigId) } == true
                }
                if (conflicts.isNotEmpty()) {
                    // Throwing inside the edit transform leaves the stored data unchanged and
                    // makes edit rethrow to the caller.
                    throw IllegalStateException(
                        "Speech pack migration conflict for ${conflicts.first().id}"
                    )
                }
                // Order is target packs first, then source packs with new ids, then packs of all
                // other configs. Only the pack's configId changes in this branch; its items keep
                // their stored configId and packageId, and no timestamps change.
                val merged = existingTargetPacks +
                    sourcePacks.filter { it.id !in targetById }.map { it.copy(configId = newConfigId) } +
                    packs.filter { it.configId != oldConfigId && it.configId != newConfigId }
                prefs[Keys.PACKS_JSON] = toJsonText(merged)
                return@edit
            }
            // Move mode keeps pack and item ids, createdAt and sourceDraftId; every item gets the
            // new configId, the pack's (possibly new) id as packageId, and updatedAt set to now.
            val rewritten = sourcePacks.map { pack ->
                val nextPackageId = if (copy) {
                    // A mapped id is used only when packageIdMap has an entry for this pack id;
                    // otherwise the copy gets a random UUID.
                    packageIdMap[pack.id] ?: UUID.randomUUID().toString()
                } else {
                    pack.id
                }
                pack.copy(
                    id = nextPackageId,
                    configId = newConfigId,
                    createdAt = if (copy) System.currentTimeMillis() else pack.createdAt,
                    sourceDraftId = if (copy) "" else pack.sourceDraftId,
                    items = pack.items.map { item ->
                        val nextItemId = if (copy) {
                            // Item ids follow the same rule through speechItemIdMap, so the caller
                            // can keep item references in other stores consistent.
                            speechItemIdMap[item.id] ?: UUID.randomUUID().toString()
                        } else {
                            item.id
                        }
                        item.copy(
                            id = nextItemId,
                            configId = newConfigId,
                            packageId = nextPackageId,
                            updatedAt = System.currentTimeMillis()
                        )
                    }
                )
            }
            // Rewritten packs go to the head. The filter always drops the target config's packs
            // and drops the source config's packs only when moving. Example: config A holds p1, B
            // holds p2, C holds p3; copying A to B stores [p1', p1, p3], and moving A to an empty
            // B stores [p1 under B, p3].
            val merged = rewritten +
                packs.filter { it.configId != newConfigId && (copy || it.configId != oldConfigId) }
            prefs[Keys.PACKS_JSON] = toJsonText(merged)
        }
        return affected
    }

    // Writes every pack field under keys that parsePacks reads back by the same names; a field
    // added to SpeechPack has to be added in both places or it is lost on the next write.
    private fun toJsonText(packs: List<SpeechPack>): String {
        return JSONArray().apply {
            packs.forEach { pack ->
                put(
                    JSONObject().apply {
                        put("id", pack.id)
                        put("configId", pack.configId)
                        put("configName", pack.configName)
                        put("packName", pack.packName)
                        // Enums are stored by name, and the parser matches names with fallbacks,
                        // so a renamed constant reads back as its default.
                        put("rewriteMode", pack.rewriteMode.name)
                        // moduleCounts is stored as a nested object of module key to count.
                        put("moduleCounts", pack.moduleCounts.toJsonObject())
                        put("autoGenerateTts", pack.autoGenerateTts)
                        put("autoBindToCurrentModules", pack.autoBindToCurrentModules)
                        put("cooldownDays", pack.cooldownDays)
                        // The preview map is stored as an object whose keys are categories and
                        // whose values are arrays of text.
                        put("generatedTextPreview", pack.generatedTextPreview.toPreviewJsonObject())
                        put("createdAt", pack.createdAt)
                        put("lastUsedAt", pack.lastUsedAt)
                        put("usedCount", pack.usedCount)
                        put("lifecycle", pack.lifecycle.name)
                        put("deletedAt", pack.deletedAt)
                        put("sourceDraftId", pack.sourceDraftId)
                        put("sourcePlanVersion", pack.sourcePlanVersion)
                        put("voiceId", pack.voiceId)
                        put("voiceName", pack.voiceName)
                        put("sourceType", pack.sourceType.name)
                        put("updatedAt", pack.updatedAt)
                        put(
                            "items",
                            JSONArray().apply {
                                pack.items.forEach { item ->
                                    put(
                                        JSONObject().apply {
                                            put("id", item.id)
                                            put("configId", item.configId)
                                            put("packageId", item.packageId)
                                            put("category", item.category)
                                            put("text", item.text)
                                            put("enabled", item.enabled)
                                            put("order", item.order)
                                            put("createdAt", item.createdAt)
                                            put("updatedAt", item.updatedAt)
                                            put("sourceType", item.sourceType.name)
                                        }
                                    )
                                }
                            }
                        )
                    }
                )
            }
        }.toString()
    }

    private fun Map<String, Int>.toJsonObject(): JSONObject {
        return JSONObject().apply {
            entries.forEach { (key, value) ->
                put(key, value)
            }
        }
    }

    private fun Map<String, List<String>>.toPreviewJsonObject(): JSONObject {
        return JSONObject().apply {
            entries.forEach { (category, texts) ->
                put(
                    category,
                    JSONArray().apply {
                        texts.forEach { put(it) }
                    }
                )
            }
        }
    }

    // Lenient reader for the stored array: a blank string or any exception, such as malformed
    // JSON, gives an empty list.
    private fun parsePacks(raw: String): List<SpeechPack> {
        if (raw.isBlank()) {
            return emptyList()
        }
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects, and objects with a blank or missing id,
                    // are skipped rather than failing the whole list.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id.isBlank()) {
                        continue
                    }
                    // Missing fields get defaults: autoGenerateTts and autoBindToCurrentModules
                    // true, cooldownDays 15, createdAt now, lastUsedAt and usedCount 0.
                    add(
                        SpeechPack(
                            id = id,
                            configId = item.optString("configId"),
                            configName = item.optString("configName"),
                            packName = item.optString("packName"),
                            rewriteMode = parseRewriteMode(item.optString("rewriteMode")),
                            moduleCounts = item.optJSONObject("moduleCounts").toModuleCounts(),
                            autoGenerateTts = item.optBoolean("autoGenerateTts", true),
                            autoBindToCurrentModules = item.optBoolean("autoBindToCurrentModules", true),
                            cooldownDays = item.optInt("cooldownDays", 15),
                            generatedTextPreview = item.optJSONObject("generatedTextPreview").toPreviewMap(),
                            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                            lastUsedAt = item.optLong("lastUsedAt", 0L),
                            usedCount = item.optInt("usedCount", 0),
                            lifecycle = SpeechPackLifecycle.entries.firstOrNull {
                                // An unknown or missing lifecycle name falls back to ACTIVE, so
                                // such packs appear live.
                                it.name == item.optString("lifecycle")
                            } ?: SpeechPackLifecycle.ACTIVE,
                            deletedAt = item.optLong("deletedAt", 0L),
                            sourceDraftId = item.optString("sourceDraftId"),
                            sourcePlanVersion = item.optString("sourcePlanVersion"),
                            voiceId = item.optString("voiceId"),
                            voiceName = item.optString("voiceName"),
                            items = parseItems(item.optJSONArray("items"), id, item.optString("configId")),
                            sourceType = SpeechPackSourceType.entries.firstOrNull {
                                // An unknown or missing sourceType name falls back to IMPORTED for
                                // packs.
                                it.name == item.optString("sourceType")
                            } ?: SpeechPackSourceType.IMPORTED,
                            updatedAt = item.optLong("updatedAt", item.optLong("createdAt", System.currentTimeMillis()))
                        ).normalizedForStorage()
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Unknown or missing rewrite mode names fall back to MEDIUM.
    private fun parseRewriteMode(value: String): SpeechPackRewriteMode {
        return SpeechPackRewriteMode.entries.firstOrNull { it.name == value }
            ?: SpeechPackRewriteMode.MEDIUM
    }

    // Reads module counts leniently: a null object gives an empty map, blank keys are skipped, and
    // values are clamped at zero. Example: {"like": -2, "welcome": 3} gives like=0, welcome=3.
    private fun JSONObject?.toModuleCounts(): Map<String, Int> {
        if (this == null) {
            return emptyMap()
        }
        return buildMap {
            // names() returns null for an object with no keys, which ends the build with an empty
            // map.
            val keys = names() ?: return@buildMap
            for (index in 0 until keys.length()) {
                val key = keys.optString(index)
                if (key.isBlank()) {
                    continue
                }
                put(key, this@toModuleCounts.optInt(key, 0).coerceAtLeast(0))
            }
        }
    }

    // Keys whose value is not an array are skipped; blank texts are dropped but a category whose
    // texts are all blank stays with an empty list.
    private fun JSONObject?.toPreviewMap(): Map<String, List<String>> {
        if (this == null) {
            return emptyMap()
        }
        return buildMap {
            val keys = names() ?: return@buildMap
            for (index in 0 until keys.length()) {
                val category = keys.optString(index)
                val array = this@toPreviewMap.optJSONArray(category) ?: continue
                put(
                    category,
                    buildList {
                        for (itemIndex in 0 until array.length()) {
                            val text = array.optString(itemIndex)
                            if (text.isNotBlank()) {
                                add(text)
                            }
                        }
                    }
                )
            }
        }
    }

    // Items with a blank id or blank text are skipped. Missing fields default to enabled true,
    // createdAt now and sourceType MIGRATED_LEGACY.
    private fun parseItems(
        array: JSONArray?,
        packageId: String,
        configId: String
    ): List<SpeechPackItem> {
        if (array == null) {
            return emptyList()
        }
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val itemId = item.optString("id")
                val text = item.optString("text")
                if (itemId.isBlank() || text.isBlank()) {
                    continue
                }
                add(
                    SpeechPackItem(
                        id = itemId,
                        configId = item.optString("configId").ifBlank { configId },
                        packageId = item.optString("packageId").ifBlank { packageId },
                        category = item.optString("category"),
                        text = text,
                        enabled = item.optBoolean("enabled", true),
                        order = item.optInt("order", index),
                        createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = item.optLong("updatedAt", item.optLong("createdAt", System.currentTimeMillis())),
                        sourceType = SpeechPackSourceType.entries.firstOrNull {
                            it.name == item.optString("sourceType")
                        } ?: SpeechPackSourceType.MIGRATED_LEGACY
                    )
                )
            }
        }
    }

    // The whole store lives under one key, so every read and write handles the full pack list.
    private object Keys {
        val PACKS_JSON: Preferences.Key<String> = stringPreferencesKey("speech_packs_json")
    }
}
