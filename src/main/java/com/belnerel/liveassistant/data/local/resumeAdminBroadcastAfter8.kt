/*
 * Passes the device, local audio path and text to the store so it resumes normal playback after an
 * admin broadcast.
 */
package com.belnerel.liveassistant.data.local

private suspend fun resumeAdminBroadcastAfter(store: LiveDeviceStore, deviceId: String, localAudioPath: String, text: String) {
    store.resumeNormalPlaybackAfterAdminBroadcast(deviceId, localAudioPath, text)
}
