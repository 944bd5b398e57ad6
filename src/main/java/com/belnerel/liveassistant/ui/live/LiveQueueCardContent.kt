/*
 * Renders the live queue card that shows what is playing, what plays next, how long until it can
 * play, and how many items are queued. It combines a playback snapshot held in Compose state with
 * direct reads from LiveAudioPlaybackCoordinator on each composition. Reading the snapshot state's
 * value inside the composable makes the card recompose when that snapshot changes. The status
 * text, its colour and the fallback wording all depend on whether a request is active, is
 * preparing, or has ready or still-waiting pending items.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.domain.audio.LiveAudioSceneType
import java.util.Locale

/**
 * Holds only the snapshot state and emits its content through the ColumnScope.invoke extension, so
 * the caller must invoke it inside a Column.
 */
internal class LiveQueueCardContent(
    private val playbackSnapshotState: State<LiveAudioPlaybackCoordinator.PlaybackSnapshot>
) {
    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "导播指令实时队列", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            val playbackSnapshot = playbackSnapshotState.value
            val sceneLabel = sceneTag(playbackSnapshot.sceneType)
            // The first pending entry is shown as the next item and the rest are listed after it,
            // so this call bounds the list the card renders.
            val pending = LiveAudioPlaybackCoordinator.peekPending(5)
            val queueWaitSnapshot = LiveAudioPlaybackCoordinator.queueWaitSnapshot()
            // Nothing is ready yet; the next pending item is waiting for its slot.
            val waitingForBeat = !playbackSnapshot.hasActiveRequest &&
                !playbackSnapshot.isPreparing &&
                pending.isNotEmpty() &&
                queueWaitSnapshot.readyPendingCount == 0 &&
                queueWaitSnapshot.nextWaitMs > 0L
            // Playable items exist but nothing is playing.
            val hasReadyPending = !playbackSnapshot.hasActiveRequest &&
                !playbackSnapshot.isPreparing &&
                pending.isNotEmpty() &&
                queueWaitSnapshot.readyPendingCount > 0
            // A non-blank snapshot text always wins, and the fallback is chosen in order:
            // preparing, then ready-but-idle, then waiting. For example, with no active request,
            // nothing preparing, two pending items, zero ready and a 1500 ms wait, the line ends
            // with the rhythm-waiting text.
            val currentLine = buildString {
                append(if (playbackSnapshot.isPreparing) "⏳ 准备中：" else "▶ 当前：")
                append(sceneLabel)
                append(
                    playbackSnapshot.text.ifBlank {
                        when {
                            playbackSnapshot.isPreparing -> "克隆音色生成中"
                            hasReadyPending -> "调度等待异常（已有可播指令）"
                            waitingForBeat -> "节奏等待中"
                            else -> "暂无正在执行的指令"
                        }
                    }
                )
            }

            // Ready items with nothing playing are coloured like an active request, so a stalled
            // scheduler stands out. Only a truly active request is drawn bold.
            Text(
                text = currentLine,
                color = if (playbackSnapshot.hasActiveRequest || hasReadyPending) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (playbackSnapshot.hasActiveRequest) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall
            )
            if (pending.isNotEmpty()) {
                // Pending items carry an enum scene type, and sceneTag matches by name, so its
                // name is passed here. The snapshot's scene type is already a string.
                val nextSceneLabel = sceneTag(pending.first().sceneType.name)
                Text(
                    text = "⏭ 下一条：" + nextSceneLabel + (pending.first().text.ifBlank { "（无文案）" }),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                if (waitingForBeat && queueWaitSnapshot.nextWaitMs > 0L) {
                    Text(
                        text = "预计：" + String.format(Locale.US, "%.1f", queueWaitSnapshot.nextWaitMs / 1000f) + "秒后可播",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (pending.size > 1) {
                    Text(text = "待播队列：", style = MaterialTheme.typography.bodySmall)
                    // drop(1) removes the item already shown as next, so numbering starts at index
                    // + 2.
                    pending.drop(1).forEachIndexed { index, item ->
                        Text(
                            text = "  " + (index + 2) + ". " + sceneTag(item.sceneType.name) + (item.text.ifBlank { "（无文案）" }),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            } else {
                Text(text = "⏭ 下一条：暂无待播指令", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The count comes from a separate coordinator call, so it can exceed the number of
            // items listed above.
            Text(text = "队列 " + LiveAudioPlaybackCoordinator.queuedCount() + " 条", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** 【label】 for a scene type's name; blank or unknown names give no tag. */
private fun sceneTag(sceneType: String): String =
    LiveAudioSceneType.entries.firstOrNull { it.name == sceneType }?.let { "【${it.label}】" }.orEmpty()
