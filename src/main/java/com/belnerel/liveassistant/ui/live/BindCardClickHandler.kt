/*
 * Turns a bind-button click into a coroutine that runs the card-binding routine.
 * BindCardClickHandler is a no-argument function object that holds every state and store the bind
 * needs. Its invoke passes them to bindCardOnClick, which launches in the given scope and reads
 * the current terminal once from the store's flow. It wraps that terminal in a fresh state holder
 * for BindCardRoutine. Results come back only through the shared feedback and bindingCard states.
 */
package com.belnerel.liveassistant.ui.live

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 点击绑定 */
internal class BindCardClickHandler(
    private val scope: CoroutineScope,
    private val terminalStore: SoftwareDirectorTerminalStore,
    private val backendClient: BossBackendClient,
    private val cardCodeInput: MutableState<String>,
    private val backendSettingsStore: BossBackendSettingsStore,
    private val context: Context,
    private val feedback: MutableState<String>,
    private val bindingCard: MutableState<Boolean>,
) : Function0<Unit> {
    /**
     * Each click starts an independent coroutine, and nothing here stops a second click while one
     * is still running.
     */
    override fun invoke() {
        bindCardOnClick(
            scope,
            terminalStore,
            backendClient,
            cardCodeInput,
            backendSettingsStore,
            context,
            feedback,
            bindingCard,
        )
    }
}

/** Binds the typed card code to this terminal; the result lands in [feedback]. */
private fun bindCardOnClick(
    scope: CoroutineScope,
    terminalStore: SoftwareDirectorTerminalStore,
    backendClient: BossBackendClient,
    cardCodeInput: MutableState<String>,
    backendSettingsStore: BossBackendSettingsStore,
    context: Context,
    feedback: MutableState<String>,
    bindingCard: MutableState<Boolean>,
) {
    scope.launch {
        // The terminal is snapshotted when the coroutine starts, so store updates made during the
        // redeem are not seen by this run.
        BindCardRoutine(
            backendSettingsStore,
            backendClient,
            cardCodeInput,
            feedback,
            bindingCard,
            mutableStateOf(terminalStore.terminalFlow.first()),
            terminalStore,
        ).run()
    }
}
