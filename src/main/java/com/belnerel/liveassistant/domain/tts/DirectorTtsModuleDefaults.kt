/*
 * Builds the default text-to-speech module configurations for a live-stream director from a saved
 * DirectorConfig. buildDefaultModules calls one builder per module. Fixed-audio modules pass user
 * texts through mergeSceneTexts and wrap each line with fixedAudioItem. Dynamic-splice modules
 * send merged texts to buildDynamicItems, which splits each line into a name-bearing prefix and a
 * fixed tail, or keeps it whole as full TTS. The object holds no state, so each call returns newly
 * built lists that depend only on the config and, for audio tails, on the local file system.
 */
package com.belnerel.liveassistant.domain.tts

import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleType
import com.belnerel.liveassistant.domain.model.DirectorTtsPlayMode
import java.io.File

/**
 * Every builder is public and can be called alone; buildProductExplainModule is not part of
 * buildDefaultModules.
 */
object DirectorTtsModuleDefaults {

    // ═══════════════════════════════════════════════════════════
    // 构建默认模块列表
    // ═══════════════════════════════════════════════════════════
    fun buildDefaultModules(config: DirectorConfig): List<DirectorTtsModuleConfig> {
        // List order differs from priority order: the priorities set below run from 10 (cold
        // scene) to 90 (keyword reply), so any consumer ranking modules must read priority rather
        // than position.
        return listOf(
            buildColdSceneModule(config),          // 固定音频 - 冷场氛围内容
            buildClosingDealModule(config),         // 固定音频 - 促单引导词
            buildWelcomeModule(config),             // 动态拼接 - 欢迎
            buildLikeModule(config),                // 动态拼接 - 点赞
            buildFollowModule(config),              // 动态拼接 - 关注
            buildTimedBroadcastModule(config),      // 全文 TTS - 定时播报，用 config.statsTexts 种子化 items
            buildCommentKeywordModule(),            // 关键词固定回复
            buildCommentLatestModule(config)        // 普通弹幕回复，用 danmuRules 第一条种子化
        )
    }

    /** 商品/服务讲解模块，默认不带条目 */
    fun buildProductExplainModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // The module starts with no items, so nothing is spoken until items are added to it
        // elsewhere.
        return DirectorTtsModuleConfig(
            moduleKey = "product_explain",
            moduleTitle = "商品/服务讲解",
            moduleType = DirectorTtsModuleType.FIXED_AUDIO,
            enabled = true,
            playMode = DirectorTtsPlayMode.SEQUENCE,
            intervalSeconds = 180,
            priority = 70,
            items = emptyList()
        )
    }

    // ── 冷场设置模块 ────────────────────────────────────────────
    fun buildColdSceneModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // 用用户当前保存的 coldSceneTexts 种子化（为空时取标准模板前 5 句）
        val merged = mergeSceneTexts(config.coldSceneTexts, standardColdTemplates(), minimumCount = 5)
        // Each merged line becomes one fixed-audio item, so the third line yields id
        // "cold_scene_3" with sortIndex 2 and an empty audioPath.
        val items = merged.mapIndexed { index, text ->
            fixedAudioItem("cold_scene", index, text)
        }
        // Cold scene is the only default module that sets idleSecondsBeforeStart.
        return DirectorTtsModuleConfig(
            moduleKey = "cold_scene",
            moduleTitle = "冷场设置",
            moduleType = DirectorTtsModuleType.FIXED_AUDIO,
            enabled = true,
            playMode = DirectorTtsPlayMode.RANDOM,
            intervalSeconds = 30,
            idleSecondsBeforeStart = 1,
            priority = 10,
            items = items
        )
    }

    // ── 促单设置模块 ────────────────────────────────────────────
    fun buildClosingDealModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // 用户保存的 closingTexts 直接沿用为 FIXED_AUDIO（为空时取标准模板前 3 句）
        val merged = mergeSceneTexts(config.closingTexts, standardClosingTemplates(), minimumCount = 3)
        // Same pattern as cold scene: user lines are kept when any are non-blank, otherwise all
        // three standard closing lines are used.
        val items = merged.mapIndexed { index, text ->
            fixedAudioItem("closing_deal", index, text)
        }
        return DirectorTtsModuleConfig(
            moduleKey = "closing_deal",
            moduleTitle = "促单设置",
            moduleType = DirectorTtsModuleType.FIXED_AUDIO,
            enabled = true,
            playMode = DirectorTtsPlayMode.RANDOM,
            intervalSeconds = 180,
            priority = 80,
            items = items
        )
    }

    // ── 欢迎模块 ────────────────────────────────────────────────
    fun buildWelcomeModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // minimumCount 24 equals the size of standardWelcomeTemplates, so an empty welcomeTexts
        // yields all 24 templates. For example, "欢迎{name}，有问题直接在公屏问。" becomes dynamicText
        // "欢迎{name}，" and fixedText "有问题直接在公屏问。".
        val items = buildDynamicItems(
            moduleKey = "welcome",
            texts = mergeSceneTexts(config.welcomeTexts, standardWelcomeTemplates(), minimumCount = 24),
            defaultDynamicText = "欢迎 {NAME}",
            defaultFixedText = "来到直播间，先随便看看。",
            defaultFixedAudioPrefix = "welcome_suffix"
        )
        return DirectorTtsModuleConfig(
            moduleKey = "welcome",
            moduleTitle = "进场欢迎",
            moduleType = DirectorTtsModuleType.DYNAMIC_SPLICE,
            enabled = true,
            minIntervalSeconds = 15,
            maxQueueSize = 10,
            priority = 30,
            items = items
        )
    }

    // ── 点赞模块 ────────────────────────────────────────────────
    fun buildLikeModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // With no saved likeTexts, all 16 standard like templates are used, because minimumCount
        // matches that list's length.
        val items = buildDynamicItems(
            moduleKey = "like",
            texts = mergeSceneTexts(config.likeTexts, standardLikeTemplates(), minimumCount = 16),
            defaultDynamicText = "感谢 {NAME} 点赞",
            defaultFixedText = "谢谢你的点赞支持。",
            defaultFixedAudioPrefix = "like_suffix"
        )
        // Like thanks has the longest minIntervalSeconds of the dynamic modules here, 60.
        return DirectorTtsModuleConfig(
            moduleKey = "like",
            moduleTitle = "点赞感谢",
            moduleType = DirectorTtsModuleType.DYNAMIC_SPLICE,
            enabled = true,
            minIntervalSeconds = 60,
            maxQueueSize = 10,
            priority = 20,
            items = items
        )
    }

    // ── 关注模块 ────────────────────────────────────────────────
    fun buildFollowModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // As with likes, all 16 standard follow templates are used when followTexts holds nothing
        // non-blank.
        val items = buildDynamicItems(
            moduleKey = "follow",
            texts = mergeSceneTexts(config.followTexts, standardFollowTemplates(), minimumCount = 16),
            defaultDynamicText = "感谢 {NAME} 关注",
            defaultFixedText = "谢谢关注，欢迎常来。",
            defaultFixedAudioPrefix = "follow_suffix"
        )
        return DirectorTtsModuleConfig(
            moduleKey = "follow",
            moduleTitle = "关注感谢",
            moduleType = DirectorTtsModuleType.DYNAMIC_SPLICE,
            enabled = true,
            minIntervalSeconds = 20,
            maxQueueSize = 10,
            priority = 40,
            items = items
        )
    }

    // ── 定时播报模块（使用 statsTexts）──
    fun buildTimedBroadcastModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // 每条 statsTexts 写成一条全文 TTS item
        val items = config.statsTexts.mapIndexed { index, template ->
            DirectorTtsModuleItem(
                id = "timed_broadcast_${index + 1}",
                mode = DirectorTtsItemMode.FULL_TTS,
                text = template,
                templateText = template,
                sortIndex = index
            )
        }
        // If statsTexts is empty, this module is returned with no items. Item ids are 1-based and
        // sortIndex is 0-based.
        return DirectorTtsModuleConfig(
            moduleKey = "timed_broadcast",
            moduleTitle = "定时播报",
            moduleType = DirectorTtsModuleType.FULL_TTS,
            enabled = true,
            intervalSeconds = 900,
            priority = 15,
            items = items
        )
    }

    // ── 关键词弹幕回复模块 ──────────────────────────────────────
    fun buildCommentKeywordModule(): DirectorTtsModuleConfig {
        // The keyword module is the only default that sets allowInterruptOthers, and it has the
        // highest priority here, 90.
        return DirectorTtsModuleConfig(
            moduleKey = "comment_keyword",
            moduleTitle = "关键词弹幕回复",
            moduleType = DirectorTtsModuleType.KEYWORD_AUDIO,
            enabled = true,
            minIntervalSeconds = 1,
            allowInterruptOthers = true,
            priority = 90,
            items = emptyList()
        )
    }

    // ── 普通弹幕回复模块 ────────────────────────────────────────
    // 以 danmuRules 第一条作为回复模板，为空时使用内置模板。
    fun buildCommentLatestModule(config: DirectorConfig): DirectorTtsModuleConfig {
        // Only the first danmu rule is used and the rest are ignored. A null or whitespace-only
        // first rule falls back to the built-in template with {NAME} and {CONTENT} placeholders. A
        // non-blank rule is kept as is, untrimmed.
        val seedTemplate = config.danmuRules.firstOrNull()
            ?.ifBlank { "观众{NAME}说：{CONTENT}。先称呼{NAME}，再抓住弹幕重点简短回复；不要复述原弹幕，不输出违规词、联系方式、站外引导或内部信息。" }
            ?: "观众{NAME}说：{CONTENT}。先称呼{NAME}，再抓住弹幕重点简短回复；不要复述原弹幕，不输出违规词、联系方式、站外引导或内部信息。"
        // This always produces exactly one item, with id "comment_latest_1" and sortIndex 0.
        val items = listOf(seedTemplate).mapIndexed { i, tmpl ->
            DirectorTtsModuleItem(
                id = "comment_latest_${i + 1}",
                mode = DirectorTtsItemMode.FULL_TTS,
                text = tmpl,
                templateText = tmpl,
                sortIndex = i
            )
        }
        return DirectorTtsModuleConfig(
            moduleKey = "comment_latest",
            moduleTitle = "普通弹幕回复",
            moduleType = DirectorTtsModuleType.DYNAMIC_SPLICE,
            enabled = true,
            minIntervalSeconds = 1,
            maxQueueSize = 10,
            // 50（低于 keyword 90）
            priority = 50,
            items = items
        )
    }

    // ── 辅助：构建动态拼接 items ─────────────────────────────────
    // 支持的写法：
    //   "{NAME} 前缀 + 固定尾巴"：拆成 dynamicText + fixedText；
    //   "前缀|尾巴"（或全角｜）：尾巴是可读的本地音频文件时作为尾巴音频，否则作为尾巴文本；
    //   仅含 {NAME} 的整句：在 {NAME} 之后断开，紧跟的标点并入前缀；
    //   其他情况整句走全文 TTS。
    fun buildDynamicItems(
        moduleKey: String,
        texts: List<String>,
        defaultDynamicText: String,
        defaultFixedText: String,
        defaultFixedAudioPrefix: String
    ): List<DirectorTtsModuleItem> {
        // The fallback joins the defaults with " + ", so the plus branch splits it back apart; for
        // welcome it yields dynamicText "欢迎 {NAME}" and fixedText "来到直播间，先随便看看。". The three
        // builders above never pass an empty list, because mergeSceneTexts returns standard
        // templates instead.
        val fallbackTexts = listOf("$defaultDynamicText + $defaultFixedText")
        return (texts.ifEmpty { fallbackTexts }).mapIndexed { index, raw ->
            val text = raw.trim()
            // Matching ignores case, so the lowercase {name} in the standard templates counts as a
            // name placeholder.
            val hasName = text.contains("{NAME}", ignoreCase = true)
            // The plus sign, ASCII or full-width, must have whitespace on both sides, so
            // "{NAME}+谢谢" is not split here. Only the first such match is used, and later pluses
            // stay in the tail.
            val plusMatch = Regex("""\s+[+＋]\s+""").find(text)
            if (plusMatch != null && hasName) {
                // The prefix must itself hold the placeholder. "谢谢 + {NAME}" fails the check below
                // and falls through to the separator and name branches.
                val dyn = text.substring(0, plusMatch.range.first).trim()
                // range.last + 1 starts after the whitespace that the regex consumed after the
                // plus sign.
                val tail = text.substring(plusMatch.range.last + 1).trim()
                if (dyn.contains("{NAME}", ignoreCase = true) && dyn.isNotBlank() && tail.isNotBlank()) {
                    return@mapIndexed DirectorTtsModuleItem(
                        id = "${moduleKey}_${index + 1}",
                        mode = DirectorTtsItemMode.DYNAMIC_SPLICE,
                        dynamicText = dyn,
                        fixedText = tail,
                        fixedAudioPath = "",
                        templateText = text,
                        sortIndex = index
                    )
                }
            }

            // The ASCII bar is checked first, so a text holding both bars splits on the ASCII one.
            val separator = when {
                text.contains("|") -> "|"
                text.contains("｜") -> "｜"
                else -> ""
            }
            when {
                separator.isNotBlank() -> {
                    // limit = 2 splits only at the first separator, so any later separators remain
                    // inside the suffix.
                    val parts = text.split(separator, limit = 2)
                    // A blank prefix such as in "|/sdcard/a.mp3" is replaced by
                    // defaultDynamicText.
                    val prefix = parts.getOrNull(0).orEmpty().trim().ifBlank { defaultDynamicText }
                    val suffix = parts.getOrNull(1).orEmpty().trim()
                    // The tail is treated as an audio path only when the file passes the checks in
                    // isExistingLocalAudioFile. In that case fixedText falls back to
                    // defaultFixedText and templateText is left unset.
                    if (suffix.isNotBlank() && isExistingLocalAudioFile(suffix)) {
                        DirectorTtsModuleItem(
                            id = "${moduleKey}_${index + 1}",
                            mode = DirectorTtsItemMode.DYNAMIC_SPLICE,
                            dynamicText = prefix,
                            fixedText = defaultFixedText,
                            fixedAudioPath = suffix,
                            sortIndex = index
                        )
                    } else if (hasName && suffix.isNotBlank()) {
                        // hasName covers the whole text, so here the placeholder may sit in either
                        // the prefix or the suffix.
                        DirectorTtsModuleItem(
                            id = "${moduleKey}_${index + 1}",
                            mode = DirectorTtsItemMode.DYNAMIC_SPLICE,
                            dynamicText = prefix,
                            fixedText = suffix,
                            fixedAudioPath = "",
                            templateText = text,
                            sortIndex = index
                        )
                    } else {
                        // Reached when the suffix is blank or the text has no name. The separator
                        // stays in the spoken text, e.g. "谢谢|支持" becomes a FULL_TTS item with that
                        // exact text.
                        fullTextItem(moduleKey, index, text)
                    }
                }

                // Also reached by texts that have a name and a spaced plus sign but failed the
                // checks in the plus branch.
                hasName -> {
                    // 完整 {NAME} 模板：在名字后断开，尾巴开头的简短标点
                    // （如"{NAME}，欢迎来到直播间"）并入前缀，剩余作尾巴
                    val nameMatch = Regex("""\{name\}""", RegexOption.IGNORE_CASE).find(text)
                    // The prefix runs from the start of the text through the closing brace of the
                    // placeholder.
                    val rawPrefix = nameMatch?.let { text.substring(0, it.range.last + 1).trim() }.orEmpty()
                    var rawTail = nameMatch?.let { text.substring(it.range.last + 1).trim() }.orEmpty()

                    // Only these listed marks move into the prefix; others, such as "、" or "：",
                    // stay at the start of the tail.
                    val leadingPunctMatch = Regex("""^[，,。！？!?]+""").find(rawTail)
                    val leadingPunct = leadingPunctMatch?.value.orEmpty()
                    var prefix = rawPrefix
                    if (leadingPunct.isNotBlank()) {
                        prefix = (prefix + leadingPunct)
                        rawTail = rawTail.removePrefix(leadingPunct).trimStart()
                    }

                    // The tail is blank when the name ends the sentence, e.g. "谢谢{name}！": the "！"
                    // moves to the prefix, nothing is left, and the whole text becomes full TTS.
                    if (prefix.isNotBlank() && rawTail.isNotBlank()) {
                        DirectorTtsModuleItem(
                            id = "${moduleKey}_${index + 1}",
                            mode = DirectorTtsItemMode.DYNAMIC_SPLICE,
                            dynamicText = prefix,
                            fixedText = rawTail,
                            fixedAudioPath = "",
                            templateText = text,
                            sortIndex = index
                        )
                    } else {
                        fullTextItem(moduleKey, index, text)
                    }
                }

                else -> fullTextItem(moduleKey, index, text)
            }
        }
    }

    // 纯全文 TTS 兜底构造，text 与 templateText 都是用户原文。
    private fun fullTextItem(moduleKey: String, index: Int, text: String): DirectorTtsModuleItem =
        DirectorTtsModuleItem(
            id = "${moduleKey}_${index + 1}",
            mode = DirectorTtsItemMode.FULL_TTS,
            text = text,
            templateText = text,
            sortIndex = index
        )

    /**
     * A path qualifies only if it is non-blank, ends in one of four audio extensions in any case,
     * and names a readable regular file of at least 512 bytes.
     */
    private fun isExistingLocalAudioFile(path: String): Boolean {
        if (path.isBlank()) return false
        val lower = path.lowercase()
        // The extension test runs before any file access, so text tails without an audio extension
        // never touch the file system.
        if (!listOf(".mp3", ".wav", ".m4a", ".aac").any { lower.endsWith(it) }) return false
        // runCatching turns any exception thrown by the file checks into false instead of letting
        // it escape the item builder.
        return runCatching {
            val file = File(path)
            file.isFile && file.canRead() && file.length() >= 512L
        }.getOrDefault(false)
    }

    // ── 辅助：标准模板库 ──────────────────────────────────────────

    fun standardWelcomeTemplates(): List<String> = listOf(
        "欢迎{name}来到直播间，先随便看看。",
        "欢迎{name}，有问题直接在公屏问。",
        "欢迎{name}进来，慢慢看别着急。",
        "欢迎{name}来到直播间。",
        "欢迎{name}，刚进来先坐一会。",
        "欢迎{name}，直播间见到你很开心。",
        "欢迎{name}进来，感谢你的停留。",
        "欢迎{name}来到这里，先听一听。",
        "欢迎{name}，有什么想问的尽管说。",
        "欢迎{name}来到直播间，先了解一下。",
        "欢迎{name}进来，今天也要开心。",
        "欢迎{name}，新进来的朋友你好。",
        "欢迎{name}来到直播间，感谢陪伴。",
        "欢迎{name}，先在直播间逛一逛。",
        "欢迎{name}进来，随时可以交流。",
        "欢迎{name}，很高兴在直播间见到你。",
        "欢迎{name}来到直播间，慢慢了解。",
        "欢迎{name}，谢谢你来到这里。",
        "欢迎{name}进来，先听主播讲一讲。",
        "欢迎{name}，刚来的朋友你好。",
        "欢迎{name}来到直播间，欢迎互动。",
        "欢迎{name}，有疑问直接告诉我。",
        "欢迎{name}进来，祝你今天心情好。",
        "欢迎{name}，感谢来到直播间。"
    )

    /**
     * Sixteen templates, matching the like builder's minimumCount. Each contains {name} followed
     * by more text, so every one splits into a prefix and a tail.
     */
    fun standardLikeTemplates(): List<String> = listOf(
        "感谢{name}帮忙点亮小心心。",
        "谢谢{name}的点赞支持。",
        "感谢{name}送来的点赞。",
        "谢谢{name}帮直播间点赞。",
        "感谢{name}的每一个赞。",
        "收到{name}的点赞啦，谢谢。",
        "谢谢{name}一直帮忙点赞。",
        "感谢{name}的点赞鼓励。",
        "{name}的点赞收到啦，谢谢。",
        "谢谢{name}点亮直播间。",
        "感谢{name}的暖心点赞。",
        "谢谢{name}的支持和点赞。",
        "感谢{name}帮忙增加人气。",
        "谢谢{name}的点赞陪伴。",
        "感谢{name}刚刚点的赞。",
        "谢谢{name}为直播间点赞。"
    )

    /**
     * Sixteen templates, matching the follow builder's minimumCount. Lines with a comma after the
     * name, such as "谢谢{name}，欢迎常来" forms, keep that comma in the prefix.
     */
    fun standardFollowTemplates(): List<String> = listOf(
        "谢谢{name}的关注，欢迎常来。",
        "感谢{name}关注直播间。",
        "谢谢{name}成为新朋友。",
        "感谢{name}的关注和支持。",
        "{name}关注成功啦，谢谢。",
        "谢谢{name}愿意留下关注。",
        "感谢{name}加入直播间。",
        "谢谢{name}的关注陪伴。",
        "欢迎{name}成为关注朋友。",
        "感谢{name}刚刚点了关注。",
        "谢谢{name}关注，常来聊天。",
        "感谢{name}的认可和关注。",
        "谢谢{name}关注直播间，欢迎常来。",
        "感谢{name}成为我们的新朋友。",
        "谢谢{name}的关注，直播间见。",
        "感谢{name}留下宝贵关注。"
    )

    /**
     * Five placeholder-free lines. They are stored as fixed-audio item text, and the cold scene
     * builder uses all five when nothing is saved.
     */
    fun standardColdTemplates(): List<String> = listOf(
        "家人们，正在讲解已确认的商品资料，有想了解的直接公屏问我。",
        "大家先慢慢看，不清楚的地方随时提问，主播按资料给讲清楚。",
        "直播进行中，新进来的家人可以先听一会儿，有问题打在公屏。",
        "关于商品的规格和卖点，主播会按已确认的资料逐项说明。",
        "家人们有感兴趣的可以直接在公屏留言，看到就回复。"
    )

    /**
     * Three lines, all used by the closing builder when closingTexts has nothing non-blank.
     */
    fun standardClosingTemplates(): List<String> = listOf(
        "家人们，商品名称和入口请以当前直播间页面展示为准。",
        "需要了解的家人，可以按当前允许的入口查看详情。",
        "下单前请核对规格信息，按自己的实际需要选择。"
    )

    /**
     * minimumCount limits only the fallback; take returns the whole standard list if minimumCount
     * exceeds its size.
     */
    private fun mergeSceneTexts(
        existing: List<String>,
        standard: List<String>,
        minimumCount: Int
    ): List<String> {
        // Lines are trimmed and blank ones dropped, so ["  a ", "", " "] returns ["a"], while ["",
        // " "] falls back to the standard templates.
        val cleaned = existing.map { it.trim() }.filter { it.isNotBlank() }
        if (cleaned.isEmpty()) return standard.take(minimumCount)
        // 用户有内容时原样保留，不用标准模板补足。
        return cleaned
    }

    /**
     * Item ids are 1-based ("cold_scene_1") while sortIndex is 0-based. audioPath is empty
     * unless a caller passes one.
     */
    fun fixedAudioItem(moduleKey: String, index: Int, text: String, audioPath: String = ""): DirectorTtsModuleItem =
        DirectorTtsModuleItem(
            id = "${moduleKey}_${index + 1}",
            mode = DirectorTtsItemMode.FIXED_AUDIO,
            text = text,  // text 主字段就是用户原文
            audioPath = audioPath,
            sortIndex = index
        )
}
