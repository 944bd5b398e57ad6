package com.belnerel.liveassistant.collector.douyin

/** 抖音采集器解码出的直播事件。 */
data class DouyinLiveEvent(
    val type: String,
    val userId: String,
    val nick: String,
    val content: String = "",
    val giftName: String = "",
    val giftCount: Int = 0,
    val totalLike: Int = 0,
    val receivedAt: Long = 0,
    val rawEventTimeMs: Long = 0,
)
