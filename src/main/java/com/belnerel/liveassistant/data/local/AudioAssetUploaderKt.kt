/*
 * Declares the Context-scoped preferences DataStore that holds the queue used by
 * AudioAssetUploadQueueStore.
 */
@file:JvmName("AudioAssetUploaderKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.audioAssetQueueDataStore by preferencesDataStore(name = "audio_asset_upload_queue")
