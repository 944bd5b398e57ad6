package com.belnerel.liveassistant.collector.douyin

/** 一条解出的抖音消息：(method, payload)。 */
data class DouyinRawMessage(val method: String, val payload: ByteArray)
