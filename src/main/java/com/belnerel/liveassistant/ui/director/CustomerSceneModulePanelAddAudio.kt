/*
 * Copies picked audio files into app storage under a per-config folder and turns each into an
 * enabled fixed-audio item. Each URI's label is its matching upload name or a timestamp, and an
 * item is made only when that trimmed label is not already a display text. All new items are saved
 * in one onSaveModule call before the feedback states are set.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem
import com.belnerel.liveassistant.ui.common.queryAudioDisplayName
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

internal fun customerSceneModulePanelAddAudio(
    module: DirectorTtsModuleConfig,
    audioUploadNames: List<String>,
    uris: List<Uri>,
    onSaveModule: (DirectorTtsModuleConfig) -> Unit,
    context: Context,
    configId: String,
    audioFeedback: MutableState<String>,
    audioFeedbackError: MutableState<Boolean>
) {
    val existing = module.items.map { it.displayText.trim() }.toSet()
    // New items continue after the highest sortIndex: indices 3 and 7 give 8 first, and an empty
    // module starts at 1.
    var sort = (module.items.maxOfOrNull { it.sortIndex } ?: 0) + 1
    val added = ArrayList<DirectorTtsModuleItem>()
    // URIs past the end of the names list fall back to a timestamp label.
    val n = minOf(audioUploadNames.size, uris.size)
    for (i in uris.indices) {
        val defaultLabel = if (i < n) {
            audioUploadNames[i]
        } else {
            try {
                SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            } catch (e: Exception) {
                "音频 ${i + 1}"
            }
        }
        val uri = uris[i]
        // Any failure for this URI, including a null input stream, is swallowed here and only
        // shows up later in the not-added count.
        runCatching {
            val filename = audioFileNameOnly(queryAudioDisplayName(context, uri, "promo_audio.mp3"))
            val outDir = File(context.filesDir, "boss_promo_upload_audio/$configId").apply { mkdirs() }
            // The random prefix keeps two picks with the same display name from overwriting each
            // other.
            val outFile = File(outDir, "${UUID.randomUUID()}_$filename")
            val stream = context.contentResolver.openInputStream(uri) ?: error("无法读取所选音频文件")
            stream.use { input ->
                FileOutputStream(outFile).use { out -> input.copyTo(out) }
            }
            if (defaultLabel.trim() !in existing) {
                added += DirectorTtsModuleItem(
                    id = UUID.randomUUID().toString(),
                    mode = DirectorTtsItemMode.FIXED_AUDIO,
                    enabled = true,
                    text = defaultLabel,
                    audioPath = outFile.absolutePath,
                    sortIndex = sort
                )
                // Only added items advance sort, so the new indices stay contiguous.
                sort++
            }
        }
    }
    if (added.isNotEmpty()) {
        onSaveModule(module.copy(items = module.items + added))
        audioFeedback.value = buildString {
            append("已添加 ").append(added.size).append(" 个促单固定音频")
            // Skipped duplicates and failed copies are counted together: five URIs with three
            // added report two.
            if (added.size < uris.size) append("（").append(uris.size - added.size).append(" 个失败）")
        }
        audioFeedbackError.value = added.size < uris.size
    } else {
        audioFeedback.value = "没有可添加的音频（可能说明与已有话术重复）"
        audioFeedbackError.value = true
    }
}

private fun audioFileNameOnly(displayName: String): String {
    // Keeps only the part after the last slash or backslash, so a/b\c.mp3 gives c.mp3.
    val name = displayName.substringAfterLast('/').substringAfterLast('\\')
    return if (name.isBlank() || name == "." || name == "..") "promo_audio.mp3" else name
}
