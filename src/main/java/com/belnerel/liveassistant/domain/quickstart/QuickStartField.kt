/*
 * Describes one input field on the quick-start form, with optional tag choices merged in
 * multi-select mode by default.
 */
package com.belnerel.liveassistant.domain.quickstart

data class QuickStartField(
    val key: String,
    val label: String,
    val helperText: String = "",
    val placeholder: String = "",
    val isRequired: Boolean = false,
    val tagOptions: List<QuickTagOption> = emptyList(),
    val tagSelectMode: QuickTagSelectMode = QuickTagSelectMode.MULTI,
)
