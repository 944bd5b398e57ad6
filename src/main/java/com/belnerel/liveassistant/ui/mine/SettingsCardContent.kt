/*
 * Renders the version-and-update card from state holders owned by the caller, so it recomposes
 * whenever gateTap, checkUpdate or startUpdateDownload write new values. updateInfo decides
 * whether a newer build is offered. An updateProgress value in 0..100 marks a running download and
 * hides both buttons. updateStatus carries messages, and updateBusy disables whichever button is
 * shown.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.remote.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; context and scope are only passed through to the tap and update
 * helpers.
 */
@Composable
fun SettingsCardContent(
    context: Context,
    scope: CoroutineScope,
    collectUnlocked: MutableState<Boolean>,
    updateInfo: MutableState<AppUpdateInfo?>,
    updateProgress: MutableState<Int>,
    updateStatus: MutableState<String>,
    updateBusy: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("版本与更新", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(
            "当前版本 22.5.90（22590）",
            modifier = Modifier.clickable { gateTap(context, collectUnlocked) },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        val info = updateInfo.value
        // A build is offered only when its versionCode exceeds 22590, the code printed in the
        // label above; for example, 22591 shows it, while 22590 or a null info hides it.
        if (info != null && info.versionCode > 22590) {
            Text(
                "发现新版本 ${info.versionName}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
            if (info.changelog.isNotBlank()) {
                Text(info.changelog, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // A progress within 0..100 means a download is running
            if (updateProgress.value in 0..100) {
                Text("正在下载更新包 ${updateProgress.value}%…", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // A blank status is not drawn; a status containing the substring shown below takes the
        // error colour, otherwise the muted one.
        if (updateStatus.value.isNotBlank()) {
            Text(
                updateStatus.value,
                color = if (updateStatus.value.contains("失败")) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Mirrors the check at 43 but also requires no running download, so a progress of 40 shows
        // no button while -1 shows the download button.
        if (info != null && info.versionCode > 22590 && updateProgress.value !in 0..100) {
            Button(
                onClick = { startUpdateDownload(scope, updateInfo, updateBusy, updateProgress, context, updateStatus) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !updateBusy.value
            ) { Text("下载安装") }
        } else if (updateProgress.value !in 0..100) {
            // Reached when no newer build is known and no download runs; its label switches to the
            // busy text while updateBusy is true.
            Button(
                onClick = { checkUpdate(scope, updateBusy, updateStatus, context, updateInfo) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !updateBusy.value
            ) { Text(if (updateBusy.value) "检查中…" else "检查更新") }
        }
    }
}
