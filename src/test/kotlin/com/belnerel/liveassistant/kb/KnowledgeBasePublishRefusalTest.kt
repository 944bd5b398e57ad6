/*
 * Checks that KnowledgeBaseCenterScreen refuses to publish a base whose only entry holds the
 * content "加微信领取优惠". The base is saved before setContent, so the screen's first load finds it. The
 * refusal is read from the latest Toast through ShadowToast, and the stored lifecycle must still
 * be DRAFT afterwards.
 */
package com.belnerel.liveassistant.kb

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry
import com.belnerel.liveassistant.domain.model.KnowledgeBaseLifecycle
import com.belnerel.liveassistant.ui.mine.KnowledgeBaseCenterScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KnowledgeBasePublishRefusalTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val kbStore = KnowledgeBaseStore(activity.applicationContext)

    private fun ComposeScreen.await(done: () -> Boolean) {
        // Same polling as elsewhere: up to 300 rounds of a 20 ms idle and a 20 ms sleep, failing
        // with the visible texts.
        repeat(300) { if (done()) return; idle(20); Thread.sleep(20) }
        error("never got there; texts: ${texts()}")
    }

    @Test
    fun publishingIsRefusedForAnEntryTheTtsCannotSpeak() {
        runBlocking {
            kbStore.saveKnowledgeBase(
                KnowledgeBase("kb-1", "售后", entries = listOf(KnowledgeBaseEntry("e1", "联系方式", "加微信领取优惠"))),
            )
        }
        val screen = ComposeScreen(activity.window.decorView)
        activity.setContent { KnowledgeBaseCenterScreen(onBack = {}) }
        // Waits for the base name so the 发布 click below hits a loaded list.
        screen.await { screen.texts().contains("售后") }
        screen.click("发布")
        // The refusal shows as a Toast rather than as composed text, so the wait checks
        // ShadowToast instead of texts().
        screen.await { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已拒绝发布"))
        // single() requires the store to still hold exactly one base, which must remain DRAFT.
        assertEquals(KnowledgeBaseLifecycle.DRAFT, runBlocking { kbStore.knowledgeBasesFlow.first() }.single().lifecycle)
    }
}
