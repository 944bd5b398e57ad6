/*
 * Runs ManagedGatewayClient against a ManagedGatewayStub with one customer holding 1000 points.
 * The test covers TTS generation charged to that customer, config generation from a role text and
 * a connection test with an unknown token.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ManagedGatewayStub

class ManagedGatewayClientTest {
    @Test
    fun ttsAndLlmAreChargedToTheCustomer() = runBlocking {
        ManagedGatewayStub().use { gateway ->
            val settings = ApiModeSettings(
                managedGatewayBaseUrl = gateway.baseUrl,
                managedCustomerToken = gateway.addCustomer("林记茶行", 1000)
            )
            val client = ManagedGatewayClient()
            val task = TtsAudioTask(
                id = "t1", configId = "c1", configName = "茶叶专场", moduleKey = "cold_scene", moduleTitle = "冷场",
                itemIndex = 0, text = "普洱茶饼今天买二送一", fileName = "t1.mp3", createdAt = 1L, updatedAt = 1L
            )
            val audio = client.generateTtsAudio(settings, task).getOrThrow()
            // The text has 10 characters and the balance goes from 1000 to 990, one point per
            // character.
            assertEquals(10, audio.textChars)
            assertEquals(990, audio.balancePoints)
            // The audioUrl is fetched directly, and the bytes start with a RIFF header.
            assertEquals("RIFF", String(URL(audio.audioUrl).readBytes(), 0, 4))

            // The generated content must carry a fact taken from the input text.
            val content = client.generateDirectorConfig(settings, "主营普洱茶饼。支持七天无理由退货。", "qwen-turbo", 800, 0.7).getOrThrow()
            assertTrue(content, "支持七天无理由退货" in content)

            // With an unknown customer token, the connection test fails with a message that starts
            // with the HTTP status 401.
            val refused = client.testConnection(settings.copy(managedCustomerToken = "not-a-customer"))
            assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("401"))
        }
    }
}
