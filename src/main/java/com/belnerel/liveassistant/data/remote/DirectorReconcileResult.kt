package com.belnerel.liveassistant.data.remote

sealed class DirectorReconcileResult {
    /**
     * Ready from reconcile holds an id found both remotely and in the local catalog.
     */
    data class Ready(val configId: String) : DirectorReconcileResult()

    /** No usable director config for the current account. */
    data object Empty : DirectorReconcileResult()

    /** The backend's director list could not be fetched. */
    data object BackendUnavailable : DirectorReconcileResult()
}
