/*
 * Shows an in-progress label while busy and the room-resolve label otherwise.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.Step2ButtonLabel(busy: Boolean) { Text(if (busy) "解析中…" else "识别直播间") }
