/*
 * Shows the image-upload button's icon: a small spinner while an upload is in progress, otherwise
 * the add-photo icon.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SupportChatUploadIcon(uploading: MutableState<Boolean>) {
    // Reading the shared flag here makes the icon swap back as soon as the flag is cleared.
    if (uploading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // Only this branch has a content description; the spinner shown while uploading has none.
        Icon(
            Icons.Outlined.AddPhotoAlternate,
            contentDescription = "\u53d1\u9001\u56fe\u7247",
        )
    }
}
