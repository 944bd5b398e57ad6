/*
 * Names the seven quick-start steps, each with a Chinese title and description for display.
 * QuickStartProgress.evaluate builds its step list in this declaration order, PROFILE through
 * PREFLIGHT, so both orders match.
 */
package com.belnerel.liveassistant.ui.mine

enum class QuickStartStepId(
    val title: String,
    val description: String
) {
    PROFILE(
        "客户和商品资料",
        "填写直播间、主产品或服务、入口规则和至少一条有效商品资料。"
    ),
    LIVE_ROOM(
        "连接直播间",
        "为当前导播配置填写直播间 ID。"
    ),
    VOICE(
        "选择并试听音色",
        "为当前导播配置选择声音，并完成一次真实试听。"
    ),
    DIRECTOR_PLAN(
        "导播方案",
        "确认角色、知识库或安全兜底，以及弹幕、冷场、促单、欢迎、点赞、关注、报时模块。"
    ),
    SCRIPT_AUDIO(
        "话术与音频",
        "准备冷场固定音频，并确认欢迎、点赞、关注、促单、报时话术池。"
    ),
    DEVICE_ENTITLEMENT(
        "设备与权益",
        "选择当前配置的在线设备，并确认权益和今日剩余时长。"
    ),
    PREFLIGHT(
        "开播前自检",
        "检查 Base URL、后端连接、登录、设备绑定和权益。"
    )
}
