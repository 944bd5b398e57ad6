/*
 * Persists setup drafts as a single JSON array string in a Preferences DataStore and exposes them
 * as flows and one-shot reads. Every write runs inside DataStore edit: the stored JSON is parsed,
 * changed and re-serialized in one transaction, and unparseable JSON makes the write throw instead
 * of replacing it. Content changes go through updateDraft or save, which clamp the step fields,
 * clear any passed review, refresh updatedAt and move the draft to the front of the list. Status
 * changes and review marking edit a draft in place. save, updateDraft and the migrations also
 * prune old non-active drafts, and two flag-guarded migrations rewrite stored drafts into the
 * current shape.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The preferencesDataStore delegate yields one DataStore per process for this file name, so every
 * repository instance reads and writes the same store.
 */
private val Context.setupDraftDataStore by preferencesDataStore(name = "setup_draft_repository")

class SetupDraftRepository(private val context: Context) {
    // Re-parses the whole JSON string on every DataStore emission; a missing key and unparseable
    // JSON both yield an empty list here, while the write paths refuse to continue on unparseable
    // JSON.
    val draftsFlow: Flow<List<SetupDraft>> = context.setupDraftDataStore.data.map { prefs -> parseDrafts(prefs[Keys.DRAFTS_JSON].orEmpty()) }
    // Picks the first ACTIVE draft in stored order; since save and updateDraft put the written
    // draft at the front and pruning keeps actives in order, this is the active draft most
    // recently written by those two methods.
    val activeDraftFlow: Flow<SetupDraft?> = draftsFlow.map { drafts -> drafts.firstOrNull { it.status == SetupDraftStatus.ACTIVE } }
    // Emits null whenever no stored draft has this id, for example after delete; getDraft and
    // listActiveDrafts below read a single snapshot instead of following changes.
    fun draftFlow(draftId: String): Flow<SetupDraft?> = draftsFlow.map { drafts -> drafts.firstOrNull { it.draftId == draftId } }
    suspend fun getDraft(draftId: String): SetupDraft? = draftsFlow.first().firstOrNull { it.draftId == draftId }
    suspend fun listActiveDrafts(): List<SetupDraft> = draftsFlow.first().filter { it.status == SetupDraftStatus.ACTIVE }

    // Clamps step to 1..6 and, when profileSection is null, keeps the stored section; for example
    // step 9 with a null section and a stored section of 2 stores lastStep 6 and profileSection 2.
    suspend fun updateStep(draftId: String, step: Int, profileSection: Int? = null) {
        updateDraft(draftId) { it.copy(lastStep = step.coerceIn(1, 6), profileSection = (profileSection ?: it.profileSection).coerceIn(1, 3)) }
    }
    suspend fun updateProfile(draftId: String, profile: SetupProfile) {
        updateDraft(draftId) { it.copy(profile = profile) }
    }
    suspend fun updateProducts(draftId: String, products: List<SetupProduct>) {
        updateDraft(draftId) { it.copy(products = products) }
    }
    suspend fun updateRoom(draftId: String, room: SetupRoom) {
        updateDraft(draftId) { it.copy(room = room) }
    }
    suspend fun updateVoice(draftId: String, voice: SetupVoice) {
        updateDraft(draftId) { it.copy(voice = voice) }
    }
    suspend fun updateQuickStart(draftId: String, aiPlatform: String, liveTypeCategory: String, originalScriptReference: String) {
        // A blank aiPlatform falls back to the same default that parsing uses for a missing field,
        // so this path never stores a blank value.
        updateDraft(draftId) { it.copy(aiPlatform = aiPlatform.ifBlank { "ALIBABA_QWEN" }, liveTypeCategory = liveTypeCategory, originalScriptReference = originalScriptReference) }
    }
    suspend fun updateGrouponTickets(draftId: String, tickets: List<SetupGrouponTicket>) {
        updateDraft(draftId) { it.copy(grouponTickets = tickets) }
    }
    suspend fun updateLeadProfile(draftId: String, profile: SetupLeadProfile) {
        updateDraft(draftId) { it.copy(leadProfile = profile) }
    }
    suspend fun updateNoEntryProfile(draftId: String, profile: SetupNoEntryProfile) {
        updateDraft(draftId) { it.copy(noEntryProfile = profile) }
    }

    // Null switches the draft to NEW mode and any id switches it to EDIT, so mode and target id
    // always change together here.
    suspend fun updateTargetConfigId(draftId: String, targetConfigId: String?) {
        updateDraft(draftId) { it.copy(targetConfigId = targetConfigId, mode = if (targetConfigId == null) SetupDraftMode.NEW else SetupDraftMode.EDIT) }
    }

    // Writes through edit directly because updateDraft resets reviewPassedAt and reviewVersion,
    // which would erase the marks set here. The draft keeps its list position, no validation or
    // pruning runs, and an unknown id changes nothing and throws nothing.
    suspend fun markReviewPassed(draftId: String, version: String) {
        context.setupDraftDataStore.edit { prefs ->
            val drafts = requireReadableForWrite(prefs)
            writeDrafts(prefs, drafts.map { if (it.draftId == draftId) it.copy(reviewPassedAt = System.currentTimeMillis(), reviewVersion = version, updatedAt = System.currentTimeMillis()) else it })
        }
    }

    // Rebinding the same configId passes the check, so a repeated call is harmless; a different
    // existing id makes check throw IllegalStateException inside the edit, which aborts the
    // transaction. As with any updateDraft call, review marks are cleared.
    suspend fun bindCreatedConfig(draftId: String, configId: String) {
        updateDraft(draftId) {
            check(it.targetConfigId == null || it.targetConfigId == configId) { "Draft $draftId already belongs to another config" }
            it.copy(targetConfigId = configId, mode = SetupDraftMode.EDIT)
        }
    }

    // The v1 flag is read before the edit, and once it is stored the legacy copy step is skipped;
    // the v2 migration at the end runs on every call and checks its own flag.
    suspend fun ensureMigratedFromLegacy(legacy: CustomerProfileDraftStore) {
        val prefs = context.setupDraftDataStore.data.first()
        if (prefs[Keys.MIGRATED_V1] != true) {
            val draft = legacy.draftFlow.first()
            // The legacy draft is worth copying when any of these text fields or any product name
            // is non-blank; a fully blank legacy draft creates nothing but still sets the flag.
            val shouldCreate = draft.roomName.isNotBlank() || draft.mainProductOrService.isNotBlank() || draft.liveTypeText.isNotBlank() || draft.liveRoomId.isNotBlank() || draft.liveRoomLink.isNotBlank() || draft.products.any { it.name.isNotBlank() }
            context.setupDraftDataStore.edit { current ->
                val existing = requireReadableForWrite(current)
                // A draft is added only if no ACTIVE draft in NEW mode exists yet, so an
                // in-progress new draft is not duplicated. Legacy products get fresh UUIDs and
                // empty fields apart from the name, and liveRoomId fills both roomId and webRid.
                val withLegacy = if (shouldCreate && existing.none { it.mode == SetupDraftMode.NEW && it.status == SetupDraftStatus.ACTIVE }) existing + SetupDraft(draftId = UUID.randomUUID().toString(), profile = SetupProfile(draft.liveTypeText, draft.roomName, draft.mainProductOrService), products = draft.products.map { SetupProduct(UUID.randomUUID().toString(), it.name, "", "", "", "") }, room = SetupRoom(roomId = draft.liveRoomId, shareLink = draft.liveRoomLink, webRid = draft.liveRoomId)) else existing
                writeDrafts(current, pruneTerminal(withLegacy))
                // Set in the same transaction as the write, so the flag and the migrated drafts
                // are stored together or not at all.
                current[Keys.MIGRATED_V1] = true
            }
        }
        migrateProductAfterSaleAndShippingOnce(legacy)
    }

    // 一次性迁移：把现有草稿按当前结构（合并后的 afterSaleAndShipping）重新写回，并记下迁移标记。
    private suspend fun migrateProductAfterSaleAndShippingOnce(legacy: CustomerProfileDraftStore) {
        val prefs = context.setupDraftDataStore.data.first()
        // Skipped once the v2 flag is stored; clearAll leaves this flag in place, so clearing
        // drafts does not rerun the rewrite.
        if (prefs[Keys.MIGRATED_V2_PRODUCT_SUPPORT] == true) return
        legacy.draftFlow.first()
        context.setupDraftDataStore.edit { current ->
            // 读就绪保护：写入前不能吞掉损坏的 drafts_json，否则整组草稿会被清空。
            val existing = requireReadableForWrite(current)
            // existing 中 afterSaleAndShipping 已在解析时由老的 afterSale/shipping 合并而来，写回即落盘为新结构。
            writeDrafts(current, pruneTerminal(existing))
            // Stored in the same transaction as the rewritten drafts, so a failed parse above
            // leaves the flag unset.
            current[Keys.MIGRATED_V2_PRODUCT_SUPPORT] = true
        }
    }

    // The returned object is the pre-save copy: save stamps its own updatedAt and clamps fields on
    // the stored copy, so the stored updatedAt can be slightly later than the returned one.
    suspend fun createNewDraft(): SetupDraft {
        val now = System.currentTimeMillis(); val draft = SetupDraft(draftId = UUID.randomUUID().toString(), createdAt = now, updatedAt = now); save(draft); return draft
    }

    // 编辑态草稿创建：从首个商品卖点里的「键：值」事实行回填房间账号和各场景资料。
    suspend fun createEditDraft(record: DirectorConfigRecord): SetupDraft {
        val now = System.currentTimeMillis()
        val mainProduct = record.products.firstOrNull()
        // Builds a key-to-value map from the first product's selling points, splitting each line
        // at its first full-width colon and trimming both sides; lines without that colon or
        // starting with it are skipped, a repeated key keeps its last value, and "A：B" maps A to
        // B. No product gives an empty map.
        val factLines = (mainProduct?.sellingPoints.orEmpty())
            .lineSequence()
            .mapNotNull { line ->
                val idx = line.indexOf('：')
                if (idx <= 0) null else line.substring(0, idx).trim() to line.substring(idx + 1).trim()
            }
            .toMap()
        // The record's own account id wins; the fact line supplies it only when the record's value
        // is blank.
        val primaryAccountId = record.room.tiktokAccountId.ifBlank {
            factLines["TikTok账号ID"].orEmpty()
        }
        val restoredRoom = record.room.copy(
            tiktokAccountId = primaryAccountId,
        )
        val draft = SetupDraft(
            draftId = UUID.randomUUID().toString(),
            targetConfigId = record.configId,
            mode = SetupDraftMode.EDIT,
            profile = record.profile,
            products = record.products,
            room = restoredRoom,
            liveTypeCategory = record.profile.liveType,
            grouponTickets = if (mainProduct?.sellingPoints.isNullOrBlank()) {
                emptyList()
            } else {
                listOf(QuickStartSceneFactComposer.restoreGrouponFromFacts(factLines))
                    .filter { it.packageName.isNotBlank() || it.storeName.isNotBlank() }
            },
            leadProfile = QuickStartSceneFactComposer.restoreLeadFromFacts(factLines),
            noEntryProfile = QuickStartSceneFactComposer.restoreNoEntryFromFacts(factLines),
            createdAt = now,
            updatedAt = now,
        )
        // save stamps a new updatedAt, clears review marks and puts this draft at the front of the
        // stored list.
        save(draft)
        return draft
    }

    suspend fun save(draft: SetupDraft) {
        // Validation runs before the transaction, so an invalid draft throws without touching
        // storage.
        SetupDraftPolicy.requireValid(draft)
        context.setupDraftDataStore.edit { prefs ->
            val raw = prefs[Keys.DRAFTS_JSON].orEmpty()
            // Same corruption handling as requireReadableForWrite: unparseable stored JSON throws
            // IllegalStateException instead of being overwritten by this draft.
            val existing = parseDraftsOrNull(raw) ?: run {
                prefs[Keys.LAST_CORRUPT_JSON] = raw
                prefs[Keys.LAST_PARSE_ERROR] = "Unable to parse drafts JSON; original payload preserved"
                throw IllegalStateException("Draft storage is corrupted; refusing to overwrite it")
            }
            // Any save clears reviewPassedAt and reviewVersion, so a changed draft no longer
            // carries a passed review; step fields are clamped to 1..6 and 1..3.
            val updated = draft.copy(lastStep = draft.lastStep.coerceIn(1, 6), profileSection = draft.profileSection.coerceIn(1, 3), reviewPassedAt = 0L, reviewVersion = "", updatedAt = System.currentTimeMillis())
            // Upsert: the saved draft goes first, any older copy with the same id is dropped, then
            // old non-active drafts are pruned.
            writeDrafts(prefs, pruneTerminal(listOf(updated) + existing.filterNot { it.draftId == updated.draftId }))
        }
    }
    suspend fun markCompleted(draftId: String) { changeStatus(draftId, SetupDraftStatus.COMPLETED) }
    suspend fun abandon(draftId: String) { changeStatus(draftId, SetupDraftStatus.ABANDONED) }
    // Removes the draft by id without pruning; an unknown id leaves the list unchanged, though the
    // JSON is still rewritten.
    suspend fun delete(draftId: String) {
        context.setupDraftDataStore.edit { prefs ->
            val existing = requireReadableForWrite(prefs)
            writeDrafts(prefs, existing.filterNot { it.draftId == draftId })
        }
    }
    // Removes the drafts and their backup and corruption keys but keeps both migration flags, so
    // neither migration runs again after clearing.
    suspend fun clearAll() { context.setupDraftDataStore.edit { prefs -> prefs.remove(Keys.DRAFTS_JSON); prefs.remove(Keys.LAST_GOOD_JSON); prefs.remove(Keys.LAST_CORRUPT_JSON); prefs.remove(Keys.LAST_PARSE_ERROR) } }
    // Changes status and updatedAt in place, keeping list position and review marks; no pruning
    // happens here, only on a later save, updateDraft or migration.
    private suspend fun changeStatus(draftId: String, status: SetupDraftStatus) {
        context.setupDraftDataStore.edit { prefs ->
            val existing = requireReadableForWrite(prefs)
            writeDrafts(prefs, existing.map { if (it.draftId == draftId) it.copy(status = status, updatedAt = System.currentTimeMillis()) else it })
        }
    }
    /**
     * The draft is read, transformed and saved in one transaction, so transform runs inside the
     * edit. An unknown id throws IllegalArgumentException.
     */
    private suspend fun updateDraft(draftId: String, transform: (SetupDraft) -> SetupDraft) {
        context.setupDraftDataStore.edit { prefs ->
            val existing = requireReadableForWrite(prefs)
            // An unknown id throws inside edit, so nothing is written.
            val current = existing.firstOrNull { it.draftId == draftId } ?: throw IllegalArgumentException("Unknown draftId")
            val draft = transform(current)
            // Validating inside the transaction means a transform that produces an invalid draft
            // aborts the whole edit.
            SetupDraftPolicy.requireValid(draft)
            // Same normalisation as save: clamped steps, cleared review marks and a fresh
            // updatedAt, which is why markReviewPassed cannot go through this method.
            val updated = draft.copy(lastStep = draft.lastStep.coerceIn(1, 6), profileSection = draft.profileSection.coerceIn(1, 3), reviewPassedAt = 0L, reviewVersion = "", updatedAt = System.currentTimeMillis())
            // Moving the updated draft to the front decides what activeDraftFlow's firstOrNull
            // returns.
            writeDrafts(prefs, pruneTerminal(listOf(updated) + existing.filterNot { it.draftId == updated.draftId }))
        }
    }
    // Keeps every ACTIVE draft, then at most 50 non-active drafts updated within the last 30 days
    // (2,592,000,000 ms), taken in list order; actives end up before the others. For example 3
    // active drafts plus 60 recent completed ones leave 53.
    private fun pruneTerminal(drafts: List<SetupDraft>): List<SetupDraft> { val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000; val active = drafts.filter { it.status == SetupDraftStatus.ACTIVE }; val recentTerminal = drafts.filter { it.status != SetupDraftStatus.ACTIVE && it.updatedAt >= cutoff }.take(50); return active + recentTerminal }

    // Serializes each field by hand, enums by name and tag lists as arrays; products write only
    // the merged afterSaleAndShipping key. A null targetConfigId or selectedBackendDeviceId makes
    // org.json drop the key, which parsing reads back as null. A field added to SetupDraft must
    // also be added here and in parseDraftsOrNull, or the next write loses it.
    private fun toJson(drafts: List<SetupDraft>): String {
        val array = JSONArray()
        drafts.forEach { draft ->
            val products = JSONArray(); draft.products.forEach { products.put(JSONObject().put("productId", it.productId).put("name", it.name).put("linkNo", it.linkNo).put("priceSpec", it.priceSpec).put("sellingPoints", it.sellingPoints).put("afterSaleAndShipping", it.afterSaleAndShipping)) }
            array.put(JSONObject().put("draftId", draft.draftId).put("targetConfigId", draft.targetConfigId).put("mode", draft.mode.name).put("status", draft.status.name)
                .put("profile", JSONObject().put("liveType", draft.profile.liveType).put("roomName", draft.profile.roomName).put("mainProductOrService", draft.profile.mainProductOrService).put("audienceName", draft.profile.audienceName).put("assistantName", draft.profile.assistantName))
                .put("products", products).put("room", JSONObject().put("platform", draft.room.platform).put("shareLink", draft.room.shareLink).put("roomId", draft.room.roomId).put("internalRoomId", draft.room.internalRoomId).put("resolutionId", draft.room.resolutionId).put("consistencyFingerprint", draft.room.consistencyFingerprint).put("anchorName", draft.room.anchorName).put("avatarUrl", draft.room.avatarUrl).put("roomTitle", draft.room.roomTitle).put("liveStatus", draft.room.liveStatus).put("collectorSessionId", draft.room.collectorSessionId).put("tiktokAccountId", draft.room.tiktokAccountId).put("otherPlatformName", draft.room.otherPlatformName).put("webRid", draft.room.webRid).put("resolutionStatus", draft.room.resolutionStatus).put("resolvedAt", draft.room.resolvedAt).put("connectionState", draft.room.connectionState.name).put("lastHeartbeatAt", draft.room.lastHeartbeatAt).put("lastEventAt", draft.room.lastEventAt).put("reconnectAttempts", draft.room.reconnectAttempts).put("connectionError", draft.room.connectionError))
                .put("voice", JSONObject().put("voiceId", draft.voice.voiceId).put("voiceName", draft.voice.voiceName).put("voiceProfileId", draft.voice.voiceProfileId).put("speed", draft.voice.speed).put("pitch", draft.voice.pitch).put("volume", draft.voice.volume).put("previewedVoiceId", draft.voice.previewedVoiceId).put("previewedAt", draft.voice.previewedAt))
                .put("lastStep", draft.lastStep).put("profileSection", draft.profileSection).put("reviewPassedAt", draft.reviewPassedAt).put("reviewVersion", draft.reviewVersion).put("aiPlatform", draft.aiPlatform).put("liveTypeCategory", draft.liveTypeCategory).put("originalScriptReference", draft.originalScriptReference)
                .put("grouponTickets", JSONArray().apply { draft.grouponTickets.forEach { ticket -> put(JSONObject().put("ticketId", ticket.ticketId).put("packageName", ticket.packageName).put("price", ticket.price).put("marketPrice", ticket.marketPrice).put("storeName", ticket.storeName).put("applicableStores", ticket.applicableStores).put("packageContent", ticket.packageContent).put("bookingRules", ticket.bookingRules).put("redeemRules", ticket.redeemRules).put("usageRules", ticket.usageRules).put("validPeriod", ticket.validPeriod).put("afterSaleRules", ticket.afterSaleRules).put("quickTags", JSONArray(ticket.quickTags))) } })
                .put("leadProfile", JSONObject().put("serviceName", draft.leadProfile.serviceName).put("targetAudience", draft.leadProfile.targetAudience).put("coreBenefits", draft.leadProfile.coreBenefits).put("userGets", draft.leadProfile.userGets).put("entryDescription", draft.leadProfile.entryDescription).put("submittedInfo", draft.leadProfile.submittedInfo).put("followUpDescription", draft.leadProfile.followUpDescription).put("quickTags", JSONArray(draft.leadProfile.quickTags)))
                .put("noEntryProfile", JSONObject().put("topic", draft.noEntryProfile.topic).put("mainContent", draft.noEntryProfile.mainContent).put("coreHighlights", draft.noEntryProfile.coreHighlights).put("interactionDirection", draft.noEntryProfile.interactionDirection).put("avoidTopics", draft.noEntryProfile.avoidTopics).put("quickTags", JSONArray(draft.noEntryProfile.quickTags)))
                .put("selectedDeviceId", draft.selectedDeviceId).put("selectedBackendDeviceId", draft.selectedBackendDeviceId).put("createdAt", draft.createdAt).put("updatedAt", draft.updatedAt))
        }
        return array.toString()
    }
    // Read side only: corruption becomes an empty list so the flows keep emitting, while write
    // paths use requireReadableForWrite instead.
    private fun parseDrafts(text: String): List<SetupDraft> = parseDraftsOrNull(text).orEmpty()
    // A missing or blank key parses to an empty list, so the first write on a fresh store
    // succeeds; only unparseable text throws, which aborts the caller's edit.
    private fun requireReadableForWrite(prefs: androidx.datastore.preferences.core.MutablePreferences): List<SetupDraft> {
        val raw = prefs[Keys.DRAFTS_JSON].orEmpty()
        return parseDraftsOrNull(raw) ?: run {
            prefs[Keys.LAST_CORRUPT_JSON] = raw
            prefs[Keys.LAST_PARSE_ERROR] = "Unable to parse drafts JSON; original payload preserved"
            throw IllegalStateException("Draft storage is corrupted; refusing to overwrite it")
        }
    }

    // Stores the same JSON as both current and last-good copy and clears the corruption markers,
    // since the payload just written is readable.
    private fun writeDrafts(prefs: androidx.datastore.preferences.core.MutablePreferences, drafts: List<SetupDraft>) {
        val json = toJson(drafts)
        prefs[Keys.DRAFTS_JSON] = json
        prefs[Keys.LAST_GOOD_JSON] = json
        prefs.remove(Keys.LAST_CORRUPT_JSON)
        prefs.remove(Keys.LAST_PARSE_ERROR)
    }

    // Any exception, such as the JSONException from text that is not a JSON array, becomes null;
    // bad entries inside a valid array are skipped instead of failing the whole list.
    private fun parseDraftsOrNull(text: String): List<SetupDraft>? = runCatching {
        // The non-local return yields an empty list for blank text, which callers treat as no
        // drafts, not as corruption.
        if (text.isBlank()) return emptyList()
        val array = JSONArray(text)
        buildList {
            for (index in 0 until array.length()) {
                // Non-object entries and entries whose draftId is not a UUID are dropped silently,
                // so they vanish at the next write.
                val json = array.optJSONObject(index) ?: continue
                val draftId = json.optString("draftId").takeIf { it.matches(UUID_PATTERN) } ?: continue
                // Missing sub-objects become empty objects, so every field below falls back to its
                // default.
                val profileJson = json.optJSONObject("profile") ?: JSONObject()
                val roomJson = json.optJSONObject("room") ?: JSONObject()
                val voiceJson = json.optJSONObject("voice") ?: JSONObject()
                val productsJson = json.optJSONArray("products")
                val products = productsJson?.let {
                    buildList {
                        for (productIndex in 0 until it.length()) {
                            val item = it.optJSONObject(productIndex) ?: continue
                            // A product without an id gets a new random UUID on each parse until
                            // the list is written back.
                            val productId = item.optString("productId").ifBlank { UUID.randomUUID().toString() }
                            add(
                                SetupProduct(
                                    productId = productId,
                                    name = item.optString("name"),
                                    linkNo = item.optString("linkNo"),
                                    priceSpec = item.optString("priceSpec"),
                                    sellingPoints = item.optString("sellingPoints"),
                                    afterSaleAndShipping = SetupProductRules.mergeAfterSaleAndShipping(
                                        item.optString("afterSaleAndShipping"),
                                        item.optString("afterSale"),
                                        item.optString("shipping")
                                    )
                                )
                            )
                        }
                    }
                } ?: emptyList()
                // The constructors below are called positionally, so argument order must follow
                // their parameter order, not the key order in toJson; missing platform, audience
                // and assistant names and voice speed, pitch and volume fall back to fixed
                // defaults.
                add(
                    SetupDraft(
                        draftId = draftId,
                        targetConfigId = json.optString("targetConfigId").ifBlank { null },
                        mode = enumValueOrDefault(json.optString("mode"), SetupDraftMode.NEW),
                        status = enumValueOrDefault(json.optString("status"), SetupDraftStatus.ACTIVE),
                        profile = SetupProfile(profileJson.optString("liveType"), profileJson.optString("roomName"), profileJson.optString("mainProductOrService"), profileJson.optString("audienceName", "家人们"), profileJson.optString("assistantName", "直播助理")),
                        products = products,
                        room = SetupRoom(roomJson.optString("platform", "抖音"), roomJson.optString("shareLink"), roomJson.optString("roomId"), roomJson.optString("internalRoomId"), roomJson.optString("resolutionId"), roomJson.optString("consistencyFingerprint"), roomJson.optString("anchorName"), roomJson.optString("avatarUrl"), roomJson.optString("roomTitle"), roomJson.optString("liveStatus"), roomJson.optString("collectorSessionId"), enumValueOrDefault(roomJson.optString("connectionState"), LiveRoomConnectionState.DISCONNECTED), roomJson.optString("tiktokAccountId"), roomJson.optString("otherPlatformName"), roomJson.optLong("lastHeartbeatAt"), roomJson.optLong("lastEventAt"), roomJson.optInt("reconnectAttempts"), roomJson.optString("connectionError"), roomJson.optString("webRid"), roomJson.optString("resolutionStatus"), roomJson.optLong("resolvedAt")),
                        voice = SetupVoice(voiceJson.optString("voiceId"), voiceJson.optString("voiceName"), voiceJson.optString("speed", "1.0"), voiceJson.optString("pitch", "1.0"), voiceJson.optString("volume", "1.0"), voiceJson.optString("previewedVoiceId"), voiceJson.optLong("previewedAt"), voiceJson.optString("voiceProfileId")),
                        lastStep = json.optInt("lastStep", 1).coerceIn(1, 6),
                        profileSection = json.optInt("profileSection", 1).coerceIn(1, 3),
                        reviewPassedAt = json.optLong("reviewPassedAt"),
                        reviewVersion = json.optString("reviewVersion"),
                        aiPlatform = json.optString("aiPlatform", "ALIBABA_QWEN"),
                        liveTypeCategory = json.optString("liveTypeCategory"),
                        originalScriptReference = json.optString("originalScriptReference"),
                        grouponTickets = json.optJSONArray("grouponTickets")?.let { ticketsJson ->
                            buildList {
                                for (ticketIndex in 0 until ticketsJson.length()) {
                                    val ticket = ticketsJson.optJSONObject(ticketIndex) ?: continue
                                    // Tickets get the same blank-id treatment as products.
                                    val ticketId = ticket.optString("ticketId").ifBlank { UUID.randomUUID().toString() }
                                    add(SetupGrouponTicket(ticketId, ticket.optString("packageName"), ticket.optString("price"), ticket.optString("marketPrice"), ticket.optString("storeName"), ticket.optString("applicableStores"), ticket.optString("packageContent"), ticket.optString("bookingRules"), ticket.optString("redeemRules"), ticket.optString("usageRules"), ticket.optString("validPeriod"), ticket.optString("afterSaleRules"), ticket.optJSONArray("quickTags").toStringList()))
                                }
                            }
                        } ?: emptyList(),
                        leadProfile = json.optJSONObject("leadProfile")?.let { lead ->
                            SetupLeadProfile(lead.optString("serviceName"), lead.optString("targetAudience"), lead.optString("coreBenefits"), lead.optString("userGets"), lead.optString("entryDescription"), lead.optString("submittedInfo"), lead.optString("followUpDescription"), lead.optJSONArray("quickTags").toStringList())
                        } ?: SetupLeadProfile(),
                        noEntryProfile = json.optJSONObject("noEntryProfile")?.let { noEntry ->
                            SetupNoEntryProfile(noEntry.optString("topic"), noEntry.optString("mainContent"), noEntry.optString("coreHighlights"), noEntry.optString("interactionDirection"), noEntry.optString("avoidTopics"), noEntry.optJSONArray("quickTags").toStringList())
                        } ?: SetupNoEntryProfile(),
                        selectedDeviceId = json.optString("selectedDeviceId"),
                        selectedBackendDeviceId = if (json.has("selectedBackendDeviceId") && !json.isNull("selectedBackendDeviceId")) json.optInt("selectedBackendDeviceId") else null,
                        createdAt = json.optLong("createdAt"),
                        updatedAt = json.optLong("updatedAt")
                    )
                )
            }
        }
    }.getOrNull()

    // A null array gives an empty list and blank entries are dropped, so tag lists hold no blanks
    // after a round trip.
    private fun JSONArray?.toStringList(): List<String> = if (this == null) emptyList() else buildList { for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(::add) }

    // Matches the exact constant name, case-sensitive; an empty, unknown or differently cased
    // value such as "active" gives the default.
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String, default: T): T = enumValues<T>().firstOrNull { it.name == value } ?: default
    private companion object {
        /**
         * Accepts the 8-4-4-4-12 hex layout in either case, which every UUID.randomUUID id
         * matches; stored drafts with other ids are skipped on parse.
         */
        val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
    private object Keys {
        val DRAFTS_JSON = stringPreferencesKey("drafts_json")
        /**
         * Written with the same content as DRAFTS_JSON on every successful write.
         */
        val LAST_GOOD_JSON = stringPreferencesKey("last_good_drafts_json")
        /**
         * Stored once the legacy draft has been copied or found blank.
         */
        val MIGRATED_V1 = booleanPreferencesKey("migrated_customer_profile_v1")
        // 草稿 v2：标记 [SetupProduct.afterSaleAndShipping] 字段迁移是否已执行。
        val MIGRATED_V2_PRODUCT_SUPPORT = booleanPreferencesKey("migrated_product_after_sale_shipping_v2")
        /**
         * Both corruption keys are cleared by each successful write and by clearAll.
         */
        val LAST_CORRUPT_JSON = stringPreferencesKey("last_corrupt_drafts_json")
        val LAST_PARSE_ERROR = stringPreferencesKey("last_drafts_parse_error")
    }
}
