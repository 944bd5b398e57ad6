/*
 * Checks LiveDeviceStore's playback-queue handling inside liveDeviceDataStore edits. nextQueueItem
 * advances a device's playback state only when the reported finished line matches the current one,
 * and refillColdRoundPreferences loads a cold round only onto a RUNNING device. The tests write
 * real one-byte audio files into the cache directory because a queue entry whose audioPath has no
 * file is skipped.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.edit
import com.belnerel.liveassistant.domain.model.LiveDeviceConfig
import com.belnerel.liveassistant.domain.model.LiveDeviceStatus
import com.belnerel.liveassistant.domain.model.LivePlaybackQueueItem
import com.belnerel.liveassistant.domain.model.LivePlaybackState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveDeviceStoreQueueTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = LiveDeviceStore(context)

    /**
     * Writes a one-byte file and returns its path, so the entry's audio exists on disk.
     */
    private fun audio(name: String) = File(context.cacheDir, name).apply { writeBytes(byteArrayOf(1)) }.path
    /**
     * The text doubles as the item id, so the assertions can compare texts alone.
     */
    private fun item(text: String, path: String) = LivePlaybackQueueItem(id = text, moduleName = "冷场设置", text = text, audioPath = path)

    @Test
    fun nextQueueItemSkipsMissingAudioAndKeepsTheFinishedLine() = runBlocking {
        val playing = audio("now.mp3")
        store.saveDevices(listOf(LiveDeviceConfig(
            id = "d1", deviceName = "手机", status = LiveDeviceStatus.RUNNING,
            playbackState = LivePlaybackState(currentText = "now", currentAudioPath = playing,
                queue = listOf(item("gone", "/missing.mp3"), item("A", audio("a.mp3")), item("B", audio("b.mp3")))),
        )))
        // A finish for another line is stale and takes nothing.
        var next: LivePlaybackQueueItem? = null
        // The edit lambda captures the returned item into next, and nextQueueItem works on the
        // preferences of this edit.
        context.liveDeviceDataStore.edit { next = store.nextQueueItem(it, "d1", "/other.mp3", "other") }
        assertEquals(null, next)
        // This finish matches both currentAudioPath and currentText, so the entry "gone", whose
        // file is missing, is dropped and A is taken.
        context.liveDeviceDataStore.edit { next = store.nextQueueItem(it, "d1", playing, "now") }
        assertEquals("A", next?.text)
        val state = store.devicesFlow.first().single().playbackState
        // After the advance, A is current, B shows as next and the finished line "now" is the
        // single history entry; "gone" appears in neither history nor queue.
        assertEquals(listOf("A", "B", "now"), listOf(state.currentText, state.nextText, state.history.single().text))
        assertEquals(listOf("B"), state.queue.map { it.text })
    }

    @Test
    fun coldRoundRefillLoadsOnlyARunningIdleDevice() = runBlocking {
        store.saveDevices(listOf(
            LiveDeviceConfig(id = "d1", deviceName = "手机", status = LiveDeviceStatus.RUNNING),
            LiveDeviceConfig(id = "d2", deviceName = "平板", status = LiveDeviceStatus.ONLINE),
        ))
        // The first item is passed as the line to start with, and the whole round as the queue
        // source.
        val round = listOf(item("A", audio("a.mp3")), item("B", audio("b.mp3")), item("C", audio("c.mp3")))
        for (id in listOf("d1", "d2")) {
            // The same refill runs for both devices; only d1 has RUNNING status.
            context.liveDeviceDataStore.edit { refillColdRoundPreferences(it, store, id, round.first(), round) }
        }
        // Destructuring relies on devicesFlow keeping the saved order d1, d2.
        val (running, stopped) = store.devicesFlow.first().map { it.playbackState }
        assertEquals(listOf("A", "B"), listOf(running.currentText, running.nextText))
        // On d1, A becomes current and the queue keeps B and C, with B shown as next.
        assertEquals(listOf("B", "C"), running.queue.map { it.text })
        // d2 is ONLINE, not RUNNING, so its current text stays empty.
        assertEquals("", stopped.currentText)
    }
}
