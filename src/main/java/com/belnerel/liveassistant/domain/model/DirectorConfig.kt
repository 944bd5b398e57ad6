package com.belnerel.liveassistant.domain.model

/**
 * 导播词库配置
 */
data class DirectorConfig(
    val id: String,
    val configName: String,
    val roomName: String,
    val liveTypeText: String,
    val roleDescription: String,       // 角色描述文本
    val baseInitRules: List<String>,   // 基础开场规则
    val danmuRules: List<String>,      // 弹幕规则
    val coldSceneTexts: List<String>,  // 冷场文本
    val closingTexts: List<String>,    // 收播文本
    val welcomeTexts: List<String>,    // 进场欢迎
    val likeTexts: List<String>,       // 点赞文本
    val followTexts: List<String>,     // 关注文本
    val statsTexts: List<String>,      // 数据文本
    val rawJson: String,               // 原始JSON内容
    val createdAt: Long,
    val updatedAt: Long
) {
    /**
     * 非空文本模块数
     */
    val textModuleCount: Int
        get() = listOf(
            roleDescription,
            baseInitRules.joinToString(),
            danmuRules.joinToString(),
            coldSceneTexts.joinToString(),
            closingTexts.joinToString(),
            welcomeTexts.joinToString(),
            likeTexts.joinToString(),
            followTexts.joinToString(),
            statsTexts.joinToString(),
        ).count { it.isNotBlank() }

    /**
     * 总文本条数
     */
    val totalScriptCount: Int
        get() = baseInitRules.size + danmuRules.size + coldSceneTexts.size +
                closingTexts.size + welcomeTexts.size + likeTexts.size +
                followTexts.size + statsTexts.size +
                (if (roleDescription.isNotBlank()) 1 else 0)
}
