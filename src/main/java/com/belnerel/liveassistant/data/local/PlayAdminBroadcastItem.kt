/*
 * Wraps an admin text and its local audio path in a queue item, then starts it with the same two
 * calls that enqueueScheduledItemStart makes.
 */
package com.belnerel.liveassistant.data.local

import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem

internal suspend fun LiveDeviceStore.playAdminBroadcastItem(
    deviceId: String,
    text: String,
    localAudioPath: String
) {
    // The id comes from the current millisecond, so two broadcasts made in the same millisecond
    // share an id.
    val item = LivePlaybackQueueItem(
        id = "admin_${System.currentTimeMillis()}",
        moduleName = "管理员消息",
        text = text,
        sceneType = "ADMIN_BROADCAST",
        audioPath = localAudioPath
    )
    markPlaybackStarted(deviceId, item)
    startProgressTracking(deviceId, item)
}
