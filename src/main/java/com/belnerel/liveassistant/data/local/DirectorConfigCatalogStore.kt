/*
 * Keeps a list of director configs as one JSON text in a Preferences DataStore and exposes it as
 * flows of the whole catalog, the active records and the current record. Every write goes through
 * one `edit` transaction. In it, `catalogForWrite` parses the stored text, the method changes the
 * parsed catalog, and `writeCatalog` serializes it back with `toJson`. `parseCatalogOrNull` must
 * read the same field names that `toJson` writes. A one-time migration copies legacy current and
 * history configs into the catalog and sets a flag so it does not run again. Records are never
 * removed, only marked ARCHIVED or DELETED.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.parser.DirectorConfigParser
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * 导演配置目录仓库。读取阶段不改写用户数据，所有修改都在目录 DataStore 的事务内提交。
 */
class DirectorConfigCatalogStore(private val context: Context) {

    /**
     * Re-parses the whole catalog JSON on every emission of the DataStore, so a change to any key
     * in this store produces a new catalog value.
     */
    val catalogFlow: Flow<DirectorConfigCatalog> = context.directorConfigCatalogDataStore.data
        .map { prefs ->
            val raw = prefs[Keys.CURRENT_JSON] ?: ""
            // 空数据解析为空目录；损坏的数据在读取时不会被覆盖。
            parseCatalogOrNull(raw) ?: DirectorConfigCatalog()
        }

    // Only ACTIVE records: archived and deleted ones stay in the catalog but are not listed.
    val recordsFlow: Flow<List<DirectorConfigRecord>> = catalogFlow.map { catalog ->
        catalog.records.filter { it.lifecycle == DirectorConfigLifecycle.ACTIVE }
    }

    /**
     * Null when no current id is set, and also when the current id points to a record that is
     * missing or not ACTIVE.
     */
    val currentRecordFlow: Flow<DirectorConfigRecord?> = catalogFlow.map { catalog ->
        val id = catalog.currentConfigId ?: return@map null
        catalog.records.firstOrNull { it.configId == id && it.lifecycle == DirectorConfigLifecycle.ACTIVE }
    }

    /**
     * Reads the legacy stores only while the flag is unset, then repeats the check inside the
     * transaction. If another migration finished in between, or the catalog already holds records,
     * the block returns without writing anything. History records are added first, then the legacy
     * current config, and one record is kept per configId.
     */
    suspend fun ensureMigratedFromLegacy(
        currentStore: DirectorConfigStore,
        historyStore: GeneratedConfigHistoryStore
    ) {
        val prefs = context.directorConfigCatalogDataStore.data.first()
        val migrated = prefs[Keys.MIGRATED_V1] ?: false

        // The legacy flows are read once, before the transaction starts, and only when the catalog
        // has not been migrated yet.
        val currentConfig = if (migrated) null else currentStore.currentConfigFlow.first()
        val historyItems = if (migrated) emptyList() else historyStore.historyFlow.first()

        context.directorConfigCatalogDataStore.edit { prefsEdit ->
            val catalog = catalogForWrite(prefsEdit)
            // This check runs on the catalog as it is inside the transaction, so two overlapping
            // calls cannot both write records.
            if (catalog.records.isNotEmpty() || prefsEdit[Keys.MIGRATED_V1] == true) {
                return@edit
            }

            val migratedRecords = mutableListOf<DirectorConfigRecord>()
            val now = System.currentTimeMillis()

            for (item in historyItems) {
                // History entries whose rawJson does not parse are skipped and leave no record.
                val parsed = DirectorConfigParser.parse(item.rawJson) ?: continue
                // The arguments are positional. The history item's generatedAt is used as both
                // createdAt and updatedAt of the rebuilt config.
                val config = DirectorConfig(
                    item.id, item.configName, item.roomName, item.liveTypeText, parsed.roleDescription,
                    parsed.baseInit, parsed.danmuRules, parsed.coldSceneTexts, parsed.closingTexts, parsed.welcomeTemplates,
                    parsed.likeTemplates, parsed.followTemplates, parsed.statsTemplates, item.rawJson, item.generatedAt, item.generatedAt
                )
                // Returns the same string when the id already parses as a UUID, so the equality
                // test below is true only for ids that are valid UUIDs.
                val uuid = config.id.asUuidOrRandom()
                // A history item whose id is already a UUID keeps its id, rawJson and createdAt.
                // Other items get a random UUID and go through toRecord, which clears rawJson.
                val fixed = if (uuid == config.id) {
                    DirectorConfigRecord(
                        configId = config.id,
                        config = config,
                        profile = SetupProfile(
                            liveType = config.liveTypeText,
                            roomName = config.roomName,
                            mainProductOrService = config.roleDescription
                        ),
                        createdAt = item.generatedAt,
                        updatedAt = now,
                        migrationStatus = "MIGRATED_V1"
                    )
                } else {
                    // generatedAt is only the fallback for timestamps that are not positive.
                    // updatedAt is overwritten with the migration time just below.
                    val rec = config.toRecord(uuid = uuid, now = item.generatedAt)
                    rec.copy(
                        migrationStatus = "MIGRATED_V1",
                        updatedAt = now
                    )
                }
                // The first entry in history order wins when two entries end up with the same
                // configId.
                if (migratedRecords.none { it.configId == fixed.configId }) {
                    migratedRecords.add(fixed)
                }
            }

            // Picks the id that becomes current. It is the legacy current config's own id if that
            // is a UUID, otherwise a new random id. With no legacy current config, the first
            // migrated record becomes current, or nothing does when the list is empty.
            val migratedWithCurrent = if (currentConfig != null) {
                val currentConfigUuid = currentConfig.id.asUuidOrRandom()
                val finalConfigId = if (currentConfigUuid == currentConfig.id) {
                    // If history already produced a record with this id, that record is kept, and
                    // the current config only decides which id becomes current.
                    currentConfig.id.also { keptId ->
                        if (migratedRecords.none { it.configId == keptId }) {
                            // The config's own updatedAt is the fallback for non-positive
                            // timestamps. Unlike the history path, updatedAt is not reset to the
                            // migration time.
                            val rec = currentConfig.toRecord(uuid = keptId, now = currentConfig.updatedAt)
                            migratedRecords.add(rec.copy(migrationStatus = "MIGRATED_V1"))
                        }
                    }
                } else {
                    // The legacy id is kept only in legacyOriginalConfigId of the new record,
                    // through toRecord.
                    UUID.randomUUID().toString().also { randomId ->
                        val rec = currentConfig.toRecord(uuid = randomId, now = currentConfig.updatedAt)
                        if (migratedRecords.none { it.configId == rec.configId }) {
                            migratedRecords.add(rec.copy(migrationStatus = "MIGRATED_V1"))
                        }
                    }
                }
                finalConfigId
            } else {
                migratedRecords.firstOrNull()?.configId
            }

            val targetCatalog = DirectorConfigCatalog(
                records = migratedRecords,
                currentConfigId = migratedWithCurrent
            )
            // The catalog and the migrated flag are committed in the same transaction, so they
            // either both persist or neither does.
            writeCatalog(prefsEdit, targetCatalog)
            prefsEdit[Keys.MIGRATED_V1] = true
        }
    }

    /**
     * rawJson is cleared, and a createdAt or updatedAt that is zero or negative is replaced by now.
     * For example, createdAt 0 with now 1700 gives 1700, while updatedAt 1200 is kept.
     */
    internal fun DirectorConfig.toRecord(uuid: String, now: Long): DirectorConfigRecord {
        // legacyOriginalConfigId takes the receiver's old id, because copy(id = uuid) only changes
        // the nested config. Example: id "cfg-7" with a new uuid U gives configId U and
        // legacyOriginalConfigId "cfg-7".
        return DirectorConfigRecord(
            configId = uuid,
            config = copy(id = uuid, rawJson = ""),
            profile = SetupProfile(
                liveType = liveTypeText,
                roomName = roomName,
                mainProductOrService = roleDescription
            ),
            legacyOriginalConfigId = id,
            createdAt = createdAt.takeIf { it > 0 } ?: now,
            updatedAt = updatedAt.takeIf { it > 0 } ?: now
        )
    }

    suspend fun upsert(record: DirectorConfigRecord) {
        // Checked before the transaction, so a non-UUID id throws IllegalArgumentException and
        // nothing is written.
        require(record.configId.isUuid()) { "configId must be UUID" }
        context.directorConfigCatalogDataStore.edit { prefsEdit ->
            val catalog = catalogForWrite(prefsEdit)
            val now = System.currentTimeMillis()
            // The nested config id is forced to match configId. Any updatedAt passed by the caller
            // is replaced by the write time.
            val fixedRecord = record.copy(
                config = record.config.copy(id = record.configId),
                updatedAt = now
            )
            // The upserted record moves to the front, replacing any record with the same id.
            // Example: [A, B, C] upserting B gives [B', A, C].
            val updated = listOf(fixedRecord) + catalog.records.filterNot { it.configId == fixedRecord.configId }
            // An existing current selection is never changed here. The record becomes current only
            // when no current id is set.
            val current = catalog.currentConfigId ?: fixedRecord.configId
            writeCatalog(prefsEdit, catalog.copy(records = updated, currentConfigId = current))
        }
    }

    /** 把完整的方案摘要写入指定的 active 配置，并以输入指纹作为方案版本。 */
    suspend fun markPlanReady(
        configId: String,
        summary: DirectorPlanSummary
    ): DirectorConfigRecord {
        // Throws IllegalArgumentException before any write when the summary is incomplete.
        require(summary.isReady) { "Plan summary must be complete" }
        // Captured out of the edit lambda so the changed record can be returned after the
        // transaction commits.
        var updated: DirectorConfigRecord? = null
        context.directorConfigCatalogDataStore.edit { prefs ->
            val catalog = catalogForWrite(prefs)
            val records = catalog.records.map { record ->
                if (
                    record.configId == configId &&
                    record.lifecycle == DirectorConfigLifecycle.ACTIVE
                ) {
                    /**
                     * planVersion is set equal to the summary's inputFingerprint, so the two stay
                     * in step whenever a plan is marked ready.
                     */
                    val next = record.copy(
                        planSummary = summary,
                        planVersion = summary.inputFingerprint,
                        updatedAt = System.currentTimeMillis()
                    )
                    updated = next
                    next
                } else {
                    record
                }
            }
            // Throwing inside edit stops the transaction, so an unknown or non-active id leaves
            // the stored catalog unchanged.
            updated ?: throw IllegalArgumentException("Unknown active config")
            writeCatalog(prefs, catalog.copy(records = records))
        }
        // Reached only after a successful edit, in which updated was assigned.
        return requireNotNull(updated)
    }

    suspend fun findActiveBySourceDraftId(draftId: String): DirectorConfigRecord? {
        // Searches one snapshot of recordsFlow, so only ACTIVE records can match. This read
        // happens outside any transaction.
        return recordsFlow.first().firstOrNull { it.sourceDraftId == draftId }
    }

    /**
     * 同一个 NEW 草稿只能生成一个正式档案。这个方法在目录事务内查重后再创建。
     */
    suspend fun getOrCreateActiveBySourceDraftId(draft: SetupDraft): DirectorConfigRecord {
        // Only NEW drafts with no target config are accepted. Any other draft throws
        // IllegalArgumentException before the store is touched.
        require(draft.mode == SetupDraftMode.NEW && draft.targetConfigId == null)
        var result: DirectorConfigRecord? = null
        context.directorConfigCatalogDataStore.edit { prefs ->
            val catalog = catalogForWrite(prefs)
            // The lookup runs inside the transaction. DataStore runs edits one after another, so a
            // second call for the same draft finds the record the first call created.
            val existing = catalog.records.firstOrNull {
                it.lifecycle == DirectorConfigLifecycle.ACTIVE &&
                    it.sourceDraftId == draft.draftId
            }
            // A new record goes to the front of the list and becomes current only if nothing is
            // current yet. When an existing record is found, nothing is written.
            val record = existing ?: newRecordForDraft(draft).also { newRecord ->
                writeCatalog(
                    prefs,
                    catalog.copy(
                        records = listOf(newRecord) + catalog.records,
                        currentConfigId = catalog.currentConfigId ?: newRecord.configId
                    )
                )
            }
            result = record
        }
        return result
            ?: throw IllegalArgumentException("Required value was null.")
    }

    suspend fun switchCurrent(configId: String) {
        context.directorConfigCatalogDataStore.edit { prefs ->
            val catalog = catalogForWrite(prefs)
            // Archived or deleted records cannot be made current. The require throws inside the
            // edit, so nothing is written.
            require(catalog.records.any { it.configId == configId && it.lifecycle == DirectorConfigLifecycle.ACTIVE }) {
                "Unknown active configId"
            }
            writeCatalog(prefs, catalog.copy(currentConfigId = configId))
        }
    }

    suspend fun clearCurrent() {
        context.directorConfigCatalogDataStore.edit { prefs ->
            val catalog = catalogForWrite(prefs)
            // Writes only when a current id exists. Like every write, it still goes through
            // catalogForWrite, which throws on corrupt stored text.
            if (catalog.currentConfigId != null) writeCatalog(prefs, catalog.copy(currentConfigId = null))
        }
    }

    suspend fun draftOwnerAccountId(): String? {
        // Stored as its own preference key, outside the catalog JSON, so catalog writes do not
        // touch it. Returns null when the key is absent.
        return context.directorConfigCatalogDataStore.data.first()[Keys.DRAFT_OWNER_ACCOUNT_ID]
    }

    suspend fun setDraftOwnerAccountId(accountId: String?) {
        context.directorConfigCatalogDataStore.edit { setDraftOwnerAccountIdPreferences(accountId, it) }
    }

    suspend fun archive(configId: String) {
        // A soft state change: the record stays in the catalog and only drops out of recordsFlow
        // and currentRecordFlow.
        updateLifecycle(configId, DirectorConfigLifecycle.ARCHIVED)
    }

    suspend fun delete(configId: String) {
        updateLifecycle(configId, DirectorConfigLifecycle.DELETED)
    }

    suspend fun clearAll() {
        // Removes keys directly without parsing, so it also works when the stored catalog is
        // corrupt. Clearing the migrated flag lets ensureMigratedFromLegacy copy legacy data
        // again.
        context.directorConfigCatalogDataStore.edit { prefs ->
            prefs.remove(Keys.CURRENT_JSON)
            prefs.remove(Keys.LAST_GOOD_JSON)
            prefs.remove(Keys.CORRUPT_JSON)
            prefs.remove(Keys.PARSE_ERROR)
            prefs.remove(Keys.MIGRATED_V1)
            prefs.remove(Keys.DRAFT_OWNER_ACCOUNT_ID)
        }
    }

    private suspend fun updateLifecycle(configId: String, lifecycle: DirectorConfigLifecycle) {
        context.directorConfigCatalogDataStore.edit { prefsEdit ->
            val catalog = catalogForWrite(prefsEdit)
            // Matches on id alone, whatever the record's current lifecycle. A record that is
            // already ARCHIVED can therefore become DELETED.
            val updated = catalog.records.map { record ->
                if (record.configId == configId) record.copy(
                    lifecycle = lifecycle,
                    updatedAt = System.currentTimeMillis()
                ) else record
            }
            // When the changed record was current, the first ACTIVE record in list order takes its
            // place, or null if none is left. Example: current B in [A archived, B, C] becomes C
            // after B is archived.
            val currentConfigId = if (catalog.currentConfigId == configId) {
                updated.firstOrNull { it.lifecycle == DirectorConfigLifecycle.ACTIVE }?.configId
            } else {
                catalog.currentConfigId
            }
            writeCatalog(prefsEdit, catalog.copy(records = updated, currentConfigId = currentConfigId))
        }
    }

    private fun newRecordForDraft(draft: SetupDraft): DirectorConfigRecord {
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        // The first product with a non-blank name supplies the role description. Example: products
        // named "", " ", "Tea" give "Tea". With no such product it is the empty string.
        val mainProductOrService = draft.products
            .firstOrNull { it.name.isNotBlank() }
            ?.name.orEmpty()
        // configName and roomName both come from the draft's trimmed room name. All text lists
        // start empty, and one timestamp is used for creation and update.
        return DirectorConfigRecord(
            configId = id,
            config = DirectorConfig(
                id = id,
                configName = draft.profile.roomName.trim(),
                roomName = draft.profile.roomName.trim(),
                liveTypeText = draft.profile.liveType,
                roleDescription = mainProductOrService.trim(),
                baseInitRules = emptyList(),
                danmuRules = emptyList(),
                coldSceneTexts = emptyList(),
                closingTexts = emptyList(),
                welcomeTexts = emptyList(),
                likeTexts = emptyList(),
                followTexts = emptyList(),
                statsTexts = emptyList(),
                rawJson = "",
                createdAt = now,
                updatedAt = now
            ),
            profile = draft.profile,
            products = draft.products,
            room = draft.room,
            sourceDraftId = draft.draftId,
            createdAt = now,
            updatedAt = now
        )
    }

    /**
     * Field names here must match those read in parseCatalogOrNull. Any config field not written
     * here, such as rawJson, is lost on the next write and read.
     */
    private fun toJson(catalog: DirectorConfigCatalog): String {
        // Android's org.json removes a key when put is given null, so a null currentConfigId is
        // left out and parses back as null.
        val root = JSONObject().put("currentConfigId", catalog.currentConfigId)
        val arr = JSONArray()
        catalog.records.forEach { record ->
            val obj = JSONObject()
                .put("configId", record.configId)
                .put("lifecycle", record.lifecycle.name)
                .put("configName", record.config.configName)
                .put("roomName", record.config.roomName)
                .put("liveTypeText", record.config.liveTypeText)
                .put("roleDescription", record.config.roleDescription)
                .put("baseInitRules", JSONArray(record.config.baseInitRules))
                .put("danmuRules", JSONArray(record.config.danmuRules))
                .put("coldSceneTexts", JSONArray(record.config.coldSceneTexts))
                .put("closingTexts", JSONArray(record.config.closingTexts))
                .put("welcomeTexts", JSONArray(record.config.welcomeTexts))
                .put("likeTexts", JSONArray(record.config.likeTexts))
                .put("followTexts", JSONArray(record.config.followTexts))
                .put("statsTexts", JSONArray(record.config.statsTexts))
                .put(
                    "profile",
                    JSONObject()
                        .put("liveType", record.profile.liveType)
                        .put("roomName", record.profile.roomName)
                        .put("mainProductOrService", record.profile.mainProductOrService)
                        .put("audienceName", record.profile.audienceName)
                        .put("assistantName", record.profile.assistantName)
                )
            // Products are written with only the combined afterSaleAndShipping field, never the
            // separate older afterSale and shipping keys.
            val products = JSONArray()
            record.products.forEach { product ->
                products.put(
                    JSONObject()
                        .put("productId", product.productId)
                        .put("name", product.name)
                        .put("linkNo", product.linkNo)
                        .put("priceSpec", product.priceSpec)
                        .put("sellingPoints", product.sellingPoints)
                        .put(
                            "afterSaleAndShipping",
                            product.afterSaleAndShipping
                        )
                )
            }
            // The room's connectionState is stored by enum name and read back by exact name match
            // in parseCatalogOrNull.
            obj.put("products", products)
                .put("room", JSONObject()
                    .put("platform", record.room.platform).put("shareLink", record.room.shareLink)
                    .put("roomId", record.room.roomId).put("internalRoomId", record.room.internalRoomId)
                    .put("resolutionId", record.room.resolutionId)
                    .put("consistencyFingerprint", record.room.consistencyFingerprint)
                    .put("anchorName", record.room.anchorName).put("avatarUrl", record.room.avatarUrl)
                    .put("roomTitle", record.room.roomTitle).put("liveStatus", record.room.liveStatus)
                    .put("collectorSessionId", record.room.collectorSessionId)
                    .put("connectionState", record.room.connectionState.name)
                    .put("lastHeartbeatAt", record.room.lastHeartbeatAt).put("lastEventAt", record.room.lastEventAt)
                    .put("reconnectAttempts", record.room.reconnectAttempts)
                    .put("connectionError", record.room.connectionError))
                .put("planVersion", record.planVersion)
                .put("currentVoiceId", record.currentVoiceId)
                .put("sourceDraftId", record.sourceDraftId)
                .put("lastEditDraftId", record.lastEditDraftId)
                .put("legacyOriginalConfigId", record.legacyOriginalConfigId)
                .put("migrationStatus", record.migrationStatus)
                .put("createdAt", record.createdAt)
                .put("updatedAt", record.updatedAt)
                .put("legacyReference", record.legacyReference)
                .put(
                    "planSummary",
                    JSONObject()
                        .put("generatedAt", record.planSummary.generatedAt)
                        .put("inputFingerprint", record.planSummary.inputFingerprint)
                        .put("primaryProductName", record.planSummary.primaryProductName)
                        .put("productCount", record.planSummary.productCount)
                        .put("liveType", record.planSummary.liveType)
                        .put("audienceName", record.planSummary.audienceName)
                        .put("assistantName", record.planSummary.assistantName)
                        .put("platform", record.planSummary.platform)
                        .put("entryRuleSummary", record.planSummary.entryRuleSummary)
                        .put("strategySummary", record.planSummary.strategySummary)
                )
            arr.put(obj)
        }
        // Record order in the JSON array is the list order, which later decides first-match
        // lookups and the current-id fallback.
        return root.put("records", arr).toString()
    }

    /**
     * Any exception while parsing makes the result null. Blank text instead gives an empty
     * catalog, so callers can tell an empty store from a corrupt one.
     */
    internal fun parseCatalogOrNull(text: String): DirectorConfigCatalog? = runCatching {
        if (text.isBlank()) return@runCatching DirectorConfigCatalog()
        val root = JSONObject(text)
        val records = mutableListOf<DirectorConfigRecord>()
        val arr = root.optJSONArray("records") ?: JSONArray()
        for (i in 0 until arr.length()) {
            // Array entries that are not objects are skipped rather than failing the whole parse.
            val obj = arr.optJSONObject(i) ?: continue
            val rawId = obj.optString("configId")
            // A record whose configId is not a valid UUID is dropped silently, along with all of
            // its data.
            if (!rawId.isUuid()) continue
            val profile = obj.optJSONObject("profile") ?: JSONObject()
            val room = obj.optJSONObject("room") ?: JSONObject()
            val productsJson = obj.optJSONArray("products")
            val products = if (productsJson == null) {
                emptyList()
            } else {
                buildList {
                    for (index in 0 until productsJson.length()) {
                        val item = productsJson.optJSONObject(index) ?: continue
                        add(SetupProduct(
                            productId = item.optString("productId").ifBlank { UUID.randomUUID().toString() },
                            name = item.optString("name"),
                            linkNo = item.optString("linkNo"),
                            priceSpec = item.optString("priceSpec"),
                            sellingPoints = item.optString("sellingPoints"),
                            afterSaleAndShipping = SetupProductRules.mergeAfterSaleAndShipping(
                                item.optString("afterSaleAndShipping"),
                                item.optString("afterSale"),
                                item.optString("shipping")
                            )
                        ))
                    }
                }
            }
            // toJson stores no separate id, rawJson or timestamps for the config, so it takes the
            // record's configId and timestamps, and rawJson is always empty after a round trip.
            val config = DirectorConfig(
                id = rawId,
                configName = obj.optString("configName"),
                roomName = obj.optString("roomName"),
                liveTypeText = obj.optString("liveTypeText"),
                roleDescription = obj.optString("roleDescription"),
                baseInitRules = obj.optJSONArray("baseInitRules").toStringList(),
                danmuRules = obj.optJSONArray("danmuRules").toStringList(),
                coldSceneTexts = obj.optJSONArray("coldSceneTexts").toStringList(),
                closingTexts = obj.optJSONArray("closingTexts").toStringList(),
                welcomeTexts = obj.optJSONArray("welcomeTexts").toStringList(),
                likeTexts = obj.optJSONArray("likeTexts").toStringList(),
                followTexts = obj.optJSONArray("followTexts").toStringList(),
                statsTexts = obj.optJSONArray("statsTexts").toStringList(),
                rawJson = "",
                createdAt = obj.optLong("createdAt"),
                updatedAt = obj.optLong("updatedAt")
            )
            // A missing planSummary object gives a summary with empty strings and zero numbers.
            val planJson = obj.optJSONObject("planSummary") ?: JSONObject()
            val planSummary = DirectorPlanSummary(
                generatedAt = planJson.optLong("generatedAt", 0L),
                inputFingerprint = planJson.optString("inputFingerprint"),
                primaryProductName = planJson.optString("primaryProductName"),
                productCount = planJson.optInt("productCount", 0),
                liveType = planJson.optString("liveType"),
                audienceName = planJson.optString("audienceName"),
                assistantName = planJson.optString("assistantName"),
                platform = planJson.optString("platform"),
                entryRuleSummary = planJson.optString("entryRuleSummary"),
                strategySummary = planJson.optString("strategySummary")
            )
            records.add(DirectorConfigRecord(
                configId = rawId,
                config = config,
                profile = SetupProfile(
                    liveType = profile.optString("liveType"),
                    roomName = profile.optString("roomName"),
                    mainProductOrService = profile.optString("mainProductOrService"),
                    audienceName = profile.optString("audienceName", "家人们"),
                    assistantName = profile.optString("assistantName", "直播助理")
                ),
                products = products,
                room = SetupRoom(
                    platform = room.optString("platform", "抖音"), shareLink = room.optString("shareLink"),
                    roomId = room.optString("roomId"), internalRoomId = room.optString("internalRoomId"),
                    resolutionId = room.optString("resolutionId"),
                    consistencyFingerprint = room.optString("consistencyFingerprint"),
                    anchorName = room.optString("anchorName"), avatarUrl = room.optString("avatarUrl"),
                    roomTitle = room.optString("roomTitle"), liveStatus = room.optString("liveStatus"),
                    collectorSessionId = room.optString("collectorSessionId"),
                    connectionState = enumOrDefault(room.optString("connectionState"), LiveRoomConnectionState.DISCONNECTED),
                    lastHeartbeatAt = room.optLong("lastHeartbeatAt", 0L), lastEventAt = room.optLong("lastEventAt", 0L),
                    reconnectAttempts = room.optInt("reconnectAttempts", 0), connectionError = room.optString("connectionError")
                ),
                planSummary = planSummary,
                planVersion = obj.optString("planVersion"),
                currentVoiceId = obj.optString("currentVoiceId"),
                lifecycle = enumOrDefault(obj.optString("lifecycle"), DirectorConfigLifecycle.ACTIVE),
                createdAt = obj.optLong("createdAt"),
                updatedAt = obj.optLong("updatedAt"),
                lastEditDraftId = obj.optString("lastEditDraftId"),
                sourceDraftId = obj.optString("sourceDraftId"),
                legacyOriginalConfigId = obj.optString("legacyOriginalConfigId"),
                migrationStatus = obj.optString("migrationStatus", "NATIVE"),
                legacyReference = obj.optString("legacyReference")
            ))
        }
        // A blank or missing currentConfigId becomes null. The id is not checked against the
        // parsed records here.
        DirectorConfigCatalog(records = records, currentConfigId = root.optString("currentConfigId").ifBlank { null })
    }.getOrNull()

    /**
     * Called at the start of each edit. Absent or blank text yields an empty catalog, and text
     * that fails to parse makes the edit throw instead of being replaced.
     */
    internal fun catalogForWrite(prefs: MutablePreferences): DirectorConfigCatalog {
        val rawText = prefs[Keys.CURRENT_JSON] ?: ""
        parseCatalogOrNull(rawText)?.let { return it }
        if (rawText.isNotBlank()) {
            // 解析失败时先保留损坏副本，拒绝覆盖用户原始数据。
            prefs[Keys.CORRUPT_JSON] = rawText
            prefs[Keys.PARSE_ERROR] = "Catalog JSON is corrupted; refusing to overwrite original payload"
            // Thrown inside edit, so the calling write method fails with this exception and none
            // of its catalog changes are written.
            throw IllegalStateException("Catalog storage is corrupted; recovery required")
        }
        return DirectorConfigCatalog()
    }

    internal fun writeCatalog(prefs: MutablePreferences, catalog: DirectorConfigCatalog) {
        // The same text is stored as both the current and the last-good copy, and any saved
        // corrupt copy and error message are cleared in the same transaction.
        val serialized = toJson(catalog)
        prefs[Keys.CURRENT_JSON] = serialized
        prefs[Keys.LAST_GOOD_JSON] = serialized
        // 一次成功写入后，旧的损坏副本已被新 last-good 快照取代。
        prefs.remove(Keys.CORRUPT_JSON)
        prefs.remove(Keys.PARSE_ERROR)
    }

    /**
     * The name must match exactly, including case. For example, "archived" falls back to the
     * default and does not map to ARCHIVED.
     */
    private inline fun <reified T : Enum<T>> enumOrDefault(value: String, default: T): T =
        enumValues<T>().firstOrNull { it.name == value } ?: default

    /**
     * A null array gives an empty list, and blank entries are dropped. Example: ["a", "", "b"]
     * gives ["a", "b"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until length()) {
            optString(i).takeIf { it.isNotBlank() }?.let(list::add)
        }
        return list
    }

    private fun String.isUuid(): Boolean {
        // Valid means UUID.fromString does not throw. Any exception is turned into false.
        return runCatching { UUID.fromString(this); true }.getOrDefault(false)
    }

    internal fun String.asUuidOrRandom(): String = if (isUuid()) this else UUID.randomUUID().toString()

    /**
     * These key names are the stored names in the DataStore file. Renaming one leaves the data
     * saved under the old name unread.
     */
    internal object Keys {
        val CURRENT_JSON = stringPreferencesKey("catalog_json")
        val LAST_GOOD_JSON = stringPreferencesKey("last_good_catalog_json")
        val CORRUPT_JSON = stringPreferencesKey("corrupt_catalog_json")
        val PARSE_ERROR = stringPreferencesKey("catalog_parse_error")
        val MIGRATED_V1 = booleanPreferencesKey("migrated_current_and_history_v1")
        val DRAFT_OWNER_ACCOUNT_ID = stringPreferencesKey("draft_owner_account_id")
    }
}

/**
 * The delegate gives one DataStore per process for the file "director_config_catalog". DataStore
 * does not allow two active instances on the same file.
 */
internal val Context.directorConfigCatalogDataStore: DataStore<Preferences> by preferencesDataStore(name = "director_config_catalog")
