/*
 * Fetches one director config's formal snapshot from the backend and writes it into the local
 * stores: the catalog record, the per-config TTS module list and the basic settings. hydrate
 * checks credentials, fetches the snapshot and records the device binding. If the catalog already
 * holds the configId with planVersion equal to the snapshot revision, it only reactivates the
 * selection. Otherwise it maps the snapshot to a record, builds default modules and basic
 * settings, lets the config document's sections override them, marks the sync accepted and
 * activates the config. hydrateAll runs hydrate one id at a time for every listed config.
 */
package com.belnerel.liveassistant.data.remote

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.ConfigSelectionRepository
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigLifecycle
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.SetupProduct
import com.belnerel.liveassistant.data.local.SetupProfile
import com.belnerel.liveassistant.data.local.SetupRoom
import com.belnerel.liveassistant.data.remote.dto.BossFormalConfigSnapshot
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * 导演配置本地注水服务。
 *
 * 把服务器 formal 快照回写到本地：
 *   DirectorConfigRecord(planVersion=revision) + 默认 TTS 模块 + DirectorBasicSettings。
 *
 * 本地已有 configId 且 planVersion == 服务器 revision -> 直接复用本地，不重写；
 * 版本不一致 -> 覆盖重写。
 */
class DirectorHydrationService(context: Context) {
    /**
     * The stores are built from the application context, so this service keeps no reference to the
     * caller's Context.
     */
    private val appContext = context.applicationContext
    private val catalog = DirectorConfigCatalogStore(appContext)
    private val moduleStore = DirectorTtsModuleStore(appContext)
    private val basicStore = DirectorBasicSettingsStore(appContext)
    private val selection = ConfigSelectionRepository(appContext)
    private val syncRepo = FormalDirectorSyncRepository(appContext)
    /**
     * Used only to record the device binding that the snapshot reports.
     */
    private val backendSettingsStore = BossBackendSettingsStore(appContext)

    /**
     * 拉取指定 configId 的 formal 快照并注水本地。
     *
     * @param backendSettings 后端登录凭证
     * @param directorId 要注水的 configId（服务器 id）
     */
    suspend fun hydrate(
        backendSettings: BossBackendSettings,
        directorId: String
    ): HydrationResult {
        // Missing credentials end the call before any network request, and the caller gets Failed
        // rather than an exception.
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return HydrationResult.Failed("尚未登录后端")
        }
        val client = BossBackendClient()
        val snapshotResult = client.formalDirectorConfigSnapshot(
            backendSettings.baseUrl,
            backendSettings.token,
            directorId
        )
        // getOrElse returns from hydrate itself. A failed fetch yields Failed with the error
        // message, or a fallback text when the message is null, and leaves every local store
        // untouched.
        val snapshot = snapshotResult.getOrElse { return HydrationResult.Failed(it.message ?: "快照读取失败") }
        val revision = snapshot.revision

        // 本地尚未记录设备 id 时，用快照中的 deviceId 补齐绑定状态
        if (backendSettings.backendDeviceId == null && (snapshot.deviceId ?: 0) > 0) {
            // Runs only for a positive snapshot deviceId, since null counts as 0. It happens
            // before the version check, so even a reused record gets the binding filled in.
            backendSettingsStore.saveDeviceBound(true, snapshot.deviceId)
        }

        // first() reads the current catalog list once. Records are matched by configId against the
        // server id passed in.
        val local = catalog.recordsFlow.first().firstOrNull { it.configId == directorId }
        // planVersion holds revision as a string, set in mapToRecord, so revision 7 matches only
        // "7". A missing record or any other value falls through to a full rewrite.
        if (local != null && local.planVersion == revision.toString()) {
            // 版本匹配，仅刷新选中态，不重写
            runCatching { selection.activateCompletedConfig(directorId) }
            // In this reuse path a failing activation is swallowed by runCatching, whereas
            // activation at the end of the rewrite path lets its exception propagate.
            return HydrationResult.Reused(directorId, revision)
        }

        // The record must exist before the modules and basic settings, because both are derived
        // from it.
        val record = mapToRecord(snapshot, revision)
        catalog.upsert(record)

        // 默认 TTS 模块，再用快照文档字段覆盖开关/间隔/播放模式
        val snapshotDoc = safeJson(record.config.rawJson)
        // Modules start from defaults built for the new config, not from anything moduleStore held
        // before, so every saved module value comes from those defaults or the document.
        val existingModules = DirectorTtsModuleDefaults.buildDefaultModules(record.config)
        val merged = applyDocumentToModules(existingModules, snapshotDoc)
        // Modules are stored under the server configId.
        moduleStore.saveModules(directorId, merged)

        // 基础设置：由记录与快照构建，再用文档字段覆盖
        val basicBase = buildBasicSettings(record, snapshot, revision)
        // The document is the snapshot's configJson, kept as rawJson, not profileJson.
        val basic = applyDocumentToBasic(basicBase, snapshotDoc)
        basicStore.saveSettings(basic)

        // 标记服务器已接受该快照
        syncRepo.markServerAccepted(directorId, snapshot.configId, snapshot.customerId)

        // Activation comes after every store is written, so the selected config already has its
        // record, modules and settings saved.
        selection.activateCompletedConfig(directorId)
        return HydrationResult.Hydrated(directorId, revision)
    }

    /**
     * 枚举服务器上的导演配置并逐一注水；列表拉取失败时不注水任何配置。
     */
    suspend fun hydrateAll(
        backendSettings: BossBackendSettings
    ): List<HydrationResult> {
        // clientList turns any failure into an empty list, so a failed listing and an account with
        // no configs both give an empty result here.
        val ids = clientList(backendSettings)
        // Hydration runs one id at a time. Expected failures come back as Failed entries, but an
        // exception thrown inside hydrate stops the remaining ids.
        return ids.map { hydrate(backendSettings, it) }
    }

    /** 拉取服务器上的导演配置 id 列表，失败时返回空列表。 */
    private suspend fun clientList(backendSettings: BossBackendSettings): List<String> {
        // runCatching covers both thrown exceptions and a failed Result rethrown by getOrThrow.
        return runCatching {
            val client = BossBackendClient()
            client.listDirectorConfigs(backendSettings.baseUrl, backendSettings.token)
                .getOrThrow()
                .map { it.id }
        }.getOrDefault(emptyList())
    }

    private fun mapToRecord(snapshot: BossFormalConfigSnapshot, revision: Int): DirectorConfigRecord {
        // When profileJson is absent or malformed, json is null and every optional lookup below
        // falls back to its default.
        val json = safeJson(snapshot.profileJson)
        // Script items are grouped by moduleType, and each text list below is read by its type
        // key.
        val items = snapshot.scriptItems.groupBy { it.moduleType }

        val moduleMap = items

        // org.json's optString gives an empty string for missing keys, so a missing or blank
        // roomName falls back to configName. baseInitRules elements are coerced to strings.
        val config = DirectorConfig(
            id = snapshot.configId,
            configName = snapshot.configName,
            roomName = json?.optString("roomName").orEmpty().ifBlank { snapshot.configName },
            liveTypeText = json?.optString("liveType").orEmpty().ifBlank { "小黄车卖货" },
            roleDescription = json?.optString("roleDescription").orEmpty(),
            baseInitRules = json?.optJSONArray("baseInitRules")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }
            } ?: emptyList(),
            danmuRules = mapToRecordTexts(moduleMap, "INTERACTION"),
            coldSceneTexts = mapToRecordTexts(moduleMap, "COLD"),
            closingTexts = mapToRecordTexts(moduleMap, "URGENCY"),
            welcomeTexts = mapToRecordTexts(moduleMap, "WELCOME"),
            likeTexts = mapToRecordTexts(moduleMap, "LIKE"),
            followTexts = mapToRecordTexts(moduleMap, "FOLLOW"),
            statsTexts = mapToRecordTexts(moduleMap, "TIME"),
            rawJson = snapshot.configJson.orEmpty(),
            createdAt = snapshot.createdAt,
            updatedAt = snapshot.updatedAt
        )
        // liveType and roomName reuse the config's resolved values, so the profile shows the same
        // fallbacks.
        val profile = SetupProfile(
            liveType = config.liveTypeText,
            roomName = config.roomName,
            mainProductOrService = json?.optString("mainProductOrService").orEmpty(),
            audienceName = json?.optString("audienceName").orEmpty().ifBlank { "家人们" },
            assistantName = json?.optString("assistantName").orEmpty().ifBlank { "直播助理" }
        )
        // Products come only from profileJson.
        val products = parseProducts(json)
        // A blank roomTitle falls back to config.roomName, which may itself already be configName.
        val room = SetupRoom(
            platform = json?.optString("platform").orEmpty().ifBlank { "抖音" },
            shareLink = json?.optString("shareLink").orEmpty(),
            internalRoomId = json?.optString("internalRoomId").orEmpty(),
            roomTitle = json?.optString("roomTitle").orEmpty().ifBlank { config.roomName },
            tiktokAccountId = json?.optString("tiktokAccountId").orEmpty(),
            webRid = json?.optString("webRid").orEmpty()
        )
        // now is used only when a snapshot timestamp is not positive.
        val now = System.currentTimeMillis()
        // Every hydrated record is ACTIVE and "NATIVE", and its planVersion is the string that
        // hydrate compares on the next call.
        return DirectorConfigRecord(
            configId = snapshot.configId,
            config = config,
            profile = profile,
            products = products,
            room = room,
            planVersion = revision.toString(),
            currentVoiceId = snapshot.voiceProfileId.orEmpty(),
            lifecycle = DirectorConfigLifecycle.ACTIVE,
            createdAt = if (snapshot.createdAt > 0) snapshot.createdAt else now,
            updatedAt = if (snapshot.updatedAt > 0) snapshot.updatedAt else now,
            migrationStatus = "NATIVE"
        )
    }

    /**
     * Texts are trimmed and blank ones dropped. For example, WELCOME items " hi " and "   " give
     * ["hi"], and a type with no items gives an empty list.
     */
    private fun mapToRecordTexts(items: Map<String, List<BossFormalScriptItem>>, type: String): List<String> {
        return items[type].orEmpty().map { it.text.trim() }.filter { it.isNotBlank() }
    }

    /**
     * 由记录与快照构建 DirectorBasicSettings：
     * - platform/webRid/internalRoomId/tiktokAccountId/shareLink/roomTitle ← record.room
     * - voiceId ← snapshot.voiceProfileId
     * - audienceName/assistantName/liveType ← record.profile
     * 其余字段使用默认值。
     */
    private fun buildBasicSettings(
        record: DirectorConfigRecord,
        snapshot: BossFormalConfigSnapshot,
        revision: Int
    ): DirectorBasicSettings {
        val profile = record.profile
        val room = record.room
        val voiceProfileId = snapshot.voiceProfileId.orEmpty()
        // Fields not set here keep the DirectorBasicSettings defaults. updatedAt is the local
        // hydration time, not the snapshot's.
        return DirectorBasicSettings(
            configId = record.configId,
            platformName = room.platform.ifBlank { "抖音" },
            liveRoomId = room.webRid,
            liveRoomInternalId = room.internalRoomId,
            liveRoomAccountId = room.tiktokAccountId,
            liveRoomShareUrl = room.shareLink,
            liveRoomTitle = room.roomTitle,
            audienceName = profile.audienceName.ifBlank { "家人们" },
            robotName = profile.assistantName.ifBlank { "直播助理" },
            entryTypeText = profile.liveType,
            voiceId = voiceProfileId,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * 解析 profile_json 的 "products" 键：JSON 数组逐项解析，
     * 文本形式则按 | 分隔为单个商品。
     */
    private fun parseProducts(profileJson: JSONObject?): List<SetupProduct> {
        // A missing key gives an empty list. A value that is neither an array nor a string also
        // ends up empty, because no when branch matches it.
        val raw = profileJson?.opt("products") ?: return emptyList()
        val out = mutableListOf<SetupProduct>()
        when (raw) {
            is JSONArray -> {
                for (i in 0 until raw.length()) {
                    // Array entries that are not objects are skipped, and missing fields inside an
                    // object become empty strings.
                    val obj = raw.optJSONObject(i) ?: continue
                    out += SetupProduct(
                        name = obj.optString("name"),
                        linkNo = obj.optString("linkNo"),
                        priceSpec = obj.optString("priceSpec"),
                        sellingPoints = obj.optString("sellingPoints"),
                        afterSaleAndShipping = obj.optString("afterSaleAndShipping")
                    )
                }
            }
            is String -> {
                // 文本形式：name|linkNo|priceSpec|sellingPoints|afterSale
                if (raw.isNotBlank()) {
                    // Example: "Tea|12|9.9| fresh " gives name "Tea", linkNo "12", priceSpec
                    // "9.9", sellingPoints "fresh" and an empty after-sale field. Segments after
                    // the fifth are ignored.
                    val groups = raw.split("|").map { it.trim() }
                    if (groups.isNotEmpty()) {
                        out += SetupProduct(
                            name = groups.getOrNull(0).orEmpty(),
                            linkNo = groups.getOrNull(1).orEmpty(),
                            priceSpec = groups.getOrNull(2).orEmpty(),
                            sellingPoints = groups.getOrNull(3).orEmpty(),
                            afterSaleAndShipping = groups.getOrNull(4).orEmpty()
                        )
                    }
                }
            }
        }
        return out
    }

    /**
     * Blank or malformed JSON becomes null instead of throwing, so callers treat it as an absent
     * document.
     */
    private fun safeJson(raw: String?): JSONObject? {
        if (raw.isNullOrBlank()) return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** 读取文档中的子段，缺失时为 null。 */
    private fun section(doc: JSONObject, key: String): JSONObject? = doc.optJSONObject(key)

    /**
     * 把文档中各段的字段覆盖到模块集合：
     *  - cold -> cold_scene：enabled、mode、intervalSeconds（10..3600，同时作为起播空闲秒数与间隔）。
     *  - promo -> closing_deal：enabled、intervalSeconds（30..3600）。
     *  - like / follow / welcome -> 同名模块：enabled。
     *  - comment -> comment_latest 与 comment_keyword：enabled。
     * 缺失的字段保留模块原值。
     */
    private fun applyDocumentToModules(
        existing: List<DirectorTtsModuleConfig>,
        documentJson: JSONObject?
    ): List<DirectorTtsModuleConfig> {
        // Without a document, the defaults are returned unchanged, including their play modes.
        if (documentJson == null) return existing
        val cold = section(documentJson, "cold")
        val promo = section(documentJson, "promo")
        val welcomeNode = section(documentJson, "welcome")
        val likeNode = section(documentJson, "like")
        val followNode = section(documentJson, "follow")
        val commentNode = section(documentJson, "comment")

        // Modules keep their order, and keys not handled below pass through unchanged. An enabled
        // flag is read only when its key exists, so a missing key keeps the template value.
        return existing.map { template ->
            when (template.moduleKey) {
                "cold_scene" -> {
                    // Example: intervalSeconds 120 sets both the idle delay and the interval to
                    // 120. A value of 5 or a non-numeric value (optInt gives 0) is out of range,
                    // and both fields then take the template's idleSecondsBeforeStart.
                    val intervalSec = cold?.takeIf { it.has("intervalSeconds") }
                        ?.optInt("intervalSeconds")
                        ?.takeIf { it in 10..3600 }
                        ?: template.idleSecondsBeforeStart
                    // Only the mode text "SEQUENCE" selects sequential play. Any other value,
                    // including a missing mode or a missing cold section, gives RANDOM.
                    template.copy(
                        enabled = if (cold != null && cold.has("enabled")) cold.optBoolean("enabled") else template.enabled,
                        playMode = when (cold?.optString("mode")) {
                            "SEQUENCE" -> DirectorTtsPlayMode.SEQUENCE
                            else -> DirectorTtsPlayMode.RANDOM
                        },
                        idleSecondsBeforeStart = intervalSec,
                        intervalSeconds = intervalSec
                    )
                }
                "closing_deal" -> {
                    // This range is 30..3600, so an interval of 20 keeps the template's
                    // intervalSeconds.
                    val intervalSec = promo?.takeIf { it.has("intervalSeconds") }?.optInt("intervalSeconds")
                        ?.takeIf { it in 30..3600 }
                        ?: template.intervalSeconds
                    template.copy(
                        enabled = if (promo != null && promo.has("enabled")) promo.optBoolean("enabled") else template.enabled,
                        intervalSeconds = intervalSec
                    )
                }
                "like", "follow" -> {
                    // like and follow share one branch and pick their section by module key.
                    val node = if (template.moduleKey == "like") likeNode else followNode
                    template.copy(
                        enabled = if (node != null && node.has("enabled")) node.optBoolean("enabled") else template.enabled
                    )
                }
                "comment_latest", "comment_keyword" -> template.copy(
                    enabled = if (commentNode != null && commentNode.has("enabled")) {
                        // One comment flag switches both the latest-comment and keyword-comment
                        // modules together.
                        commentNode.optBoolean("enabled")
                    } else {
                        template.enabled
                    }
                )
                "welcome" -> template.copy(
                    enabled = if (welcomeNode != null && welcomeNode.has("enabled")) {
                        // Only the enabled flag is taken from the welcome section.
                        welcomeNode.optBoolean("enabled")
                    } else {
                        template.enabled
                    }
                )
                else -> template
            }
        }
    }

    /**
     * 把文档的 comment / timer 段覆盖到 DirectorBasicSettings；
     * voiceId 仅在本地为空时取 basic 段的 voiceId。缺失的字段保留 base 原值。
     */
    private fun applyDocumentToBasic(base: DirectorBasicSettings, documentJson: JSONObject?): DirectorBasicSettings {
        // Without a document, base is returned unchanged, voiceId included.
        if (documentJson == null) return base
        val comment = documentJson.optJSONObject("comment")
        val timer = documentJson.optJSONObject("timer")
        val basic = documentJson.optJSONObject("basic")
        // A missing or empty commentIgnoreWords array yields an empty list, which keeps base's
        // keywords further down.
        val keywords = comment?.optJSONArray("commentIgnoreWords")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        } ?: emptyList()
        // Timer values override only when present. The interval must lie in 30..3600, so 10 keeps
        // base's interval, and a blank template keeps base's template.
        return base.copy(
            enableTimedInit = if (timer != null && timer.has("enabled")) timer.optBoolean("enabled") else base.enableTimedInit,
            timedInitIntervalSeconds = timer?.takeIf { it.has("intervalSeconds") }?.optInt("intervalSeconds")
                ?.takeIf { it in 30..3600 }
                ?: base.timedInitIntervalSeconds,
            timedInitTemplate = timer?.optString("template")
                ?.takeIf { it.isNotBlank() } ?: base.timedInitTemplate,
            ignoreNumericNickname = if (comment != null && comment.has("ignoreNumericNickname")) {
                // optBoolean gives false for a value that is not a boolean.
                comment.optBoolean("ignoreNumericNickname")
            } else {
                base.ignoreNumericNickname
            },
            ignoreMaskedNickname = if (comment != null && comment.has("ignoreMaskedNickname")) {
                comment.optBoolean("ignoreMaskedNickname")
            } else {
                base.ignoreMaskedNickname
            },
            ignoredCommentKeywords = if (keywords.isNotEmpty()) keywords else base.ignoredCommentKeywords,
            // 语速/音量/音调保留本地原值
            voiceId = base.voiceId.ifBlank { basic?.optString("voiceId").orEmpty() },
            voiceSpeed = base.voiceSpeed,
            voiceVolume = base.voiceVolume,
            voicePitch = base.voicePitch
        )
    }
}
