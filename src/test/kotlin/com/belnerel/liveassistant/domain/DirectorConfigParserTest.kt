/*
 * Checks that DirectorConfigParser finds JSON inside a fenced block after a lead-in sentence,
 * trims string values, drops blank list entries, and returns null for text without JSON.
 */
package com.belnerel.liveassistant.domain

import com.belnerel.liveassistant.domain.parser.DirectorConfigParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Model output with a code fence around the JSON parses into the config's lists. */
@RunWith(RobolectricTestRunner::class)
class DirectorConfigParserTest {
    @Test
    fun parsesFencedJsonAndRejectsText() {
        // Worked example: " 专场 " trims to 专场, and the list 一, blank, 二 becomes 一, 二.
        val parsed = DirectorConfigParser.parse(
            "好的：\n```json\n{\"config_name\":\" 专场 \",\"cold_scene_texts\":[\"一\",\" \",\"二\"],\"welcome_templates\":[\"欢迎{name}\"]}\n```"
        )!!
        assertEquals("专场", parsed.configName)
        assertEquals(listOf("一", "二"), parsed.coldSceneTexts)
        assertEquals(listOf("欢迎{name}"), parsed.welcomeTemplates)
        assertNull(DirectorConfigParser.parse("没有配置"))
    }
}
