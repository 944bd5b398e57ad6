/*
 * Lifecycle states of a reply task, each with a display label.
 */
package com.belnerel.liveassistant.domain.reply

enum class LiveCommentReplyTaskState(
    val text: String
) {
    WAITING_MODEL("待大模型"),
    WAITING_TTS("待TTS"),
    READY_TO_PLAY("待播放"),
    IGNORED("已忽略"),
    DONE("已完成"),
    FAILED("失败")
}
