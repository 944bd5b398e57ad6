/*
 * Lists the three lifecycle states a stored director configuration can be in.
 */
package com.belnerel.liveassistant.data.local

enum class DirectorConfigLifecycle {
    ACTIVE,
    ARCHIVED,
    DELETED
}
