package com.belnerel.liveassistant.collector.douyin

/**
 * 抖音 PushFrame 只解码三个字段：
 * - 2 LogID
 * - 7 payload_type
 * - 8 payload
 * 其它字段在解码时跳过。
 */
data class DouyinFrame(
    val logId: Long,
    val payloadType: String,
    val payload: ByteArray,
)
