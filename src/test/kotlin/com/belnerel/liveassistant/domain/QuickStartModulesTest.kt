/*
 * Feeds a one-product quick-start draft through QuickStartModuleContentGenerator and the default
 * module builder. It checks the welcome split, the timed-broadcast mode, the cold-scene count, and
 * the keyword items' order and reply. The test has no Robolectric runner.
 */
package com.belnerel.liveassistant.domain

import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.local.SetupProduct
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.quickstart.QuickStartModuleContentGenerator
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A quick-start draft gives module texts, and the default modules split them into name slot and fixed tail. */
class QuickStartModulesTest {
    @Test
    fun draftTextsBecomeSplicedWelcomeAndOrderedKeywordItems() {
        val draft = SetupDraft(draftId = "d1", products = listOf(SetupProduct(name = "蓝月亮洗衣液", linkNo = "1号链接")))
        val generated = QuickStartModuleContentGenerator.generate(draft)
        // The generated lists fill the config's positional slots in this order, so swapping two
        // would move texts into the wrong modules.
        val config = DirectorConfig(
            "c1", "配置一", "测试间", "小黄车卖货", "", generated.baseInitRules, generated.danmuRules,
            generated.coldSceneTexts, generated.closingTexts, generated.welcomeTexts, generated.likeTexts,
            generated.followTexts, generated.statsTexts, "{}", 1L, 1L
        )
        val modules = DirectorTtsModuleDefaults.buildDefaultModules(config).associateBy { it.moduleKey }

        val welcome = modules.getValue("welcome").items.first()
        assertEquals(DirectorTtsItemMode.DYNAMIC_SPLICE, welcome.mode)
        // The name slot is expected with an upper-case {NAME} placeholder, unlike the {name} used
        // in templates elsewhere.
        assertEquals("欢迎{NAME}", welcome.dynamicText)
        // The tail is checked only at its ends, and it must close with the draft's product name;
        // the first argument is the failure message, so a mismatch prints the actual tail.
        assertTrue(welcome.fixedText, welcome.fixedText.startsWith("来到直播间") && welcome.fixedText.endsWith("聊蓝月亮洗衣液。"))
        assertEquals(DirectorTtsItemMode.FULL_TTS, modules.getValue("timed_broadcast").items.first().mode)
        assertEquals(generated.coldSceneTexts.size, modules.getValue("cold_scene").items.size)

        val keywords = generated.commentKeywordItems
        // sortIndex is expected to run 0, 1, 2 and so on in list order, with no gaps.
        assertEquals((0 until keywords.size).toList(), keywords.map { it.sortIndex })
        // The first reply joins the draft's product name and link number.
        assertEquals("蓝月亮洗衣液，1号链接。", keywords.first().replyText)
    }
}
