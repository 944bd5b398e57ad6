package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

/** Text change handler that updates an item of the list and its editing state. */
class FirstCompactItemTextChangeLambda(
    val items: List<String>,
    val onChange: Function1<List<String>, Unit>,
    val itemsState: MutableState<List<String>>,
    val toggleItemState: MutableState<(String) -> Unit>,
    val editTextState: MutableState<String>,
    val editingState: MutableState<Boolean>,
) : Function1<String, Unit> {
    /**
     * Forwards the typed text as value. Unlike the full item handlers, this one passes no setEditState,
     * hasEditState or labelState, so only the list and the editing text and flag are involved.
     */
    override fun invoke(text: String) {
        onFirstCompactItemTextChange(
            items = items,
            onChange = onChange,
            itemsState = itemsState,
            toggleItemState = toggleItemState,
            editTextState = editTextState,
            editingState = editingState,
            value = text,
        )
    }
}
