/*
 * Turns a DirectorConfig and its TTS tasks into a ConfigPackageManifest. build derives the folder
 * name, collects non-empty script sections as text files and maps each task to an audio entry
 * under audio/<moduleKey>/. It then counts the ready entries. The private helpers share no state.
 */
package com.belnerel.liveassistant.domain.export

import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.TtsAudioStatus
import com.belnerel.liveassistant.domain.model.TtsAudioTask

object ConfigPackageManifestFactory {
    fun build(
        config: DirectorConfig,
        ttsTasks: List<TtsAudioTask>
    ): ConfigPackageManifest {
        // Falls back from room name to config name to a fixed placeholder. The cleaned name is
        // then suffixed with createdAt, so room "A/B" with createdAt 123 gives "A_B_导播配置包_123".
        val packageFolderName = buildSafeFolderName(config.roomName.ifBlank { config.configName.ifBlank { "未命名直播间" } }) +
            "_导播配置包_" + config.createdAt
        val textFiles = buildTextFiles(config)
        val audioFiles = buildAudioFiles(ttsTasks)
        // An entry is ready only when its status is SUCCESS and its source path is non-blank. A
        // SUCCESS task with an empty filePath counts as missing.
        val readyAudioCount = audioFiles.count { it.status == "SUCCESS" && it.sourceUrlOrPath.isNotBlank() }
        val totalAudioCount = audioFiles.size
        val missingAudioCount = (totalAudioCount - readyAudioCount).coerceAtLeast(0)

        return ConfigPackageManifest(
            configId = config.id,
            configName = config.configName,
            roomName = config.roomName,
            liveTypeText = config.liveTypeText,
            createdAt = config.createdAt,
            packageFolderName = packageFolderName,
            textFiles = textFiles,
            audioFiles = audioFiles,
            missingAudioCount = missingAudioCount,
            readyAudioCount = readyAudioCount,
            totalAudioCount = totalAudioCount
        )
    }

    private fun buildTextFiles(config: DirectorConfig): List<ConfigPackageTextFile> {
        val files = mutableListOf<ConfigPackageTextFile>()

        // Lines are trimmed and blank lines dropped before joining. A section with only blank
        // lines produces no file, so the set of text files varies by config.
        fun addListFile(path: String, title: String, lines: List<String>) {
            val content = lines.map { it.trim() }.filter { it.isNotBlank() }.joinToString("\n")
            if (content.isNotBlank()) {
                files += ConfigPackageTextFile(path = path, title = title, content = content)
            }
        }

        // Written as one trimmed block rather than through addListFile, and skipped when blank.
        if (config.roleDescription.isNotBlank()) {
            files += ConfigPackageTextFile(
                path = "role_profile.txt",
                title = "主播角色介绍",
                content = config.roleDescription.trim()
            )
        }
        // The order of these calls sets the order of text files in the preview and the JSON.
        addListFile("base_init.txt", "基础初始化规则", config.baseInitRules)
        addListFile("danmu_rules.txt", "弹幕互动规则", config.danmuRules)
        addListFile("cold_scene_texts.txt", "冷场话术", config.coldSceneTexts)
        addListFile("closing_texts.txt", "促单 / 行动提醒话术", config.closingTexts)
        addListFile("welcome_texts.txt", "欢迎话术", config.welcomeTexts)
        addListFile("like_texts.txt", "点赞话术", config.likeTexts)
        addListFile("follow_texts.txt", "关注话术", config.followTexts)
        addListFile("stats_texts.txt", "数据播报话术", config.statsTexts)
        // Appended last and without a blank check, using rawJson exactly as stored.
        files += ConfigPackageTextFile(
            path = "config.json",
            title = "原始配置 JSON",
            content = config.rawJson
        )
        return files
    }

    private fun buildAudioFiles(ttsTasks: List<TtsAudioTask>): List<ConfigPackageAudioFile> {
        // Produces one entry per task in the same order. sourceUrlOrPath holds the task's current
        // filePath, which the ready count checks.
        return ttsTasks.map { task ->
            val filePath = task.filePath
            ConfigPackageAudioFile(
                taskId = task.id,
                moduleKey = task.moduleKey,
                moduleTitle = task.moduleTitle,
                itemIndex = task.itemIndex,
                fileName = task.fileName,
                path = "audio/${task.moduleKey}/${task.fileName}",
                sourceUrlOrPath = filePath,
                status = task.status.name,
                statusText = task.status.toText(),
                text = task.text
            )
        }
    }

    /**
     * This when is an exhaustive expression, so a new status fails compilation until it gets a
     * label here.
     */
    private fun TtsAudioStatus.toText(): String {
        return when (this) {
            TtsAudioStatus.WAITING -> "待生成"
            TtsAudioStatus.GENERATING -> "生成中"
            TtsAudioStatus.SUCCESS -> "成功"
            TtsAudioStatus.FAILED -> "失败"
        }
    }

    /**
     * Replaces characters that Windows forbids in file names, trims, falls back when blank and
     * keeps 40 characters, so "a:b?c" becomes "a_b_c".
     */
    private fun buildSafeFolderName(value: String): String {
        return value
            .replace("\\", "_")
            .replace("/", "_")
            .replace(":", "_")
            .replace("*", "_")
            .replace("?", "_")
            .replace("\"", "_")
            .replace("<", "_")
            .replace(">", "_")
            .replace("|", "_")
            .trim()
            .ifBlank { "未命名配置" }
            .take(40)
    }
}
