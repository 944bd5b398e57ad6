/*
 * Holds a summary of one director config prepared for packaging and renders it two ways: a
 * readable preview and an indented JSON document. The three audio counts are stored as given and
 * never recomputed from audioFiles, so whoever builds the manifest must keep them consistent. Both
 * renderers only read constructor values, so they can be called in any order.
 */
package com.belnerel.liveassistant.domain.export

import org.json.JSONArray
import org.json.JSONObject

/**
 * 导出前的配置包预览清单，描述 ZIP 导出的目录结构。
 */
data class ConfigPackageManifest(
    val configId: String,
    val configName: String,
    val roomName: String,
    val liveTypeText: String,
    val createdAt: Long,
    val packageFolderName: String,
    val textFiles: List<ConfigPackageTextFile>,
    val audioFiles: List<ConfigPackageAudioFile>,
    val missingAudioCount: Int,
    val readyAudioCount: Int,
    val totalAudioCount: Int
) {
    /**
     * An empty task list counts as not ready even though nothing is missing: total 5 and missing 0
     * gives true, while total 0 and missing 0 gives false.
     */
    fun isAudioReady(): Boolean {
        return totalAudioCount > 0 && missingAudioCount == 0
    }

    fun toPreviewText(): String {
        // The final trim drops the trailing newline left by the last appendLine.
        return buildString {
            appendLine("配置包名称：$packageFolderName")
            appendLine("配置名称：$configName")
            appendLine("直播间：$roomName")
            appendLine("直播类型：$liveTypeText")
            appendLine()
            appendLine("文本文件：${textFiles.size} 个")
            textFiles.forEach { file ->
                appendLine("- ${file.path}｜${file.lineCount} 行")
            }
            appendLine()
            appendLine("音频文件：$readyAudioCount / $totalAudioCount 已就绪，缺失 $missingAudioCount 个")
            // At most 30 audio entries are listed. With 45 files, 30 lines are printed and the
            // line below reports the other 15.
            audioFiles.take(30).forEach { file ->
                appendLine("- ${file.path}｜${file.statusText}")
            }
            if (audioFiles.size > 30) {
                appendLine("- 还有 ${audioFiles.size - 30} 个音频任务未显示")
            }
            appendLine()
            appendLine("后续真实 ZIP 导出结构：")
            // The tree always lists config.json and manifest.json first. config.json is filtered
            // out of the text file loop so it is not printed twice, and audio/ appears as a single
            // folder with no contents.
            appendLine("$packageFolderName/")
            appendLine("├── config.json")
            appendLine("├── manifest.json")
            textFiles.filter { it.path != "config.json" }.forEach { file ->
                appendLine("├── ${file.path}")
            }
            appendLine("└── audio/")
        }.trim()
    }

    /**
     * Uses snake_case keys and two-space indentation. Each text entry carries its full content and
     * each audio entry its text, so the output grows with the config.
     */
    fun toJsonText(): String {
        return JSONObject().apply {
            put("config_id", configId)
            put("config_name", configName)
            put("room_name", roomName)
            put("live_type_text", liveTypeText)
            put("created_at", createdAt)
            put("package_folder_name", packageFolderName)
            put("missing_audio_count", missingAudioCount)
            put("ready_audio_count", readyAudioCount)
            put("total_audio_count", totalAudioCount)

            val textArray = JSONArray()
            textFiles.forEach { file ->
                textArray.put(
                    JSONObject()
                        .put("path", file.path)
                        .put("title", file.title)
                        .put("line_count", file.lineCount)
                        .put("content", file.content)
                )
            }
            put("text_files", textArray)

            val audioArray = JSONArray()
            audioFiles.forEach { file ->
                audioArray.put(
                    JSONObject()
                        .put("task_id", file.taskId)
                        .put("module_key", file.moduleKey)
                        .put("module_title", file.moduleTitle)
                        .put("item_index", file.itemIndex)
                        .put("file_name", file.fileName)
                        .put("path", file.path)
                        .put("source_url_or_path", file.sourceUrlOrPath)
                        .put("status", file.status)
                        .put("status_text", file.statusText)
                        .put("text", file.text)
                )
            }
            put("audio_files", audioArray)
        }.toString(2)
    }
}
