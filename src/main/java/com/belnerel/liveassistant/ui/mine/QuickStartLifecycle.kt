/*
 * Four overall readiness states, each with a Chinese display title, chosen by
 * QuickStartProgress.lifecycle.
 */
package com.belnerel.liveassistant.ui.mine

enum class QuickStartLifecycle(val title: String) {
    NOT_STARTED("尚未开始"),
    IN_PROGRESS("准备中"),
    BLOCKED("需要处理"),
    READY("已准备完成")
}
