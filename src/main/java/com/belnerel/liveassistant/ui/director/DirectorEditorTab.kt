/*
 * Describes one editor tab by key and title, with module keys defaulting to none.
 */
package com.belnerel.liveassistant.ui.director

data class DirectorEditorTab(
    val key: String,
    val title: String,
    val moduleKeys: List<String> = emptyList()
)
