/*
 * States of the live workflow, each with its display label.
 */
package com.belnerel.liveassistant.ui.live

enum class LiveWorkflowStatus(val label: String) {
    NOT_READY("未就绪"),
    READY("可开播"),
    PARTIAL_READY("部分就绪"),
    RUNNING("运行中"),
    NEEDS_ACTION("需要处理")
}
