package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

/** Text change handler that updates an item of the list and its editing state. */
class FirstItemTextChangeLambda(
    val items: List<String>,
    val onChange: Function1<List<String>, Unit>,
    val itemsState: MutableState<List<String>>,
    val toggleItemState: MutableState<(String) -> Unit>,
    val editTextState: MutableState<String>,
    val editingState: MutableState<Boolean>,
    val setEditState: MutableState<Function0<Unit>>,
    val hasEditState: MutableState<Boolean>,
    val labelState: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Forwards the typed text as value. Every other argument is fixed when this handler is
     * built, so seeing a different items list needs a new handler instance.
     */
    override fun invoke(text: String) {
        onFirstItemTextChange(
            items = items,
            onChange = onChange,
            itemsState = itemsState,
            toggleItemState = toggleItemState,
            editTextState = editTextState,
            editingState = editingState,
            setEditState = setEditState,
            hasEditState = hasEditState,
            labelState = labelState,
            value = text,
        )
    }
}
