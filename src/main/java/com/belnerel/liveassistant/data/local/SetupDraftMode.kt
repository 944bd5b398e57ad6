/*
 * NEW drafts may not target a config; EDIT drafts need a UUID target.
 */
package com.belnerel.liveassistant.data.local

enum class SetupDraftMode {
    NEW,
    EDIT,
}
