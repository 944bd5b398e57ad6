package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.MutableState

/**
 * The list editor's text callbacks: the Nth handler puts the typed text at index N-1 (padding the
 * list with blanks when it is shorter), keeps the list and the edit text in their states, marks the
 * editor as editing and hands the new list to onChange.
 */
private fun changeItemText(
    index: Int,
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    value: String,
) {
    val next = items.toMutableList().apply {
        while (size <= index) add("")
        set(index, value)
    }
    itemsState.value = next
    editTextState.value = value
    editingState.value = true
    onChange(next)
}

internal fun onFirstItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    setEditState: MutableState<() -> Unit>,
    hasEditState: MutableState<Boolean>,
    labelState: MutableState<String>,
    value: String,
) {
    changeItemText(0, items, onChange, itemsState, editTextState, editingState, value)
    hasEditState.value = true
}

internal fun onSecondItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    setEditState: MutableState<() -> Unit>,
    hasEditState: MutableState<Boolean>,
    labelState: MutableState<String>,
    value: String,
) {
    changeItemText(1, items, onChange, itemsState, editTextState, editingState, value)
    hasEditState.value = true
}

internal fun onThirdItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    setEditState: MutableState<() -> Unit>,
    hasEditState: MutableState<Boolean>,
    labelState: MutableState<String>,
    value: String,
) {
    changeItemText(2, items, onChange, itemsState, editTextState, editingState, value)
    hasEditState.value = true
}

internal fun onFourthItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    setEditState: MutableState<() -> Unit>,
    hasEditState: MutableState<Boolean>,
    labelState: MutableState<String>,
    value: String,
) {
    changeItemText(3, items, onChange, itemsState, editTextState, editingState, value)
    hasEditState.value = true
}

internal fun onFifthItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    setEditState: MutableState<() -> Unit>,
    hasEditState: MutableState<Boolean>,
    labelState: MutableState<String>,
    value: String,
) {
    changeItemText(4, items, onChange, itemsState, editTextState, editingState, value)
    hasEditState.value = true
}

internal fun onSixthItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    setEditState: MutableState<() -> Unit>,
    hasEditState: MutableState<Boolean>,
    labelState: MutableState<String>,
    value: String,
) {
    changeItemText(5, items, onChange, itemsState, editTextState, editingState, value)
    hasEditState.value = true
}

internal fun onFirstCompactItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    value: String,
) = changeItemText(0, items, onChange, itemsState, editTextState, editingState, value)

internal fun onSecondCompactItemTextChange(
    items: List<String>,
    onChange: (List<String>) -> Unit,
    itemsState: MutableState<List<String>>,
    toggleItemState: MutableState<(String) -> Unit>,
    editTextState: MutableState<String>,
    editingState: MutableState<Boolean>,
    value: String,
) = changeItemText(1, items, onChange, itemsState, editTextState, editingState, value)
