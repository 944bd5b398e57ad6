package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

/** Text change handler that updates an item of the list and its editing state. */
class FourthItemTextChangeLambda(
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
     * Hands the typed text on as value. The list and states cannot change after construction,
     * so a different items list needs a newly built handler.
     */
    override fun invoke(text: String) {
        onFourthItemTextChange(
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
