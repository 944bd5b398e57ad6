package com.belnerel.liveassistant.domain.live

import com.belnerel.liveassistant.data.local.PendingAck

internal fun buildOwnServerPendingAck(
    pollSettings: LiveCommentConnectorSettings,
    lastEventId: String
): PendingAck {
    return PendingAck(
        ackKind = "own",
        configId = pollSettings.configId,
        ackPayload = lastEventId,
        serverUrl = pollSettings.serverUrl,
        collectorToken = pollSettings.collectorToken.ifBlank { pollSettings.accessToken },
        liveRoomId = pollSettings.liveRoomId
    )
}

internal fun buildOwnServerAckRetrySettings(
    current: LiveCommentConnectorSettings,
    pending: PendingAck
): LiveCommentConnectorSettings {
    // Retry uses the server, room, config and token saved with the ack rather than the current
    // ones; the access token is dropped so the current one is not reused.
    return current.copy(
        configId = pending.configId,
        serverUrl = pending.serverUrl,
        liveRoomId = pending.liveRoomId,
        collectorToken = pending.collectorToken,
        accessToken = ""
    )
}
