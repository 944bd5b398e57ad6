/*
 * Declares the client-side contract for talking to the backend over the network. It covers
 * accounts and entitlements, live-room sessions, replies and TTS, device and gateway control,
 * director leases and live sessions, formal script configs and the content factory. Every method
 * is a suspend function that takes the server root as baseUrl on each call, so an implementation
 * holds no fixed host. Each method reports its outcome as a Kotlin Result rather than by throwing.
 * Most calls also take a bearer-style token string, and several take a leaseEpoch and leaseToken
 * pair that ties director-side calls together.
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
import com.belnerel.liveassistant.data.remote.dto.BossBackendRedeemCardResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendTtsVoicesResponse
import com.belnerel.liveassistant.data.remote.dto.BossBackendVoicePreviewResponse
import com.belnerel.liveassistant.data.remote.dto.BossCacheSyncStatusResponse
import com.belnerel.liveassistant.data.remote.dto.BossConfigCopyResponse
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryGenerateResponse
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProduct
import com.belnerel.liveassistant.data.remote.dto.BossContentFactoryProductRequest
import com.belnerel.liveassistant.data.remote.dto.BossDirectorFixedPlaybackResponse
import com.belnerel.liveassistant.data.remote.dto.BossDirectorLiveSessionResponse
import com.belnerel.liveassistant.data.remote.dto.BossDirectorReadinessResponse
import com.belnerel.liveassistant.data.remote.dto.BossFixedAudioGenerateResponse
import com.belnerel.liveassistant.data.remote.dto.BossFixedAudioQuotaResponse
import com.belnerel.liveassistant.data.remote.dto.BossFormalAudioUploadRequest
import com.belnerel.liveassistant.data.remote.dto.BossFormalConfigSnapshot
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigResponse
import com.belnerel.liveassistant.data.remote.dto.BossFormalScriptItem
import com.belnerel.liveassistant.data.remote.dto.BossPromoAudioAppendRequest
import com.belnerel.liveassistant.data.remote.dto.BossRoleProfile
import com.belnerel.liveassistant.data.remote.dto.BossRoleProfileInput
import com.belnerel.liveassistant.data.remote.dto.BossSendProviderTextContractResponse
import com.belnerel.liveassistant.data.remote.dto.BossSpeechPackResponse
import com.belnerel.liveassistant.data.remote.dto.BossTtsBatchResponse
import com.belnerel.liveassistant.data.remote.dto.DirectorRuntimeStatus
import com.belnerel.liveassistant.data.remote.dto.GatewayDeviceStatus
import com.belnerel.liveassistant.data.remote.dto.GatewaySpeakResult
import com.belnerel.liveassistant.data.remote.dto.GatewayStopResult

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

interface BossBackendApi {

    /**
     * Takes only baseUrl, with no token, so it can be called before any login to probe whether a
     * server is reachable.
     */
    suspend fun health(baseUrl: String): Result<BossBackendHealthResponse>

    /**
     * The password has a default, so a caller may log in with the phone number alone. Whether the
     * server accepts that is decided by the server, not by this contract.
     */
    suspend fun login(baseUrl: String, phone: String, password: String = ""): Result<BossBackendLoginResponse>

    /**
     * Returns the same response type as login, so a caller can treat a successful registration
     * like a successful login. The fingerprint, invite code and card code may each be omitted.
     */
    suspend fun register(
        baseUrl: String,
        phone: String,
        password: String,
        businessType: String,
        deviceFingerprint: String = "",
        inviteCode: String = "",
        cardCode: String = "",
    ): Result<BossBackendLoginResponse>

    suspend fun queryEntitlement(baseUrl: String, token: String): Result<BossBackendEntitlementResponse>

    suspend fun resolveLiveRoom(
        baseUrl: String,
        token: String,
        request: BossBackendLiveRoomResolveRequest,
    ): Result<BossBackendLiveRoomResolveResponse>

    @Throws(JSONException::class)
    suspend fun confirmLiveRoom(
        baseUrl: String,
        token: String,
        request: BossBackendLiveRoomConfirmRequest,
    ): Result<BossBackendLiveRoomSessionResponse>

    /**
     * This method, remapLiveRoomSessionConfig and stopLiveRoomSession all address a session by
     * sessionId. The first two return the same session type as confirmLiveRoom, so one model
     * covers creation, polling and remapping.
     */
    suspend fun getLiveRoomSessionStatus(
        baseUrl: String,
        token: String,
        sessionId: String,
    ): Result<BossBackendLiveRoomSessionResponse>

    /**
     * Rebinds an existing session to a different configId without creating a new session. As with
     * confirmLiveRoom, JSONException is declared outside the Result.
     */
    @Throws(JSONException::class)
    suspend fun remapLiveRoomSessionConfig(
        baseUrl: String,
        token: String,
        sessionId: String,
        configId: String,
    ): Result<BossBackendLiveRoomSessionResponse>

    suspend fun stopLiveRoomSession(
        baseUrl: String,
        token: String,
        sessionId: String,
    ): Result<Unit>

    @Throws(JSONException::class)
    suspend fun createLiveReply(
        baseUrl: String,
        token: String,
        request: BossBackendLiveReplyRequest,
    ): Result<BossBackendLiveReplyResponse>

    /**
     * Unlike createLiveReply, this method takes its fields one by one rather than as a request
     * object. liveType, audienceTitle, botName, productContext and rules are nullable, while the
     * room, scene, audience and message strings are required. runtimeInstruction must always be
     * supplied.
     */
    suspend fun createTextOnlyReply(
        baseUrl: String,
        token: String,
        deviceId: String,
        liveRoomId: String,
        scene: String,
        audienceName: String,
        message: String,
        liveType: String?,
        audienceTitle: String?,
        botName: String?,
        productContext: String?,
        rules: String?,
        runtimeInstruction: BossBackendRuntimeInstructionRequest,
    ): Result<BossBackendTextOnlyReplyResponse>

    suspend fun createTts(
        baseUrl: String,
        token: String,
        request: BossBackendCreateTtsRequest,
    ): Result<BossBackendCreateTtsResponse>

    suspend fun createLiveAudio(
        baseUrl: String,
        token: String,
        request: BossBackendLiveAudioRequest,
    ): Result<BossBackendLiveAudioResponse>

    /**
     * Lists the voices available to the token's account. previewTtsVoice, by contrast, needs no
     * token.
     */
    suspend fun listTtsVoices(baseUrl: String, token: String): Result<BossBackendTtsVoicesResponse>

    /**
     * speed has no default and must be given. volume and pitch default to 1.0, so a caller that
     * passes only speed gets those at 1.0.
     */
    suspend fun previewTtsVoice(
        baseUrl: String,
        voiceId: String,
        speed: Double,
        volume: Double = 1.0,
        pitch: Double = 1.0,
    ): Result<BossBackendVoicePreviewResponse>

    /**
     * replaceExisting defaults to false, so a caller must opt in explicitly to replace an earlier
     * binding. The account password is sent again here alongside the token.
     */
    @Throws(JSONException::class)
    suspend fun bindDevice(
        baseUrl: String,
        token: String,
        androidId: String,
        deviceName: String,
        deviceFingerprint: String,
        password: String,
        replaceExisting: Boolean = false,
    ): Result<BossBackendDeviceBindResponse>

    /**
     * Binding and unbinding return the same response type, so a caller can refresh its key state
     * from either result.
     */
    suspend fun bindByokApiKey(
        baseUrl: String,
        token: String,
        apiKey: String,
    ): Result<BossBackendByokBindResponse>

    suspend fun unbindByokApiKey(
        baseUrl: String,
        token: String,
    ): Result<BossBackendByokBindResponse>

    suspend fun redeemCard(
        baseUrl: String,
        token: String,
        cardCode: String,
        androidId: String,
    ): Result<BossBackendRedeemCardResponse>

    /**
     * Takes an adminToken instead of the ordinary token parameter. agentId and quantity are plain
     * Ints with no range enforced by the signature.
     */
    @Throws(JSONException::class)
    suspend fun createCardBatch(
        baseUrl: String,
        adminToken: String,
        cardType: String,
        agentId: Int,
        quantity: Int,
        batchName: String,
    ): Result<BossBackendCreateCardBatchResponse>

    /**
     * Returns a String on success rather than a typed response, as adminBroadcast also does.
     */
    suspend fun changePassword(
        baseUrl: String,
        token: String,
        oldPassword: String,
        newPassword: String,
    ): Result<String>

    suspend fun adminBroadcast(
        baseUrl: String,
        token: String,
        instruction: String,
        roleDescription: String,
    ): Result<String>

    /**
     * days defaults to 7, so calling with only baseUrl and token asks for a seven-day window.
     */
    suspend fun accountUsageSummary(
        baseUrl: String,
        token: String,
        days: Int = 7,
    ): Result<BossUsageSummary>

    /**
     * Takes no token, so an update check can run before sign-in.
     */
    suspend fun fetchAppUpdate(baseUrl: String): Result<AppUpdateInfo>

    suspend fun fetchAccountReminders(
        baseUrl: String,
        token: String,
    ): Result<BossAccountReminders>

    /**
     * The ids are sent as a list in one call. The Boolean in the Result is the server's answer for
     * the whole batch, not one flag per id.
     */
    @Throws(JSONException::class)
    suspend fun ackAccountReminders(
        baseUrl: String,
        token: String,
        ids: List<String>,
    ): Result<Boolean>

    suspend fun listSupportMessages(
        baseUrl: String,
        token: String,
    ): Result<List<BossSupportMessage>>

    suspend fun sendSupportMessage(
        baseUrl: String,
        token: String,
        content: String,
    ): Result<BossSupportSendResponse>

    /**
     * Sends the raw image bytes with an explicit contentType. uploadFormalScriptAudio, by
     * contrast, takes base64 text and a file name.
     */
    suspend fun uploadSupportImage(
        baseUrl: String,
        token: String,
        contentType: String,
        bytes: ByteArray,
    ): Result<BossSupportSendResponse>

    /**
     * Returns only a Long for the config. A caller can compare it with a cached value to decide
     * whether to reload, without fetching the whole snapshot.
     */
    suspend fun fetchDirectorConfigVersion(
        baseUrl: String,
        token: String,
        configId: String,
    ): Result<Long>

    @Throws(JSONException::class)
    suspend fun reportAdminBroadcastStatus(
        baseUrl: String,
        token: String,
        request: BossBackendAdminBroadcastStatusRequest,
    ): Result<Unit>

    /**
     * startGatewayDirector and stopGatewayDirector both return DirectorRuntimeStatus. Start is
     * keyed by configId plus deviceMac, while stop needs only configId.
     */
    suspend fun startGatewayDirector(
        baseUrl: String,
        token: String,
        configId: String,
        deviceMac: String,
    ): Result<DirectorRuntimeStatus>

    /**
     * deviceId is a String in the gateway calls, whereas fixed-audio, live-session and
     * content-factory calls take an Int deviceId. Callers must convert between the two forms
     * themselves.
     */
    @Throws(JSONException::class)
    suspend fun gatewaySpeak(
        baseUrl: String,
        token: String,
        deviceId: String,
        text: String,
        category: String,
    ): Result<GatewaySpeakResult>

    @Throws(JSONException::class)
    suspend fun gatewayStop(
        baseUrl: String,
        token: String,
        deviceId: String,
        scope: String,
    ): Result<GatewayStopResult>

    suspend fun gatewayDeviceStatus(
        baseUrl: String,
        token: String,
        deviceId: String,
    ): Result<GatewayDeviceStatus>

    suspend fun stopGatewayDirector(
        baseUrl: String,
        token: String,
        configId: String,
    ): Result<DirectorRuntimeStatus>

    /**
     * Pages events with two cursors, sinceMs and afterSequence, and returns at most limit items
     * per call, defaulting to 50. leaseEpoch and leaseToken default to 0L and an empty string, so
     * they can be left out when the caller passes none.
     */
    suspend fun pollIntegrationEvents(
        baseUrl: String,
        token: String,
        configId: String,
        liveRoomId: String,
        sinceMs: Long,
        afterSequence: Long,
        limit: Int = 50,
        leaseEpoch: Long = 0L,
        leaseToken: String = "",
    ): Result<BossEventsPollResponse>

    /**
     * Returns a single Int for the whole list of files rather than a result per file.
     */
    suspend fun uploadAppendFormalPromoAudios(
        baseUrl: String,
        token: String,
        configId: String,
        files: List<BossPromoAudioAppendRequest>,
    ): Result<Int>

    /**
     * Along with the bytes, this sends the text and a textHash for the itemId, so the server
     * receives both the spoken text and its hash in one request.
     */
    suspend fun uploadAudioAsset(
        baseUrl: String,
        token: String,
        configId: String,
        itemId: String,
        textHash: String,
        text: String,
        contentType: String,
        bytes: ByteArray,
    ): Result<Boolean>

    suspend fun fetchLiveLogs(
        baseUrl: String,
        token: String,
        sessionId: String,
    ): Result<BossLiveLogsResult>

    /**
     * Only sessionId, sceneType and text are required. The config, viewer, comment and lease
     * fields all have defaults, so a minimal log entry can be sent with three strings.
     * JSONException is declared outside the Result.
     */
    @Throws(JSONException::class)
    suspend fun reportLiveLogEntry(
        baseUrl: String,
        token: String,
        sessionId: String,
        sceneType: String,
        text: String,
        configId: String = "",
        viewerName: String = "",
        commentText: String = "",
        leaseEpoch: Long = 0L,
        leaseToken: String = "",
    ): Result<Unit>

    /**
     * Returns BossDirectorLeaseInfo. The following heartbeat, release and stop-command
     * acknowledgement calls take a leaseEpoch and leaseToken pair instead of the session and room
     * identifiers. replaceOwn has no default, so every acquire states its choice explicitly.
     */
    @Throws(JSONException::class)
    suspend fun acquireDirectorLease(
        baseUrl: String,
        token: String,
        liveSessionId: String,
        configId: String,
        liveRoomId: String,
        liveRoomName: String,
        deviceId: String,
        deviceCredential: String,
        replaceOwn: Boolean,
    ): Result<BossDirectorLeaseInfo>

    /**
     * Carries liveRoomName and deviceId alongside the lease pair, so each heartbeat restates which
     * room and device hold the lease.
     */
    @Throws(JSONException::class)
    suspend fun heartbeatDirectorLease(
        baseUrl: String,
        token: String,
        leaseEpoch: Long,
        leaseToken: String,
        deviceId: String,
        liveRoomName: String,
    ): Result<BossDirectorLeaseHeartbeat>

    @Throws(JSONException::class)
    suspend fun releaseDirectorLease(
        baseUrl: String,
        token: String,
        leaseEpoch: Long,
        leaseToken: String,
    ): Result<Boolean>

    /**
     * Acknowledges a stopCommandId under the same lease pair used for heartbeats and release. The
     * Boolean reports the server's answer for that one command.
     */
    @Throws(JSONException::class)
    suspend fun ackDirectorStopCommand(
        baseUrl: String,
        token: String,
        leaseEpoch: Long,
        leaseToken: String,
        stopCommandId: String,
    ): Result<Boolean>

    suspend fun fixedAudioQuota(
        baseUrl: String,
        token: String,
        customerId: String,
    ): Result<BossFixedAudioQuotaResponse>

    /**
     * The caller supplies idempotencyKey, so the interface generates none. A retry that should
     * count as the same request must reuse the key it first sent.
     */
    suspend fun generateFixedAudio(
        baseUrl: String,
        token: String,
        scriptItemIds: List<String>,
        deviceId: Int,
        idempotencyKey: String,
    ): Result<BossFixedAudioGenerateResponse>

    /**
     * The patch is a raw org.json JSONObject rather than a typed request, so this contract fixes
     * neither its keys nor its value types. Callers build the object themselves.
     */
    suspend fun updateDirectorRemoteControl(
        baseUrl: String,
        token: String,
        patch: JSONObject,
    ): Result<BossRemoteControl>

    suspend fun listDirectorEvents(
        baseUrl: String,
        token: String,
    ): Result<List<BossDirectorEvent>>

    /**
     * aiPlatformSetProvider and aiPlatformSendProviderText take no token. Their deviceId is an Int
     * in the first and a String in the second.
     */
    @Throws(JSONException::class)
    suspend fun aiPlatformSetProvider(
        baseUrl: String,
        deviceId: Int,
        provider: String,
    ): Result<BossAiPlatformContractResponse>

    /**
     * requestId is supplied by the caller and sent along with the text.
     */
    @Throws(JSONException::class)
    suspend fun aiPlatformSendProviderText(
        baseUrl: String,
        deviceId: String,
        text: String,
        requestId: String,
    ): Result<BossSendProviderTextContractResponse>

    suspend fun formalDirectorConfigSnapshot(
        baseUrl: String,
        token: String,
        configId: String,
    ): Result<BossFormalConfigSnapshot>

    @Throws(JSONException::class)
    suspend fun generateDirectorConfig(
        baseUrl: String,
        token: String,
        request: BossBackendGenerateDirectorConfigRequest,
    ): Result<BossBackendGenerateDirectorConfigResponse>

    /**
     * createFormalDirectorConfig and deleteFormalDirectorConfig work on whole configs, while the
     * script-item methods below address single items by scriptItemId.
     */
    suspend fun createFormalDirectorConfig(
        baseUrl: String,
        token: String,
        request: BossFormalDirectorConfigRequest,
    ): Result<BossFormalDirectorConfigResponse>

    suspend fun deleteFormalDirectorConfig(
        baseUrl: String,
        token: String,
        configId: String,
    ): Result<Unit>

    /**
     * Adds several texts to one moduleType in a single call and returns the created items as a
     * list.
     */
    suspend fun addFormalScriptItems(
        baseUrl: String,
        token: String,
        configId: String,
        moduleType: String,
        texts: List<String>,
    ): Result<List<BossFormalScriptItem>>

    /**
     * enabled is nullable, so a caller can send new text without stating an enabled value.
     */
    suspend fun updateFormalScriptItem(
        baseUrl: String,
        token: String,
        scriptItemId: String,
        text: String,
        enabled: Boolean?,
    ): Result<BossFormalScriptItem>

    suspend fun deleteFormalScriptItem(
        baseUrl: String,
        token: String,
        scriptItemId: String,
    ): Result<Unit>

    /**
     * The audio arrives as a base64 string plus fileName, not as raw bytes. The caller must encode
     * the audio before calling.
     */
    suspend fun uploadFormalScriptAudio(
        baseUrl: String,
        token: String,
        scriptItemId: String,
        fileName: String,
        contentBase64: String,
    ): Result<Unit>

    suspend fun deleteFormalScriptAudio(
        baseUrl: String,
        token: String,
        scriptItemId: String,
    ): Result<Unit>

    /**
     * Opens a director live session for a config, an Int device and a playbackEndpoint. stop,
     * status and playDirectorFixedAudio then address that session by liveSessionId.
     */
    @Throws(JSONException::class)
    suspend fun startDirectorLiveSession(
        baseUrl: String,
        token: String,
        configId: String,
        deviceId: Int,
        playbackEndpoint: String,
    ): Result<BossDirectorLiveSessionResponse>

    suspend fun stopDirectorLiveSession(
        baseUrl: String,
        token: String,
        liveSessionId: String,
    ): Result<Unit>

    suspend fun directorLiveSessionStatus(
        baseUrl: String,
        token: String,
        liveSessionId: String,
    ): Result<BossDirectorLiveSessionResponse>

    suspend fun playDirectorFixedAudio(
        baseUrl: String,
        token: String,
        liveSessionId: String,
        moduleType: String,
    ): Result<BossDirectorFixedPlaybackResponse>

    /**
     * The only method here that declares UnsupportedEncodingException. Java callers must catch it,
     * and Kotlin callers may see it outside the Result.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun directorReadiness(
        baseUrl: String,
        token: String,
        configId: String,
        deviceId: Int,
        playbackEndpoint: String,
    ): Result<BossDirectorReadinessResponse>

    /**
     * Takes the same configId, Int deviceId and scriptItemIds shape as generateFixedAudio, but
     * with no idempotency key.
     */
    suspend fun contentFactoryCreateTtsBatch(
        baseUrl: String,
        token: String,
        configId: String,
        deviceId: Int,
        scriptItemIds: List<String>,
    ): Result<BossTtsBatchResponse>

    suspend fun contentFactoryCreateSpeechPack(
        baseUrl: String,
        token: String,
        configId: String,
    ): Result<BossSpeechPackResponse>

    suspend fun contentFactoryCacheSyncStatus(
        baseUrl: String,
        token: String,
        configId: String,
        deviceId: Int,
    ): Result<BossCacheSyncStatusResponse>

    suspend fun contentFactoryProducts(
        baseUrl: String,
        token: String,
        configId: String,
    ): Result<List<BossContentFactoryProduct>>

    suspend fun contentFactoryCreateProduct(
        baseUrl: String,
        token: String,
        configId: String,
        request: BossContentFactoryProductRequest,
    ): Result<BossContentFactoryProduct>

    suspend fun contentFactoryUpdateProduct(
        baseUrl: String,
        token: String,
        productId: String,
        request: BossContentFactoryProductRequest,
    ): Result<BossContentFactoryProduct>

    suspend fun contentFactoryDeleteProduct(
        baseUrl: String,
        token: String,
        productId: String,
    ): Result<Unit>

    /**
     * counts is nullable and keyed by String. productIds and categories are plain lists with no
     * minimum size fixed by the signature.
     */
    suspend fun contentFactoryGenerate(
        baseUrl: String,
        token: String,
        configId: String,
        productIds: List<String>,
        categories: List<String>,
        counts: Map<String, Int>?,
    ): Result<BossContentFactoryGenerateResponse>

    suspend fun contentFactoryRegenerateCategory(
        baseUrl: String,
        token: String,
        configId: String,
        category: String,
    ): Result<BossContentFactoryGenerateResponse>

    suspend fun contentFactoryRegenerateItem(
        baseUrl: String,
        token: String,
        itemId: String,
    ): Result<BossContentFactoryGenerateResponse>

    /**
     * Locking and copying both return a single BossFormalScriptItem, so a caller can replace the
     * item in its local list directly.
     */
    suspend fun contentFactorySetLocked(
        baseUrl: String,
        token: String,
        itemId: String,
        locked: Boolean,
    ): Result<BossFormalScriptItem>

    suspend fun contentFactoryCopyItem(
        baseUrl: String,
        token: String,
        itemId: String,
    ): Result<BossFormalScriptItem>

    /**
     * Copies a whole config under newConfigName and declares JSONException outside the Result.
     */
    @Throws(JSONException::class)
    suspend fun contentFactoryCopyConfig(
        baseUrl: String,
        token: String,
        sourceConfigId: String,
        newConfigName: String,
    ): Result<BossConfigCopyResponse>

    suspend fun roleProfileGet(
        baseUrl: String,
        token: String,
        configId: String,
    ): Result<BossRoleProfile>

    suspend fun roleProfileSave(
        baseUrl: String,
        token: String,
        configId: String,
        profile: BossRoleProfileInput,
    ): Result<BossRoleProfile>

    /**
     * Generates a profile from three free-text fields and returns the same BossRoleProfile type as
     * roleProfileGet and roleProfileSave.
     */
    suspend fun roleProfileGenerate(
        baseUrl: String,
        token: String,
        configId: String,
        speakingStyle: String,
        targetAudience: String,
        riskConstraints: String,
    ): Result<BossRoleProfile>

    suspend fun updateDirectorScriptItem(
        baseUrl: String,
        token: String,
        itemId: String,
        text: String,
    ): Result<BossFormalScriptItem>

    /**
     * Returns Result<Boolean>, whereas deleteFormalScriptItem returns Result<Unit>. Callers of
     * this method get a flag to check as well as success or failure.
     */
    suspend fun deleteDirectorScriptItem(
        baseUrl: String,
        token: String,
        itemId: String,
    ): Result<Boolean>

    /**
     * Takes an audioUrl in addition to baseUrl and returns the whole file as one ByteArray in
     * memory.
     */
    suspend fun downloadFormalScriptAudio(
        baseUrl: String,
        token: String,
        audioUrl: String,
    ): Result<ByteArray>

    /**
     * Uploads a list of audio files in one call and, like uploadAppendFormalPromoAudios, returns a
     * single Int for the batch.
     */
    suspend fun uploadFormalScriptAudios(
        baseUrl: String,
        token: String,
        files: List<BossFormalAudioUploadRequest>,
    ): Result<Int>
}
