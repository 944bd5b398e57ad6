/*
 * Keeps every knowledge base as a single JSON array text under one Preferences DataStore key and
 * converts it to and from domain objects. Each write runs inside DataStore edit: it parses the
 * current text, changes the list in memory, then serializes the whole list back, so every change
 * costs a full parse and rewrite. Reads go through knowledgeBasesFlow, which reparses the same
 * text on every emission. Deleting only archives a base. Bases move between draft, published and
 * archived states and keep up to 30 content snapshots that can be restored.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry
import com.belnerel.liveassistant.domain.model.KnowledgeBaseLifecycle
import com.belnerel.liveassistant.domain.model.KnowledgeBaseRevision
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

private val Context.knowledgeBaseDataStore by preferencesDataStore(name = "knowledge_base_store")

class KnowledgeBaseStore(private val context: Context) {

    // A missing key and unparseable text both produce an empty list rather than an error.
    val knowledgeBasesFlow: Flow<List<KnowledgeBase>> = context.knowledgeBaseDataStore.data.map { prefs ->
        val raw = prefs[Keys.KNOWLEDGE_BASES_JSON] ?: ""
        parseKnowledgeBases(raw)
    }

    suspend fun saveKnowledgeBase(knowledgeBase: KnowledgeBase) {
        context.knowledgeBaseDataStore.edit { prefs ->
            val current = parseKnowledgeBases(prefs[Keys.KNOWLEDGE_BASES_JSON] ?: "")
            // The stored copy, compared with the incoming one to decide whether a published base's
            // content really changed.
            val existing = current.firstOrNull { it.id == knowledgeBase.id }
            // Changing a published base turns it back into a draft and snapshots the previous version.
            val versioned = if (
                existing != null &&
                existing.lifecycle == KnowledgeBaseLifecycle.PUBLISHED &&
                knowledgeBase.lifecycle == KnowledgeBaseLifecycle.PUBLISHED &&
                (
                    existing.entries != knowledgeBase.entries ||
                        existing.description != knowledgeBase.description ||
                        existing.name != knowledgeBase.name
                    )
            ) {
                // Reached only when both the stored and incoming copies are published and the
                // name, description or entries differ. Example: a published base at version 3 gets
                // renamed, is saved as draft version 4, and its history now ends with the
                // version-3 snapshot. takeLast(30) drops the oldest snapshots beyond 30.
                knowledgeBase.copy(
                    lifecycle = KnowledgeBaseLifecycle.DRAFT,
                    version = existing.version + 1,
                    history = (existing.history + existing.toRevision()).takeLast(30)
                )
            } else {
                // First saves, draft edits and saves with unchanged content keep the caller's
                // lifecycle, version and history as given.
                knowledgeBase
            }
            // updatedAt is always replaced with the current time, whatever the caller passed.
            val normalized = versioned.copy(updatedAt = System.currentTimeMillis())
            // The new copy goes first and any older copy with the same id is dropped, so ids stay
            // unique and the most recently saved base leads the list.
            val updated = listOf(normalized) + current.filterNot { it.id == knowledgeBase.id }
            // Only the first 200 bases are written, so bases at the end of the list beyond that
            // are lost.
            prefs[Keys.KNOWLEDGE_BASES_JSON] = updated.take(200).toJsonText()
        }
    }

    // Soft delete: the base stays stored with lifecycle ARCHIVED and a fresh updatedAt, and its
    // version and history are kept. An unknown id leaves the content unchanged.
    suspend fun deleteKnowledgeBase(knowledgeBaseId: String) {
        context.knowledgeBaseDataStore.edit { prefs ->
            val current = parseKnowledgeBases(prefs[Keys.KNOWLEDGE_BASES_JSON] ?: "")
            prefs[Keys.KNOWLEDGE_BASES_JSON] = current.map { knowledgeBase ->
                if (knowledgeBase.id == knowledgeBaseId) {
                    knowledgeBase.copy(
                        lifecycle = KnowledgeBaseLifecycle.ARCHIVED,
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    knowledgeBase
                }
            }.toJsonText()
        }
    }

    // Removes the whole list, archived bases included, so the flow emits an empty list.
    suspend fun clearAll() {
        context.knowledgeBaseDataStore.edit { prefs ->
            prefs.remove(Keys.KNOWLEDGE_BASES_JSON)
        }
    }

    // Marks the base published from any lifecycle, archived included, and stamps both timestamps.
    // The version is not bumped and no snapshot is taken here; snapshotting happens only when a
    // later save changes published content.
    suspend fun publishKnowledgeBase(knowledgeBaseId: String) {
        context.knowledgeBaseDataStore.edit { prefs ->
            val current = parseKnowledgeBases(prefs[Keys.KNOWLEDGE_BASES_JSON] ?: "")
            prefs[Keys.KNOWLEDGE_BASES_JSON] = current.map { knowledgeBase ->
                if (knowledgeBase.id == knowledgeBaseId) {
                    knowledgeBase.copy(
                        lifecycle = KnowledgeBaseLifecycle.PUBLISHED,
                        publishedAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    knowledgeBase
                }
            }.toJsonText()
        }
    }

    suspend fun restoreRevision(knowledgeBaseId: String, revisionVersion: Int) {
        context.knowledgeBaseDataStore.edit { prefs ->
            val current = parseKnowledgeBases(prefs[Keys.KNOWLEDGE_BASES_JSON] ?: "")
            prefs[Keys.KNOWLEDGE_BASES_JSON] = current.map { knowledgeBase ->
                val revision = knowledgeBase.history.firstOrNull { it.version == revisionVersion }
                if (knowledgeBase.id == knowledgeBaseId && revision != null) {
                    // Restoring counts as a new version: the current content is snapshotted into
                    // history and replaced with the revision's, and the result is a draft.
                    // Example: a base at version 5 restoring revision 2 becomes draft version 6
                    // with a version-5 snapshot appended, and revision 2 stays in history.
                    knowledgeBase.copy(
                        name = revision.name,
                        description = revision.description,
                        entries = revision.entries,
                        lifecycle = KnowledgeBaseLifecycle.DRAFT,
                        version = knowledgeBase.version + 1,
                        history = (knowledgeBase.history + knowledgeBase.toRevision()).takeLast(30),
                        updatedAt = System.currentTimeMillis()
                    )
                } else {
                    knowledgeBase
                }
            }.toJsonText()
        }
    }

    // Lifecycle is stored by enum name so parseKnowledgeBases can match it back. Entries and
    // history are nested as arrays.
    private fun List<KnowledgeBase>.toJsonText(): String {
        val array = JSONArray()
        forEach { knowledgeBase ->
            array.put(
                JSONObject()
                    .put("id", knowledgeBase.id)
                    .put("name", knowledgeBase.name)
                    .put("description", knowledgeBase.description)
                    .put("entries", knowledgeBase.entries.toJsonArray())
                    .put("lifecycle", knowledgeBase.lifecycle.name)
                    .put("version", knowledgeBase.version)
                    .put("publishedAt", knowledgeBase.publishedAt)
                    .put("history", knowledgeBase.history.toRevisionJsonArray())
                    .put("createdAt", knowledgeBase.createdAt)
                    .put("updatedAt", knowledgeBase.updatedAt)
            )
        }
        return array.toString()
    }

    // Tags are written as a single value and read back with optString.
    private fun List<KnowledgeBaseEntry>.toJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("title", entry.title)
                    .put("content", entry.content)
                    .put("tags", entry.tags)
                    .put("enabled", entry.enabled)
                    .put("createdAt", entry.createdAt)
                    .put("updatedAt", entry.updatedAt)
            )
        }
        return array
    }

    // Reuses the entry serializer, so each revision stores the full entry content rather than a
    // reference.
    private fun List<KnowledgeBaseRevision>.toRevisionJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { revision ->
            array.put(
                JSONObject()
                    .put("version", revision.version)
                    .put("name", revision.name)
                    .put("description", revision.description)
                    .put("entries", revision.entries.toJsonArray())
                    .put("createdAt", revision.createdAt)
            )
        }
        return array
    }

    // Blank text gives an empty list. Any exception while parsing discards the whole list, not
    // just the faulty item.
    private fun parseKnowledgeBases(json: String): List<KnowledgeBase> {
        if (json.isBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    // Non-object elements and bases with a blank id are skipped instead of failing
                    // the parse.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id.isBlank()) continue
                    // A missing or unknown lifecycle name falls back to DRAFT.
                    val lifecycle = KnowledgeBaseLifecycle.entries.firstOrNull {
                        it.name == item.optString("lifecycle")
                    } ?: KnowledgeBaseLifecycle.DRAFT
                    // Missing fields get defaults: a placeholder name, publishedAt 0, and version
                    // raised to at least 1 (0 or negative becomes 1). Missing timestamps take the
                    // parse time, so they change on every read until the base is written again.
                    add(
                        KnowledgeBase(
                            id = id,
                            name = item.optString("name", "未命名知识库"),
                            description = item.optString("description"),
                            entries = parseEntries(item.optJSONArray("entries")),
                            lifecycle = lifecycle,
                            version = item.optInt("version", 1).coerceAtLeast(1),
                            publishedAt = item.optLong("publishedAt", 0L),
                            history = parseHistory(item.optJSONArray("history")),
                            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                            updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // A null array gives no entries. Entries with a blank id are skipped, and enabled defaults to
    // true.
    private fun parseEntries(array: JSONArray?): List<KnowledgeBaseEntry> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                add(
                    KnowledgeBaseEntry(
                        id = id,
                        title = item.optString("title", "未命名条目"),
                        content = item.optString("content"),
                        tags = item.optString("tags"),
                        enabled = item.optBoolean("enabled", true),
                        createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                    )
                )
            }
        }
    }

    // Unlike bases and entries, revisions need no id, so every object element is kept. Only the
    // last 30 survive even if more were stored, and a missing createdAt becomes 0.
    private fun parseHistory(array: JSONArray?): List<KnowledgeBaseRevision> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    KnowledgeBaseRevision(
                        version = item.optInt("version", 1).coerceAtLeast(1),
                        name = item.optString("name", "未命名知识库"),
                        description = item.optString("description"),
                        entries = parseEntries(item.optJSONArray("entries")),
                        createdAt = item.optLong("createdAt", 0L)
                    )
                )
            }
        }.takeLast(30)
    }

    // The snapshot's createdAt is the base's updatedAt, so it records when that content was last
    // modified rather than when the snapshot was taken.
    private fun KnowledgeBase.toRevision(): KnowledgeBaseRevision {
        return KnowledgeBaseRevision(
            version = version,
            name = name,
            description = description,
            entries = entries,
            createdAt = updatedAt
        )
    }

    // This one key holds the entire serialized list.
    private object Keys {
        val KNOWLEDGE_BASES_JSON = stringPreferencesKey("knowledge_bases_json")
    }
}
