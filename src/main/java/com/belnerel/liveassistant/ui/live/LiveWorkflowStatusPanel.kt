/*
 * Renders a card that sums up whether the live workflow can start, based on the running flag, the
 * preflight report and the fixed audio pack overview. It first collapses these inputs into one
 * LiveWorkflowStatus and picks a color for it. That status and the report then choose the headline
 * message. Below it come the pack's counts and status line, a readiness note and the title of the
 * audio now playing. All values are read from the parameters on each recomposition; nothing is
 * stored.
 */
package com.belnerel.liveassistant.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LiveWorkflowStatusPanel(
    report: LivePreflightReport?,
    isRunning: Boolean,
    audioPackOverview: ScriptAudioPackOverview,
    playingAudioTitle: String?,
    isPlaybackMuted: Boolean
) {
    // Branch order matters: a running workflow wins even when report is null, and the null check
    // must come before any report.status access. The two audio-only statuses are tested before the
    // generic not-READY branch, otherwise they would fall into NEEDS_ACTION. For example,
    // isRunning=false with status DYNAMIC_AUDIO_ONLY gives PARTIAL_READY.
    val status = when {
        isRunning -> LiveWorkflowStatus.RUNNING

        report == null -> LiveWorkflowStatus.NOT_READY

        report.status == LivePreflightStatus.FIXED_AUDIO_ONLY ||
            report.status == LivePreflightStatus.DYNAMIC_AUDIO_ONLY -> {
            LiveWorkflowStatus.PARTIAL_READY
        }

        report.status != LivePreflightStatus.READY -> {
            LiveWorkflowStatus.NEEDS_ACTION
        }

        else -> LiveWorkflowStatus.READY
    }

    // This when is an expression over the enum with no else, so adding a LiveWorkflowStatus value
    // will not compile until it gets a color here.
    val statusColor = when (status) {
        LiveWorkflowStatus.READY,
        LiveWorkflowStatus.RUNNING,
        LiveWorkflowStatus.PARTIAL_READY -> {
            MaterialTheme.colorScheme.primary
        }

        LiveWorkflowStatus.NOT_READY -> {
            MaterialTheme.colorScheme.onSurfaceVariant
        }

        LiveWorkflowStatus.NEEDS_ACTION -> {
            MaterialTheme.colorScheme.error
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(14.dp)
        ) {
            Text(
                text = "直播工作流状态：${status.label}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = statusColor
            )

            // RUNNING is tested first so a running workflow never shows the preflight hint, even
            // with a null report. PARTIAL_READY and other non-READY reports both show the report's
            // own suggestion. Only a READY report reaches the audio pack branches, which decide
            // between the two start messages.
            val statusMessage = when {
                status == LiveWorkflowStatus.RUNNING -> {
                    "导播运行状态已开启。"
                }

                report == null -> {
                    "请先完成开播前自检。"
                }

                status == LiveWorkflowStatus.PARTIAL_READY -> {
                    report.suggestion
                }

                report.status != LivePreflightStatus.READY -> {
                    report.suggestion
                }

                audioPackOverview.isReady -> {
                    "可以开播，固定音频包已就绪，动态互动 TTS 可用。"
                }

                else -> {
                    "开播条件已通过，但当前配置固定音频包还未生成。请先生成音频包再播放。"
                }
            }

            Text(
                text = statusMessage,
                style = MaterialTheme.typography.bodySmall
            )

            // The counts line is hidden when the pack has no items. It turns to the error color as
            // soon as one item failed, for example generated 3/5 with failed 1.
            if (audioPackOverview.totalCount > 0) {
                Text(
                    text = "固定音频包：已生成 ${audioPackOverview.generatedCount}/${audioPackOverview.totalCount}，" +
                        "生成中 ${audioPackOverview.generatingCount}，" +
                        "失败 ${audioPackOverview.failedCount}",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (audioPackOverview.failedCount > 0) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }

            // This line is shown whatever the pack status is. Both PARTIAL and FAILED use the
            // error color.
            Text(
                text = audioPackOverview.statusMessage(),
                style = MaterialTheme.typography.bodySmall,
                color = when (audioPackOverview.status) {
                    ScriptAudioPackStatus.PARTIAL -> {
                        MaterialTheme.colorScheme.error
                    }

                    ScriptAudioPackStatus.FAILED -> {
                        MaterialTheme.colorScheme.error
                    }

                    else -> {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                }
            )

            // This note depends only on the pack being ready, not on the workflow status, so it
            // can appear next to a NEEDS_ACTION headline.
            if (audioPackOverview.isReady) {
                Text(
                    text = "固定音频包已就绪，可以开始播放。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium
                )
            }

            // Shown only while a title is given; the suffix tells muted playback apart from
            // audible playback.
            if (playingAudioTitle != null) {
                Text(
                    text = if (isPlaybackMuted) {
                        "当前播放：$playingAudioTitle（已静音）"
                    } else {
                        "当前播放：$playingAudioTitle（播放中）"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
