/*
 * Tests DanmakuPollingManager and RemoteControlSyncRetrier against a BackendStub over HTTP, and
 * has one more poll that is fed by a CommentCollectorStub. setUp logs in through BossBackendClient
 * and creates the formal config "cfg-danmaku" at the backend. It then writes the base URL, the
 * session and a terminal that selects that config into Context-backed stores. So each test passes
 * the manager only ctx, and the manager finds everything else in those stores. tearDown closes the
 * stub after each test.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorSyncStateStore
import com.belnerel.liveassistant.data.local.LiveCommentConnectorSettingsStore
import com.belnerel.liveassistant.data.local.LiveCommentReplyTaskStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendStub
import stubs.CommentCollectorStub

@RunWith(RobolectricTestRunner::class)
class DanmakuPollingManagerTest {
    private val stub = BackendStub()
    private val client = BossBackendClient()
    private val url = stub.baseUrl.removeSuffix("/api")
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var token: String

    @Before
    fun setUp() = runBlocking {
        val login = client.login(url, "13800000001", "secret1").getOrThrow()
        token = login.token
        client.createFormalDirectorConfig(url, token, BossFormalDirectorConfigRequest(
            "draft-1", "cfg-danmaku", "王记茶叶", "早场", "default_female", 1.0, 1.0, 1.0, "", false,
            profile = emptyMap(), modules = emptyMap())).getOrThrow()
        BossBackendSettingsStore(ctx).saveBaseUrl(stub.baseUrl)
        BossBackendSettingsStore(ctx).saveLoginSession(login.token, login.accountId)
        // create runs before selectConfig, so the selection lands on the terminal this phone just
        // made.
        SoftwareDirectorTerminalStore(ctx).create("本机")
        SoftwareDirectorTerminalStore(ctx).selectConfig("cfg-danmaku", "早场")
    }

    @After
    fun tearDown() = stub.close()

    @Test
    fun postedCommentBecomesReplyDecisionAndQueuedSpeech() = runBlocking {
        // One published comment is expected to make pollOnce report 1 and leave exactly one reply
        // task, which single() enforces.
        stub.publishEvent("cfg-danmaku", "", "comment", "小王", "这个茶叶怎么泡")
        assertEquals(1, DanmakuPollingManager.pollOnce(ctx))
        val task = LiveCommentReplyTaskStore(ctx).tasksFlow.first().single()
        assertEquals("小王", task.viewerName)
        assertTrue(task.aiPrompt.contains("这个茶叶怎么泡"))
        // The actual message is passed as the assertion message, so a failure prints the text that
        // came back.
        assertTrue(DanmakuPollingManager.lastMessage.value, DanmakuPollingManager.lastMessage.value.startsWith("回复 小王：小王，你问的「这个茶叶怎么泡」"))
        // The event was acknowledged: a second poll finds nothing.
        assertEquals(0, DanmakuPollingManager.pollOnce(ctx))
    }

    @Test
    fun secondDeviceLeaseIsRefused() = runBlocking {
        // Another session on "other-phone" takes the lease first, so this phone's start must come
        // back as CONFLICT and its local lease must stay inactive.
        client.acquireDirectorLease(url, token, "s-other", "cfg-danmaku", "", "", "other-phone", "", false).getOrThrow()
        assertEquals(DanmakuPollingManager.DirectorStartOutcome.CONFLICT, DanmakuPollingManager.acquireAndReportStart(ctx))
        assertTrue(!DanmakuPollingManager.leaseSnapshot().active)
    }

    @Test
    fun retrierSyncsSpeedThatFailedToSync() = runBlocking {
        RemoteControlSyncRetrier.scheduleRetry(ctx, 1.2f, 0L)
        val store = DirectorSyncStateStore(ctx)
        // Waits at most 50 × 200 ms = 10 s for the pending speed to clear; once it is null the
        // remaining iterations do nothing.
        repeat(50) { if (store.state().pendingRemoteControlSpeed != null) delay(200) }
        assertEquals(null, store.state().pendingRemoteControlSpeed)
        // Revision 1 means exactly one remote-control update was applied.
        assertEquals(1L, store.state().appliedRemoteControlRevision)
        // Sends an empty JSONObject and reads speed from the result, which must be the 1.2 the
        // retrier pushed, within 0.001.
        assertEquals(1.2, client.updateDirectorRemoteControl(url, token, JSONObject()).getOrThrow().speed, 0.001)
    }
}

/** 我的 → 设置 → 弹幕接入 with 使用自建服务器 on: the poller reads the record that screen saves. */
@RunWith(RobolectricTestRunner::class)
class DanmakuOwnServerPollTest {
    @Test
    fun theSavedOwnServerRecordFeedsThePoller() = runBlocking {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // use closes the collector when the block ends, even if an assertion fails.
        CommentCollectorStub("collector-1").use { collector ->
            SoftwareDirectorTerminalStore(ctx).create("本机")
            SoftwareDirectorTerminalStore(ctx).selectConfig("cfg-plan", "早场")
            LiveCommentConnectorSettingsStore(ctx).saveSettings(LiveCommentConnectorSettings("standalone_danmaku", enabled = true,
                liveRoomId = "room-9", serverUrl = collector.eventsUrl, collectorToken = "collector-1", useOwnServer = true))
            collector.post("room-9", "老张", "有运费险吗")
            assertEquals(1, DanmakuPollingManager.pollOnce(ctx))
            assertEquals("老张", LiveCommentReplyTaskStore(ctx).tasksFlow.first().single().viewerName)
        }
    }
}
