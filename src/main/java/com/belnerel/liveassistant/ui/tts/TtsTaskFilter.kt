/*
 * Lists the task-status filter choices, each carrying the label text shown for it.
 */
package com.belnerel.liveassistant.ui.tts

enum class TtsTaskFilter(val text: String) {
    ALL("全部"),
    WAITING("待生成"),
    GENERATING("生成中"),
    SUCCESS("成功"),
    FAILED("失败")
}
