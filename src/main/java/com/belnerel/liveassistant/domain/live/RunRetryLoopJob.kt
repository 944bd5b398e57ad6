/*
 * Runs the retrier's loop body for the given operation id and account.
 */
package com.belnerel.liveassistant.domain.live

import android.content.Context

internal suspend fun runRetryLoopJob(
    context: Context,
    opId: String,
    accountId: String,
) {
    RemoteControlSyncRetrier.retryLoopBody(context, opId, accountId)
}
