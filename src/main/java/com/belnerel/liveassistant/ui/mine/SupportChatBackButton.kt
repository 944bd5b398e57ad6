/*
 * Shows a back-arrow icon button that calls onBack when tapped; the arrow mirrors in right-to-left
 * layouts and has no content description.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun SupportChatBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
