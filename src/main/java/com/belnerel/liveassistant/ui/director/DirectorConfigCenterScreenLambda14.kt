/*
 * Keeps the arguments for rendering one editor tab: the tab itself, the config, module sequences,
 * hook categories, settings, knowledge base and speech pack, five callbacks and two Int values.
 * Invoking it as a function of Composer and Int passes them all to restartDirectorEditorTabContent
 * in declaration order, followed by the composer and flags from that call.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.SpeechPack

/** Holds the captured arguments of an editor tab and forwards them on recomposition. */
class DirectorConfigCenterScreenLambda14(
    val tab: DirectorEditorTab,
    val config: DirectorConfig,
    val moduleSequences: List<DirectorModuleSequence>,
    val hookCategories: List<DirectorHookMessageCategory>,
    val apiSettings: ApiModeSettings,
    val basicSettings: DirectorBasicSettings,
    val knowledgeBase: KnowledgeBase,
    val speechPack: SpeechPack,
    val onStart: (String, DirectorModuleType) -> Unit,
    val onStop: (String, DirectorModuleType) -> Unit,
    val onChange: (String) -> Unit,
    val onDelete: (String) -> Unit,
    val onReorder: (DirectorModuleType) -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * changed and changed1 are forwarded exactly as captured and are not affected by the flags
     * argument.
     */
    override fun invoke(composer: Composer, flags: Int) {
        restartDirectorEditorTabContent(tab, config, moduleSequences, hookCategories, apiSettings, basicSettings, knowledgeBase, speechPack, onStart, onStop, onChange, onDelete, onReorder, changed, changed1, composer, flags)
    }
}
