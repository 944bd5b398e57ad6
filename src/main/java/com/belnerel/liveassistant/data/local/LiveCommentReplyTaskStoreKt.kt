/*
 * Declares the Context-scoped Preferences DataStore that LiveCommentReplyTaskStore reads and
 * writes.
 */
package com.belnerel.liveassistant.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.liveCommentReplyTaskDataStore by preferencesDataStore(
    name = "live_comment_reply_task_store",
)
