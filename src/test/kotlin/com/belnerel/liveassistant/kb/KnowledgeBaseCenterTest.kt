package com.belnerel.liveassistant.kb

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belnerel.liveassistant.ComposeScreen
import com.belnerel.liveassistant.data.local.DirectorBasicSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.domain.model.DirectorConfig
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
class KnowledgeBaseCenterTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val kbStore = KnowledgeBaseStore(activity.applicationContext)

    private fun show() = ComposeScreen(activity.window.decorView).also {
        activity.setContent { KnowledgeBaseCenterScreen(onBack = {}) }
        it.idle()
    }

    private fun ComposeScreen.await(done: () -> Boolean) {
        repeat(300) { if (done()) return; idle(20); Thread.sleep(20) }
        error("never got there; texts: ${texts()}")
    }

    private fun base() = runBlocking { kbStore.knowledgeBasesFlow.first() }.single()

    @Test
    fun createdBaseIsBoundToTheCurrentConfigAndPublished() {
        val configId = java.util.UUID.randomUUID().toString()
        val config = DirectorConfig(
            configId, "直播配置", "直播间", "小黄车卖货", "角色", emptyList(), emptyList(), emptyList(), emptyList(),
            emptyList(), emptyList(), emptyList(), emptyList(), "", 1L, 1L,
        )
        runBlocking { DirectorConfigCatalogStore(activity.applicationContext).upsert(DirectorConfigRecord(configId, config)) }
        val screen = show()
        screen.type(0, "发货知识")
        screen.click("创建并绑定当前方案")
        screen.await { screen.texts().contains("使用中") }
        val bound = runBlocking { DirectorBasicSettingsStore(activity.applicationContext).settingsFlow.first() }.single()
        assertEquals(configId to base().id, bound.configId to bound.boundKnowledgeBaseId)

        screen.type(2, "发货时间")
        screen.type(3, "下单后48小时内发货")
        screen.click("保存条目")
        screen.await { base().entries.isNotEmpty() }
        screen.click("发布当前知识库")
        screen.await { base().lifecycle == KnowledgeBaseLifecycle.PUBLISHED }
        assertEquals("发货时间", base().entries.single().title)
    }

    @Test
    fun publishingIsRefusedForAnEntryTheTtsCannotSpeak() {
        runBlocking {
            kbStore.saveKnowledgeBase(
                KnowledgeBase("kb-1", "售后", entries = listOf(KnowledgeBaseEntry("e1", "联系方式", "加微信领取优惠"))),
            )
        }
        val screen = show()
        screen.await { screen.texts().contains("售后") }
        screen.click("发布")
        screen.await { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已拒绝发布"))
        assertEquals(KnowledgeBaseLifecycle.DRAFT, base().lifecycle)
    }
}
