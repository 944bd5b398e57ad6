package com.belnerel.liveassistant.data.remote

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.local.SetupGrouponTicket
import com.belnerel.liveassistant.data.local.SetupLeadProfile
import com.belnerel.liveassistant.data.local.SetupNoEntryProfile
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import com.belnerel.liveassistant.domain.quickstart.TikTokHandle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate keeps one DataStore per process for this file name; a second DataStore on the same
 * file would fail.
 */
private val Context.formalDirectorSyncDataStore: DataStore<Preferences> by preferencesDataStore(name = "formal_director_sync")

/**
 * Maps a local draft and its saved config into the server request. A blank room name falls back to
 * the config name, and blank room ids fall back to roomId.
 */
fun buildFormalDirectorRequest(draft: SetupDraft, record: DirectorConfigRecord): BossFormalDirectorConfigRequest {
    val config = record.config
    // Each product becomes one line with blank fields dropped: name "A", empty linkNo and price
    // "9.9" give "A | 9.9".
    val products = draft.products.joinToString("\n") { product ->
        listOf(product.name, product.linkNo, product.priceSpec, product.sellingPoints, product.afterSaleAndShipping)
            .filter { it.isNotBlank() }
            .joinToString(" | ")
    }
    // Arguments are positional and must follow the request constructor's order. Connection is
    // tested by enum constant name, so renaming CONNECTED makes it false.
    return BossFormalDirectorConfigRequest(
        draft.draftId,
        record.configId,
        draft.profile.roomName.ifBlank { config.configName },
        config.configName,
        draft.voice.voiceId,
        draft.voice.speed.safeFiniteDouble(),
        draft.voice.volume.safeFiniteDouble(),
        draft.voice.pitch.safeFiniteDouble(),
        draft.room.internalRoomId.ifBlank { draft.room.roomId },
        draft.room.connectionState.name == "CONNECTED",
        draft.selectedBackendDeviceId,
        mapOf(
            "platform" to draft.room.platform,
            "tiktokAccountId" to TikTokHandle.normalize(draft.room.tiktokAccountId),
            "otherPlatformName" to draft.room.otherPlatformName,
            "rawRoomInput" to draft.room.shareLink,
            "webRid" to draft.room.webRid.ifBlank { draft.room.roomId },
            "internalRoomId" to draft.room.internalRoomId,
            "resolutionStatus" to draft.room.resolutionStatus,
            "resolvedAt" to draft.room.resolvedAt.toString(),
            "anchorName" to draft.room.anchorName,
            "roomTitle" to draft.room.roomTitle,
            "liveType" to draft.profile.liveType,
            "roomName" to draft.profile.roomName,
            "audienceName" to draft.profile.audienceName,
            "assistantName" to draft.profile.assistantName,
            "voiceProfileId" to draft.voice.voiceProfileId,
            "fixedVoiceId" to draft.voice.voiceId,
            "products" to products,
            "shareLink" to draft.room.shareLink,
            "grouponTickets" to grouponTicketsJson(draft.grouponTickets),
            "leadProfile" to leadProfileJson(draft.leadProfile),
            "noEntryProfile" to noEntryProfileJson(draft.noEntryProfile)
        ),
        mapOf(
            "COLD" to config.coldSceneTexts,
            "URGENCY" to config.closingTexts,
            "INTERACTION" to config.danmuRules,
            "WELCOME" to config.welcomeTexts,
            "LIKE" to config.likeTexts,
            "FOLLOW" to config.followTexts,
            "TIME" to config.statsTexts
        )
    )
}

// Parses the value; falls back to 1.0 when it is not a finite number.
private fun String.safeFiniteDouble(): Double = toDoubleOrNull()?.takeIf { it.isFinite() } ?: 1.0

/**
 * Nested lists travel as JSON text inside the string map; an empty list yields "[]".
 */
private fun grouponTicketsJson(tickets: List<SetupGrouponTicket>): String {
    val array = JSONArray()
    tickets.forEach { ticket ->
        array.put(
            JSONObject()
                .put("packageName", ticket.packageName)
                .put("price", ticket.price)
                .put("marketPrice", ticket.marketPrice)
                .put("storeName", ticket.storeName)
                .put("applicableStores", ticket.applicableStores)
                .put("packageContent", ticket.packageContent)
                .put("bookingRules", ticket.bookingRules)
                .put("redeemRules", ticket.redeemRules)
                .put("usageRules", ticket.usageRules)
                .put("validPeriod", ticket.validPeriod)
                .put("afterSaleRules", ticket.afterSaleRules)
                .put("quickTags", JSONArray(ticket.quickTags))
        )
    }
    return array.toString()
}

/**
 * Returned as JSON text so it sits beside the other string values in the room map.
 */
private fun leadProfileJson(profile: SetupLeadProfile): String {
    return JSONObject()
        .put("serviceName", profile.serviceName)
        .put("targetAudience", profile.targetAudience)
        .put("coreBenefits", profile.coreBenefits)
        .put("userGets", profile.userGets)
        .put("entryDescription", profile.entryDescription)
        .put("submittedInfo", profile.submittedInfo)
        .put("followUpDescription", profile.followUpDescription)
        .put("quickTags", JSONArray(profile.quickTags))
        .toString()
}

/**
 * Same shape as the lead profile: one JSON object with quickTags as an array.
 */
private fun noEntryProfileJson(profile: SetupNoEntryProfile): String {
    return JSONObject()
        .put("topic", profile.topic)
        .put("mainContent", profile.mainContent)
        .put("coreHighlights", profile.coreHighlights)
        .put("interactionDirection", profile.interactionDirection)
        .put("avoidTopics", profile.avoidTopics)
        .put("quickTags", JSONArray(profile.quickTags))
        .toString()
}
