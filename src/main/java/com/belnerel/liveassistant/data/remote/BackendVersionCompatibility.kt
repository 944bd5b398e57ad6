/*
 * Outcomes of comparing the backend's reported version with the expected one.
 */
package com.belnerel.liveassistant.data.remote

enum class BackendVersionCompatibility {
    COMPATIBLE,
    MISSING,
    MALFORMED,
    TOO_OLD,
    NOT_EXACT
}
