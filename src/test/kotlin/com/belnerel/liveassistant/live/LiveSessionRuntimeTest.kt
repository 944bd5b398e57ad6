/*
 * Runs sessions that are started with the 启动导播 button. A PromoPaidQuotaFront sits in front of the
 * BackendStub and is built with entitlementActive = true. started() points the saved base URL at
 * the front before rendering, then clicks start and waits for "导播已开始". One test sends an admin
 * instruction, publishes a comment and checks the stored reply text. The other deletes the running
 * config at the backend and expects the terminal to stop and DirectorPlaybackService to be
 * stopped.
 */
package com.belnerel.liveassistant.live

import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.RuntimeInstructionExecutionStore
import com.belnerel.liveassistant.data.local.RuntimeInstructionStore
import com.belnerel.liveassistant.data.local.SessionGeneratedAudioStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossFormalDirectorConfigRequest
import com.belnerel.liveassistant.director.PromoPaidQuotaFront
import com.belnerel.liveassistant.service.DirectorPlaybackService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * A session started from 启动导播. The one paid exception, set by these tests alone: a front answers the
 * entitlement as an active service.
 */
abstract class StartedSessionTestBase : LiveConsoleScreenTestBase() {
    /**
     * Built from the base class's stub. Superclass initialization, including the login against
     * stub.baseUrl, has already run by the time this initializer executes.
     */
    private val front = PromoPaidQuotaFront(stub, entitlementActive = true)
    /**
     * Appends "/api" to the front's address, and both the settings store and the client calls
     * below are given this form.
     */
    protected val frontUrl = "${front.baseUrl}/api"

    @After
    fun closeFront() = front.close()

    protected fun started(): ComposeScreen {
        // Saved before show(), so the screen's start request goes through the front.
        runBlocking { BossBackendSettingsStore(app).saveBaseUrl(frontUrl) }
        return show().apply {
            click("启动导播")
            await("导播已开始")
        }
    }
}

class LiveSessionInstructionRuntimeTest : StartedSessionTestBase() {
    @Test
    fun anInstructionIsAnnouncedOnceAndTheNextCommentIsAnsweredUnderIt() {
        val screen = started()
        // The config id is the random UUID that the base class selected.
        val configId = runBlocking { terminalStore.terminalFlow.first()!!.selectedConfigId }
        runBlocking {
            // The formal config is created at the backend under the terminal's selected id before
            // any event is published for it.
            BossBackendClient().createFormalDirectorConfig(frontUrl, token, BossFormalDirectorConfigRequest("draft-1", configId,
                "茶叶店", "茶叶专场", "default_female", 1.0, 1.0, 1.0, "", false, profile = emptyMap(), modules = emptyMap())).getOrThrow()
        }
        screen.type(1, "现在开始抽奖")
        screen.click("立即发送管理员最高指令")
        screen.await("当前生效：现在开始抽奖")
        // The id is kept to pick this instruction's execution record out of the store later.
        val id = RuntimeInstructionStore(app).getCurrentInstruction()!!.instructionId
        stub.publishEvent(configId, "", "comment", "小王", "有优惠吗")
        // The runtime wrote the reply to the comment under the instruction, voiced it and staged it for playback;
        // the instruction itself ran nothing more than the announcement.
        screen.await { RuntimeInstructionExecutionStore(app).snapshot().any { it.instructionId == id && it.playbackTaskId.isNotBlank() } }
        val run = RuntimeInstructionExecutionStore(app).snapshot().single { it.instructionId == id }
        // !! requires the generated-audio record named by the execution. Its reply must contain
        // both the comment text and the instruction text.
        val reply = SessionGeneratedAudioStore(app).findByGeneratedAudioId(run.generatedAudioId)!!.replyText
        assertTrue(reply, "有优惠吗" in reply && "现在开始抽奖" in reply)
    }
}

class LiveSessionStopCommandTest : StartedSessionTestBase() {
    @Test
    fun aStopCommandFromTheBackendEndsPlayback() {
        val screen = started()
        // Deleting the running plan at the backend sends this phone a stop command.
        runBlocking {
            val configId = terminalStore.terminalFlow.first()!!.selectedConfigId
            // The config is created first, so the delete on the next line has a backend record to
            // remove.
            BossBackendClient().createFormalDirectorConfig(frontUrl, token, BossFormalDirectorConfigRequest("draft-1", configId,
                "茶叶店", "茶叶专场", "default_female", 1.0, 1.0, 1.0, "", false, profile = emptyMap(), modules = emptyMap())).getOrThrow()
            BossBackendClient().deleteFormalDirectorConfig(frontUrl, token, configId).getOrThrow()
        }
        // Waits until the terminal store shows the session as no longer running.
        screen.await { !runBlocking { terminalStore.terminalFlow.first()!!.isRunning } }
        // Reads the next stopped-service intent from the application's shadow, and its component
        // must name DirectorPlaybackService.
        assertEquals(DirectorPlaybackService::class.java.name, shadowOf(activity.application).nextStoppedService?.component?.className)
    }
}
