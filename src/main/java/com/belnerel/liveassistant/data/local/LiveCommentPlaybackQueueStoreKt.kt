/*
 * Declares the Preferences DataStore named live_comment_playback_queue_store, reached through any
 * Context, which the playback queue store reads and edits.
 */
@file:JvmName("LiveCommentPlaybackQueueStoreKt")

package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.liveCommentPlaybackQueueDataStore: DataStore<Preferences> by preferencesDataStore(
    "live_comment_playback_queue_store"
)
