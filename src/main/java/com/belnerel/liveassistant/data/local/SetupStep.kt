/*
 * Lists the six setup steps in order, each with a number and a display title.
 */
package com.belnerel.liveassistant.data.local

enum class SetupStep(val number: Int, val title: String) {
    PROFILE(1, "直播资料"),
    ROOM(2, "连接直播间"),
    VOICE(3, "声音与音色"),
    PLAN(4, "导播方案"),
    ASSETS(5, "话术与音频"),
    REVIEW(6, "配置检查")
}
