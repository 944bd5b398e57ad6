/*
 * Stores the account id under DRAFT_OWNER_ACCOUNT_ID, or removes that key when the id is null,
 * empty or whitespace-only, so a blank value is never saved.
 */
package com.belnerel.liveassistant.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun DirectorConfigCatalogStore.setDraftOwnerAccountIdPreferences(
    accountId: String?,
    preferences: MutablePreferences
) {
    if (accountId.isNullOrBlank()) {
        preferences.remove(DirectorConfigCatalogStore.Keys.DRAFT_OWNER_ACCOUNT_ID)
    } else {
        preferences[DirectorConfigCatalogStore.Keys.DRAFT_OWNER_ACCOUNT_ID] = accountId
    }
}
