package com.belnerel.liveassistant.domain.model

/**
 * 语音文件索引
 */
data class AudioFileIndex(
    val id: String,
    val configId: String,
    val scriptTemplateId: String,
    val module: ScriptModule,
    val text: String,
    val filePath: String,
    val durationMs: Long,
    val hash: String,
    val createdAt: Long
)
