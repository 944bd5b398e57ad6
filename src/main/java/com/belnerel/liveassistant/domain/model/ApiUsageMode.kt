/*
 * Lists the API usage modes, with PLATFORM_MANAGED as the only constant.
 */
package com.belnerel.liveassistant.domain.model

enum class ApiUsageMode {
    PLATFORM_MANAGED
}
