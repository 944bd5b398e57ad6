/*
 * Resumes pending remote-control retries by delegating to the retrier's loop.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context

internal suspend fun resumePending(context: Context) {
    RemoteControlSyncRetrier.runRetryLoop(context)
}
