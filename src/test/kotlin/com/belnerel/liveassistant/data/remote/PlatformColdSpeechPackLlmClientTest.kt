/*
 * Asks PlatformColdSpeechPackLlmClient for ten cold-scene lines from a PlatformAiVoiceStub. All
 * ten must be distinct, and each of the three facts in the role text must appear in at least one
 * line.
 */
package com.belnerel.liveassistant.data.remote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PlatformAiVoiceStub

class PlatformColdSpeechPackLlmClientTest {
    @Test
    fun coldPackHoldsTheRequestFacts() = runBlocking {
        PlatformAiVoiceStub().use { platform ->
            val role = "主营云南高山普洱茶饼，357克一饼，支持七天无理由退货"
            val result = PlatformColdSpeechPackLlmClient().generate(
                platform.baseUrl + "/api", "token-1", "r1", "茶叶", role, listOf("欢迎来到直播间"), count = 10
            ).getOrThrow()
            // toSet() drops duplicates, so a size of 10 means no line repeats.
            assertEquals(10, result.coldSceneTexts.toSet().size)
            for (fact in listOf("主营云南高山普洱茶饼", "357克一饼", "支持七天无理由退货")) {
                assertTrue(fact, result.coldSceneTexts.any { fact in it })
            }
        }
    }
}
