/*
 * Binds one quick tag option with its field, tag and selected flag, so a click with no arguments
 * can be forwarded to onQuickTagOptionClick.
 */
package com.belnerel.liveassistant.ui.mine

import com.belnerel.liveassistant.domain.quickstart.QuickStartField
import com.belnerel.liveassistant.domain.quickstart.QuickTagOption

/** Click handler for a quick tag option of a quick start field. */
class QuickTagOptionClickLambda(
    val field: QuickStartField,
    val onSelect: Function1<String, Unit>,
    val tag: String,
    val option: QuickTagOption,
    val selected: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        // selected is the value captured at construction, not one read at click time.
        onQuickTagOptionClick(
            field = field,
            onSelect = onSelect,
            tag = tag,
            option = option,
            selected = selected,
        )
    }
}
