/*
 * Holds the outcome of a config package export and renders it as a multi-line Chinese summary for
 * display, with the byte size shown as B, KB or MB.
 */
package com.belnerel.liveassistant.domain.export

import java.util.Locale

/**
 * Result metadata of a config package export.
 */
data class ExportedConfigPackage(
    val fileName: String,
    val filePath: String,
    val fileSizeBytes: Long,
    val readyAudioCount: Int,
    val missingAudioCount: Int,
    val totalAudioCount: Int,
    val exportedAt: Long
) {
    /**
     * The final trim drops the newline that the last appendLine leaves at the end.
     */
    fun toDisplayText(): String =
        buildString {
            appendLine("配置包导出成功")
            appendLine("文件名：$fileName")
            appendLine("路径：$filePath")
            appendLine("大小：${formatSize(fileSizeBytes)}")
            appendLine(
                "音频状态：已就绪 $readyAudioCount / $totalAudioCount，缺失 $missingAudioCount"
            )
            appendLine()
            appendLine("说明：当前导出的是文本配置包 + 导播模块 JSON + 音频清单。")
            appendLine("如果音频任务里的 filePath 是本地可读取文件，也会自动打包进 audio 文件夹。")
            appendLine("如果音频是远程 URL，会先写入 audio_source_list.txt，后续再做自动下载打包。")
        }.trim()

    /**
     * For example, 1536 bytes gives 1.5KB and 2097152 gives 2.00MB; Locale.ROOT keeps the decimal
     * point a dot.
     */
    private fun formatSize(size: Long): String {
        if (size < 1024) return "${size}B"
        val kb = size / 1024.0
        if (kb < 1024) return String.format(Locale.ROOT, "%.1fKB", kb)
        return String.format(Locale.ROOT, "%.2fMB", kb / 1024.0)
    }
}
