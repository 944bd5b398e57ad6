package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * This name identifies the stored preferences file, so renaming it loses existing data.
 */
private val Context.formalAudioPackManifestDataStore by preferencesDataStore(
    name = "formal_audio_pack_manifest_store"
)
