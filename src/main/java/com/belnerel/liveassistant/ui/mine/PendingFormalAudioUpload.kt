/*
 * Carries an audio Uri and file name together with a script item id.
 */
package com.belnerel.liveassistant.ui.mine

import android.net.Uri

data class PendingFormalAudioUpload(
    val uri: Uri,
    val fileName: String,
    val scriptItemId: String,
)
