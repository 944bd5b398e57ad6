/*
 * Sealed outcomes of base revision resolution: first push, ready with a revision, or abort with
 * reason.
 */
package com.belnerel.liveassistant.ui.director

sealed class BaseRevisionResolution {
    object FirstPush : BaseRevisionResolution()
    data class Ready(val revision: Long) : BaseRevisionResolution()
    data class Abort(val reason: String) : BaseRevisionResolution()
}
