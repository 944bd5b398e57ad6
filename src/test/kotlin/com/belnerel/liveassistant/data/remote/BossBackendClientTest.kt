/*
 * Runs BossBackendClient over HTTP against a BackendStub server, with a fresh login per test. The
 * tests cover entitlement, card redemption, director config snapshots, TTS audio, support
 * messages, update info and error reporting. Failures arrive as Result failures holding
 * BossBackendHttpException, and the expected messages put a fixed prefix for the operation or
 * failure kind before the server's reason.
 */
package com.belnerel.liveassistant.data.remote

import com.belnerel.liveassistant.data.remote.dto.BossBackendCreateTtsRequest
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class BossBackendClientTest {
    private val stub = BackendStub()
    private val client = BossBackendClient()
    /**
     * The stub's base URL ends in /api, and the client is handed the origin without that suffix.
     */
    private val url = stub.baseUrl.removeSuffix("/api")

    /**
     * Each test instance starts its own stub server, so each one must be closed.
     */
    @After
    fun tearDown() = stub.close()

    /**
     * Logs in and returns the session token used by the rest of the test.
     */
    private fun token() = runBlocking { client.login(url, "13800000000", "secret1").getOrThrow().token }

    /**
     * If the result is a success or holds another exception type, the cast throws and the test
     * fails.
     */
    private fun failure(result: Result<*>) = result.exceptionOrNull() as BossBackendHttpException

    @Test
    fun loginAnswersUnpaidEntitlementAndRefusesCards() = runBlocking {
        val token = token()
        val entitlement = client.queryEntitlement(url, token).getOrThrow()
        // A freshly logged-in, unpaid account has no active service and a realtime character
        // balance of zero.
        assertFalse(entitlement.serviceActive)
        assertEquals(0L, entitlement.liveRealtimeCharsBalance)
        // Redemption is refused with HTTP 400, and the message keeps the operation name before the
        // server's reason.
        val refused = failure(client.redeemCard(url, token, "VIP-2026-0001", "android-1"))
        assertEquals(400, refused.statusCode)
        assertEquals("兑换卡密 失败：卡密无效或已被使用", refused.message)
    }

    @Test
    fun directorConfigCreateSnapshotAndScriptItems() = runBlocking {
        val token = token()
        val created = client.createFormalDirectorConfig(url, token, BossFormalDirectorConfigRequest(
            "draft-1", "cfg-1", "王记茶叶", "早场", "default_female", 1.0, 1.0, 1.0, "", false,
            profile = mapOf("roomName" to "王记茶叶直播间"), modules = mapOf("COLD" to listOf("明前龙井今天上新"))
        )).getOrThrow()
        // The script item is added under the configId the server returned, not the local draft id.
        client.addFormalScriptItems(url, token, created.configId, "URGENCY", listOf("最后十单")).getOrThrow()
        val snapshot = client.formalDirectorConfigSnapshot(url, token, "cfg-1").getOrThrow()
        // The snapshot lists items in insertion order across modules: the COLD line from creation
        // first, then the added URGENCY line.
        assertEquals(listOf("明前龙井今天上新", "最后十单"), snapshot.scriptItems.map { it.text })
        assertEquals(listOf("COLD", "URGENCY"), snapshot.scriptItems.map { it.moduleType })
        assertEquals(listOf("cfg-1"), client.listDirectorConfigs(url, token).getOrThrow().map { it.id })
    }

    @Test
    fun ttsAudioLengthFollowsText() = runBlocking {
        val token = token()
        fun request(text: String) = BossBackendCreateTtsRequest("1", "room", scene = "COLD_SCENE", text = text,
            voice = "default_female", speed = 1.0, format = "mp3")
        val short = client.createTts(url, token, request("欢迎")).getOrThrow()
        val long = client.createTts(url, token, request("欢迎来到直播间，今天的龙井买二送一")).getOrThrow()
        // The audioUrl returned by createTts is passed back unchanged to
        // downloadFormalScriptAudio.
        val shortWav = client.downloadFormalScriptAudio(url, token, short.audioUrl).getOrThrow()
        val longWav = client.downloadFormalScriptAudio(url, token, long.audioUrl).getOrThrow()
        assertEquals("RIFF", String(shortWav, 0, 4))
        assertTrue(longWav.size > shortWav.size * 5)
    }

    @Test
    fun supportMessagesKeepTextAndImages() = runBlocking {
        val token = token()
        // Messages are listed in send order, so the text message comes first and the uploaded
        // image second.
        assertTrue(client.sendSupportMessage(url, token, "怎么开通服务？").getOrThrow().ok)
        assertTrue(client.uploadSupportImage(url, token, "image/png", byteArrayOf(1, 2, 3)).getOrThrow().ok)
        val messages = client.listSupportMessages(url, token).getOrThrow()
        assertEquals("怎么开通服务？", messages[0].content)
        assertEquals("image", messages[1].mediaType)
    }

    @Test
    fun updateInfoDescribesPublishedApk() = runBlocking {
        // These 4096 bytes are published as the release, so the expected hash and size can be
        // computed locally.
        val apk = ByteArray(4096) { it.toByte() }
        stub.publishRelease(23000, "2.30.0", "修复若干问题", apk)
        val update = client.fetchAppUpdate(url).getOrThrow()
        assertEquals(23000, update.versionCode)
        // The update info carries the SHA-256 and the size of exactly the published bytes, which
        // lets a download be checked.
        assertEquals(BackendStub.sha256(apk), update.apkSha256)
        assertEquals(4096L, update.apkSize)
    }

    @Test
    fun httpAndNetworkFailuresCarryDiagnosticMessages() = runBlocking {
        // An expired token is refused with 401, and the message names login, device binding or
        // entitlement as the failing check.
        val expired = failure(client.queryEntitlement(url, "tok-expired"))
        assertEquals(401, expired.statusCode)
        assertEquals("登录、设备绑定或权益校验失败：登录已失效，请重新登录", expired.message)
        // An unknown voice surfaces the provider's error as 502, with the voice name in the
        // message.
        val provider = failure(client.createTts(url, token(), BossBackendCreateTtsRequest("1", "room", scene = "COLD_SCENE",
            text = "你好", voice = "no_such_voice", speed = 1.0, format = "mp3")))
        assertEquals(502, provider.statusCode)
        assertEquals("TTS provider 错误：音色 no_such_voice 不存在", provider.message)
        // Starts a stub only to take its URL and then closes it, leaving an address with nothing
        // listening. health then fails with the unreachable-backend message instead of an HTTP
        // status.
        val stopped = BackendStub().let { down -> down.baseUrl.also { down.close() } }
        assertEquals("后端未启动或端口不可达，请检查服务地址", failure(client.health(stopped)).message)
    }
}
