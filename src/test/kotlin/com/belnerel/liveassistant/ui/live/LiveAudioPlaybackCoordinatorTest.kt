/*
 * Exercises LiveAudioPlaybackCoordinator, whose state is reached through the type itself, so it is
 * configured before each test and cleared after it. Each file request plays a small real file that
 * ShadowMediaPlayer is told lasts one second. Every callback appends to one event log, so the
 * tests assert the order of starts, completions and interruptions. File playback advances by
 * idling the main looper's clock, while the streaming tests talk to TtsStreamStub and poll against
 * a real-time deadline.
 */
package com.belnerel.liveassistant.ui.live

import android.os.Looper
import com.belnerel.liveassistant.data.local.ClonedVoice
import com.belnerel.liveassistant.data.local.ClonedVoiceStore
import com.belnerel.liveassistant.domain.audio.LiveAudioPlaybackRequest
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.TtsStreamStub

@RunWith(RobolectricTestRunner::class)
class LiveAudioPlaybackCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A copy-on-write list, because the streaming tests' callbacks may append on other threads
     * while the test reads the log.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() = LiveAudioPlaybackCoordinator.configure(context)

    @After
    fun tearDown() = LiveAudioPlaybackCoordinator.stopAndClear()

    /** A real file the player is told lasts one second. */
    private fun request(id: String, scene: LiveAudioSceneType): LiveAudioPlaybackRequest {
        // 64 bytes are enough, since the duration comes from the registered media info and not
        // from the file's content.
        val file = File(context.cacheDir, "$id.wav").apply { writeBytes(ByteArray(64)) }
        // MediaInfo(1_000, 10): a 1 000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1_000, 10))
        return LiveAudioPlaybackRequest(
            id = id, sceneType = scene, configId = "c1", text = id, localAudioPath = file.absolutePath,
            onStarted = { events += "start:$id" },
            onCompleted = { events += "done:$id" },
            onAborted = { events += "abort:$id" },
        )
    }

    /**
     * Advances the paused main looper's clock, so one-second plays finish without waiting in real
     * time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun playsHeldRequestsInPriorityOrderToCompletion() {
        // The admin hold keeps anything from starting, so both requests wait in the queue.
        LiveAudioPlaybackCoordinator.interruptForAdminInstruction()
        LiveAudioPlaybackCoordinator.enqueue(request("like", LiveAudioSceneType.LIKE_THANKS))
        LiveAudioPlaybackCoordinator.enqueue(request("reply", LiveAudioSceneType.COMMENT_REPLY))
        assertEquals(2, LiveAudioPlaybackCoordinator.queuedCount())
        assertFalse(LiveAudioPlaybackCoordinator.snapshot().hasActiveRequest)

        LiveAudioPlaybackCoordinator.releaseAdminHold()
        // 5 000 ms is enough for two one-second plays.
        idle(5_000)

        // "reply" was enqueued second yet plays first, so COMMENT_REPLY ranks above LIKE_THANKS.
        assertEquals(listOf("start:reply", "done:reply", "start:like", "done:like"), events)
        assertFalse(LiveAudioPlaybackCoordinator.snapshot().hasActiveRequest)
        assertEquals(LiveAudioSceneType.LIKE_THANKS, LiveAudioPlaybackCoordinator.lastCompletedSceneType())
    }

    @Test
    fun adminBroadcastInterruptsThenQueueResumes() {
        LiveAudioPlaybackCoordinator.enqueue(request("cold", LiveAudioSceneType.COLD_SCENE))
        // 300 ms covers the 10 ms preparation, so "cold" is playing.
        idle(300)
        assertTrue(LiveAudioPlaybackCoordinator.snapshot().isPlaying)

        LiveAudioPlaybackCoordinator.interruptWithAdminBroadcast(request("admin", LiveAudioSceneType.ADMIN_BROADCAST))
        // The admin broadcast becomes the active request at once, without any idling.
        assertEquals("admin", LiveAudioPlaybackCoordinator.snapshot().requestId)
        // The interrupted "cold" goes back into the queue.
        assertEquals(1, LiveAudioPlaybackCoordinator.queuedCount())
        idle(5_000)

        // "cold" starts over after "admin", and no abort is logged for it.
        assertEquals(listOf("start:cold", "start:admin", "done:admin", "start:cold", "done:cold"), events)
    }

    @Test
    fun stoppedPlaybackCountsAsIdleSoColdSceneCanFollow() {
        LiveAudioPlaybackCoordinator.enqueue(request("cold", LiveAudioSceneType.COLD_SCENE))
        idle(300)
        // 0 means not idle while something is playing.
        assertEquals(0L, LiveAudioPlaybackCoordinator.idleSinceMs())
        // The admin pause stops and clears; the cold gap is measured from then.
        LiveAudioPlaybackCoordinator.stopAndClear()
        assertTrue(LiveAudioPlaybackCoordinator.idleSinceMs() > 0L)
    }

    @Test
    fun streamsTextWithoutLocalFileToCompletion() {
        // The request has no localAudioPath, so its audio comes from the stub's stream of the
        // text.
        TtsStreamStub().start().use { stub ->
            LiveAudioPlaybackCoordinator.enqueue(
                LiveAudioPlaybackRequest(
                    id = "time", sceneType = LiveAudioSceneType.LIVE_TIME_REPORT, configId = "c1", text = "整点报时",
                    streamBaseUrl = stub.baseUrl, streamToken = "t", streamVoice = "v1",
                    onStarted = { events += "start:time" },
                    onCompleted = { events += "done:time" },
                    onError = { events += "error:$it" },
                ),
            )
            val deadline = System.currentTimeMillis() + 10_000
            // Waits up to 10 s of real time for the start and done events, sleeping 50 ms between
            // checks.
            while (events.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(listOf("start:time", "done:time"), events)
            // The stub received the request's text.
            assertEquals("整点报时", stub.lastText)
        }
    }

    @Test
    fun clonedVoiceIsSynthesizedToFilePlayedAndDeleted() {
        // Registering "clone1" as a cloned voice makes the same id in streamVoice refer to a
        // clone.
        ClonedVoiceStore(context).add(ClonedVoice("clone1", "我的声音", "vc", 0L))
        val played = CopyOnWriteArrayList<String>()
        // Every data source the player opens is logged, and each one lasts 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += source.toString()
            ShadowMediaPlayer.MediaInfo(500, 10)
        }
        TtsStreamStub().start().use { stub ->
            LiveAudioPlaybackCoordinator.enqueue(
                LiveAudioPlaybackRequest(
                    id = "clone", sceneType = LiveAudioSceneType.COMMENT_REPLY, configId = "c1", text = "谢谢关注",
                    streamBaseUrl = stub.baseUrl, streamToken = "t", streamVoice = "clone1",
                    onCompleted = { events += "done:clone" },
                    onError = { events += "error:$it" },
                ),
            )
            val deadline = System.currentTimeMillis() + 10_000
            // Here the main looper is idled in 100 ms steps, because the synthesized file is
            // played by the shadow player.
            while (events.isEmpty() && System.currentTimeMillis() < deadline) idle(100)
            assertEquals(listOf("done:clone"), events)
            assertEquals("谢谢关注", stub.lastText)
            // The file went to the player exactly once.
            assertEquals(1, played.size)
            // The synthesized file was played once, then removed.
            assertTrue(File(context.cacheDir, "clone_tts").isDirectory)
            assertEquals(0, File(context.cacheDir, "clone_tts").listFiles()!!.size)
        }
    }
}
