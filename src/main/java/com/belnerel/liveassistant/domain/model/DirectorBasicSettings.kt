/*
 * Holds one configuration's director settings as an immutable data class, where only configId must
 * be given and every other field has a default. Several defaults come from the companion
 * constants. Changes are made with copy(), which keeps each current value unless it is overridden.
 */
package com.belnerel.liveassistant.domain.model

/**
 * updatedAt's default is evaluated on each construction, so two instances built without it get
 * different times. copy() keeps the existing updatedAt unless a new one is passed. Speed, volume
 * and pitch are stored as strings such as "1.0", not as numbers.
 */
data class DirectorBasicSettings(
    val configId: String,
    val platformName: String = "抖音",
    val liveRoomId: String = "",
    val liveRoomInternalId: String = "",
    val liveRoomAccountId: String = "",
    val liveRoomShareUrl: String = "",
    val liveRoomCanonicalUrl: String = "",
    val liveRoomTitle: String = "",
    val liveRoomAnchorName: String = "",
    val liveRoomStatus: String = "",
    val liveRoomResolvedAt: String = "",
    val liveRoomResolveStatus: String = "UNBOUND",
    val audienceName: String = "家人们",
    val robotName: String = "直播助理",
    val entryTypeText: String = "小黄车卖货",
    val allowedEntryText: String = "小黄车、商品卡、几号链接",
    val forbiddenEntryText: String = "微信、私信、电话、站外平台、小风车、小房子",
    val batchMessageCount: Int = 1,
    val enableTimedInit: Boolean = true,
    val timedInitIntervalSeconds: Int = 200,
    val timedInitTemplate: String = DEFAULT_TIMED_INIT_TEMPLATE,
    val ignoreNumericNickname: Boolean = false,
    val ignoreMaskedNickname: Boolean = false,
    val ignoredNicknameKeywords: List<String> = emptyList(),
    val ignoredCommentKeywords: List<String> = DEFAULT_COMMENT_BLOCK_WORDS,
    val enableVariableScript: Boolean = true,
    val audienceNameVariables: String = "家人们、老铁们、朋友们、老板们、新进来的家人们",
    val toneVariables: String = "来、注意看、简单说一下、给大家说清楚",
    val boundKnowledgeBaseId: String = "",
    val boundKnowledgeBaseName: String = "",
    val enableKnowledgeBaseForComment: Boolean = true,
    val knowledgeBaseMinScore: Int = 3,
    val normalCommentMaxChars: Int = 60,
    val allowModelSupplementWhenKnowledgeMiss: Boolean = true,
    val normalCommentImmediateTts: Boolean = true,
    val knowledgeMissFallbackText: String = DEFAULT_KNOWLEDGE_MISS_FALLBACK,
    val roleRuleVersion: Int = 1,
    val roleRuleUpdatedAt: Long = 0L,
    val roleRuleUpdatedBy: String = "",
    val roleHistory: List<DirectorRoleVersion> = emptyList(),
    val voiceId: String = "",
    val voiceName: String = "",
    val voiceSpeed: String = "1.0",
    val voiceVolume: String = "1.0",
    val voicePitch: String = "1.0",
    val voicePreviewedVoiceId: String = "",
    val voicePreviewedAt: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis()
) {
    // The two strings are const, so they are fixed at compile time. The block-word list is a plain
    // val because const cannot hold a List.
    companion object {
        /**
         * Serves as the default for knowledgeMissFallbackText.
         */
        const val DEFAULT_KNOWLEDGE_MISS_FALLBACK =
            "宝子，这个问题我这边先不乱说，具体可以看一下商品页面说明，或者直接在公屏换个问法，我给你抓重点讲清楚。"
        /**
         * The parts join into one string with no separator added, so each part relies on its own
         * punctuation. This string is the default for timedInitTemplate.
         */
        const val DEFAULT_TIMED_INIT_TEMPLATE =
            "你现在正在直播，" +
                    "必须遵守提示词里的约束规范。" +
                    "禁止说夸大承诺、医疗保健违规词、绝对化用语和站外引导。" +
                    "介绍产品时只讲真实卖点、使用感受和实际功能，语言自然真诚，不要机械重复。" +
                    "所有回答必须围绕当前直播间资料和允许入口，不要引导微信、私信、电话或站外平台。"

        /**
         * Serves as the default for ignoredCommentKeywords. Every instance built with that default
         * shares this same list object.
         */
        val DEFAULT_COMMENT_BLOCK_WORDS = listOf(
            "垃圾", "100遍",
            "伊斯兰教", "基督教", "佛教", "股票", "风水",
            "算命", "比特币", "区块链", "主席", "你妈",
            "傻逼", "举报", "共产党", "违规", "无人", "少羽",
            "音乐", "运营", "管理员", "开发者", "音量",
            "退款", "无聊", "声音", "调到", "静音", "来首",
            "阅兵", "武器", "枪支", "日子", "节日", "什么节",
            "自杀", "跳楼", "处方", "替代", "二进制", "放个",
            "微信"
        )
    }
}
