/*
 * Holds one audio item of an exported config package, linking a module item index to its file,
 * source, status and text.
 */
package com.belnerel.liveassistant.domain.export

data class ConfigPackageAudioFile(
    val taskId: String,
    val moduleKey: String,
    val moduleTitle: String,
    val itemIndex: Int,
    val fileName: String,
    val path: String,
    val sourceUrlOrPath: String,
    val status: String,
    val statusText: String,
    val text: String
)
