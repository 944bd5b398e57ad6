/*
 * Packs every argument of the director config center screen into one object that is itself a
 * function of a Composer and an Int: configuration data, display strings, lists, callbacks, an
 * enabled flag and three Int values. Calling it hands each stored value to
 * restartDirectorConfigCenterScreen in the exact order it was captured, then adds the composer and
 * flags received at call time. All properties are read-only, so the object changes nothing between
 * calls and each invocation forwards the same captured arguments.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.ApiModeSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig
import com.belnerel.liveassistant.domain.model.SpeechPack

/** Holds the captured arguments of the config center screen and forwards them on recomposition. */
class DirectorConfigCenterScreenLambda10(
    val config: DirectorConfig,
    val title: String,
    val subtitle: String,
    val basicSettings: DirectorBasicSettings,
    val hookCategories: List<DirectorHookMessageCategory>,
    val labels: List<String>,
    val apiSettings: ApiModeSettings,
    val backendSettings: BossBackendSettings,
    val text: String,
    val speechPack: SpeechPack,
    val recentDirected: List<RecentDirected>,
    val onAction: () -> Unit,
    val onValueChange: (String) -> Unit,
    val onEdit: (RecentDirected, String) -> Unit,
    val onSave: (String, String) -> Unit,
    val onSelect: (RecentDirected) -> Unit,
    val onToggle: (String, Boolean) -> Unit,
    val onInput: (DirectorSystemTestType) -> Unit,
    val onRefresh: () -> Unit,
    val enabled: Boolean,
    val onPick: (String, String) -> Unit,
    val onPickOptional: (String, String?) -> Unit,
    val onUpdate: (DirectorRuntimeOptions) -> Unit,
    val onRemove: (String) -> Unit,
    val onMove: (Int) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and flags vary from call to call; every other argument comes from the
     * properties fixed at construction.
     */
    override fun invoke(composer: Composer, flags: Int) {
        restartDirectorConfigCenterScreen(config, title, subtitle, basicSettings, hookCategories, labels, apiSettings, backendSettings, text, speechPack, recentDirected, onAction, onValueChange, onEdit, onSave, onSelect, onToggle, onInput, onRefresh, enabled, onPick, onPickOptional, onUpdate, onRemove, onMove, changed, changed1, changed2, composer, flags)
    }
}
