package com.belnerel.liveassistant.ui.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 直播助手 tab: terminal card (card binding, plan, volume, speed, start/stop), admin instruction,
 * live queue and the pre-live checks.
 */
@Composable
fun LiveConsoleScreen(
    onStartConsole: () -> Unit,
    onCreateConfig: () -> Unit,
    onOpenDirectorTab: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("直播助手")
    }
}
