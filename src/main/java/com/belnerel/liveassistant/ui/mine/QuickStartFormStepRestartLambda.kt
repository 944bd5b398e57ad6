/*
 * Holds the nineteen arguments of a quick start form step and, when invoked with a Composer and a
 * changed-flags int, passes them unchanged to restartQuickStartFormStep.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.data.local.BossBackendSettings

/** Recomposition callback that re-runs the form step with its captured arguments. */
class QuickStartFormStepRestartLambda(
    val title: String,
    val onTitle: Function1<String, Unit>,
    val subtitle: String,
    val onSubtitle: Function1<String, Unit>,
    val hint: String,
    val onHint: Function1<String, Unit>,
    val label: String,
    val onLabel: Function1<String, Unit>,
    val value: String,
    val onValue: Function1<String, Unit>,
    val note: String,
    val onNote: Function1<String, Unit>,
    val extra: String,
    val settings: BossBackendSettings,
    val enabled: Boolean,
    val tag: String,
    val onDone: Function0<Unit>,
    val page: Int,
    val total: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 are the only inputs that vary per call. Every other value is the snapshot taken at
     * construction, so a re-run through this object sees the captured values, not newer ones.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // p1 and p2 fill `$composer` and `$changed`, and nothing here alters the flags, so their
        // bits reach the form step as given.
        restartQuickStartFormStep(
            title = title,
            onTitle = onTitle,
            subtitle = subtitle,
            onSubtitle = onSubtitle,
            hint = hint,
            onHint = onHint,
            label = label,
            onLabel = onLabel,
            value = value,
            onValue = onValue,
            note = note,
            onNote = onNote,
            extra = extra,
            settings = settings,
            enabled = enabled,
            tag = tag,
            onDone = onDone,
            page = page,
            total = total,
            `$composer` = p1,
            `$changed` = p2,
        )
    }
}
