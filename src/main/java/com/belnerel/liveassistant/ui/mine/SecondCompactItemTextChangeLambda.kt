package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

/** Text change handler that updates an item of the list and its editing state. */
class SecondCompactItemTextChangeLambda(
    val items: List<String>,
    val onChange: Function1<List<String>, Unit>,
    val itemsState: MutableState<List<String>>,
    val toggleItemState: MutableState<(String) -> Unit>,
    val editTextState: MutableState<String>,
    val editingState: MutableState<Boolean>,
) : Function1<String, Unit> {
    /**
     * The typed text is passed as value. This compact form carries only six captured objects and leaves out
     * the label and has-edit states that the full handlers pass.
     */
    override fun invoke(text: String) {
        onSecondCompactItemTextChange(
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
