/*
 * Shows the chat's current error message as small error-coloured text inside a lazy list item. It
 * reads the shared MutableState, so the item recomposes whenever the text changes.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SupportChatErrorText(errorText: MutableState<String>) {
    // An empty string means there is no error, so nothing is emitted and the item takes no space.
    if (errorText.value.isNotEmpty()) {
        Text(
            errorText.value,
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
