/*
 * Maps the backend endpoints of BossBackendApi, plus some extra calls, onto one request pipeline.
 * A public method builds a JSON body and a parse lambda and hands them to get, post or call. call
 * reads the reply text and picks the data object or the whole reply. The parser then builds a DTO
 * with opt* lookups, so missing fields become empty strings, zeros, false or stated defaults
 * instead of errors. send runs each request on Dispatchers.IO inside runCatching, so failures
 * during the request and parse come back as a failed Result. The JSONObject extensions and
 * parseRemoteControl at the end are shared by the parsers.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.data.remote.dto.BossAiPlatformContractResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendAdminBroadcastStatusRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendByokBindResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendCreateCardBatchResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendCreateTtsRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendCreateTtsResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendDeviceBindResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendEntitlementResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendGenerateDirectorConfigRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendGenerateDirectorConfigResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveAudioRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveAudioResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveReplyRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveReplyResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomConfirmRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomResolveRequest
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomResolveResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendLiveRoomSessionResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendLoginResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendProviderInfo
import com.belnerel.liveassistant.data.remote.dto.BossBackendRedeemCardResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendTtsVoice
import com.belnerel.liveassistant.data.remote.dto.BossBackendTtsVoicesResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendVoicePreviewResponse
import com.belnerel.liveassistant.data.remote.dto.BossCacheSyncStatusResponse
import com.belnerel.liveassistant.data.remote.dto.BossConfigCopyResponse
import com.belnerel.liveassistant.data.remote.dto.BossContentArtifactsResponse
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryGenerateResponse
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProduct
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProductRequest
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryQualitySummary
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryRiskItem
import com.belnerel.liveassistant.data.remote.dto.BossDirectorConfigSummary
import com.belnerel.liveassistant.data.remote.dto.BossDirectorFixedPlaybackResponse
import com.belnerel.liveassistant.data.remote.dto.BossDirectorLiveSessionResponse
import com.belnerel.liveassistant.data.remote.dto.BossDirectorReadinessResponse
import com.belnerel.liveassistant.data.remote.dto.BossFixedAudioGenerateResponse
import com.belnerel.liveassistant.data.remote.dto.BossFixedAudioQuotaResponse
import com.belnerel.liveassistant.data.remote.dto.BossFormalAudioUploadRequest
import com.belnerel.liveassistant.data.remote.dto.BossFormalColdSummary
import com.belnerel.liveassistant.data.remote.dto.BossFormalConfigSnapshot
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigResponse
import com.belnerel.liveassistant.data.remote.dto.BossFormalFixedAudioAsset
import com.belnerel.liveassistant.data.remote.dto.BossFormalPackageId
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.data.remote.dto.BossOneshotTtsResponse
import com.belnerel.liveassistant.data.remote.dto.BossPendingConnectResponse
import com.belnerel.liveassistant.data.remote.dto.BossPromoAudioAppendRequest
import com.belnerel.liveassistant.data.remote.dto.BossRoleProfile
import com.belnerel.liveassistant.data.remote.dto.BossRoleProfileInput
import com.belnerel.liveassistant.data.remote.dto.BossSendProviderTextContractResponse
import com.belnerel.liveassistant.data.remote.dto.BossSpeechPackEnqueueResponse
import com.belnerel.liveassistant.data.remote.dto.BossSpeechPackResponse
import com.belnerel.liveassistant.data.remote.dto.BossTtsBatchResponse
import com.belnerel.liveassistant.data.remote.dto.BossTtsBatchResult
import com.belnerel.liveassistant.data.remote.dto.BossUnsyncedPackItem
import com.belnerel.liveassistant.data.remote.dto.BossVoiceProfile
import com.belnerel.liveassistant.data.remote.dto.BossVoiceSampleAsset
import com.belnerel.liveassistant.data.remote.dto.DirectorRuntimeStatus
import com.belnerel.liveassistant.data.remote.dto.FormalServerSyncState
import com.belnerel.liveassistant.data.remote.dto.GatewayDeviceStatus
import com.belnerel.liveassistant.data.remote.dto.GatewaySpeakResult
import com.belnerel.liveassistant.data.remote.dto.GatewayStopResult
import com.belnerel.liveassistant.domain.audio.AudioGenerationStrategy
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's HTTP client for its backend. Every call goes to the user's base URL (normalised to end
 * in /api); answers come as {"data": {...}} or a bare object, lists under data.items. A non-2xx
 * answer fails with [BossBackendHttpException] carrying the backend's code and the message of
 * [BackendConnectionDiagnostics.httpMessage]; a network failure fails with statusCode 0 and the
 * message of [BackendConnectionDiagnostics.messageFor].
 */
class BossBackendClient : BossBackendApi {
    /**
     * One client per BossBackendClient instance, with a 10 s connect timeout and reads allowed up
     * to 60 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Sent without a token; send adds Authorization only for a non-blank token. port and
     * uptimeSeconds stay null when absent, so a missing value is not read as 0.
     */
    override suspend fun health(baseUrl: String) = get(baseUrl, "", "连接后端", "/health") { o, raw ->
        BossBackendHealthResponse(o.optBoolean("ok"), o.optString("timestamp"), o.optString("host"), o.intOrNull("port"),
            o.longOrNull("uptimeSeconds"), o.optString("appName"), o.optString("version"), raw)
    }

    /**
     * login and register share loginOf. A reply without a token parses to an empty token rather
     * than failing, so callers must check it.
     */
    override suspend fun login(baseUrl: String, phone: String, password: String) =
        post(baseUrl, "", "登录", "/auth/login", JSONObject().put("phone", phone).put("password", password), ::loginOf)

    /**
     * Every argument goes up as given, blank strings included, because JSONObject.put drops only
     * null values.
     */
    override suspend fun register(
        baseUrl: String, phone: String, password: String, businessType: String,
        deviceFingerprint: String, inviteCode: String, cardCode: String,
    ) = post(baseUrl, "", "注册", "/auth/register", JSONObject().put("phone", phone).put("password", password)
        .put("businessType", businessType).put("deviceFingerprint", deviceFingerprint).put("inviteCode", inviteCode)
        .put("cardCode", cardCode), ::loginOf)

    /**
     * Missing fields fall back to mode "managed" and five clone attempts in total; missing
     * balances and used attempts read as 0, and missing flags as false.
     */
    override suspend fun queryEntitlement(baseUrl: String, token: String) = get(baseUrl, token, "查询权益", "/account/entitlement") { o, raw ->
        BossBackendEntitlementResponse(o.optString("summary"), o.optBoolean("serviceActive"), o.optString("planStatus"),
            o.optLong("fixedTtsCharsBalance"), o.optLong("liveRealtimeCharsBalance"), o.optLong("scriptCharsBalance"),
            o.optString("mode", "managed"), o.optBoolean("byokReady"), o.optBoolean("byokSuspended"), o.optBoolean("apiKeyBound"),
            o.optString("serviceStartAt"), o.optString("serviceEndAt"), o.optInt("cloneAttemptsTotal", 5),
            o.optInt("cloneAttemptsUsed"), raw)
    }

    /**
     * The reply fields map in the DTO's constructor order, so a reorder of
     * BossBackendLiveRoomResolveResponse needs the same reorder here. expiresAt reads 0 when
     * absent.
     */
    override suspend fun resolveLiveRoom(baseUrl: String, token: String, request: BossBackendLiveRoomResolveRequest) =
        post(baseUrl, token, "解析直播间", "/live-room/resolve", JSONObject().put("platform", request.platform)
            .put("shareText", request.shareText).put("configId", request.configId)) { o, raw ->
            BossBackendLiveRoomResolveResponse(o.optBoolean("success"), o.optString("platform"), o.optString("liveRoomId"),
                o.optString("internalRoomId"), o.optString("webRoomId"), o.optString("idSource"), o.optString("accountId"),
                o.optString("shareUrl"), o.optString("canonicalUrl"), o.optString("roomTitle"), o.optString("anchorName"),
                o.optString("liveStatus"), o.optString("resolvedAt"), o.optString("resolveStatus"), o.optString("errorCode"),
                o.optString("message"), o.optString("resolutionId"), o.optString("consistencyFingerprint"), o.optString("roomId"),
                o.optString("roomNum"), o.optString("uniqueId"), o.optString("avatarUrl"), o.optLong("expiresAt"), raw)
        }

    /**
     * Confirm, session status and config remap all parse through liveRoomSessionOf, so the three
     * replies share one shape.
     */
    override suspend fun confirmLiveRoom(baseUrl: String, token: String, request: BossBackendLiveRoomConfirmRequest) =
        post(baseUrl, token, "确认直播间", "/live-room/confirm", JSONObject().put("resolutionId", request.resolutionId)
            .put("consistencyFingerprint", request.consistencyFingerprint).put("deviceId", request.deviceId)
            .put("configId", request.configId).put("sessionId", request.sessionId), ::liveRoomSessionOf)

    /**
     * sessionId is form-encoded into the path, so a slash becomes %2F and cannot split the path;
     * URLEncoder turns a space into +, not %20.
     */
    override suspend fun getLiveRoomSessionStatus(baseUrl: String, token: String, sessionId: String) =
        get(baseUrl, token, "查询直播间连接", "/live-room/sessions/${enc(sessionId)}", ::liveRoomSessionOf)

    /**
     * Posts only the new configId for the session; the reply is read like a confirm.
     */
    override suspend fun remapLiveRoomSessionConfig(baseUrl: String, token: String, sessionId: String, configId: String) =
        post(baseUrl, token, "切换直播间配置", "/live-room/sessions/${enc(sessionId)}/config",
            JSONObject().put("configId", configId), ::liveRoomSessionOf)

    /**
     * The reply body is ignored; success means only a 2xx status.
     */
    override suspend fun stopLiveRoomSession(baseUrl: String, token: String, sessionId: String) =
        post(baseUrl, token, "断开直播间", "/live-room/sessions/${enc(sessionId)}/stop", JSONObject()) { _, _ -> }

    /**
     * Any request field that is null is left out of the body, because JSONObject.put with a null
     * value removes the key.
     */
    override suspend fun createLiveReply(baseUrl: String, token: String, request: BossBackendLiveReplyRequest) =
        post(baseUrl, token, "生成回复音频", "/live/reply", JSONObject().put("deviceId", request.deviceId)
            .put("liveRoomId", request.liveRoomId).put("configId", request.configId).put("scene", request.scene)
            .put("audienceName", request.audienceName).put("message", request.message).put("liveType", request.liveType)
            .put("audienceTitle", request.audienceTitle).put("botName", request.botName)
            .put("productContext", request.productContext).put("rules", request.rules).put("voiceId", request.voiceId)
            .put("speed", request.speed).put("volume", request.volume).put("pitch", request.pitch)
            .put("outputFormat", request.outputFormat)) { o, raw ->
            val provider = o.optJSONObject("provider") ?: JSONObject()
            // Task IDs stay null when absent. The provider names come from a nested object and are
            // blank when that object is missing.
            BossBackendLiveReplyResponse(o.optString("replyText"), o.optString("audioUrl"), o.optBoolean("llmCached"),
                o.optBoolean("ttsCached"), o.longOrNull("llmTaskId"), o.longOrNull("ttsTaskId"),
                BossBackendProviderInfo(provider.optString("llm"), provider.optString("tts")), raw)
        }

    /**
     * The optional texts are left out of the body when null. The reply's data object is serialised
     * back to text and handed to BossBackendTextOnlyReplyResponse.fromJson, so that DTO does its
     * own parsing.
     */
    override suspend fun createTextOnlyReply(
        baseUrl: String, token: String, deviceId: String, liveRoomId: String, scene: String, audienceName: String,
        message: String, liveType: String?, audienceTitle: String?, botName: String?, productContext: String?,
        rules: String?, runtimeInstruction: BossBackendRuntimeInstructionRequest,
    ) = post(baseUrl, token, "生成回复", "/live/reply/text", JSONObject().put("deviceId", deviceId)
        .put("liveRoomId", liveRoomId).put("scene", scene).put("audienceName", audienceName).put("message", message)
        .put("liveType", liveType).put("audienceTitle", audienceTitle).put("botName", botName)
        .put("productContext", productContext).put("rules", rules).put("runtimeInstruction", runtimeInstruction.toJson())) { o, _ ->
        BossBackendTextOnlyReplyResponse.fromJson(o.toString())
    }

    /**
     * taskId stays null when absent; cached reads false and the strings read empty when the reply
     * lacks them.
     */
    override suspend fun createTts(baseUrl: String, token: String, request: BossBackendCreateTtsRequest) =
        post(baseUrl, token, "生成音频", "/tts", JSONObject().put("deviceId", request.deviceId)
            .put("liveRoomId", request.liveRoomId).put("configId", request.configId).put("itemId", request.itemId)
            .put("scene", request.scene).put("text", request.text).put("voice", request.voice).put("speed", request.speed)
            .put("volume", request.volume).put("pitch", request.pitch).put("format", request.format)
            .put("idempotencyKey", request.idempotencyKey)
            .put("scriptGenerationRequestId", request.scriptGenerationRequestId)) { o, raw ->
            BossBackendCreateTtsResponse(o.longOrNull("taskId"), o.optString("status"), o.optString("audioUrl"),
                o.optBoolean("cached"), o.optString("configId"), o.optString("liveRoomId"), o.optString("itemId"),
                o.optString("scene"), o.optString("voice"), raw)
        }

    /**
     * Enums go up as their names. On the way back an unknown or missing sceneType or strategy does
     * not fail the call: valueOf throws, and runCatching falls back to the value that was
     * requested.
     */
    override suspend fun createLiveAudio(baseUrl: String, token: String, request: BossBackendLiveAudioRequest) =
        post(baseUrl, token, "生成直播音频", "/live/audio", JSONObject().put("deviceId", request.deviceId)
            .put("configId", request.configId).put("liveRoomId", request.liveRoomId).put("sceneType", request.sceneType.name)
            .put("strategy", request.strategy.name).put("audienceName", request.audienceName)
            .put("commentText", request.commentText).put("replyText", request.replyText)
            .put("promptTemplate", request.promptTemplate).put("timeReportTemplate", request.timeReportTemplate)
            .put("adminMessage", request.adminMessage).put("liveType", request.liveType)
            .put("audienceTitle", request.audienceTitle).put("botName", request.botName)
            .put("productContext", request.productContext).put("rules", request.rules).put("voice", request.voice)
            .put("speed", request.speed).put("volume", request.volume).put("pitch", request.pitch)
            .put("format", request.format).put("suffixAudioId", request.suffixAudioId)
            .put("triggerSource", request.triggerSource).put("adminToken", request.adminToken)
            .put("idempotencyKey", request.idempotencyKey).put("leaseEpoch", request.leaseEpoch)
            .put("leaseToken", request.leaseToken)) { o, raw ->
            BossBackendLiveAudioResponse(
                runCatching { LiveAudioSceneType.valueOf(o.optString("sceneType")) }.getOrDefault(request.sceneType),
                runCatching { AudioGenerationStrategy.valueOf(o.optString("strategy")) }.getOrDefault(request.strategy),
                o.optString("replyText"), o.optString("audioUrl"), o.optBoolean("cached"), o.optInt("cooldownRemainingSeconds"),
                o.longOrNull("ttsTaskId"), o.longOrNull("llmTaskId"), o.longOrNull("adminBroadcastId"),
                o.optString("errorCode"), o.optString("message"), raw)
        }

    /**
     * A voice without voiceType defaults to "official"; items entries that are not objects are
     * skipped by objects, and styleTags becomes a list of strings.
     */
    override suspend fun listTtsVoices(baseUrl: String, token: String) = get(baseUrl, token, "读取音色", "/tts/voices") { o, raw ->
        BossBackendTtsVoicesResponse(o.objects("items").map {
            BossBackendTtsVoice(it.optString("id"), it.optString("name"), it.optString("gender"), it.strings("styleTags"),
                it.optString("description"), it.optString("voiceType", "official"))
        }, raw)
    }

    /**
     * Sent without a token. When the reply has no speed, the requested speed is echoed back.
     */
    override suspend fun previewTtsVoice(baseUrl: String, voiceId: String, speed: Double, volume: Double, pitch: Double) =
        post(baseUrl, "", "试听音色", "/tts/voices/preview", JSONObject().put("voiceId", voiceId).put("speed", speed)
            .put("volume", volume).put("pitch", pitch)) { o, raw ->
            BossBackendVoicePreviewResponse(o.optString("voiceId"), o.optString("displayName"), o.optDouble("speed", speed),
                o.optString("audioUrl"), raw)
        }

    /**
     * deviceId reads as 0 when missing, and deviceCredential as an empty string.
     */
    override suspend fun bindDevice(
        baseUrl: String, token: String, androidId: String, deviceName: String, deviceFingerprint: String,
        password: String, replaceExisting: Boolean,
    ) = post(baseUrl, token, "绑定设备", "/account/device/bind", JSONObject().put("androidId", androidId)
        .put("deviceName", deviceName).put("deviceFingerprint", deviceFingerprint).put("password", password)
        .put("replaceExisting", replaceExisting)) { o, raw ->
        BossBackendDeviceBindResponse(o.optInt("deviceId"), o.optString("deviceCredential"), o.optString("message"), raw)
    }

    /**
     * Bind and unbind share byokOf; unbind is a DELETE with no body.
     */
    override suspend fun bindByokApiKey(baseUrl: String, token: String, apiKey: String) =
        post(baseUrl, token, "绑定算力 Key", "/account/byok", JSONObject().put("apiKey", apiKey), ::byokOf)

    override suspend fun unbindByokApiKey(baseUrl: String, token: String) =
        call(baseUrl, token, "解绑算力 Key", "DELETE", "/account/byok", null, ::byokOf)

    /**
     * The reply reports whether service is active after redeeming; a missing flag reads false.
     */
    override suspend fun redeemCard(baseUrl: String, token: String, cardCode: String, androidId: String) =
        post(baseUrl, token, "兑换卡密", "/account/card/redeem", JSONObject().put("cardCode", cardCode)
            .put("androidId", androidId)) { o, raw ->
            BossBackendRedeemCardResponse(o.optString("cardCode"), o.optString("summary"), o.optBoolean("serviceActive"),
                o.optString("planStatus"), raw)
        }

    /**
     * Uses the admin token in place of the account token; the reply carries one full and one
     * masked card code.
     */
    override suspend fun createCardBatch(
        baseUrl: String, adminToken: String, cardType: String, agentId: Int, quantity: Int, batchName: String,
    ) = post(baseUrl, adminToken, "生成卡密", "/admin/cards/batch", JSONObject().put("cardType", cardType)
        .put("agentId", agentId).put("quantity", quantity).put("batchName", batchName)) { o, raw ->
        BossBackendCreateCardBatchResponse(o.optString("cardCode"), o.optString("maskedCardCode"), raw)
    }

    /**
     * Returns only the backend's message text, which is empty when there is none.
     */
    override suspend fun changePassword(baseUrl: String, token: String, oldPassword: String, newPassword: String) =
        post(baseUrl, token, "修改密码", "/account/password", JSONObject().put("oldPassword", oldPassword)
            .put("newPassword", newPassword)) { o, _ -> o.optString("message") }

    /**
     * Returns only the generated text, empty when the reply has none.
     */
    override suspend fun adminBroadcast(baseUrl: String, token: String, instruction: String, roleDescription: String) =
        post(baseUrl, token, "生成管理员播报", "/account/admin-broadcast", JSONObject().put("instruction", instruction)
            .put("roleDescription", roleDescription)) { o, _ -> o.optString("text") }

    /**
     * days goes into the query as a plain number. If the reply omits days, the requested value is
     * kept, and a missing totals object yields zero totals.
     */
    override suspend fun accountUsageSummary(baseUrl: String, token: String, days: Int) =
        get(baseUrl, token, "读取用量", "/account/usage?days=$days") { o, _ ->
            val totals = o.optJSONObject("totals") ?: JSONObject()
            BossUsageSummary(o.optInt("days", days), o.optInt("totalEntries"),
                BossUsageTotals(totals.optLong("scriptChars"), totals.optLong("fixedTtsChars"), totals.optLong("liveRealtimeChars")),
                o.objects("daily").map {
                    BossDailyUsage(it.optString("date"), it.optLong("scriptChars"), it.optLong("fixedTtsChars"), it.optLong("liveRealtimeChars"))
                })
        }

    /**
     * Sent without a token. Fields the reply lacks read as 0 or empty, e.g. versionCode 0 and
     * apkSha256 "".
     */
    override suspend fun fetchAppUpdate(baseUrl: String) = get(baseUrl, "", "检查更新", "/app/update") { o, _ ->
        AppUpdateInfo(o.optInt("versionCode"), o.optString("versionName"), o.optInt("minVersionCode"), o.optString("changelog"),
            o.optString("apkUrl"), o.optString("apkSha256"), o.optLong("apkSize"))
    }

    /**
     * remoteControl is optional, but when present it must carry revision and state; otherwise
     * parseRemoteControl throws and the whole call fails.
     */
    override suspend fun fetchAccountReminders(baseUrl: String, token: String) =
        get(baseUrl, token, "读取提醒", "/account/reminders") { o, _ ->
            BossAccountReminders(o.objects("items").map { BossReminderItem(it.optString("id"), it.optString("message"), it.optLong("at")) },
                o.optJSONObject("remoteControl")?.let(::parseRemoteControl))
        }

    /**
     * The ids go up as a JSON array; the result is the backend's ok flag, false when absent.
     */
    override suspend fun ackAccountReminders(baseUrl: String, token: String, ids: List<String>) =
        post(baseUrl, token, "确认提醒", "/account/reminders/ack", JSONObject().put("ids", JSONArray(ids))) { o, _ -> o.optBoolean("ok") }

    /**
     * Each message keeps mediaType and mediaId, both empty when absent.
     */
    override suspend fun listSupportMessages(baseUrl: String, token: String) =
        get(baseUrl, token, "读取客服消息", "/account/support/messages") { o, _ ->
            o.objects("items").map {
                BossSupportMessage(it.optString("id"), it.optString("sender"), it.optString("content"), it.optLong("at"),
                    it.optString("mediaType"), it.optString("mediaId"))
            }
        }

    /**
     * Text messages and images both return BossSupportSendResponse with the ok flag, which is
     * false when absent.
     */
    override suspend fun sendSupportMessage(baseUrl: String, token: String, content: String) =
        post(baseUrl, token, "发送客服消息", "/account/support/messages", JSONObject().put("content", content)) { o, _ ->
            BossSupportSendResponse(o.optBoolean("ok"))
        }

    /**
     * The raw bytes are the body, with the caller's content type instead of JSON; status handling
     * and parsing work as for other calls.
     */
    override suspend fun uploadSupportImage(baseUrl: String, token: String, contentType: String, bytes: ByteArray) =
        call(baseUrl, token, "发送图片", "POST", "/account/support/media", bytes.toRequestBody(contentType.toMediaType())) { o, _ ->
            BossSupportSendResponse(o.optBoolean("ok"))
        }

    /**
     * Returns the revision, 0 when missing; configId is form-encoded into the query.
     */
    override suspend fun fetchDirectorConfigVersion(baseUrl: String, token: String, configId: String) =
        get(baseUrl, token, "读取配置版本", "/account/director-config/version?configId=${enc(configId)}") { o, _ -> o.optLong("revision") }

    /**
     * The reply is ignored. Any field that is null is left out of the body.
     */
    override suspend fun reportAdminBroadcastStatus(baseUrl: String, token: String, request: BossBackendAdminBroadcastStatusRequest) =
        post(baseUrl, token, "回报播报状态", "/account/admin-broadcast/status", JSONObject().put("broadcastId", request.broadcastId)
            .put("deviceId", request.deviceId).put("playbackStatus", request.playbackStatus)
            .put("failureReason", request.failureReason).put("adminToken", request.adminToken)) { _, _ -> }

    /**
     * Start and stop share runtimeStatusOf, whose state defaults to STOPPED.
     */
    override suspend fun startGatewayDirector(baseUrl: String, token: String, configId: String, deviceMac: String) =
        post(baseUrl, token, "启动导播", "/gateway/director/start", JSONObject().put("configId", configId)
            .put("deviceMac", deviceMac), ::runtimeStatusOf)

    /**
     * The three gateway calls ignore the unwrapped object. They pass dataText(raw) to the DTO's
     * fromJson, which gets the data object's text when there is one and the whole reply otherwise.
     */
    override suspend fun gatewaySpeak(baseUrl: String, token: String, deviceId: String, text: String, category: String) =
        post(baseUrl, token, "设备播报音频", "/gateway/speak", JSONObject().put("deviceId", deviceId).put("text", text)
            .put("category", category)) { _, raw -> GatewaySpeakResult.fromJson(dataText(raw)) }

    override suspend fun gatewayStop(baseUrl: String, token: String, deviceId: String, scope: String) =
        post(baseUrl, token, "停止设备播报", "/gateway/stop", JSONObject().put("deviceId", deviceId).put("scope", scope)) { _, raw ->
            GatewayStopResult.fromJson(dataText(raw))
        }

    override suspend fun gatewayDeviceStatus(baseUrl: String, token: String, deviceId: String) =
        get(baseUrl, token, "读取设备状态", "/gateway/devices/${enc(deviceId)}/status") { _, raw ->
            GatewayDeviceStatus.fromJson(dataText(raw))
        }

    override suspend fun stopGatewayDirector(baseUrl: String, token: String, configId: String) =
        post(baseUrl, token, "停止导播", "/gateway/director/stop", JSONObject().put("configId", configId), ::runtimeStatusOf)

    /**
     * Every string parameter is form-encoded into the query, and numbers go in as they are. items
     * is kept as raw JSON text for the caller. Without maxSequence the cursor stays at
     * afterSequence instead of dropping to 0, and heartbeatInMs defaults to 30 000.
     */
    override suspend fun pollIntegrationEvents(
        baseUrl: String, token: String, configId: String, liveRoomId: String, sinceMs: Long, afterSequence: Long,
        limit: Int, leaseEpoch: Long, leaseToken: String,
    ) = get(baseUrl, token, "拉取互动事件", "/integration/events/poll?configId=${enc(configId)}&liveRoomId=${enc(liveRoomId)}" +
        "&sinceMs=$sinceMs&afterSequence=$afterSequence&limit=$limit&leaseEpoch=$leaseEpoch&leaseToken=${enc(leaseToken)}") { o, _ ->
        BossEventsPollResponse((o.optJSONArray("items") ?: JSONArray()).toString(),
            o.optJSONObject("directorCommand")?.let(::commandOf), o.optLong("heartbeatInMs", 30_000L),
            o.optLong("maxSequence", afterSequence), o.optJSONObject("remoteControl")?.let(::parseRemoteControl))
    }

    /**
     * Each file becomes one object in the files array; the result is the count the backend
     * reports, 0 when absent.
     */
    override suspend fun uploadAppendFormalPromoAudios(
        baseUrl: String, token: String, configId: String, files: List<BossPromoAudioAppendRequest>,
    ) = post(baseUrl, token, "上传促单音频", "/director/configs/${enc(configId)}/promo-audios", JSONObject().put("files",
        JSONArray(files.map {
            JSONObject().put("text", it.text).put("fileName", it.fileName).put("contentBase64", it.contentBase64)
                .put("managementLabel", it.managementLabel)
        }))) { o, _ -> o.optInt("count") }

    /**
     * The bytes are the body, while textHash and text go in the query, form-encoded, so a long
     * text makes a long URL.
     */
    override suspend fun uploadAudioAsset(
        baseUrl: String, token: String, configId: String, itemId: String, textHash: String, text: String,
        contentType: String, bytes: ByteArray,
    ) = call(baseUrl, token, "上传音频", "POST", "/director/configs/${enc(configId)}/items/${enc(itemId)}/audio-asset" +
        "?textHash=${enc(textHash)}&text=${enc(text)}", bytes.toRequestBody(contentType.toMediaType())) { o, _ -> o.optBoolean("ok") }

    /**
     * summary becomes a map from each key to its int value, 0 for non-numeric values; entries that
     * are not objects are skipped.
     */
    override suspend fun fetchLiveLogs(baseUrl: String, token: String, sessionId: String) =
        get(baseUrl, token, "读取直播日志", "/live/sessions/${enc(sessionId)}/logs") { o, _ ->
            val summary = o.optJSONObject("summary") ?: JSONObject()
            BossLiveLogsResult(o.optLong("startedAt"), summary.keys().asSequence().associateWith { summary.optInt(it) },
                o.objects("entries").map {
                    BossLiveLogEntry(it.optLong("at"), it.optString("sceneType"), it.optString("text"), it.optString("viewerName"),
                        it.optString("commentText"))
                })
        }

    /**
     * Each log entry carries the lease epoch and token along with the text.
     */
    override suspend fun reportLiveLogEntry(
        baseUrl: String, token: String, sessionId: String, sceneType: String, text: String, configId: String,
        viewerName: String, commentText: String, leaseEpoch: Long, leaseToken: String,
    ) = post(baseUrl, token, "上报直播日志", "/live/sessions/${enc(sessionId)}/logs", JSONObject().put("sceneType", sceneType)
        .put("text", text).put("configId", configId).put("viewerName", viewerName).put("commentText", commentText)
        .put("leaseEpoch", leaseEpoch).put("leaseToken", leaseToken)) { _, _ -> }

    /**
     * Returns the lease epoch and token that heartbeat, release and stop-ack take, plus the
     * expiry; heartbeatInMs defaults to 30 000 when absent.
     */
    override suspend fun acquireDirectorLease(
        baseUrl: String, token: String, liveSessionId: String, configId: String, liveRoomId: String, liveRoomName: String,
        deviceId: String, deviceCredential: String, replaceOwn: Boolean,
    ) = post(baseUrl, token, "获取导播租约", "/director/lease/acquire", JSONObject().put("liveSessionId", liveSessionId)
        .put("configId", configId).put("liveRoomId", liveRoomId).put("liveRoomName", liveRoomName).put("deviceId", deviceId)
        .put("deviceCredential", deviceCredential).put("replaceOwn", replaceOwn)) { o, _ ->
        BossDirectorLeaseInfo(o.optLong("leaseEpoch"), o.optString("leaseToken"), o.optLong("leaseExpiresAt"),
            o.optLong("heartbeatInMs", 30_000L))
    }

    /**
     * Commands that arrive with the heartbeat are parsed by commandOf. A remoteControl without
     * revision or state fails the whole call.
     */
    override suspend fun heartbeatDirectorLease(
        baseUrl: String, token: String, leaseEpoch: Long, leaseToken: String, deviceId: String, liveRoomName: String,
    ) = post(baseUrl, token, "导播心跳", "/director/lease/heartbeat", JSONObject().put("leaseEpoch", leaseEpoch)
        .put("leaseToken", leaseToken).put("deviceId", deviceId).put("liveRoomName", liveRoomName)) { o, _ ->
        BossDirectorLeaseHeartbeat(o.optBoolean("ok"), o.objects("commands").map(::commandOf), o.optLong("leaseExpiresAt"),
            o.optLong("heartbeatInMs", 30_000L), o.optJSONObject("remoteControl")?.let(::parseRemoteControl))
    }

    /**
     * Release and stop-ack return the backend's ok flag, so a 2xx reply without ok reads as false.
     */
    override suspend fun releaseDirectorLease(baseUrl: String, token: String, leaseEpoch: Long, leaseToken: String) =
        post(baseUrl, token, "释放导播租约", "/director/lease/release", JSONObject().put("leaseEpoch", leaseEpoch)
            .put("leaseToken", leaseToken)) { o, _ -> o.optBoolean("ok") }

    override suspend fun ackDirectorStopCommand(
        baseUrl: String, token: String, leaseEpoch: Long, leaseToken: String, stopCommandId: String,
    ) = post(baseUrl, token, "确认停播指令", "/director/lease/stop-ack", JSONObject().put("leaseEpoch", leaseEpoch)
        .put("leaseToken", leaseToken).put("stopCommandId", stopCommandId)) { o, _ -> o.optBoolean("ok") }

    /**
     * All quota numbers read as 0 when missing; customerId is form-encoded into the query.
     */
    override suspend fun fixedAudioQuota(baseUrl: String, token: String, customerId: String) =
        get(baseUrl, token, "读取音频额度", "/fixed-audio/quota?customerId=${enc(customerId)}") { o, raw ->
            BossFixedAudioQuotaResponse(o.optString("customerId"), o.optInt("grantedChars"), o.optInt("usedChars"),
                o.optInt("reservedChars"), o.optInt("remainingChars"), o.optInt("ledgerCount"), raw)
        }

    /**
     * Sends the script item IDs as an array together with the idempotency key; counts read as 0
     * and firstError as empty when absent.
     */
    override suspend fun generateFixedAudio(
        baseUrl: String, token: String, scriptItemIds: List<String>, deviceId: Int, idempotencyKey: String,
    ) = post(baseUrl, token, "生成固定音频", "/fixed-audio/generate", JSONObject().put("scriptItemIds", JSONArray(scriptItemIds))
        .put("deviceId", deviceId).put("idempotencyKey", idempotencyKey)) { o, raw ->
        BossFixedAudioGenerateResponse(o.optInt("successCount"), o.optInt("failedCount"), o.optString("firstError"), raw)
    }

    /**
     * The patch is posted as it is. The reply must be a full remote-control snapshot, or
     * parseRemoteControl throws and the Result fails.
     */
    override suspend fun updateDirectorRemoteControl(baseUrl: String, token: String, patch: JSONObject) =
        post(baseUrl, token, "更新远程控制", "/director/remote-control", patch) { o, _ -> parseRemoteControl(o) }

    override suspend fun listDirectorEvents(baseUrl: String, token: String) =
        get(baseUrl, token, "读取导播事件", "/account/director-event") { o, _ ->
            o.objects("items").map {
                BossDirectorEvent(it.optString("id"), it.optString("type"), it.optLong("at"), it.optString("liveRoomId"),
                    it.optString("sessionId"))
            }
        }

    /**
     * Neither ai-platform call sends a token. deviceId is an Int here and a String in
     * aiPlatformSendProviderText, and each goes up as a JSON value of that type.
     */
    override suspend fun aiPlatformSetProvider(baseUrl: String, deviceId: Int, provider: String) =
        post(baseUrl, "", "切换 AI 服务", "/ai-platform/provider", JSONObject().put("deviceId", deviceId).put("provider", provider)) { o, raw ->
            BossAiPlatformContractResponse(o.optString("contractVersion"), o.optString("command"), o.optInt("accountId"),
                o.optInt("deviceId"), o.optString("provider"), o.optString("firmwareProvider"), o.optBoolean("persistAndReboot"),
                o.optBoolean("onlyOneActiveProvider"), o.optString("deviceRuntimeStatus"), o.optString("note"), raw)
        }

    override suspend fun aiPlatformSendProviderText(baseUrl: String, deviceId: String, text: String, requestId: String) =
        post(baseUrl, "", "发送 AI 文本", "/ai-platform/provider-text", JSONObject().put("deviceId", deviceId).put("text", text)
            .put("requestId", requestId)) { o, raw ->
            val request = o.optJSONObject("request") ?: JSONObject()
            // The request values are kept as the raw JSON values from get, so they may be strings,
            // numbers, JSONObject, JSONArray or JSONObject.NULL.
            BossSendProviderTextContractResponse(o.optString("contractVersion"), o.optString("command"),
                o.optBoolean("featureEnabled"), o.optString("status"),
                request.keys().asSequence().associateWith { request.get(it) }, o.optString("note"), raw)
        }

    /**
     * deviceId, voiceProfileId, deviceMac and deviceName stay null when absent, and coldSummary is
     * null without its object. An unknown syncState becomes FORMAL_SERVER through syncStateOf.
     */
    override suspend fun formalDirectorConfigSnapshot(baseUrl: String, token: String, configId: String) =
        get(baseUrl, token, "读取导播配置", "/director/configs/${enc(configId)}") { o, raw ->
            BossFormalConfigSnapshot(o.optString("configId"), o.optString("customerId"), syncStateOf(o), o.intOrNull("deviceId"),
                o.optInt("revision"), o.optString("configName"), o.optString("profileJson"), o.optString("configJson"),
                o.stringOrNull("voiceProfileId"),
                o.optJSONObject("coldSummary")?.let { BossFormalColdSummary(it.optInt("coldCount"), it.optInt("audioReadyCount")) },
                o.stringOrNull("deviceMac"), o.stringOrNull("deviceName"), o.optLong("createdAt"), o.optLong("updatedAt"),
                o.objects("scriptItems").map(::scriptItemOf),
                o.objects("fixedAudioAssets").map {
                    // Maps thirteen asset fields in constructor order; entries that are not
                    // objects are skipped.
                    BossFormalFixedAudioAsset(it.optString("audioId"), it.optString("scriptItemId"), it.optString("source"),
                        it.optString("status"), it.optString("audioUrl"), it.optString("format"), it.optLong("fileSize"),
                        it.optLong("durationMs"), it.optString("sha256"), it.optInt("consumedChars"), it.optBoolean("cacheEligible"),
                        it.optString("createdAt"), it.optString("updatedAt"))
                }, raw)
        }

    /**
     * Each product becomes an object of eight fields in the products array; scalar request fields
     * that are null are left out.
     */
    override suspend fun generateDirectorConfig(baseUrl: String, token: String, request: BossBackendGenerateDirectorConfigRequest) =
        post(baseUrl, token, "生成导播配置", "/director/configs/generate", JSONObject().put("customerId", request.customerId)
            .put("configId", request.configId).put("configName", request.configName).put("roomName", request.roomName)
            .put("liveTypeText", request.liveTypeText).put("audienceName", request.audienceName)
            .put("robotName", request.robotName).put("forbiddenRules", request.forbiddenRules)
            .put("styleRequirement", request.styleRequirement).put("entryRuleText", request.entryRuleText)
            .put("entryRuleExtra", request.entryRuleExtra).put("commonAfterSale", request.commonAfterSale)
            .put("commonShipping", request.commonShipping).put("products", JSONArray(request.products.map {
                JSONObject().put("name", it.name).put("linkNo", it.linkNo).put("price", it.price).put("spec", it.spec)
                    .put("sellingPoints", it.sellingPoints).put("targetUsers", it.targetUsers).put("afterSale", it.afterSale)
                    .put("shipping", it.shipping)
            }))) { o, raw ->
            BossBackendGenerateDirectorConfigResponse(o.optString("accountId"), o.optString("customerId"), o.optString("configId"),
                o.optString("configName"), o.optString("rawConfigJson"), o.optString("generationStatus"),
                o.optString("createdAt"), o.optString("updatedAt"), raw)
        }

    /**
     * modules is a map from module type to texts, with each list sent as a JSON array; packages
     * come back as module and package ID pairs.
     */
    override suspend fun createFormalDirectorConfig(baseUrl: String, token: String, request: BossFormalDirectorConfigRequest) =
        post(baseUrl, token, "创建导播配置", "/director/configs", JSONObject().put("clientDraftId", request.clientDraftId)
            .put("requestedConfigId", request.requestedConfigId).put("customerName", request.customerName)
            .put("configName", request.configName).put("voiceId", request.voiceId).put("speed", request.speed)
            .put("volume", request.volume).put("pitch", request.pitch).put("roomId", request.roomId)
            .put("douyinConnected", request.douyinConnected).put("selectedDeviceId", request.selectedDeviceId)
            .put("profile", JSONObject(request.profile))
            .put("modules", JSONObject().apply { request.modules.forEach { (k, v) -> put(k, JSONArray(v)) } })) { o, raw ->
            BossFormalDirectorConfigResponse(o.optString("accountId"), o.optString("customerId"), o.optString("configId"),
                syncStateOf(o), o.objects("packages").map { BossFormalPackageId(it.optString("moduleType"), it.optString("packageId")) },
                o.intOrNull("deviceId"), raw)
        }

    /**
     * Deletes send DELETE with no body and ignore the reply; success means a 2xx status.
     */
    override suspend fun deleteFormalDirectorConfig(baseUrl: String, token: String, configId: String) =
        call(baseUrl, token, "删除导播配置", "DELETE", "/director/configs/${enc(configId)}", null) { _, _ -> }

    /**
     * Adds several texts under one module and returns the created items, each parsed by
     * scriptItemOf.
     */
    override suspend fun addFormalScriptItems(baseUrl: String, token: String, configId: String, moduleType: String, texts: List<String>) =
        post(baseUrl, token, "添加话术", "/director/configs/${enc(configId)}/items", JSONObject().put("moduleType", moduleType)
            .put("texts", JSONArray(texts))) { o, _ -> o.objects("items").map(::scriptItemOf) }

    /**
     * A null enabled is left out of the body, so only text is sent. The PUT reply is parsed as one
     * script item.
     */
    override suspend fun updateFormalScriptItem(baseUrl: String, token: String, scriptItemId: String, text: String, enabled: Boolean?) =
        call(baseUrl, token, "修改话术", "PUT", "/director/items/${enc(scriptItemId)}",
            json(JSONObject().put("text", text).put("enabled", enabled))) { o, _ -> scriptItemOf(o) }

    override suspend fun deleteFormalScriptItem(baseUrl: String, token: String, scriptItemId: String) =
        call(baseUrl, token, "删除话术", "DELETE", "/director/items/${enc(scriptItemId)}", null) { _, _ -> }

    /**
     * The audio goes inline as base64 text inside JSON, not as raw bytes as in uploadAudioAsset.
     */
    override suspend fun uploadFormalScriptAudio(
        baseUrl: String, token: String, scriptItemId: String, fileName: String, contentBase64: String,
    ) = post(baseUrl, token, "上传音频", "/director/items/${enc(scriptItemId)}/audio", JSONObject().put("fileName", fileName)
        .put("contentBase64", contentBase64)) { _, _ -> }

    override suspend fun deleteFormalScriptAudio(baseUrl: String, token: String, scriptItemId: String) =
        call(baseUrl, token, "删除音频", "DELETE", "/director/items/${enc(scriptItemId)}/audio", null) { _, _ -> }

    /**
     * Start and status both parse through liveSessionOf; deviceId goes up as a number.
     */
    override suspend fun startDirectorLiveSession(
        baseUrl: String, token: String, configId: String, deviceId: Int, playbackEndpoint: String,
    ) = post(baseUrl, token, "开始直播", "/director/live-sessions", JSONObject().put("configId", configId).put("deviceId", deviceId)
        .put("playbackEndpoint", playbackEndpoint), ::liveSessionOf)

    override suspend fun stopDirectorLiveSession(baseUrl: String, token: String, liveSessionId: String) =
        post(baseUrl, token, "结束直播", "/director/live-sessions/${enc(liveSessionId)}/stop", JSONObject()) { _, _ -> }

    override suspend fun directorLiveSessionStatus(baseUrl: String, token: String, liveSessionId: String) =
        get(baseUrl, token, "读取直播状态", "/director/live-sessions/${enc(liveSessionId)}", ::liveSessionOf)

    /**
     * Asks the live session to play audio of moduleType; the reply's flags read false when absent.
     */
    override suspend fun playDirectorFixedAudio(baseUrl: String, token: String, liveSessionId: String, moduleType: String) =
        post(baseUrl, token, "播放固定音频", "/director/live-sessions/${enc(liveSessionId)}/play",
            JSONObject().put("moduleType", moduleType)) { o, raw ->
            BossDirectorFixedPlaybackResponse(o.optString("liveSessionId"), o.optString("configId"), o.optString("playbackId"),
                o.optString("commandId"), o.optString("scriptItemId"), o.optString("audioId"), o.optString("audioType"),
                o.optBoolean("preferCache"), o.optBoolean("dispatched"), raw)
        }

    /**
     * configId and playbackEndpoint are form-encoded and deviceId goes in as a number.
     * readyToStart and blockingReasons come back as the backend sent them.
     */
    override suspend fun directorReadiness(
        baseUrl: String, token: String, configId: String, deviceId: Int, playbackEndpoint: String,
    ) = get(baseUrl, token, "检查开播条件", "/director/readiness?configId=${enc(configId)}&deviceId=$deviceId" +
        "&playbackEndpoint=${enc(playbackEndpoint)}") { o, raw ->
        BossDirectorReadinessResponse(o.optBoolean("accountValid"), o.optBoolean("entitlementActive"),
            o.optBoolean("deviceBoundToAccount"), o.optBoolean("deviceOnline"), o.optBoolean("configFormal"),
            o.optBoolean("voiceSelected"), o.optInt("fixedAudioReadyCount"), o.optInt("fixedAudioRequiredCount"),
            o.optBoolean("douyinConnected"), o.optBoolean("endpointAvailable"), o.optBoolean("readyToStart"),
            o.strings("blockingReasons"), raw)
    }

    /**
     * results lists success and error for each script item; entries that are not objects are
     * skipped.
     */
    override suspend fun contentFactoryCreateTtsBatch(
        baseUrl: String, token: String, configId: String, deviceId: Int, scriptItemIds: List<String>,
    ) = post(baseUrl, token, "批量生成音频", "/content-factory/configs/${enc(configId)}/tts-batch", JSONObject()
        .put("deviceId", deviceId).put("scriptItemIds", JSONArray(scriptItemIds))) { o, raw ->
        BossTtsBatchResponse(o.optString("batchId"), o.optString("status"), o.optInt("targetCount"), o.optInt("successCount"),
            o.optInt("failedCount"), o.objects("results").map {
                BossTtsBatchResult(it.optString("scriptItemId"), it.optBoolean("success"), it.optString("error"))
            }, raw)
    }

    /**
     * categoryDistribution becomes a map of ints through intMap; selectedItemIds becomes a list of
     * strings.
     */
    override suspend fun contentFactoryCreateSpeechPack(baseUrl: String, token: String, configId: String) =
        post(baseUrl, token, "生成话术包", "/content-factory/configs/${enc(configId)}/speech-pack", JSONObject()) { o, raw ->
            BossSpeechPackResponse(o.optString("packId"), o.optString("packVersion"), o.optString("status"),
                o.optInt("totalScriptCount"), o.optInt("audioReadyCount"), o.optInt("missingAudioCount"), o.optInt("totalBytes"),
                o.optInt("cacheEligibleBytes"), o.optInt("selectedForSyncCount"), o.intMap("categoryDistribution"),
                o.optInt("capacityBytes"), o.optInt("maxItems"), o.optLong("currentDeviceUsage"),
                o.optInt("projectedPostSyncUsage"), o.optInt("unsyncedCount"), o.objects("unsyncedItems").map {
                    BossUnsyncedPackItem(it.optString("scriptItemId"), it.optString("category"), it.optString("reason"))
                }, o.strings("selectedItemIds"), raw)
        }

    /**
     * usedBytes and capacityBytes are read as Long, unlike the Int byte counts in the speech pack
     * reply.
     */
    override suspend fun contentFactoryCacheSyncStatus(baseUrl: String, token: String, configId: String, deviceId: Int) =
        get(baseUrl, token, "读取缓存同步", "/content-factory/configs/${enc(configId)}/cache-sync?deviceId=$deviceId") { o, raw ->
            BossCacheSyncStatusResponse(o.optString("configId"), o.optInt("deviceId"), o.optString("state"), o.optString("cacheState"),
                o.optString("cacheConfigId"), o.optString("cachePackageVersion"), o.optInt("expectedCount"), o.optInt("readyCount"),
                o.optInt("failedCount"), o.optLong("usedBytes"), o.optLong("capacityBytes"), o.optString("packageVersion"),
                o.optBoolean("deviceSpaceInsufficient"), o.optString("updatedAt"), raw)
        }

    /**
     * Each product is parsed with its own JSON text as raw, not with the whole reply.
     */
    override suspend fun contentFactoryProducts(baseUrl: String, token: String, configId: String) =
        get(baseUrl, token, "读取商品资料", "/content-factory/configs/${enc(configId)}/products") { o, _ ->
            o.objects("items").map { productOf(it, it.toString()) }
        }

    /**
     * Create posts and update PUTs the same productJson body, and both parse the reply with
     * productOf.
     */
    override suspend fun contentFactoryCreateProduct(
        baseUrl: String, token: String, configId: String, request: BossContentFactoryProductRequest,
    ) = post(baseUrl, token, "保存商品资料", "/content-factory/configs/${enc(configId)}/products", productJson(request), ::productOf)

    override suspend fun contentFactoryUpdateProduct(
        baseUrl: String, token: String, productId: String, request: BossContentFactoryProductRequest,
    ) = call(baseUrl, token, "修改商品资料", "PUT", "/content-factory/products/${enc(productId)}", json(productJson(request)), ::productOf)

    override suspend fun contentFactoryDeleteProduct(baseUrl: String, token: String, productId: String) =
        call(baseUrl, token, "删除商品资料", "DELETE", "/content-factory/products/${enc(productId)}", null) { _, _ -> }

    /**
     * counts is left out of the body when null; otherwise the map becomes a JSON object of
     * category to count. Generate and both regenerate calls share generateOf.
     */
    override suspend fun contentFactoryGenerate(
        baseUrl: String, token: String, configId: String, productIds: List<String>, categories: List<String>,
        counts: Map<String, Int>?,
    ) = post(baseUrl, token, "生成话术", "/content-factory/configs/${enc(configId)}/generate", JSONObject()
        .put("productIds", JSONArray(productIds)).put("categories", JSONArray(categories))
        .put("counts", counts?.let { JSONObject(it) }), ::generateOf)

    override suspend fun contentFactoryRegenerateCategory(baseUrl: String, token: String, configId: String, category: String) =
        post(baseUrl, token, "重新生成话术", "/content-factory/configs/${enc(configId)}/regenerate",
            JSONObject().put("category", category), ::generateOf)

    override suspend fun contentFactoryRegenerateItem(baseUrl: String, token: String, itemId: String) =
        post(baseUrl, token, "重新生成话术", "/content-factory/items/${enc(itemId)}/regenerate", JSONObject(), ::generateOf)

    /**
     * Returns the updated item through scriptItemOf.
     */
    override suspend fun contentFactorySetLocked(baseUrl: String, token: String, itemId: String, locked: Boolean) =
        post(baseUrl, token, "锁定话术", "/content-factory/items/${enc(itemId)}/lock", JSONObject().put("locked", locked)) { o, _ ->
            scriptItemOf(o)
        }

    /**
     * Returns the new copy through scriptItemOf.
     */
    override suspend fun contentFactoryCopyItem(baseUrl: String, token: String, itemId: String) =
        post(baseUrl, token, "复制话术", "/content-factory/items/${enc(itemId)}/copy", JSONObject()) { o, _ -> scriptItemOf(o) }

    /**
     * copiedItems reads 0 and copiedRoleProfile false when absent.
     */
    override suspend fun contentFactoryCopyConfig(baseUrl: String, token: String, sourceConfigId: String, newConfigName: String) =
        post(baseUrl, token, "复制配置", "/content-factory/configs/${enc(sourceConfigId)}/copy",
            JSONObject().put("newConfigName", newConfigName)) { o, raw ->
            BossConfigCopyResponse(o.optString("sourceConfigId"), o.optString("configId"), o.optString("customerId"),
                o.optString("name"), o.optInt("copiedItems"), o.optBoolean("copiedRoleProfile"), o.optString("note"), raw)
        }

    /**
     * Get, save and generate all parse through roleProfileOf, whose exists flag defaults to true
     * when absent.
     */
    override suspend fun roleProfileGet(baseUrl: String, token: String, configId: String) =
        get(baseUrl, token, "读取人设", "/director/configs/${enc(configId)}/role-profile", ::roleProfileOf)

    /**
     * PUTs all eight profile fields; any that is null is left out of the body.
     */
    override suspend fun roleProfileSave(baseUrl: String, token: String, configId: String, profile: BossRoleProfileInput) =
        call(baseUrl, token, "保存人设", "PUT", "/director/configs/${enc(configId)}/role-profile", json(JSONObject()
            .put("roleName", profile.roleName).put("roleDescription", profile.roleDescription)
            .put("speakingStyle", profile.speakingStyle).put("businessBackground", profile.businessBackground)
            .put("productContext", profile.productContext).put("targetAudience", profile.targetAudience)
            .put("factConstraints", profile.factConstraints).put("riskConstraints", profile.riskConstraints)), ::roleProfileOf)

    override suspend fun roleProfileGenerate(
        baseUrl: String, token: String, configId: String, speakingStyle: String, targetAudience: String, riskConstraints: String,
    ) = post(baseUrl, token, "生成人设", "/director/configs/${enc(configId)}/role-profile/generate", JSONObject()
        .put("speakingStyle", speakingStyle).put("targetAudience", targetAudience).put("riskConstraints", riskConstraints),
        ::roleProfileOf)

    /**
     * Sends text only, by passing enabled as null to updateFormalScriptItem.
     */
    override suspend fun updateDirectorScriptItem(baseUrl: String, token: String, itemId: String, text: String) =
        updateFormalScriptItem(baseUrl, token, itemId, text, null)

    /**
     * Turns the Unit success into true; a failure stays a failure.
     */
    override suspend fun deleteDirectorScriptItem(baseUrl: String, token: String, itemId: String) =
        deleteFormalScriptItem(baseUrl, token, itemId).map { true }

    /**
     * Bypasses call and returns the body bytes, or an empty array when there is no body. audioUrl
     * may be absolute or a path; send resolves it, and the token goes along only when the URL is
     * on the backend's own origin.
     */
    override suspend fun downloadFormalScriptAudio(baseUrl: String, token: String, audioUrl: String) =
        send(baseUrl, token, "下载音频", "GET", audioUrl, null) { it.body?.bytes() ?: ByteArray(0) }

    /**
     * Batch form of the base64 upload; durationMs and managementLabel go with each file, and the
     * result is the reported count.
     */
    override suspend fun uploadFormalScriptAudios(baseUrl: String, token: String, files: List<BossFormalAudioUploadRequest>) =
        post(baseUrl, token, "上传音频", "/director/items/audios", JSONObject().put("files", JSONArray(files.map {
            JSONObject().put("scriptItemId", it.scriptItemId).put("fileName", it.fileName).put("contentBase64", it.contentBase64)
                .put("durationMs", it.durationMs).put("managementLabel", it.managementLabel)
        }))) { o, _ -> o.optInt("count") }

    // Calls the app makes beyond BossBackendApi.

    suspend fun listDirectorConfigs(baseUrl: String, token: String) =
        get(baseUrl, token, "读取导播配置", "/director/configs") { o, _ ->
            o.objects("items").map { BossDirectorConfigSummary(it.optString("id"), it.optString("name")) }
        }

    /** The account's stored director-config document for roomKey; 404 when none was reported yet. */
    suspend fun pullDirectorConfig(baseUrl: String, token: String, roomKey: String) =
        get(baseUrl, token, "拉取后台话术", "/account/director-config?roomKey=${enc(roomKey)}") { o, _ -> o }

    /**
     * Reports the module texts; with expectedRevision the backend answers 409 once its copy moved past it.
     * Returns the new revision.
     */
    suspend fun reportDirectorConfig(
        baseUrl: String, token: String, configId: String, configName: String, roomName: String, roleDescription: String,
        modules: Map<String, List<String>>, expectedRevision: Long?,
    ) = post(baseUrl, token, "上传话术", "/account/director-config", JSONObject().put("configId", configId)
        .put("configName", configName).put("roomName", roomName).put("roleDescription", roleDescription)
        .put("modules", JSONObject().apply { modules.forEach { (k, v) -> put(k, JSONArray(v)) } })
        .put("baseRevision", expectedRevision)) { o, _ -> o.optLong("revision") }

    /**
     * PUTs the document unchanged; the reply is ignored.
     */
    suspend fun saveDirectorConfigDocument(baseUrl: String, token: String, configId: String, document: JSONObject) =
        call(baseUrl, token, "保存导播方案", "PUT", "/director/configs/${enc(configId)}/document", json(document)) { _, _ -> }

    /** Keeps the item's recorded audio for its current text. */
    suspend fun rebindFixedAudio(baseUrl: String, token: String, scriptItemId: String) =
        post(baseUrl, token, "确认录音", "/director/items/${enc(scriptItemId)}/audio/rebind", JSONObject()) { _, _ -> }

    /**
     * Missing gender, matchStatus and availabilityState default to UNKNOWN, UNAVAILABLE and
     * UNAVAILABLE; each profile keeps its own JSON text as raw.
     */
    suspend fun listPublicVoiceProfiles(baseUrl: String, token: String) =
        get(baseUrl, token, "读取音色", "/voice-profiles/public") { o, _ ->
            o.objects("items").map {
                BossVoiceProfile(it.optString("voiceProfileId"), it.optString("displayName"), it.optString("fixedTtsProvider"),
                    it.optString("fixedVoiceId"), it.optString("gender", "UNKNOWN"), it.strings("languages"),
                    it.strings("styleTags"), it.strings("searchAliases"), it.objects("sampleAudioAssets").map { a ->
                        BossVoiceSampleAsset(a.optString("id"), a.optString("label"), a.optString("audioUrl"), a.optString("sampleLanguage"))
                    }, it.optString("description"), it.optString("matchStatus", "UNAVAILABLE"), it.optString("sampleAudioAssetId"),
                    it.optString("availabilityState", "UNAVAILABLE"), it.optInt("version"), it.toString())
            }
        }

    /**
     * Posts an empty body; the reply gives the milestone and skill config IDs.
     */
    suspend fun generateContentArtifacts(baseUrl: String, token: String, configId: String) =
        post(baseUrl, token, "生成内容资产", "/content-factory/configs/${enc(configId)}/artifacts", JSONObject()) { o, raw ->
            BossContentArtifactsResponse(o.optString("milestoneId"), o.optString("skillConfigId"), raw)
        }

    /**
     * scriptCount reads 0 when absent.
     */
    suspend fun enqueueSpeechPack(baseUrl: String, token: String, configId: String, deviceId: Int) =
        post(baseUrl, token, "话术入队", "/content-factory/configs/${enc(configId)}/speech-pack/enqueue",
            JSONObject().put("deviceId", deviceId)) { o, raw -> BossSpeechPackEnqueueResponse(o.optInt("scriptCount"), raw) }

    /**
     * Posts an empty body; slotCount reads 0 when absent.
     */
    suspend fun connectPending(baseUrl: String, token: String) =
        post(baseUrl, token, "消费待消费队列", "/content-factory/speech-pack/connect-pending", JSONObject()) { o, raw ->
            BossPendingConnectResponse(o.optInt("slotCount"), raw)
        }

    /**
     * payload and audioUrl read empty when absent.
     */
    suspend fun oneshotTts(baseUrl: String, token: String, configId: String, deviceId: Int) =
        post(baseUrl, token, "生成音频", "/content-factory/configs/${enc(configId)}/oneshot-tts",
            JSONObject().put("deviceId", deviceId)) { o, raw ->
            BossOneshotTtsResponse(o.optString("payload"), o.optString("audioUrl"), raw)
        }

    // Shared request and parse helpers.

    private suspend fun <T> get(baseUrl: String, token: String, action: String, path: String, parse: (JSONObject, String) -> T) =
        call(baseUrl, token, action, "GET", path, null, parse)

    /**
     * post always sends a JSON body, an empty {} for endpoints that take none.
     */
    private suspend fun <T> post(
        baseUrl: String, token: String, action: String, path: String, body: JSONObject, parse: (JSONObject, String) -> T,
    ) = call(baseUrl, token, action, "POST", path, json(body), parse)

    /** Parses the answer's data object (or the whole answer when it has none) together with the raw text. */
    private suspend fun <T> call(
        baseUrl: String, token: String, action: String, method: String, path: String, body: RequestBody?,
        parse: (JSONObject, String) -> T,
    ): Result<T> = send(baseUrl, token, action, method, path, body) { response ->
        val raw = response.body?.string().orEmpty()
        // An empty reply parses as an empty object, so parsers see defaults instead of a JSON
        // error. A non-JSON reply throws JSONException, which runCatching in send returns as a
        // failure.
        val root = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        // A reply wrapped as {"data": {...}} is unwrapped; when data is missing or not an object,
        // the whole reply is parsed.
        parse(root.optJSONObject("data") ?: root, raw)
    }

    /**
     * Switches to Dispatchers.IO because execute blocks the thread until the reply arrives.
     */
    private suspend fun <T> send(
        baseUrl: String, token: String, action: String, method: String, path: String, body: RequestBody?,
        read: (Response) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        // Any throw inside, including BossBackendHttpException, becomes a failed Result rather
        // than escaping to the caller.
        runCatching {
            val url = resolveAudioUrl(baseUrl, path)
            val builder = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .method(method, body)
            // The token is trimmed and attached only when it is non-blank and the target shares
            // scheme, host and port with the base, so an absolute audio URL on another host gets
            // no Authorization header.
            if (token.isNotBlank() && isBackendUrl(baseUrl, url)) builder.header("Authorization", "Bearer ${token.trim()}")
            // A connect or I/O failure becomes statusCode 0 with a diagnostic message, apart from
            // any HTTP status.
            val response = try {
                http.newCall(builder.build()).execute()
            } catch (e: IOException) {
                throw BossBackendHttpException(0, message = BackendConnectionDiagnostics.messageFor(e))
            }
            // use closes the response on every path, including the throws below.
            response.use {
                if (!it.isSuccessful) {
                    // The error body is parsed for code and message. A non-JSON or empty body
                    // gives an empty object, so both read blank.
                    val error = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                    throw BossBackendHttpException(it.code, error.optString("code"),
                        BackendConnectionDiagnostics.httpMessage(action, it.code, error.optString("message")))
                }
                // An IOException while reading the body also maps to statusCode 0. Other
                // exceptions from read, such as JSONException, reach runCatching unchanged.
                try {
                    read(it)
                } catch (e: IOException) {
                    throw BossBackendHttpException(0, message = BackendConnectionDiagnostics.messageFor(e))
                }
            }
        }
    }

    /**
     * Every JSON body is sent as UTF-8 application/json.
     */
    private fun json(body: JSONObject) = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

    /**
     * Form encoding as URLEncoder does it: "a b/c" becomes "a+b%2Fc".
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Returns the data object's text, or the raw reply when that is not JSON or has no data
     * object.
     */
    private fun dataText(raw: String) =
        runCatching { JSONObject(raw).optJSONObject("data")?.toString() }.getOrNull() ?: raw

    /**
     * token, accountId, message and username read empty when absent.
     */
    private fun loginOf(o: JSONObject, raw: String) =
        BossBackendLoginResponse(o.optString("token"), o.optString("accountId"), raw, o.optString("message"), o.optString("username"))

    /**
     * Timestamps and reconnectAttempts read as 0 and dataConnected as false when absent.
     */
    private fun liveRoomSessionOf(o: JSONObject, raw: String) =
        BossBackendLiveRoomSessionResponse(o.optString("sessionId"), o.optString("state"), o.optString("roomNum"),
            o.optString("roomId"), o.optLong("connectedAt"), o.optLong("lastHeartbeatAt"), o.optLong("lastEventAt"),
            o.optInt("reconnectAttempts"), o.optString("lastError"), o.optBoolean("dataConnected"), raw)

    /**
     * maskedApiKey reads empty when no key is bound or the reply lacks it.
     */
    private fun byokOf(o: JSONObject, raw: String) =
        BossBackendByokBindResponse(o.optString("mode"), o.optString("message"), raw, o.optString("maskedApiKey"))

    /**
     * runtimeId and liveSessionId stay null when absent, while the other strings read empty.
     */
    private fun runtimeStatusOf(o: JSONObject, raw: String) =
        DirectorRuntimeStatus(o.optString("directorId"), o.stringOrNull("runtimeId"), o.optString("state", "STOPPED"),
            o.optBoolean("running"), o.intOrNull("deviceId"), o.optBoolean("deviceOnline"), o.stringOrNull("liveSessionId"),
            o.optString("message"), raw)

    /**
     * A command with missing fields gets empty id and type and an at of 0.
     */
    private fun commandOf(o: JSONObject) = BossDirectorCommand(o.optString("id"), o.optString("type"), o.optLong("at"))

    /**
     * An unknown, empty or missing syncState falls back to FORMAL_SERVER because valueOf throws
     * for it.
     */
    private fun syncStateOf(o: JSONObject) =
        runCatching { FormalServerSyncState.valueOf(o.optString("syncState")) }.getOrDefault(FormalServerSyncState.FORMAL_SERVER)

    /**
     * enabled defaults to true and speed, volume and pitch to 1.0; audioSourceType,
     * managementLabel and audioTextVersion stay null when absent.
     */
    private fun scriptItemOf(o: JSONObject) =
        BossFormalScriptItem(o.optString("scriptItemId"), o.optString("packageId"), o.optString("moduleType"), o.optString("text"),
            o.optBoolean("enabled", true), o.optString("audioStatus"), o.optString("audioId"), o.stringOrNull("audioSourceType"),
            o.stringOrNull("managementLabel"), o.intOrNull("audioTextVersion"), o.optInt("version"), o.optLong("durationMs"),
            o.optString("voiceId"), o.optDouble("speed", 1.0), o.optDouble("volume", 1.0), o.optDouble("pitch", 1.0),
            o.optString("createdAt"), o.optString("updatedAt"))

    /**
     * Cache counters and bytes read as 0 and the playback flags as false when the reply lacks
     * them.
     */
    private fun liveSessionOf(o: JSONObject, raw: String) =
        BossDirectorLiveSessionResponse(o.optString("liveSessionId"), o.optString("accountId"), o.optString("customerId"),
            o.optString("configId"), o.optInt("deviceId"), o.optString("activePlaybackEndpoint"), o.optString("status"),
            o.optString("cachePackageVersion"), o.optBoolean("androidForegroundPlaybackRequired"),
            o.optBoolean("androidPlaybackAllowed"), o.optBoolean("hardwarePlaybackAllowed"), o.optString("cacheState"),
            o.optInt("cacheExpectedCount"), o.optInt("cacheReadyCount"), o.optInt("cacheFailedCount"), o.optLong("cacheUsedBytes"), raw)

    /**
     * The same body serves create and update; any null field is left out.
     */
    private fun productJson(r: BossContentFactoryProductRequest) = JSONObject().put("name", r.name).put("specModel", r.specModel)
        .put("price", r.price).put("promotion", r.promotion).put("sellingPoints", r.sellingPoints)
        .put("usageScenario", r.usageScenario).put("targetAudience", r.targetAudience).put("logistics", r.logistics)
        .put("afterSale", r.afterSale).put("cautions", r.cautions).put("forbiddenClaims", r.forbiddenClaims)
        .put("extraFacts", r.extraFacts).put("enabled", r.enabled)

    /**
     * enabled defaults to true and sortOrder to 0 when absent.
     */
    private fun productOf(o: JSONObject, raw: String) =
        BossContentFactoryProduct(o.optString("id"), o.optString("name"), o.optString("specModel"), o.optString("price"),
            o.optString("promotion"), o.optString("sellingPoints"), o.optString("usageScenario"), o.optString("targetAudience"),
            o.optString("logistics"), o.optString("afterSale"), o.optString("cautions"), o.optString("forbiddenClaims"),
            o.optString("extraFacts"), o.optBoolean("enabled", true), o.optInt("sortOrder"), raw)

    private fun generateOf(o: JSONObject, raw: String): BossContentFactoryGenerateResponse {
        // A missing quality object yields a summary of zeros.
        val quality = o.optJSONObject("quality") ?: JSONObject()
        return BossContentFactoryGenerateResponse(o.optString("batchId"), o.optString("generationRequestId"), o.optString("status"),
            o.optInt("generated"), o.optInt("deduped"), o.optInt("risk"), o.optInt("failed"), o.optInt("avgChars"),
            o.optInt("maxChars"), o.intMap("categories"), o.objects("riskItems").map {
                BossContentFactoryRiskItem(it.optString("scriptItemId"), it.optString("category"), it.optString("text"),
                    it.optString("riskReason"))
            }, o.optString("provider"), o.optString("model"),
            BossContentFactoryQualitySummary(quality.optInt("passed"), quality.optInt("failed"), quality.optInt("avgScore")), raw)
    }

    private fun roleProfileOf(o: JSONObject, raw: String) =
        BossRoleProfile(o.optString("id"), o.optString("configId"), o.optString("roleName"), o.optString("roleDescription"),
            o.optString("speakingStyle"), o.optString("businessBackground"), o.optString("productContext"),
            o.optString("targetAudience"), o.optString("factConstraints"), o.optString("riskConstraints"),
            o.optBoolean("exists", true), raw)

    /**
     * send uses both helpers for every request, and other code can call them without an instance.
     */
    companion object {
        /** An audio URL the backend gave as a path is resolved against the normalised base URL; absolute ones stay. */
        fun resolveAudioUrl(baseUrl: String, audioUrl: String): String =
            if (audioUrl.startsWith("http://") || audioUrl.startsWith("https://")) audioUrl
            else BackendConnectionDiagnostics.normalizeApiBaseUrl(baseUrl) + "/" + audioUrl.trimStart('/')

        /** True when [url] is on the backend's own scheme, host and port, the only place its token goes. */
        fun isBackendUrl(baseUrl: String, url: String): Boolean {
            // An unparsable target or base gives false, so no token is sent.
            val target = url.toHttpUrlOrNull() ?: return false
            val base = BackendConnectionDiagnostics.normalizeApiBaseUrl(baseUrl).toHttpUrlOrNull() ?: return false
            return target.scheme == base.scheme && target.host == base.host && target.port == base.port
        }
    }
}

/**
 * Reads a remote-control snapshot of the shape {revision, state: {toggles, volume, speed, pitch, muted, voice, planId,
 * planName}}; throws JSONException when revision or state is missing.
 */
fun parseRemoteControl(json: JSONObject): BossRemoteControl {
    val state = json.getJSONObject("state")
    // Missing toggles give an empty map; each toggle reads false unless it is boolean true or the
    // string "true".
    val toggles = state.optJSONObject("toggles") ?: JSONObject()
    // volume, speed and pitch default to 1.0, muted to false, and voice, planId and planName to
    // empty strings.
    return BossRemoteControl(
        revision = json.getLong("revision"),
        toggles = toggles.keys().asSequence().associateWith { toggles.optBoolean(it) },
        volume = state.optDouble("volume", 1.0),
        speed = state.optDouble("speed", 1.0),
        pitch = state.optDouble("pitch", 1.0),
        muted = state.optBoolean("muted"),
        voice = state.optString("voice"),
        planId = state.optString("planId"),
        planName = state.optString("planName"),
    )
}

/**
 * Returns null for an absent or JSON-null key, so callers can tell it from an empty value.
 */
private fun JSONObject.stringOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/**
 * Returns null for an absent or JSON-null key, where optInt alone would give 0.
 */
private fun JSONObject.intOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

/**
 * Returns null for an absent or JSON-null key, where optLong alone would give 0.
 */
private fun JSONObject.longOrNull(key: String): Long? = if (has(key) && !isNull(key)) optLong(key) else null

/**
 * Skips array elements that are not objects; a missing or non-array key gives an empty list.
 */
private fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

/**
 * Keeps every element, turning numbers and booleans into their text.
 */
private fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()

/**
 * Each value is read with optInt, so non-numeric values become 0; a missing object gives an empty
 * map.
 */
private fun JSONObject.intMap(key: String): Map<String, Int> =
    optJSONObject(key)?.let { map -> map.keys().asSequence().associateWith { map.optInt(it) } }.orEmpty()
