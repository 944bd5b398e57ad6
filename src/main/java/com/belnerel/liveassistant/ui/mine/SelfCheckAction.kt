/*
 * Enumerates self-check actions: none, login, danmaku, support and backend.
 */
package com.belnerel.liveassistant.ui.mine

enum class SelfCheckAction { NONE, LOGIN, DANMAKU, SUPPORT, BACKEND }
