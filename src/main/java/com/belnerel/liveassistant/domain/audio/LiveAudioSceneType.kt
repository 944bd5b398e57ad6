/*
 * Lists the spoken-audio scene kinds, each with a display label and an integer priority, where
 * requiresCooldown defaults to false.
 */
package com.belnerel.liveassistant.domain.audio

enum class LiveAudioSceneType(
    val label: String,
    val priority: Int,
    val requiresCooldown: Boolean = false
) {
    ADMIN_BROADCAST("管理员消息", 120),
    /**
     * Ties with PRODUCT_EXPLANATION at 10, so priority alone cannot order these two.
     */
    COLD_SCENE("冷场话术", 10),
    PRODUCT_EXPLANATION("冷场讲解", 10),
    WELCOME_NAMED("欢迎点名", 70),
    FOLLOW_THANKS("关注感谢", 80),
    LIKE_THANKS("点赞感谢", 60),
    COMMENT_REPLY("弹幕回复", 100),
    SALES_PUSH("促单", 50, requiresCooldown = true),
    LIVE_TIME_REPORT("直播报时", 40, requiresCooldown = true)
}
