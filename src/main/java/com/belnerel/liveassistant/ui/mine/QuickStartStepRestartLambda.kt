/*
 * Captures the thirty-two arguments of a quick start step and, on invocation, hands them with the
 * supplied Composer and flags to restartQuickStartStep. These include a nested content function,
 * the lead and no-entry profiles with their change callbacks, and the step, index and count
 * numbers. It keeps no state beyond these read-only properties.
 */
package com.belnerel.liveassistant.ui.mine

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.SetupLeadProfile
import com.belnerel.liveassistant.data.local.SetupNoEntryProfile

/** Recomposition callback that re-runs the quick start step with its captured arguments. */
class QuickStartStepRestartLambda(
    val title: String,
    val subtitle: String,
    val content: Function2<Composer, Int, Unit>,
    val hint: String,
    val onInput: Function1<String, Unit>,
    val label: String,
    val onChange: Function1<String, Unit>,
    val value: String,
    val onSelect: Function1<String, Unit>,
    val note: String,
    val actionText: String,
    val options: List<String>,
    val onOptions: Function1<List<String>, Unit>,
    val selected: List<String>,
    val onSelectedChange: Function1<List<String>, Unit>,
    val leadProfile: SetupLeadProfile,
    val onLeadChange: Function1<SetupLeadProfile, Unit>,
    val noEntryProfile: SetupNoEntryProfile,
    val onNoEntryChange: Function1<SetupNoEntryProfile, Unit>,
    val tip: String,
    val onTip: Function1<String, Unit>,
    val enabled: Boolean,
    val weight: Float,
    val placeholder: String,
    val prefix: String,
    val suffix: String,
    val unit: String,
    val settings: BossBackendSettings,
    val onConfirm: Function0<Unit>,
    val step: Int,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The two arguments are the only values that vary between calls. Options, selected and both
     * profiles are the references given at construction, so a replaced list or profile reaches
     * restartQuickStartStep only through a new instance.
     */
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // Each property maps to the parameter of the same name, so adding or renaming a parameter
        // of restartQuickStartStep must be mirrored in the constructor. p1 and p2 fill `$composer`
        // and `$changed`, and content is passed on as a Composer-taking function without being
        // invoked here.
        restartQuickStartStep(
            title = title,
            subtitle = subtitle,
            content = content,
            hint = hint,
            onInput = onInput,
            label = label,
            onChange = onChange,
            value = value,
            onSelect = onSelect,
            note = note,
            actionText = actionText,
            options = options,
            onOptions = onOptions,
            selected = selected,
            onSelectedChange = onSelectedChange,
            leadProfile = leadProfile,
            onLeadChange = onLeadChange,
            noEntryProfile = noEntryProfile,
            onNoEntryChange = onNoEntryChange,
            tip = tip,
            onTip = onTip,
            enabled = enabled,
            weight = weight,
            placeholder = placeholder,
            prefix = prefix,
            suffix = suffix,
            unit = unit,
            settings = settings,
            onConfirm = onConfirm,
            step = step,
            index = index,
            count = count,
            `$composer` = p1,
            `$changed` = p2,
        )
    }
}
