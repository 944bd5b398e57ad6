/*
 * Drives a five-step quick-start wizard in Compose: the scene facts, the live-room link, an
 * optional reference script, a voice, and then generating a director plan with optional fixed
 * audio. Every wizard value lives in a remembered MutableState inside QuickStartV1Screen and is
 * handed by reference to top-level helpers such as saveDraft and resetDraft, which read or
 * overwrite it. Drafts are persisted through SetupDraftRepository. One Mutex serialises draft
 * creation, saving, resuming and abandoning, so two of these cannot each create a separate draft.
 * On entry the newest NEW-mode draft is resumed; the step is saved when moving forward.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.AudioAssetUploader
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.BossBackendSettingsStore
import com.belnerel.liveassistant.data.local.DirectorConfigRecord
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.FixedModuleAudioGenerationRepository
import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.local.SetupDraftMode
import com.belnerel.liveassistant.data.local.SetupDraftRepository
import com.belnerel.liveassistant.data.local.SetupGrouponTicket
import com.belnerel.liveassistant.data.local.SetupLeadProfile
import com.belnerel.liveassistant.data.local.SetupNoEntryProfile
import com.belnerel.liveassistant.data.local.SetupProduct
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.dto.BossVoiceProfile
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.quickstart.QuickStartField
import com.belnerel.liveassistant.domain.quickstart.QuickStartSceneKey
import com.belnerel.liveassistant.domain.quickstart.QuickStartSceneSchemas
import com.belnerel.liveassistant.domain.quickstart.QuickTagMerge
import com.belnerel.liveassistant.domain.quickstart.QuickTagOption
import com.belnerel.liveassistant.domain.quickstart.QuickTagSelectMode
import com.belnerel.liveassistant.domain.quickstart.TikTokHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Background audio work started once a quick-start plan is generated: pushes queued ready audio to the backend. */
internal object QuickStartAudioFillScheduler {
    /**
     * Any exception thrown while draining the upload queue is caught and discarded here, so
     * callers get no error and cannot tell whether anything was sent.
     */
    suspend fun enqueue(context: Context) {
        runCatching { AudioAssetUploader.drain(context) }
    }
}

/** Scene facts as "标签：内容" lines, the form SetupDraftRepository.createEditDraft reads back. */
internal fun List<Pair<String, String>>.composeFactLines(): String =
    joinToString("\n") { (label, value) -> "$label：$value" }

/** The generated plan as the document the backend keeps for the config. */
internal fun directorDocumentJson(record: DirectorConfigRecord): JSONObject {
    // Scalar fields are put as they are, and each text list is wrapped in a JSONArray, so the
    // document has one flat object with ten scalar or array keys under configId and the config
    // fields.
    val config = record.config
    return JSONObject()
        .put("configId", record.configId)
        .put("configName", config.configName)
        .put("roomName", config.roomName)
        .put("liveTypeText", config.liveTypeText)
        .put("roleDescription", config.roleDescription)
        .put("baseInitRules", JSONArray(config.baseInitRules))
        .put("danmuRules", JSONArray(config.danmuRules))
        .put("coldSceneTexts", JSONArray(config.coldSceneTexts))
        .put("closingTexts", JSONArray(config.closingTexts))
        .put("welcomeTexts", JSONArray(config.welcomeTexts))
        .put("likeTexts", JSONArray(config.likeTexts))
        .put("followTexts", JSONArray(config.followTexts))
        .put("statsTexts", JSONArray(config.statsTexts))
        .put("updatedAt", config.updatedAt)
}

/** A quick tag toggles its fact in the field text: single-select replaces it, multi-select merges or removes it. */
internal fun onQuickTagOptionClick(
    field: QuickStartField,
    onSelect: (String) -> Unit,
    tag: String,
    option: QuickTagOption,
    selected: Boolean,
) {
    // The caller's onSelect receives the complete new field text, not a delta, so it should
    // overwrite the field with it.
    onSelect(
        when {
            // In single-select mode, tapping the chip that is already selected clears the whole
            // field to an empty string rather than removing only that fact. Tapping an unselected
            // chip lets QuickTagMerge.single build the text with only that option's fact.
            field.tagSelectMode == QuickTagSelectMode.SINGLE -> if (selected) "" else QuickTagMerge.single(tag, option.factText)
            // In multi-select mode, a selected option's fact is removed, and an unselected
            // option's fact is merged in as a one-element list.
            selected -> QuickTagMerge.remove(tag, option.factText)
            else -> QuickTagMerge.multi(tag, listOf(option.factText))
        }
    )
}

/** Writes every wizard field into the draft, creating the draft first when there is none yet. */
internal fun saveDraft(
    scope: CoroutineScope,
    draftId: MutableState<String>,
    tiktokInput: MutableState<String>,
    liveTypeCategory: MutableState<String>,
    grouponTickets: MutableState<List<SetupGrouponTicket>>,
    leadProfile: MutableState<SetupLeadProfile>,
    noEntryProfile: MutableState<SetupNoEntryProfile>,
    products: MutableState<List<SetupProduct>>,
    aiPlatform: MutableState<String>,
    originalScript: MutableState<String>,
    roomName: MutableState<String>,
    audienceName: MutableState<String>,
    boundDeviceId: MutableState<String>,
    boundBackendDeviceId: MutableState<Int?>,
    platformChoice: MutableState<String>,
    shareLink: MutableState<String>,
    otherPlatformName: MutableState<String>,
    resolvedWebRid: MutableState<String>,
    resolvedInternalRoomId: MutableState<String>,
    resolutionStatus: MutableState<String>,
    resolvedAt: MutableState<Long>,
    anchorName: MutableState<String>,
    voiceId: MutableState<String>,
    voiceName: MutableState<String>,
    voiceProfileId: MutableState<String>,
    step: MutableState<Int>,
    draftSaveMutex: Mutex,
    draftRepo: SetupDraftRepository,
) {
    // The write runs in a launched coroutine, so saveDraft returns before anything is stored.
    // Because the body runs later, it reads each state's value when the coroutine runs, not when
    // saveDraft is called.
    scope.launch {
        // The lock makes sure two quick saves on a blank draftId do not each create a new draft.
        // It also keeps a save from interleaving with the resume in QuickStartV1Screen or the
        // abandon in resetDraft.
        draftSaveMutex.withLock {
            // When no draft id is known yet, a new draft is created and its id is written back
            // into draftId. Later saves then reuse it.
            val id = draftId.value.ifBlank { draftRepo.createNewDraft().draftId.also { draftId.value = it } }
            // If the repository has no draft under this id, a default SetupDraft with that id is
            // used as the base, so the save still succeeds.
            val current = draftRepo.getDraft(id) ?: SetupDraft(draftId = id)
            // Fields that the wizard does not edit are carried over from the stored draft through
            // copy. The live type is written twice: once into profile.liveType and once into
            // liveTypeCategory. The TikTok handle is normalised and the other-platform name is
            // trimmed before saving.
            draftRepo.save(
                current.copy(
                    profile = current.profile.copy(liveType = liveTypeCategory.value, roomName = roomName.value, audienceName = audienceName.value),
                    products = products.value,
                    room = current.room.copy(
                        platform = platformChoice.value,
                        shareLink = shareLink.value,
                        tiktokAccountId = TikTokHandle.normalize(tiktokInput.value),
                        otherPlatformName = otherPlatformName.value.trim(),
                        webRid = resolvedWebRid.value,
                        internalRoomId = resolvedInternalRoomId.value,
                        resolutionStatus = resolutionStatus.value,
                        resolvedAt = resolvedAt.value,
                        anchorName = anchorName.value,
                    ),
                    voice = current.voice.copy(voiceId = voiceId.value, voiceName = voiceName.value, voiceProfileId = voiceProfileId.value),
                    lastStep = step.value,
                    aiPlatform = aiPlatform.value,
                    liveTypeCategory = liveTypeCategory.value,
                    originalScriptReference = originalScript.value,
                    grouponTickets = grouponTickets.value,
                    leadProfile = leadProfile.value,
                    noEntryProfile = noEntryProfile.value,
                    selectedDeviceId = boundDeviceId.value,
                    selectedBackendDeviceId = boundBackendDeviceId.value,
                )
            )
        }
    }
}

/** Drops the current draft and starts the wizard over on a fresh one. */
internal fun resetDraft(
    draftId: MutableState<String>,
    platformChoice: MutableState<String>,
    liveTypeCategory: MutableState<String>,
    tiktokInput: MutableState<String>,
    otherPlatformName: MutableState<String>,
    boundDeviceId: MutableState<String>,
    boundBackendDeviceId: MutableState<Int?>,
    shareLink: MutableState<String>,
    resolvedRoomText: MutableState<String>,
    resolvedWebRid: MutableState<String>,
    resolvedInternalRoomId: MutableState<String>,
    resolutionStatus: MutableState<String>,
    resolvedAt: MutableState<Long>,
    anchorName: MutableState<String>,
    roomName: MutableState<String>,
    audienceName: MutableState<String>,
    voiceId: MutableState<String>,
    voiceName: MutableState<String>,
    voiceProfileId: MutableState<String>,
    products: MutableState<List<SetupProduct>>,
    grouponTickets: MutableState<List<SetupGrouponTicket>>,
    leadProfile: MutableState<SetupLeadProfile>,
    noEntryProfile: MutableState<SetupNoEntryProfile>,
    originalScript: MutableState<String>,
    generatedConfigId: MutableState<String>,
    generatedSummary: MutableState<String>,
    progress: MutableState<Float>,
    progressLabel: MutableState<String>,
    errorText: MutableState<String>,
    step: MutableState<Int>,
    scope: CoroutineScope,
    aiPlatform: MutableState<String>,
    draftSaveMutex: Mutex,
    draftRepo: SetupDraftRepository,
) {
    // A draft with an empty id is built only to read its default values, so the reset matches a
    // new draft's defaults for platform, live type, audience name and AI platform.
    val blank = SetupDraft(draftId = "")
    platformChoice.value = blank.room.platform
    liveTypeCategory.value = blank.liveTypeCategory
    tiktokInput.value = ""
    otherPlatformName.value = ""
    boundDeviceId.value = ""
    boundBackendDeviceId.value = null
    shareLink.value = ""
    resolvedRoomText.value = ""
    resolvedWebRid.value = ""
    resolvedInternalRoomId.value = ""
    resolutionStatus.value = ""
    resolvedAt.value = 0L
    anchorName.value = ""
    roomName.value = ""
    audienceName.value = blank.profile.audienceName
    voiceId.value = ""
    voiceName.value = ""
    voiceProfileId.value = ""
    // Products and groupon tickets are reset to one empty entry, not to an empty list. The screen
    // reads the first element of each with first(), which throws on an empty list.
    products.value = listOf(SetupProduct())
    grouponTickets.value = listOf(SetupGrouponTicket())
    leadProfile.value = SetupLeadProfile()
    noEntryProfile.value = SetupNoEntryProfile()
    originalScript.value = ""
    generatedConfigId.value = ""
    generatedSummary.value = ""
    progress.value = 0f
    progressLabel.value = ""
    errorText.value = ""
    // The UI state is cleared synchronously, so the screen returns to step 1 at once, before the
    // old draft is abandoned in the background.
    step.value = 1
    aiPlatform.value = blank.aiPlatform
    // The swap of draft ids runs under the draft mutex, so a save that is still pending finishes
    // against the old id before that id is abandoned.
    scope.launch {
        draftSaveMutex.withLock {
            val old = draftId.value
            // A failure to abandon the old draft is ignored, and a new draft is still created. The
            // old draft may then stay in the repository.
            if (old.isNotBlank()) runCatching { draftRepo.abandon(old) }
            // The new id is stored only after createNewDraft returns. A save that runs before
            // then, while draftId is still the old value, writes to the old draft.
            draftId.value = draftRepo.createNewDraft().draftId
        }
    }
}

/**
 * Keys that match none of the branches, including misspellings, fall through to
 * afterSaleAndShipping. The same fallback applies in withField, so an unknown key silently reads
 * and writes that field.
 */
private fun SetupProduct.field(key: String): String = when (key) {
    "name" -> name; "linkNo" -> linkNo; "priceSpec" -> priceSpec; "sellingPoints" -> sellingPoints
    else -> afterSaleAndShipping
}

/**
 * This returns a modified copy and leaves the receiver unchanged. The caller must store the result
 * back into the MutableState.
 */
private fun SetupProduct.withField(key: String, v: String): SetupProduct = when (key) {
    "name" -> copy(name = v); "linkNo" -> copy(linkNo = v); "priceSpec" -> copy(priceSpec = v); "sellingPoints" -> copy(sellingPoints = v)
    else -> copy(afterSaleAndShipping = v)
}

/**
 * Any unmatched key reads afterSaleRules, and the matching withField writes afterSaleRules for the
 * same keys.
 */
private fun SetupGrouponTicket.field(key: String): String = when (key) {
    "storeName" -> storeName; "packageName" -> packageName; "price" -> price; "marketPrice" -> marketPrice
    "packageContent" -> packageContent; "applicableStores" -> applicableStores; "usageRules" -> usageRules
    "redeemRules" -> redeemRules; "validPeriod" -> validPeriod; "bookingRules" -> bookingRules
    else -> afterSaleRules
}

/**
 * This mirrors field: each named key copies into its own property, and everything else goes into
 * afterSaleRules.
 */
private fun SetupGrouponTicket.withField(key: String, v: String): SetupGrouponTicket = when (key) {
    "storeName" -> copy(storeName = v); "packageName" -> copy(packageName = v); "price" -> copy(price = v)
    "marketPrice" -> copy(marketPrice = v); "packageContent" -> copy(packageContent = v)
    "applicableStores" -> copy(applicableStores = v); "usageRules" -> copy(usageRules = v)
    "redeemRules" -> copy(redeemRules = v); "validPeriod" -> copy(validPeriod = v); "bookingRules" -> copy(bookingRules = v)
    else -> copy(afterSaleRules = v)
}

/**
 * Unknown keys fall back to followUpDescription, here and in withField.
 */
private fun SetupLeadProfile.field(key: String): String = when (key) {
    "serviceName" -> serviceName; "targetAudience" -> targetAudience; "coreBenefits" -> coreBenefits; "userGets" -> userGets
    "entryDescription" -> entryDescription; "submittedInfo" -> submittedInfo
    else -> followUpDescription
}

/**
 * This returns a new profile, and the caller replaces leadProfile.value with it.
 */
private fun SetupLeadProfile.withField(key: String, v: String): SetupLeadProfile = when (key) {
    "serviceName" -> copy(serviceName = v); "targetAudience" -> copy(targetAudience = v); "coreBenefits" -> copy(coreBenefits = v)
    "userGets" -> copy(userGets = v); "entryDescription" -> copy(entryDescription = v); "submittedInfo" -> copy(submittedInfo = v)
    else -> copy(followUpDescription = v)
}

/**
 * Unknown keys fall back to avoidTopics, here and in withField.
 */
private fun SetupNoEntryProfile.field(key: String): String = when (key) {
    "topic" -> topic; "mainContent" -> mainContent; "coreHighlights" -> coreHighlights; "interactionDirection" -> interactionDirection
    else -> avoidTopics
}

/**
 * This returns a new profile, and the caller replaces noEntryProfile.value with it.
 */
private fun SetupNoEntryProfile.withField(key: String, v: String): SetupNoEntryProfile = when (key) {
    "topic" -> copy(topic = v); "mainContent" -> copy(mainContent = v); "coreHighlights" -> copy(coreHighlights = v)
    "interactionDirection" -> copy(interactionDirection = v)
    else -> copy(avoidTopics = v)
}

/** Scene names as the quick-start platform labels spell them; LEAD has the same category as CART here, so it is not offered apart. */
private val sceneLabels = mapOf(
    QuickStartSceneKey.CART to "商品卖货",
    QuickStartSceneKey.GROUP_BUY to "本地团购/服务",
    QuickStartSceneKey.NO_ENTRY to "无商品入口",
)

/** 快速开始向导：场景 → 直播间 → AI 话术 → 声音 → 音频补齐 → 保存方案。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuickStartV1Screen(
    onBack: () -> Unit,
    onGoDirectorConfig: (String) -> Unit,
) {
    // LocalContext gives the hosting context. Repositories and stores below get its
    // applicationContext, so they do not hold on to the activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps these objects across recompositions but not across a configuration change.
    // After a recreate, the draft is read again by the LaunchedEffect below.
    val draftRepo = remember { SetupDraftRepository(context.applicationContext) }
    val draftSaveMutex = remember { Mutex() }
    val backend = remember { BossBackendClient() }
    // Until the settings store emits, settings holds a default BossBackendSettings. Code that
    // reads baseUrl must allow for it being blank at first.
    val settings = remember { BossBackendSettingsStore(context.applicationContext) }.settingsFlow
        .collectAsState(initial = BossBackendSettings())
    // An empty draftId means no draft is known yet. saveDraft treats it as a request to create
    // one.
    val draftId = remember { mutableStateOf("") }
    val tiktokInput = remember { mutableStateOf("") }
    val liveTypeCategory = remember { mutableStateOf("") }
    // The groupon-ticket and product lists start with one empty element because fieldValue and
    // setFieldValue edit only the first element.
    val grouponTickets = remember { mutableStateOf(listOf(SetupGrouponTicket())) }
    val leadProfile = remember { mutableStateOf(SetupLeadProfile()) }
    val noEntryProfile = remember { mutableStateOf(SetupNoEntryProfile()) }
    val products = remember { mutableStateOf(listOf(SetupProduct())) }
    // These literal defaults show only until the draft is loaded. The LaunchedEffect then replaces
    // them with the draft's values.
    val aiPlatform = remember { mutableStateOf("ALIBABA_QWEN") }
    val originalScript = remember { mutableStateOf("") }
    val roomName = remember { mutableStateOf("") }
    val audienceName = remember { mutableStateOf("家人们") }
    val boundDeviceId = remember { mutableStateOf("") }
    val boundBackendDeviceId = remember { mutableStateOf<Int?>(null) }
    val platformChoice = remember { mutableStateOf("抖音") }
    val shareLink = remember { mutableStateOf("") }
    val otherPlatformName = remember { mutableStateOf("") }
    val resolvedRoomText = remember { mutableStateOf("") }
    val resolvedWebRid = remember { mutableStateOf("") }
    val resolvedInternalRoomId = remember { mutableStateOf("") }
    val resolutionStatus = remember { mutableStateOf("") }
    val resolvedAt = remember { mutableStateOf(0L) }
    val anchorName = remember { mutableStateOf("") }
    val voiceId = remember { mutableStateOf("") }
    val voiceName = remember { mutableStateOf("") }
    val voiceProfileId = remember { mutableStateOf("") }
    // The step is 1-based, from 1 to 5. Step 5 and anything above it render the generate page
    // through the else branch.
    val step = remember { mutableStateOf(1) }
    val busy = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    val generating = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf(0f) }
    val progressLabel = remember { mutableStateOf("") }
    val generatedConfigId = remember { mutableStateOf("") }
    val generatedSummary = remember { mutableStateOf("") }
    val confirmModules = remember { mutableStateOf<List<DirectorTtsModuleConfig>>(emptyList()) }
    val showAudioConfirm = remember { mutableStateOf(false) }
    val audioFillText = remember { mutableStateOf("") }
    val showExitDialog = remember { mutableStateOf(false) }
    val showResetDialog = remember { mutableStateOf(false) }
    val voiceProfiles = remember { mutableStateOf<List<BossVoiceProfile>>(emptyList()) }
    // While loaded is false, the page shows only the loading text. This keeps the user from typing
    // into fields that the draft load is about to overwrite.
    val loaded = remember { mutableStateOf(false) }

    // Each call launches a separate save coroutine with the current state holders. Callers change
    // step before calling it so that the new step is the one stored.
    fun save() = saveDraft(
        scope, draftId, tiktokInput, liveTypeCategory, grouponTickets, leadProfile, noEntryProfile, products, aiPlatform,
        originalScript, roomName, audienceName, boundDeviceId, boundBackendDeviceId, platformChoice, shareLink,
        otherPlatformName, resolvedWebRid, resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName, voiceId,
        voiceName, voiceProfileId, step, draftSaveMutex, draftRepo,
    )

    // Resumes the newest unfinished new-config draft, or starts one.
    LaunchedEffect(Unit) {
        // Finding the draft or creating one is done under the save mutex, so a save started at the
        // same moment cannot create a second draft.
        val draft = draftSaveMutex.withLock {
            draftRepo.listActiveDrafts().firstOrNull { it.mode == SetupDraftMode.NEW } ?: draftRepo.createNewDraft()
        }
        draftId.value = draft.draftId
        tiktokInput.value = draft.room.tiktokAccountId
        liveTypeCategory.value = draft.liveTypeCategory
        // Stored empty lists are replaced with one empty entry to keep the non-empty rule that
        // first() depends on.
        grouponTickets.value = draft.grouponTickets.ifEmpty { listOf(SetupGrouponTicket()) }
        leadProfile.value = draft.leadProfile
        noEntryProfile.value = draft.noEntryProfile
        products.value = draft.products.ifEmpty { listOf(SetupProduct()) }
        aiPlatform.value = draft.aiPlatform
        originalScript.value = draft.originalScriptReference
        roomName.value = draft.profile.roomName
        audienceName.value = draft.profile.audienceName
        boundDeviceId.value = draft.selectedDeviceId
        boundBackendDeviceId.value = draft.selectedBackendDeviceId
        platformChoice.value = draft.room.platform
        shareLink.value = draft.room.shareLink
        otherPlatformName.value = draft.room.otherPlatformName
        resolvedWebRid.value = draft.room.webRid
        resolvedInternalRoomId.value = draft.room.internalRoomId
        resolutionStatus.value = draft.room.resolutionStatus
        resolvedAt.value = draft.room.resolvedAt
        anchorName.value = draft.room.anchorName
        voiceId.value = draft.voice.voiceId
        voiceName.value = draft.voice.voiceName
        voiceProfileId.value = draft.voice.voiceProfileId
        // A stored step outside 1 to 5 is clamped. For example, 0 becomes 1 and 7 becomes 5.
        step.value = draft.lastStep.coerceIn(1, 5)
        // This is set last, after every field has been filled from the draft, so the form appears
        // already populated.
        loaded.value = true
    }

    // System back goes one step back like 上一步, and on the first step asks to leave like 返回.
    BackHandler { if (step.value > 1) step.value -= 1 else showExitDialog.value = true }

    // The scene is derived again on every recomposition from the category string. Changing
    // liveTypeCategory through a chip at once changes which fields and object are edited.
    val scene = QuickStartSceneKey.fromCategory(liveTypeCategory.value)
    // roomName and audienceName are shared by all scenes. Every other key is read from the object
    // that belongs to the current scene.
    fun fieldValue(key: String): String = when (key) {
        "roomName" -> roomName.value
        "audienceName" -> audienceName.value
        else -> when (scene) {
            // For group buy and cart, only the first ticket or product is read. It relies on the
            // list never being empty.
            QuickStartSceneKey.GROUP_BUY -> grouponTickets.value.first().field(key)
            QuickStartSceneKey.LEAD -> leadProfile.value.field(key)
            QuickStartSceneKey.NO_ENTRY -> noEntryProfile.value.field(key)
            QuickStartSceneKey.CART -> products.value.first().field(key)
        }
    }
    // Writes go to the same place fieldValue reads from, so an edit made in one scene is kept in
    // that scene's object when the user switches scenes.
    fun setFieldValue(key: String, value: String) {
        when (key) {
            "roomName" -> roomName.value = value
            "audienceName" -> audienceName.value = value
            else -> when (scene) {
                // Only index 0 is replaced, and any further tickets are kept unchanged.
                QuickStartSceneKey.GROUP_BUY -> grouponTickets.value = grouponTickets.value.mapIndexed { i, t -> if (i == 0) t.withField(key, value) else t }
                QuickStartSceneKey.LEAD -> leadProfile.value = leadProfile.value.withField(key, value)
                QuickStartSceneKey.NO_ENTRY -> noEntryProfile.value = noEntryProfile.value.withField(key, value)
                // Only the first product is edited, and the rest of the list is left as it is.
                QuickStartSceneKey.CART -> products.value = products.value.mapIndexed { i, p -> if (i == 0) p.withField(key, value) else p }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { showExitDialog.value = true }) { Text("← 返回") }
            TextButton(onClick = { showResetDialog.value = true }) { Text("重新开始") }
        }
        Text("快速开始", style = MaterialTheme.typography.titleLarge)
        val stepTitles = listOf("场景资料", "连接直播间", "AI 话术", "声音", "生成方案")
        Row(modifier = Modifier.fillMaxWidth()) {
            stepTitles.forEachIndexed { index, title ->
                Column(modifier = Modifier.weight(1f)) { QuickStartStepLabel(step.value > index + 1, title, index + 1, step) }
            }
        }
        // Page 0 is shown only while the draft is still loading. After that, the current step
        // selects the page.
        when (if (loaded.value) step.value else 0) {
            0 -> Text("正在读取草稿…")
            1 -> {
                Text("直播场景", style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    sceneLabels.forEach { (key, label) ->
                        FilterChip(
                            selected = scene == key,
                            onClick = { liveTypeCategory.value = key.category },
                            label = { Text(label) },
                        )
                    }
                }
                // The fields come from the scene's schema. A required field gets an asterisk on
                // its label, and its placeholder and helper text come from the schema.
                QuickStartSceneSchemas.fieldsFor(scene).forEach { field ->
                    val value = fieldValue(field.key)
                    OutlinedTextField(
                        value = value,
                        onValueChange = { setFieldValue(field.key, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (field.isRequired) "${field.label} *" else field.label) },
                        placeholder = { Text(field.placeholder) },
                        supportingText = { Text(field.helperText) },
                    )
                    // Tag chips appear only for fields that have tag options. Each chip toggles
                    // its fact inside the same text value that the text field edits.
                    if (field.tagOptions.isNotEmpty()) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            field.tagOptions.forEach { option ->
                                val selected = QuickTagMerge.contains(value, option.factText)
                                FilterChip(
                                    selected = selected,
                                    onClick = QuickTagOptionClickLambda(field, { text -> setFieldValue(field.key, text) }, value, option, selected),
                                    label = { Text(option.label) },
                                )
                            }
                        }
                    }
                }
                // Next stays disabled while any required field of the current scene is blank. For
                // example, one required field that holds only spaces blocks the step.
                val missing = QuickStartSceneSchemas.fieldsFor(scene).filter { it.isRequired && fieldValue(it.key).isBlank() }
                Button(
                    onClick = { step.value = 2; save() },
                    enabled = missing.isEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("下一步") }
            }
            2 -> {
                Text("连接直播间", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = shareLink.value,
                    onValueChange = { shareLink.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("抖音直播间分享链接") },
                    placeholder = { Text("粘贴直播间分享文案或链接") },
                )
                OutlinedTextField(
                    value = tiktokInput.value,
                    onValueChange = { tiktokInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("抖音号（选填）") },
                )
                // The room is resolved in a new coroutine with the live state holders. The busy
                // flag is passed in, and the button uses it to disable itself.
                Button(
                    onClick = {
                        scope.launch {
                            resolveRoomAndSaveDraft(
                                backend, busy, errorText, settings, platformChoice, shareLink, resolvedRoomText, resolvedWebRid,
                                resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName, roomName, scope, draftId,
                                tiktokInput, liveTypeCategory, grouponTickets, leadProfile, noEntryProfile, products, aiPlatform,
                                originalScript, audienceName, boundDeviceId, boundBackendDeviceId, otherPlatformName, voiceId,
                                voiceName, voiceProfileId, step, draftSaveMutex, draftRepo,
                            )
                        }
                    },
                    enabled = !busy.value && shareLink.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Step2ButtonLabel(busy.value) }
                // resolvedRoomText is not written into the draft by saveDraft. After the screen is
                // reopened it starts blank, even though the resolved room ids are restored.
                if (resolvedRoomText.value.isNotBlank()) Text(resolvedRoomText.value)
                // Pairing runs in its own coroutine with the context only. None of the wizard
                // state is passed to it.
                OutlinedButton(onClick = { scope.launch { pairAndStartCollector(context) } }, modifier = Modifier.fillMaxWidth()) {
                    Text("自动连接电脑弹幕采集器")
                }
                // StepButtons moves to step 3 and then saves. Going back with 上一步 does not save.
                StepButtons(step, onNext = { save() })
            }
            3 -> {
                Text("AI 话术", style = MaterialTheme.typography.titleMedium)
                Text("由平台 AI 根据第一步的资料生成角色介绍和八大模块话术。", style = MaterialTheme.typography.bodySmall)
                // The reference script is optional, so this step has no check for a blank value.
                OutlinedTextField(
                    value = originalScript.value,
                    onValueChange = { originalScript.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("参考话术（选填）") },
                    minLines = 3,
                )
                StepButtons(step, onNext = { save() })
            }
            4 -> {
                Text("选择声音", style = MaterialTheme.typography.titleMedium)
                // The voice list is fetched again whenever the backend URL or token changes.
                // Nothing is fetched while the URL is blank, for example before settings have
                // loaded.
                LaunchedEffect(settings.value.baseUrl, settings.value.token) {
                    if (settings.value.baseUrl.isNotBlank()) {
                        backend.listPublicVoiceProfiles(settings.value.baseUrl, settings.value.token)
                            .onSuccess { voiceProfiles.value = it }
                            .onFailure { errorText.value = it.message ?: "读取音色失败" }
                    }
                }
                if (voiceName.value.isNotBlank()) Text("当前声音：${voiceName.value}")
                // Choosing a voice sets the voice id, name and profile id together. They are
                // persisted only when 下一步 saves the draft.
                voiceProfiles.value.forEach { profile ->
                    OutlinedButton(
                        onClick = {
                            voiceId.value = profile.fixedVoiceId
                            voiceName.value = profile.displayName
                            voiceProfileId.value = profile.voiceProfileId
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (voiceProfileId.value == profile.voiceProfileId) "✓ ${profile.displayName}" else profile.displayName) }
                }
                StepButtons(step, onNext = { save() })
            }
            else -> {
                Text("生成导播方案", style = MaterialTheme.typography.titleMedium)
                Button(
                    onClick = {
                        scope.launch {
                            // Plan generation gets every wizard state holder along with the
                            // holders it fills: generating, progress, the generated id and
                            // summary, the modules and the confirm flag.
                            generateQuickStart(
                                context, draftRepo, scope, generating, errorText, progress, progressLabel, draftId, tiktokInput,
                                liveTypeCategory, grouponTickets, leadProfile, noEntryProfile, products, aiPlatform, originalScript,
                                roomName, audienceName, boundDeviceId, boundBackendDeviceId, platformChoice, shareLink,
                                otherPlatformName, resolvedWebRid, resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName,
                                voiceId, voiceName, voiceProfileId, step, draftSaveMutex, settings, backend, generatedConfigId,
                                generatedSummary, confirmModules, showAudioConfirm,
                            )
                        }
                    },
                    enabled = !generating.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (generating.value) "生成中…" else "一键生成方案") }
                // The bar stays visible after generation ends for as long as progress is above
                // zero. resetDraft sets progress back to 0.
                if (generating.value || progress.value > 0f) {
                    LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth())
                    Text(progressLabel.value, style = MaterialTheme.typography.bodySmall)
                }
                if (generatedSummary.value.isNotBlank()) Text(generatedSummary.value)
                // The audio confirmation card needs both the confirm flag and a generated config
                // id. Hiding the card with 稍后生成 leaves the plan and the navigation button in
                // place.
                if (showAudioConfirm.value && generatedConfigId.value.isNotBlank()) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("确认话术后生成固定音频", style = MaterialTheme.typography.titleSmall)
                            // Each confirmed module is listed with its title and item count. For
                            // example, a module with 8 items shows "标题：8 条".
                            confirmModules.value.forEach { module ->
                                Text("${module.moduleTitle}：${module.items.size} 条", style = MaterialTheme.typography.bodySmall)
                            }
                            Button(
                                onClick = { scope.launch { fillFixedAudio(context, generatedConfigId.value, confirmModules, audioFillText) } },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("一键生成固定音频") }
                            TextButton(onClick = { showAudioConfirm.value = false }) { Text("稍后生成") }
                        }
                    }
                }
                if (audioFillText.value.isNotBlank()) Text(audioFillText.value)
                if (generatedConfigId.value.isNotBlank()) {
                    // This navigates to the director config with the generated id. The button
                    // appears only after a config has been generated.
                    OutlinedButton(onClick = { onGoDirectorConfig(generatedConfigId.value) }, modifier = Modifier.fillMaxWidth()) {
                        Text("去导播配置查看")
                    }
                }
                // This page has no 下一步. Its 上一步 jumps straight to step 4 and does not save.
                TextButton(onClick = { step.value = 4 }) { Text("上一步") }
            }
        }
        // errorText is shown below whichever step is open. It is cleared by resetDraft but not by
        // moving between steps.
        if (errorText.value.isNotBlank()) Text(errorText.value, color = MaterialTheme.colorScheme.error)
    }

    // Confirming opens the save-and-exit path with every state holder, plus onBack and the dialog
    // flag. Dismissing goes through the plain exit helper. Each helper's result is invoked in
    // place.
    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = { showExitDialog.value = false },
            title = { Text("退出快速开始？") },
            text = { Text("保存后下次进入可继续填写。") },
            confirmButton = {
                SaveAndExitButton(
                    scope, draftSaveMutex, draftRepo, onBack, draftId, tiktokInput, liveTypeCategory, grouponTickets, leadProfile,
                    noEntryProfile, products, aiPlatform, originalScript, roomName, audienceName, boundDeviceId,
                    boundBackendDeviceId, platformChoice, shareLink, otherPlatformName, resolvedWebRid, resolvedInternalRoomId,
                    resolutionStatus, resolvedAt, anchorName, voiceId, voiceName, voiceProfileId, step, showExitDialog,
                )()
            },
            dismissButton = { ExitButton(onBack, showExitDialog)() },
        )
    }
    // The reset dialog passes every holder that resetDraft clears, and its dismiss button only
    // closes the dialog.
    if (showResetDialog.value) {
        AlertDialog(
            onDismissRequest = { showResetDialog.value = false },
            title = { Text("重新开始？") },
            text = { Text("当前填写的资料将被清空。") },
            confirmButton = {
                ResetDraftButton(
                    scope, draftSaveMutex, draftRepo, showResetDialog, draftId, platformChoice, liveTypeCategory, tiktokInput,
                    otherPlatformName, boundDeviceId, boundBackendDeviceId, shareLink, resolvedRoomText, resolvedWebRid,
                    resolvedInternalRoomId, resolutionStatus, resolvedAt, anchorName, roomName, audienceName, voiceId, voiceName,
                    voiceProfileId, products, grouponTickets, leadProfile, noEntryProfile, originalScript, generatedConfigId,
                    generatedSummary, progress, progressLabel, errorText, step, aiPlatform,
                )()
            },
            dismissButton = { CancelResetButton(showResetDialog)() },
        )
    }
}

/**
 * The step is changed with no bounds check here. The callers are on steps 2 to 4, so the step
 * stays between 1 and 5.
 */
@Composable
private fun StepButtons(step: MutableState<Int>, onNext: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { step.value -= 1 }, modifier = Modifier.weight(1f)) { Text("上一步") }
        // The step is incremented before onNext runs, so the saved lastStep is the new step. For
        // example, 下一步 on step 3 saves a draft with lastStep 4.
        Button(onClick = { step.value += 1; onNext() }, modifier = Modifier.weight(1f)) { Text("下一步") }
    }
}

/** Generates the fixed-audio items of the confirmed modules that have no audio yet and stores them. */
private suspend fun fillFixedAudio(
    context: Context,
    configId: String,
    modules: MutableState<List<DirectorTtsModuleConfig>>,
    resultText: MutableState<String>,
) {
    // Items are generated one at a time inside the map, so the total time grows with the number of
    // items that need audio.
    val repository = FixedModuleAudioGenerationRepository(context.applicationContext)
    var done = 0
    // Only the message of the first failure is kept. Later failures are counted neither as done
    // nor in the text.
    var failed = ""
    val updated = modules.value.map { module ->
        module.copy(items = module.items.map { item ->
            if (item.mode != DirectorTtsItemMode.FIXED_AUDIO || item.audioPath.isNotBlank()) return@map item
            repository.generate(configId, module.moduleKey, item)
                .onSuccess { done += 1 }
                .onFailure { if (failed.isBlank()) failed = it.message.orEmpty() }
                .getOrDefault(item)
        })
    }
    // The whole module list is saved, including items that were not touched, and then read back
    // from the store. The card then shows what the store holds rather than the in-memory copy.
    DirectorTtsModuleStore(context.applicationContext).saveModules(configId, updated)
    modules.value = DirectorTtsModuleStore(context.applicationContext).modulesFlow(configId).first()
    // For example, with two items generated and one failure whose message is "超时", the text reads
    // "已生成固定音频 2 条；失败：超时". A failure with no message adds no failure part.
    resultText.value = "已生成固定音频 $done 条" + if (failed.isNotBlank()) "；失败：$failed" else ""
}
