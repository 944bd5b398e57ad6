/*
 * Checks CommentDispatchRouter's decision for single comments, and LiveCommentIngestor's turning
 * of one comment event into a reply task. Every test uses the same settings and keyword module:
 * the settings ignore one keyword, and the module holds one KEYWORD_AUDIO item with one keyword
 * and a reply text. route fixes the viewer name, the template and the last argument, so each
 * routing test varies only the comment content.
 */
package com.belnerel.liveassistant.domain

import com.belnerel.liveassistant.domain.live.LiveCommentEvent
import com.belnerel.liveassistant.domain.live.LiveCommentIngestor
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.reply.CommentDispatchDecisionType
import com.belnerel.liveassistant.domain.reply.CommentDispatchRouter
import com.belnerel.liveassistant.domain.reply.LiveCommentReplyRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A viewer comment becomes a reply decision: keyword rule, ignore word, safety guard. */
@RunWith(RobolectricTestRunner::class)
class CommentReplyTest {
    /**
     * The one ignored keyword is the word that ignoredWordIsSkipped puts in the middle of its
     * comment.
     */
    private val settings = DirectorBasicSettings(configId = "c1", ignoredCommentKeywords = listOf("广告"))
    /**
     * The item's keyword is matched inside longer comments: keywordHitIsSpoken sends it with words
     * before and after it.
     */
    private val keywordModule = DirectorTtsModuleConfig(
        moduleKey = "comment_keyword",
        moduleTitle = "关键词弹幕回复",
        moduleType = DirectorTtsModuleType.KEYWORD_AUDIO,
        items = listOf(
            DirectorTtsModuleItem(id = "k1", mode = DirectorTtsItemMode.KEYWORD_AUDIO, keywords = listOf("多少钱"), replyText = "价格看1号链接")
        )
    )

    /**
     * A template with name and content placeholders is passed, yet on a keyword hit the expected
     * final text is the item's reply text unchanged.
     */
    private fun route(content: String) =
        CommentDispatchRouter.route("小王", content, keywordModule, "{name}说：{content}", settings, null)

    @Test
    fun keywordHitIsSpoken() {
        val decision = route("这个多少钱呀")
        assertEquals(CommentDispatchDecisionType.KEYWORD_HIT, decision.type)
        assertTrue(decision.shouldGenerateTts)
        assertEquals("价格看1号链接", decision.finalText)
    }

    @Test
    fun productQuestionWithAOneCharacterLightWordIsNotThanked() {
        // Example: a product question that contains a one-character light word must not become
        // LIGHT_INTERACTION, while the bare light word alone does.
        assertTrue(route("这个颜色好看吗").type != CommentDispatchDecisionType.LIGHT_INTERACTION)
        assertEquals(CommentDispatchDecisionType.LIGHT_INTERACTION, route("好").type)
    }

    @Test
    fun ignoredWordIsSkipped() {
        // The ignored word sits mid-comment, so the ignore rule matches by containment and
        // produces no TTS.
        val decision = route("发广告的来了")
        assertEquals(CommentDispatchDecisionType.IGNORE, decision.type)
        assertFalse(decision.shouldGenerateTts)
    }

    @Test
    fun offPlatformGuideIsBlockedWithFixedLine() {
        // A comment steering viewers off the platform gets SAFETY_BLOCK, and the fixed reply is
        // only checked for mentioning the public screen.
        val decision = route("加微信聊吧")
        assertEquals(CommentDispatchDecisionType.SAFETY_BLOCK, decision.type)
        assertTrue(decision.finalText.contains("公屏"))
    }

    @Test
    fun ingestedKeywordCommentBecomesSpeakableTask() {
        val event = LiveCommentEvent(id = "e1", configId = "c1", platform = "抖音", liveRoomId = "r1", viewerName = "小王", content = "多少钱")
        // With the nulls in place, the keyword module and settings alone must be enough to produce
        // the reply task.
        val result = LiveCommentIngestor.ingest(event, keywordModule, null, settings, null)
        // routeText is compared with the enum constant's own text, so a change to that wording
        // keeps this passing.
        assertEquals(LiveCommentReplyRoute.KEYWORD_REPLY.text, result.routeText)
        assertTrue(result.shouldSpeak)
        // The event comes back marked processed.
        assertTrue(result.event.processed)
        assertEquals("小王", result.task.viewerName)
        assertEquals("价格看1号链接", result.task.directTtsText)
    }
}
