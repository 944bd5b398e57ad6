/*
 * Clones a voice through PlatformVoiceCloneClient and previews it with PlatformTtsPreviewClient.
 * After the voice is deleted, a later preview must fail with the service's message.
 */
package com.belnerel.liveassistant.data.remote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PlatformAiVoiceStub
import stubs.PlatformStubBase

class PlatformVoiceCloneClientTest {
    /**
     * The target model the clone must report, also passed to every preview call.
     */
    private val vc = "qwen3-tts-vc-2026-01-22"

    @Test
    fun clonedVoicePreviewsUntilDeleted() = runBlocking {
        PlatformAiVoiceStub().use { platform ->
            val base = platform.baseUrl + "/api"
            val cloned = PlatformVoiceCloneClient(base, "token-1")
                .clone("店长 小林", PlatformStubBase.wav("我是店长小林", "me"), "audio/wav", true, "acc-1").getOrThrow()
            // The clone reports the target model given above.
            assertEquals(vc, cloned.targetModel)

            val tts = PlatformTtsPreviewClient(base, "token-1")
            val short = tts.preview(cloned.voiceId, "大家好", vc, "p1").getOrThrow().bytes
            val long = tts.preview(cloned.voiceId, "大家好，今天的普洱茶饼买二送一", vc, "p2").getOrThrow().bytes
            assertEquals("RIFF", String(short, 0, 4))
            // Audio is WAV, and the longer text yields more bytes.
            assertTrue(long.size > short.size)

            PlatformVoiceCloneClient(base, "token-1").delete(cloned.voiceId, "acc-1").getOrThrow()
            // The preview callers show the service's message and release their lock.
            val gone = tts.preview(cloned.voiceId, "大家好", vc, "p3")
            // After deletion the preview result is a failure, not an exception thrown out of the
            // call.
            assertEquals("音色不存在或已删除", gone.exceptionOrNull()?.message)
        }
    }
}
