/*
 * Stores three strings, thirteen callbacks of various shapes, an enabled flag and three Int values
 * used by the config actions area. When invoked as a function of Composer and Int, it passes every
 * one of them to restartDirectorConfigActions in declaration order, adding the composer and flags
 * last.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.Composer

/** Holds captured arguments and forwards them unchanged on recomposition. */
class DirectorConfigCenterScreenLambda65(
    val title: String,
    val subtitle: String,
    val text: String,
    val onDismiss: () -> Unit,
    val onValueChange: (String) -> Unit,
    val onSelect: (RecentDirected) -> Unit,
    val onReset: () -> Unit,
    val onEdit: (RecentDirected, String) -> Unit,
    val onSave: (String, String) -> Unit,
    val onRemove: (String) -> Unit,
    val onMove: (Int) -> Unit,
    val onRefresh: () -> Unit,
    val onPick: (String, String?) -> Unit,
    val onUpdate: (DirectorRuntimeOptions) -> Unit,
    val enabled: Boolean,
    val onPrimary: () -> Unit,
    val onSecondary: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Nothing here is recomputed; the same captured values go out on every call.
     */
    override fun invoke(composer: Composer, flags: Int) {
        restartDirectorConfigActions(title, subtitle, text, onDismiss, onValueChange, onSelect, onReset, onEdit, onSave, onRemove, onMove, onRefresh, onPick, onUpdate, enabled, onPrimary, onSecondary, changed, changed1, changed2, composer, flags)
    }
}
