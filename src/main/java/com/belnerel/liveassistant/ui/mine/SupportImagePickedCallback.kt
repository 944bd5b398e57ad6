/*
 * Bundles the screen's coroutine scope, state holders, backend client and settings store into a
 * function object that serves as the image picker's result callback. Each call forwards them,
 * together with the picked Uri, to onSupportImagePicked and returns its result.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.BossSupportMessage
import kotlinx.coroutines.CoroutineScope

// Passes the picked image Uri (null when nothing was picked) on to the screen's handler.
class SupportImagePickedCallback(
    private val scope: CoroutineScope,
    private val firstState: MutableState<Boolean>,
    private val client: BossBackendClient,
    private val store: BossBackendSettingsStore,
    private val secondState: MutableState<String>,
    private val context: Context,
    private val thirdState: MutableState<List<BossSupportMessage>>,
) : (Uri?) -> Any? {
    /**
     * The class holds no state of its own, so every call reuses the same scope and states. A null
     * uri is still forwarded, and onSupportImagePicked decides what to do with it.
     */
    override fun invoke(uri: Uri?): Any? =
        onSupportImagePicked(this.scope, this.firstState, this.client, this.store, this.secondState, this.context, this.thirdState, uri)
}
