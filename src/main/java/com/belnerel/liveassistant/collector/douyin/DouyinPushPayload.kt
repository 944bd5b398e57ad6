package com.belnerel.liveassistant.collector.douyin

/** 抖音 Response 的解码结果：消息列表、internalExt 和是否需要 ACK。 */
data class DouyinPushPayload(
    val messages: List<DouyinRawMessage>,
    val internalExt: String,
    val needAck: Boolean,
)
