/*
 * Keeps one DirectorSyncState as a single JSON string in a Preferences DataStore and rebuilds it
 * on each read. state() reads a snapshot, and update() parses, transforms and rewrites the value
 * inside one DataStore edit. toJson and parse are paired: every field written is read back with
 * defaults and clamping. The top-level clear extensions are pure
 * DirectorSyncState-to-DirectorSyncState transforms, the same shape update takes.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

class DirectorSyncStateStore(private val context: Context) {
    private object Keys { val JSON = stringPreferencesKey("sync_state_json") }
    /**
     * A missing, blank or unparsable stored value gives a default DirectorSyncState instead of
     * throwing, so a corrupt value reads as empty state.
     */
    suspend fun state(): DirectorSyncState = context.directorSyncStateDataStore.data.first()[Keys.JSON].orEmpty().takeIf(String::isNotBlank)?.let { runCatching { parse(it) }.getOrDefault(DirectorSyncState()) } ?: DirectorSyncState()
    suspend fun update(transform: (DirectorSyncState) -> DirectorSyncState) {
        // Parse, transform and write happen inside one edit, so the read-modify-write is a single
        // DataStore transaction. When the key is absent, JSONObject("") throws, and runCatching
        // turns that into a default state; a corrupt value is replaced by the transform's result.
        context.directorSyncStateDataStore.edit { preferences ->
            preferences[Keys.JSON] = transform(runCatching { parse(preferences[Keys.JSON].orEmpty()) }.getOrDefault(DirectorSyncState())).toJson()
        }
    }
    suspend fun clear() {
        context.directorSyncStateDataStore.edit { it.remove(Keys.JSON) }
    }

    private fun DirectorSyncState.toJson(): String {
        // Every inbox item is written with all its fields, but parse later drops any item whose id
        // is blank.
        val items = JSONArray().also { array -> inboxItems.forEach { item -> array.put(JSONObject().put("id", item.id).put("type", item.type).put("viewerName", item.viewerName).put("content", item.content).put("giftName", item.giftName).put("giftCount", item.giftCount).put("totallike", item.totallike).put("receivedAt", item.receivedAt).put("liveRoomId", item.liveRoomId).put("retryCount", item.retryCount).put("nextRetryAtMs", item.nextRetryAtMs).put("deferred", item.deferred)) } }
        fun pendingJson(pendingAck: PendingAck?) = pendingAck?.let {
            // Only the first 200 event ids are stored, so an ack with 250 ids reloads with 200.
            JSONObject().put("source", it.source).put("configId", it.configId).put("lastEventId", it.lastEventId).put("eventIds", JSONArray().also { ids -> it.eventIds.take(200).forEach(ids::put) }).put("serverUrl", it.serverUrl).put("collectorToken", it.collectorToken).put("liveRoomId", it.liveRoomId).put("accountId", it.accountId)
        }
        // org.json's put with a null value removes the key, so null pending acks and stop acks
        // that fail valid are left out and read back as null. The speed is written as
        // JSONObject.NULL explicitly.
        return JSONObject()
            .put("inboxItems", items)
            .put("collectorPendingAck", pendingJson(collectorPendingAck))
            .put("adminPendingAck", pendingJson(adminPendingAck))
            .put("pendingStopAck", pendingStopAck?.takeIf(PendingStopAck::valid)?.let { JSONObject().put("stopCommandId", it.stopCommandId).put("leaseEpoch", it.leaseEpoch).put("leaseToken", it.leaseToken).put("sessionId", it.sessionId) })
            .put("afterSequence", afterSequence).put("activeSessionId", activeSessionId)
            .put("appliedRemoteControlRevision", appliedRemoteControlRevision).put("lastRemoteControlJson", lastRemoteControlJson)
            .put("pendingRemoteControlSpeed", pendingRemoteControlSpeed?.toDouble() ?: JSONObject.NULL)
            .put("pendingRemoteControlBaseRevision", pendingRemoteControlBaseRevision)
            .put("pendingRemoteControlRetryAt", pendingRemoteControlRetryAt)
            .put("pendingRemoteControlAttempts", pendingRemoteControlAttempts)
            .put("pendingRemoteControlAccountId", pendingRemoteControlAccountId)
            .put("pendingRemoteControlOperationId", pendingRemoteControlOperationId)
            .toString()
    }

    /**
     * Reads with opt getters and defaults, so absent or wrongly typed fields fall back to defaults
     * instead of failing; only JSON that is not an object at the root throws here.
     */
    private fun parse(raw: String): DirectorSyncState {
        val root = JSONObject(raw)
        val arrayItems = root.optJSONArray("inboxItems") ?: JSONArray()
        val items = buildList {
            for (i in 0 until arrayItems.length()) {
                val item = arrayItems.optJSONObject(i) ?: continue
                // Array entries that are not objects, or whose id is blank, are skipped rather
                // than failing the whole parse.
                val id = item.optString("id").takeIf(String::isNotBlank) ?: continue
                // A missing receivedAt becomes the current time. A negative retryCount or
                // nextRetryAtMs becomes 0.
                add(LiveCommentInboxItem(id, item.optString("type"), item.optString("viewerName"), item.optString("content"), item.optString("giftName"), item.optInt("giftCount", 0), item.optInt("totallike", 0), item.optLong("receivedAt", System.currentTimeMillis()), item.optString("liveRoomId"), item.optInt("retryCount", 0).coerceAtLeast(0), item.optLong("nextRetryAtMs", 0L).coerceAtLeast(0L), item.optBoolean("deferred", false)))
            }
        }
        fun parsePending(obj: JSONObject): PendingAck {
            val ids = obj.optJSONArray("eventIds")
            // Blank or non-string event ids are dropped, and a missing eventIds array gives an
            // empty list.
            return PendingAck(obj.optString("source"), obj.optString("configId"), obj.optString("lastEventId"), buildList { if (ids != null) for (i in 0 until ids.length()) ids.optString(i).takeIf(String::isNotBlank)?.let(::add) }, obj.optString("serverUrl"), obj.optString("collectorToken"), obj.optString("liveRoomId"), obj.optString("accountId"))
        }
        // A null or absent speed gives null. A non-numeric value gives the NaN default and then
        // null, as does an infinite value. Anything else is clamped: 2.0 becomes 1.5 and 0.5
        // becomes 0.8.
        val speed = if (root.isNull("pendingRemoteControlSpeed")) null else root.optDouble("pendingRemoteControlSpeed", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }?.toFloat()?.coerceIn(0.8f, 1.5f)
        val account = root.optString("pendingRemoteControlAccountId")
        val operation = root.optString("pendingRemoteControlOperationId")
        // A pending remote control change is only kept when speed, account and operation are all present
        val keepPending = speed != null && account.isNotBlank() && operation.isNotBlank()
        // A stop ack that fails valid becomes null. Long counters are clamped at 0, so an
        // afterSequence of -5 reads as 0. The base revision, retry time and attempts are read even
        // when keepPending drops the speed, account and operation.
        return DirectorSyncState(
            inboxItems = items,
            collectorPendingAck = root.optJSONObject("collectorPendingAck")?.let(::parsePending),
            adminPendingAck = root.optJSONObject("adminPendingAck")?.let(::parsePending),
            pendingStopAck = root.optJSONObject("pendingStopAck")?.let { obj ->
                PendingStopAck(obj.optString("stopCommandId"), obj.optLong("leaseEpoch", 0L), obj.optString("leaseToken"), obj.optString("sessionId")).takeIf(PendingStopAck::valid)
            },
            afterSequence = root.optLong("afterSequence", 0L).coerceAtLeast(0L),
            activeSessionId = root.optString("activeSessionId"),
            appliedRemoteControlRevision = root.optLong("appliedRemoteControlRevision", 0L).coerceAtLeast(0L),
            lastRemoteControlJson = root.optString("lastRemoteControlJson"),
            pendingRemoteControlSpeed = if (keepPending) speed else null,
            pendingRemoteControlBaseRevision = root.optLong("pendingRemoteControlBaseRevision", 0L).coerceAtLeast(0L),
            pendingRemoteControlRetryAt = root.optLong("pendingRemoteControlRetryAt", 0L).coerceAtLeast(0L),
            pendingRemoteControlAttempts = root.optInt("pendingRemoteControlAttempts", 0).coerceAtLeast(0),
            pendingRemoteControlAccountId = if (keepPending) account else "",
            pendingRemoteControlOperationId = if (keepPending) operation else ""
        )
    }
}

/**
 * The delegate gives every Context the same DataStore file, named director_sync_state.
 */
internal val Context.directorSyncStateDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "director_sync_state",
)

/**
 * Resets the inbox, collector ack, sequence cursor and session id only when sessionId is not blank
 * and matches activeSessionId. A blank id never clears anything, even if activeSessionId is also
 * blank. Admin and stop acks and the remote-control fields are left as they are.
 */
fun DirectorSyncState.clearStateIfSameSession(sessionId: String): DirectorSyncState {
    if (sessionId.isBlank() || activeSessionId != sessionId) {
        return this
    }
    return copy(
        inboxItems = emptyList(),
        collectorPendingAck = null,
        afterSequence = 0L,
        activeSessionId = "",
    )
}

/**
 * Clears the stop ack only when expected equals the stored one under ==, so a different ack stored
 * since expected was taken is kept. A null expected changes nothing.
 */
fun DirectorSyncState.clearStopAckIfMatches(expected: PendingStopAck?): DirectorSyncState {
    if (expected == null || pendingStopAck != expected) {
        return this
    }
    return copy(pendingStopAck = null)
}

/**
 * Same matching rule as clearStopAckIfMatches, applied to the collector ack.
 */
fun DirectorSyncState.clearCollectorAckIfMatches(expected: PendingAck?): DirectorSyncState {
    if (expected == null || collectorPendingAck != expected) {
        return this
    }
    return copy(collectorPendingAck = null)
}

/**
 * Same matching rule, applied to the admin ack.
 */
fun DirectorSyncState.clearAdminAckIfMatches(expected: PendingAck?): DirectorSyncState {
    if (expected == null || adminPendingAck != expected) {
        return this
    }
    return copy(adminPendingAck = null)
}
