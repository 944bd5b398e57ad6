package com.belnerel.liveassistant.domain.reply

enum class LiveCommentPlaybackStatus(val text: String) {
    WAITING("待播放"),
    PLAYING("播放中"),
    DONE("已播完"),
    FAILED("播放失败"),
    SKIPPED("已跳过")
}
