/*
 * Brings the local director config selection into line with the config ids the backend lists for
 * the stored token. The reconcile method first resets the setup draft if another account owns it,
 * then fetches the remote ids. It keeps the current id if the backend still lists it, or activates
 * the first listed local record, hydrating from the backend once when none match. If no owned
 * config remains, it clears the selection.
 */
package com.belnerel.liveassistant.data.remote

import android.content.Context
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ConfigSelectionRepository
import com.belnerel.liveassistant.data.local.DirectorConfigCatalogStore
import com.belnerel.liveassistant.data.local.SetupDraftRepository
import kotlinx.coroutines.flow.first

/**
 * Checks whether locally stored director configs are still owned by the
 * current backend account, and keeps the local selection and setup draft
 * in line with that account.
 */
class DirectorOwnershipGuard(
    context: Context
) {
    private val appContext = context.applicationContext
    private val catalog = DirectorConfigCatalogStore(context.applicationContext)
    private val selection = ConfigSelectionRepository(context.applicationContext)

    suspend fun reconcile(backendSettings: BossBackendSettings): DirectorReconcileResult {
        // Without both a base URL and a token, no fetch is made, and neither the draft nor the
        // selection is touched.
        if (backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return DirectorReconcileResult.Empty
        }

        // Runs before the fetch, so the draft is isolated per account even when the backend then
        // proves unreachable.
        reconcileDraftAccountIsolation(backendSettings)

        // Any failure, thrown or carried in the Result, returns BackendUnavailable and leaves the
        // selection as it was.
        val remoteIds = runCatching {
            BossBackendClient().listDirectorConfigs(backendSettings.baseUrl, backendSettings.token)
                .getOrThrow()
                .map { it.id }
                .toSet()
        }.getOrElse { return DirectorReconcileResult.BackendUnavailable }

        val snapshot = catalog.catalogFlow.first()
        val currentId = snapshot.currentConfigId
        if (currentId != null && remoteIds.contains(currentId)) {
            return DirectorReconcileResult.Ready(currentId)
        }

        // Try any locally cached record that the remote account still owns.
        val localSurvivor = snapshot.records.firstOrNull { remoteIds.contains(it.configId) }
        if (localSurvivor != null) {
            selection.activateCompletedConfig(localSurvivor.configId)
            return DirectorReconcileResult.Ready(localSurvivor.configId)
        }

        // The account owns configs that are not in the local catalog yet;
        // hydrate them from the backend and look again.
        if (remoteIds.isNotEmpty()) {
            // The catalog is read again after hydrating because the earlier snapshot predates it.
            // Hydration runs at most once per call.
            DirectorHydrationService(appContext).hydrateAll(backendSettings)
            val hydrated = catalog.catalogFlow.first()
                .records.firstOrNull { remoteIds.contains(it.configId) }
            if (hydrated != null) {
                selection.activateCompletedConfig(hydrated.configId)
                return DirectorReconcileResult.Ready(hydrated.configId)
            }
        }

        // No owned config is available locally; clear the current selection.
        if (currentId != null) {
            // Clears only when something was selected, so an empty selection is not written again.
            selection.clearCurrentConfig()
        }
        return DirectorReconcileResult.Empty
    }

    suspend fun isOwned(
        configId: String,
        backendSettings: BossBackendSettings
    ): Boolean {
        if (configId.isBlank() || backendSettings.baseUrl.isBlank() || backendSettings.token.isBlank()) {
            return false
        }
        // A failed fetch counts as not owned, so callers cannot tell an unreachable backend from
        // an id the account does not own.
        return runCatching {
            BossBackendClient().listDirectorConfigs(backendSettings.baseUrl, backendSettings.token)
                .getOrThrow()
                .any { it.id == configId }
        }.getOrElse { false }
    }

    private suspend fun reconcileDraftAccountIsolation(backendSettings: BossBackendSettings) {
        // A blank account id is handled as no account.
        val currentAccountId = backendSettings.accountId.takeIf(String::isNotBlank)
        val draftRepository = SetupDraftRepository(appContext)
        val ownerId = catalog.draftOwnerAccountId()

        when {
            // With no account, only the owner tag is dropped, and the draft itself is kept.
            currentAccountId == null -> {
                if (ownerId != null) {
                    catalog.setDraftOwnerAccountId(null)
                }
            }

            ownerId == currentAccountId -> Unit

            else -> {
                draftRepository.clearAll()
                catalog.setDraftOwnerAccountId(currentAccountId)
            }
        }
    }
}
