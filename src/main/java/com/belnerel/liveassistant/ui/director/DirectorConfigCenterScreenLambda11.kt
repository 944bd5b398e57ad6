/*
 * Captures the inputs of the director config summary, including the recent-directed items and two
 * callbacks, in read-only properties. When invoked as a function of Composer and Int, it passes
 * all of them to restartDirectorConfigSummary in declaration order, with that call's composer and
 * flags added at the end.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorConfig

/** Holds captured arguments and forwards them unchanged on recomposition. */
class DirectorConfigCenterScreenLambda11(
    val config: DirectorConfig,
    val basicSettings: DirectorBasicSettings,
    val backendSettings: BossBackendSettings,
    val title: String,
    val items: List<RecentDirected>,
    val onAction: () -> Unit,
    val onConfirm: (String, Boolean) -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        restartDirectorConfigSummary(config, basicSettings, backendSettings, title, items, onAction, onConfirm, changed, composer, flags)
    }
}
