/*
 * Checks that preparing audio twice from the same reply request against BackendStub yields one
 * READY audio. Both calls must return the same generatedAudioId, the store must hold one entry,
 * and the local file must not be empty.
 */
package com.belnerel.liveassistant.domain

import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.domain.audio.SessionGeneratedAudioCoordinator
import com.belnerel.liveassistant.domain.model.GeneratedAudioStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SessionGeneratedAudioCoordinatorTest {
    /**
     * Each test instance gets its own stub, which tearDown closes after the test.
     */
    private val stub = BackendStub()

    @After
    fun tearDown() = stub.close()

    @Test
    fun oneRequestIdGivesOneReadyAudio() = runBlocking {
        val client = BossBackendClient()
        // The stub's base URL ends in /api, which is removed before the URL is given to the
        // client.
        val url = stub.baseUrl.removeSuffix("/api")
        val token = client.login(url, "13800000000", "secret1").getOrThrow().token
        val store = SessionGeneratedAudioStore()
        // Each run gets a new temporary directory.
        val coordinator = SessionGeneratedAudioCoordinator(client, store, Files.createTempDirectory("gen").toFile())
        // All arguments are constant, so both calls make the same request; the shared
        // replyRequestId is what the assertions expect to be deduplicated on.
        suspend fun prepare() = coordinator.prepareFromReplyText(
            replyText = "欢迎来到直播间", replyRequestId = "reply-1", instructionId = "ins-1", instructionVersion = 1,
            requestToken = "tok-1", configId = "cfg-1", deviceId = "1", liveSessionId = "live-1",
            baseUrl = url, token = token,
        )
        val first = prepare()!!
        val second = prepare()!!
        assertEquals(GeneratedAudioStatus.READY, first.status)
        assertEquals(first.generatedAudioId, second.generatedAudioId)
        assertEquals(1, store.snapshot().size)
        // A length above zero shows that a real file was written at localFilePath.
        assertTrue(java.io.File(first.localFilePath).length() > 0)
    }
}
