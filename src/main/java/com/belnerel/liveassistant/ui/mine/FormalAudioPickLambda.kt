/*
 * Packages the audio-picker callback as a class that implements (Uri) -> Unit, so it can be passed
 * wherever a function taking a Uri is expected. The coroutine scope, the Compose state and the
 * backend dependencies are captured once at construction and reused for every pick.
 */
package com.belnerel.liveassistant.ui.mine

import android.net.Uri

import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.remote.BossBackendApi
import com.belnerel.liveassistant.data.remote.FormalServerAudioCacheRepository

import kotlinx.coroutines.CoroutineScope

internal class FormalAudioPickLambda(
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val batchUploads: androidx.compose.runtime.MutableState<List<PendingFormalAudioUpload>>,
    private val context: android.content.Context,
    private val backend: BossBackendApi,
    private val settings: BossBackendSettings,
    private val localCache: FormalServerAudioCacheRepository,
    private val configId: String,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val refresh: androidx.compose.runtime.MutableIntState,
) : (Uri) -> Unit {
    /**
     * Each picked Uri is forwarded, together with every captured value, to onFormalAudioPicked.
     */
    override fun invoke(uri: Uri) {
        onFormalAudioPicked(scope, busy, batchUploads, context, backend, settings, localCache, configId, message, refresh, uri)
    }
}
