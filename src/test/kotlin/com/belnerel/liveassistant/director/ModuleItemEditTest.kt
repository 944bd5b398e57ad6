package com.belnerel.liveassistant.director

import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleItemEditTest : DirectorConfigCenterHarness() {
    @Test
    fun moduleItemTextIsEditedAndSaved() {
        val item = DirectorTtsModuleItem("c1", DirectorTtsItemMode.FIXED_AUDIO, text = "欢迎来到直播间")
        runBlocking {
            DirectorTtsModuleStore(activity).upsertModule(
                configId, DirectorTtsModuleConfig("cold_scene", "冷场话术", DirectorTtsModuleType.FIXED_AUDIO, items = listOf(item)),
            )
        }
        val screen = show(tab = "cold")
        screen.await("欢迎来到直播间")
        screen.click("修改")
        screen.type(0, "欢迎新朋友来到直播间")
        screen.click("保存")
        // The text is kept although its audio can't be made: no voice is chosen for this config.
        screen.await("文字已保存，音频生成失败：请先选择主播音色")
        val stored = runBlocking { DirectorTtsModuleStore(activity).modulesFlow(configId).first() }
        assertEquals("欢迎新朋友来到直播间", stored.single { it.moduleKey == "cold_scene" }.items.single().text)
    }
}
