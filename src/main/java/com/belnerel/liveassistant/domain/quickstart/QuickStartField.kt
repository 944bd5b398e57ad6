package com.belnerel.liveassistant.domain.quickstart

data class QuickStartField(
    val key: String,
    val label: String,
    val help: String = "",
    val placeholder: String = "",
    val required: Boolean = false,
    val quickTags: List<QuickTagOption> = emptyList(),
    val quickTagMode: QuickTagSelectMode = QuickTagSelectMode.MULTI,
)
