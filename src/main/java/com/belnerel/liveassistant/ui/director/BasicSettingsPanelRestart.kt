/*
 * Replays one basic settings panel call through restartBasicSettingsPanel using values fixed when
 * the object was built. Every field is a val, so each invocation passes identical arguments, and a
 * changed setting needs a new instance rather than an update to this one.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.SpeechPack

// Recomposes the basic settings panel with the captured arguments.
class BasicSettingsPanelRestart(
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

    /**
     * Calling this twice with the same composer and flags makes two identical calls to
     * restartBasicSettingsPanel, because no state is kept between calls.
     */
    override fun invoke(composer: Composer, recomposeFlags: Int): Any? {
        return restartBasicSettingsPanel(
            label, description, items, basicSettings, knowledgeBase, speechPack, backendSettings,
            onValueChange, onEntryChange, onSelect, onItemChange, onAdd, onRemove, onOpen, changed,
            defaults, composer, recomposeFlags
        )
    }
}
