package com.belnerel.liveassistant.ui.director

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belnerel.liveassistant.data.local.AutomationPlanStep
import com.belnerel.liveassistant.domain.model.ScriptEntry
import com.belnerel.liveassistant.domain.model.SpeechPack

/**
 * Writing MutableState.value is what notifies Compose readers of the state so they recompose;
 * every setter below follows this pattern.
 */
internal fun setNameState(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The whole list is replaced rather than edited in place, because Compose only sees the
 * assignment, not changes inside an existing list.
 */
private fun setUriList(state: MutableState<List<Uri>>, list: List<Uri>) {
    state.value = list
}

private fun setTitleState(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setScriptEntryState(state: MutableState<ScriptEntry>, entry: ScriptEntry) {
    state.value = entry
}

internal fun setSpeechPackState(state: MutableState<SpeechPack>, pack: SpeechPack) {
    state.value = pack
}

internal fun setPreviewItems(state: MutableState<List<AiPreviewTextItem>>, list: List<AiPreviewTextItem>) {
    state.value = list
}

internal fun setHintState(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Null is accepted and stored as given.
 */
internal fun setIntState(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setLongState(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setPlanSteps(state: MutableState<List<AutomationPlanStep>>, list: List<AutomationPlanStep>) {
    state.value = list
}

private fun setValueState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setDialogText(state: MutableState<String>, s: String) {
    state.value = s
}
