package com.belnerel.liveassistant.data.remote.dto

/**
 * 服务端解析结果。
 */
data class BossBackendLiveRoomResolveResponse(
    val success: Boolean,
    val platform: String,
    val liveRoomId: String,
    val internalRoomId: String,
    val webRoomId: String,
    val idSource: String,
    val accountId: String,
    val shareUrl: String,
    val canonicalUrl: String,
    val roomTitle: String,
    val anchorName: String,
    val liveStatus: String,
    val resolvedAt: String,
    val resolveStatus: String,
    val errorCode: String,
    val message: String,
    val resolutionId: String = "",
    val consistencyFingerprint: String = "",
    val roomId: String = "",
    val roomNum: String = "",
    val uniqueId: String = "",
    val avatarUrl: String = "",
    val expiresAt: Long = 0L,
    val rawBody: String,
)
