package com.belnerel.liveassistant.domain.reply

data class LiveCommentPlaybackItem(
    val id: String,
    val configId: String,
    val replyTaskId: String,
    val ttsAudioTaskId: String,
    val viewerName: String,
    val content: String,
    val playText: String,
    val audioPath: String = "",
    val audioFileName: String = "",
    val status: LiveCommentPlaybackStatus = LiveCommentPlaybackStatus.WAITING,
    val reason: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
