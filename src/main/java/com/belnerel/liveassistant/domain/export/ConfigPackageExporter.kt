/*
 * Builds a zip export of a director configuration in app storage and reports what went into it.
 * exportTextPackage gets a manifest from ConfigPackageManifestFactory and writes every entry under
 * one top-level folder named by the manifest's packageFolderName. The zip holds the manifest JSON,
 * an audio summary as JSON and as plain text, optional module files, the manifest's text files,
 * and whichever audio source files exist on disk. Any throwable raised along the way is caught by
 * runCatching and returned as a failed Result instead of being thrown to the caller.
 */
package com.belnerel.liveassistant.domain.export

import android.content.Context
import android.os.Environment
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.TtsAudioTask
import com.belnerel.liveassistant.domain.tts.DirectorTtsModuleJson
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object ConfigPackageExporter {
    fun exportTextPackage(
        context: Context,
        config: DirectorConfig,
        ttsTasks: List<TtsAudioTask>,
        directorTtsModules: List<DirectorTtsModuleConfig> = emptyList()
    ): Result<ExportedConfigPackage> {
        return runCatching {
            val manifest = ConfigPackageManifestFactory.build(config, ttsTasks)
            // getExternalFilesDir returns null when shared storage is unavailable, so the export
            // falls back to the app's internal files directory.
            val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir
            val exportDir = File(baseDir, "boss_live_config_packages")
            if (!exportDir.exists()) {
                // The result of mkdirs is not checked; if the folder cannot be created, opening
                // the zip stream below throws and the Result carries that failure.
                exportDir.mkdirs()
            }

            // Two exports with the same package folder name write to the same path, and
            // outputStream truncates it, so the earlier zip is replaced.
            val zipFile = File(exportDir, "${manifest.packageFolderName}.zip")
            // use closes the stream at the end of this block, which finishes the archive; the file
            // length read afterwards depends on that.
            ZipOutputStream(zipFile.outputStream()).use { zip ->
                zip.writeTextEntry("${manifest.packageFolderName}/manifest.json", manifest.toJsonText())
                zip.writeTextEntry("${manifest.packageFolderName}/audio_manifest.json", buildAudioManifestJson(manifest))
                zip.writeTextEntry("${manifest.packageFolderName}/audio_source_list.txt", buildAudioSourceListText(manifest))
                // Both module files are written only together, and an empty module list leaves
                // them out of the zip entirely.
                if (directorTtsModules.isNotEmpty()) {
                    zip.writeTextEntry(
                        entryName = "${manifest.packageFolderName}/dynamic_modules.json",
                        text = DirectorTtsModuleJson.toJsonText(directorTtsModules)
                    )
                    zip.writeTextEntry(
                        entryName = "${manifest.packageFolderName}/keyword_reply.json",
                        text = DirectorTtsModuleJson.keywordReplyJsonText(directorTtsModules)
                    )
                }

                manifest.textFiles.forEach { file ->
                    zip.writeTextEntry("${manifest.packageFolderName}/${file.path}", file.content)
                }

                manifest.audioFiles.forEach { file ->
                    val sourceFile = File(file.sourceUrlOrPath)
                    // An audio item with a blank path, or a path that is missing or not a regular
                    // file, gets no zip entry but still appears in both audio summaries. The
                    // counts reported there and in the result therefore describe the manifest, not
                    // the files actually packed.
                    if (file.sourceUrlOrPath.isBlank() || !sourceFile.exists() || !sourceFile.isFile) return@forEach
                    zip.writeFileEntry("${manifest.packageFolderName}/${file.path}", sourceFile)
                }
            }

            // The file is measured after the zip stream has closed, so fileSizeBytes is the
            // finished archive size; exportedAt is taken after writing completes.
            ExportedConfigPackage(
                fileName = zipFile.name,
                filePath = zipFile.absolutePath,
                fileSizeBytes = zipFile.length(),
                readyAudioCount = manifest.readyAudioCount,
                missingAudioCount = manifest.missingAudioCount,
                totalAudioCount = manifest.totalAudioCount,
                exportedAt = System.currentTimeMillis()
            )
        }
    }

    /**
     * Each entry is closed before the next putNextEntry call, and the text is encoded as UTF-8.
     */
    private fun ZipOutputStream.writeTextEntry(entryName: String, text: String) {
        putNextEntry(ZipEntry(entryName))
        write(text.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * The source file is streamed into the current entry; use closes only the input, so the zip
     * stream stays open for later entries.
     */
    private fun ZipOutputStream.writeFileEntry(entryName: String, sourceFile: File) {
        putNextEntry(ZipEntry(entryName))
        sourceFile.inputStream().use { input ->
            input.copyTo(this)
        }
        closeEntry()
    }

    /**
     * Lists every audio item from the manifest, including ones skipped from the zip, and
     * pretty-prints the result with two-space indentation.
     */
    private fun buildAudioManifestJson(manifest: ConfigPackageManifest): String {
        return JSONObject()
            .put("package_folder_name", manifest.packageFolderName)
            .put("ready_audio_count", manifest.readyAudioCount)
            .put("missing_audio_count", manifest.missingAudioCount)
            .put("total_audio_count", manifest.totalAudioCount)
            .put(
                "items",
                JSONArray().apply {
                    manifest.audioFiles.forEach { item ->
                        put(
                            JSONObject()
                                .put("task_id", item.taskId)
                                .put("module_key", item.moduleKey)
                                .put("module_title", item.moduleTitle)
                                .put("item_index", item.itemIndex)
                                .put("file_name", item.fileName)
                                .put("zip_path", item.path)
                                .put("source_url_or_path", item.sourceUrlOrPath)
                                .put("status", item.status)
                                .put("status_text", item.statusText)
                                .put("text", item.text)
                        )
                    }
                }
            )
            .toString(2)
    }

    private fun buildAudioSourceListText(manifest: ConfigPackageManifest): String {
        return buildString {
            appendLine("音频来源清单")
            appendLine("配置包：${manifest.packageFolderName}")
            appendLine("已就绪：${manifest.readyAudioCount} / ${manifest.totalAudioCount}")
            appendLine("缺失：${manifest.missingAudioCount}")
            appendLine()
            // Items without a source path get a fixed placeholder line instead of a source, and
            // the final trim removes the trailing blank line left after the last item.
            manifest.audioFiles.forEach { item ->
                appendLine("${item.moduleTitle} ${item.itemIndex}")
                appendLine("文件：${item.path}")
                appendLine("状态：${item.statusText}")
                if (item.sourceUrlOrPath.isNotBlank()) {
                    appendLine("来源：${item.sourceUrlOrPath}")
                } else {
                    appendLine("来源：未生成")
                }
                appendLine("文本：${item.text}")
                appendLine()
            }
        }.trim()
    }
}
