/*
 * Builds a DataStore edit that marks one device as running under a director config and loads the
 * first queue item as its current, idle playback. The returned lambda reads the devices JSON,
 * rewrites only the entry whose id matches, and writes the whole list back, so other devices pass
 * through unchanged. Its shape fits DataStore's edit, which applies the read and the write in one
 * transaction.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import com.belnerel.liveassistant.domain.model.LivePlaybackStatus

/**
 * The remaining items become the queue, and the first of them supplies the next text; an empty
 * remaining list leaves next text empty.
 */
internal fun LiveDeviceStore.directorPlaybackEdit(
    deviceId: String,
    sessionStartedAt: Long,
    currentConfig: DirectorConfig,
    firstItem: LivePlaybackQueueItem,
    remaining: List<LivePlaybackQueueItem>,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[LiveDeviceStore.Keys.DEVICES_JSON] = toJsonText(
        parseDevices(preferences[LiveDeviceStore.Keys.DEVICES_JSON].orEmpty())
            .map { item ->
                if (item.id != deviceId) return@map item
                val usedSeconds = item.persistedUsedSeconds(sessionStartedAt)
                // Minutes come from seconds by integer division, so 150 seconds is stored as 2
                // minutes. Progress starts at 0, and history carries over from the previous
                // playback state.
                item.copy(
                    status = LiveDeviceStatus.RUNNING,
                    todayUsedMinutes = (usedSeconds / 60).toInt(),
                    usageDateKey = item.currentUsageDateKey(sessionStartedAt),
                    todayUsedSeconds = usedSeconds,
                    activeSessionStartedAt = sessionStartedAt,
                    selectedConfigId = currentConfig.id,
                    selectedConfigName = currentConfig.configName,
                    selectedPlatformName = currentConfig.liveTypeText,
                    selectedRoomName = currentConfig.roomName,
                    playbackState = LivePlaybackState(
                        LivePlaybackStatus.IDLE,
                        firstItem.moduleName,
                        firstItem.text,
                        firstItem.sourcePackName,
                        firstItem.sourceLineNumber,
                        firstItem.sceneType,
                        firstItem.audioPath,
                        firstItem.audioUrl,
                        firstItem.resolvedAudioUrl,
                        0,
                        firstItem.durationSeconds,
                        remaining.firstOrNull()?.text.orEmpty(),
                        remaining,
                        item.playbackState.history,
                        System.currentTimeMillis(),
                    ),
                    updatedAt = System.currentTimeMillis(),
                )
            }
    )
}
