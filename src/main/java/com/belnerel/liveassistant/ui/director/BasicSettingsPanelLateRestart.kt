/*
 * Stores the same sixteen values as the early and plain restart classes and replays them into
 * restartBasicSettingsPanelLate, so the three classes differ only in which function they call. The
 * callback types are star-projected, so this class can hold and forward the callbacks but cannot
 * call them itself.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.SpeechPack

// Recomposes the basic settings panel from its late exit with the captured arguments.
class BasicSettingsPanelLateRestart(
    val label: String,
    val description: String,
    val items: List<*>,
    val basicSettings: DirectorBasicSettings,
    val knowledgeBase: KnowledgeBase,
    val speechPack: SpeechPack,
    val backendSettings: BossBackendSettings,
    val onValueChange: Function2<*, *, *>,
    val onEntryChange: Function2<*, *, *>,
    val onSelect: Function1<*, *>,
    val onItemChange: Function2<*, *, *>,
    val onAdd: Function1<*, *>,
    val onRemove: Function1<*, *>,
    val onOpen: Function1<*, *>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, recomposeFlags: Int): Any? {
        // Arguments go in declaration order, with the composer and recomposeFlags last. The
        // callee's result is returned unchanged.
        return restartBasicSettingsPanelLate(
            label, description, items, basicSettings, knowledgeBase, speechPack, backendSettings,
            onValueChange, onEntryChange, onSelect, onItemChange, onAdd, onRemove, onOpen, changed,
            defaults, composer, recomposeFlags
        )
    }
}
