/*
 * Status categories; Neutral is the only one with no BossColors entry.
 */
package com.belnerel.liveassistant.ui.design

enum class BossStatusTone {
    Success,
    Warning,
    Error,
    Info,
    Running,
    Stopped,
    Neutral
}
