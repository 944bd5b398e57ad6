/*
 * Carries a platform, its share text and a config ID for resolving a live room.
 */
package com.belnerel.liveassistant.data.remote.dto

data class BossBackendLiveRoomResolveRequest(
    val platform: String,
    val shareText: String,
    val configId: String,
)
