package com.belnerel.liveassistant.domain.live

import android.net.ConnectivityManager
import android.net.Network

/**
 * 网络断开或不可用时，将直连标记为不健康。
 */
internal class DirectNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onLost(network: Network) {
        DanmakuPollingManager.markDirectUnhealthy("")
    }

    override fun onUnavailable() {
        DanmakuPollingManager.markDirectUnhealthy("")
    }
}
