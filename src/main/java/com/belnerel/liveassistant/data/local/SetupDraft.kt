/*
 * Holds an immutable snapshot of a draft in progress, with its sub-records, step counters and
 * timestamps. Changes are made through copy, and SetupDraftPolicy.requireValid checks that
 * draftId, mode and targetConfigId agree.
 */
package com.belnerel.liveassistant.data.local

/**
 * When omitted, createdAt and updatedAt each read the clock separately, so they can differ
 * slightly. Copy keeps both unless they are passed.
 */
data class SetupDraft(
    val draftId: String,
    val targetConfigId: String? = null,
    val mode: SetupDraftMode = SetupDraftMode.NEW,
    val status: SetupDraftStatus = SetupDraftStatus.ACTIVE,
    val profile: SetupProfile = SetupProfile(),
    val products: List<SetupProduct> = emptyList(),
    val room: SetupRoom = SetupRoom(),
    val voice: SetupVoice = SetupVoice(),
    val lastStep: Int = 1,
    val profileSection: Int = 1,
    val reviewPassedAt: Long = 0L,
    val reviewVersion: String = "",
    val aiPlatform: String = "ALIBABA_QWEN",
    val liveTypeCategory: String = "",
    val originalScriptReference: String = "",
    val grouponTickets: List<SetupGrouponTicket> = emptyList(),
    val leadProfile: SetupLeadProfile = SetupLeadProfile(),
    val noEntryProfile: SetupNoEntryProfile = SetupNoEntryProfile(),
    val selectedDeviceId: String = "",
    val selectedBackendDeviceId: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
