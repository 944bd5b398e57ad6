/*
 * Turns the quick-start form into a saved director plan with AI-written scripts, reporting
 * progress through Compose state as it goes. generateQuickStart first saves the form as a draft.
 * It then reshapes the business data into product records, writes them back to the draft
 * repository and builds a SetupDraft from the current inputs. From that draft it creates a config,
 * generates a plan, asks a remote LLM client for script text and merges that text into the plan.
 * It finishes by preparing terminal and backend copies, loading the voice modules for a
 * confirmation dialog and queuing audio fill in the background.
 */
package com.belnerel.liveassistant.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnerel.liveassistant.data.local.BossBackendSettings
import com.belnerel.liveassistant.data.local.ConfigLifecycleService
import com.belnerel.liveassistant.data.local.DirectorTtsModuleStore
import com.belnerel.liveassistant.data.local.QuickStartGenerationOrchestrator
import com.belnerel.liveassistant.data.local.QuickStartSceneFactComposer
import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.data.local.SetupDraftMode
import com.belnerel.liveassistant.data.local.SetupDraftRepository
import com.belnerel.liveassistant.data.local.SetupGrouponTicket
import com.belnerel.liveassistant.data.local.SetupLeadProfile
import com.belnerel.liveassistant.data.local.SetupNoEntryProfile
import com.belnerel.liveassistant.data.local.SetupProduct
import com.belnerel.liveassistant.data.local.SetupProfile
import com.belnerel.liveassistant.data.local.SetupRoom
import com.belnerel.liveassistant.data.local.SetupVoice
import com.belnerel.liveassistant.data.local.SoftwareDirectorTerminalStore
import com.belnerel.liveassistant.data.remote.BossBackendClient
import com.belnerel.liveassistant.data.remote.FormalDirectorSyncRepository
import com.belnerel.liveassistant.data.remote.PlatformQuickStartLlmClient
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleConfig
import com.belnerel.liveassistant.domain.quickstart.QuickStartModuleContentGenerator
import com.belnerel.liveassistant.domain.quickstart.TikTokHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Must run in a coroutine. Each MutableState parameter is both read as form input and written as
 * output: progress, progressLabel, errorText, generatedConfigId, generatedSummary, confirmModules
 * and showAudioConfirm are set as the steps finish, so the screen can follow along. draftSaveMutex
 * and scope are passed through to saveDraft.
 */
internal suspend fun generateQuickStart(
    context: Context,
    draftRepo: SetupDraftRepository,
    scope: CoroutineScope,
    generating: MutableState<Boolean>,
    errorText: MutableState<String>,
    progress: MutableState<Float>,
    progressLabel: MutableState<String>,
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
    settings: State<BossBackendSettings>,
    backend: BossBackendClient,
    generatedConfigId: MutableState<String>,
    generatedSummary: MutableState<String>,
    confirmModules: MutableState<List<DirectorTtsModuleConfig>>,
    showAudioConfirm: MutableState<Boolean>,
) {
            // These are set before saveDraft so the UI shows the busy state and clears any
            // previous error before the first suspending call.
            generating.value = true
            errorText.value = ""
            progress.value = 0.05f
            progressLabel.value = "正在整理资料"
            // 先把当前资料保存为草稿，再基于草稿生成方案。
            saveDraft(
                scope,
                draftId,
                tiktokInput,
                liveTypeCategory,
                grouponTickets,
                leadProfile,
                noEntryProfile,
                products,
                aiPlatform,
                originalScript,
                roomName,
                audienceName,
                boundDeviceId,
                boundBackendDeviceId,
                platformChoice,
                shareLink,
                otherPlatformName,
                resolvedWebRid,
                resolvedInternalRoomId,
                resolutionStatus,
                resolvedAt,
                anchorName,
                voiceId,
                voiceName,
                voiceProfileId,
                step,
                draftSaveMutex,
                draftRepo,
            )
            try {
                // saveDraft is expected to fill draftId. If it is still blank, this throws inside
                // the try, so the user sees the retry message below instead of a crash.
                val id = draftId.value.ifBlank { error("草稿创建失败") }
                // A single ConfigLifecycleService serves both createFromDraft and
                // generatePlanFromDraft below.
                val lifecycle = ConfigLifecycleService(context)
                progress.value = 0.15f
                progressLabel.value = "正在创建导播方案"
                // A name that is blank after trimming falls back to a default title. For example,
                // "  " becomes "我的直播间", which also becomes the last fallback for itemName.
                val roomTitle = roomName.value.trim().ifBlank { "我的直播间" }
                val liveType = liveTypeCategory.value
                // The main item comes from the field that matches the live type. For group-buy
                // tickets it is the first ticket's storeName, or that ticket's packageName if the
                // storeName is blank. If the chosen value is empty, ifBlank replaces it with
                // roomTitle.
                val itemName = when (liveType) {
                    "小房子团购券" -> grouponTickets.value.firstOrNull()?.storeName
                        ?.ifBlank { grouponTickets.value.firstOrNull()?.packageName }
                        .orEmpty()
                    "小风车留资" -> leadProfile.value.serviceName
                    "没挂车/无入口" -> noEntryProfile.value.topic
                    else -> products.value.firstOrNull()?.name.orEmpty()
                }.ifBlank { roomTitle }
                // 非带货类型把业务资料整理成一条商品记录，带货类型沿用已填写的商品。
                val storedProducts = when (liveType) {
                    "小风车留资" -> {
                        // The lead profile is flattened into fact lines, and these become the
                        // sellingPoints of one synthetic product.
                        val lead = leadProfile.value
                        val roleText = QuickStartSceneFactComposer.leadFacts(lead)
                            .composeFactLines()
                        listOf(
                            SetupProduct(
                                name = itemName,
                                linkNo = "留资入口",
                                sellingPoints = roleText,
                                priceSpec = "以页面信息为准",
                            ),
                        )
                    }
                    "没挂车/无入口" -> {
                        // The same single-product shape is used for the no-entry topic, only with
                        // a different linkNo label.
                        val np = noEntryProfile.value
                        val roleText = QuickStartSceneFactComposer.noEntryFacts(np)
                            .composeFactLines()
                        listOf(
                            SetupProduct(
                                name = itemName,
                                linkNo = "直播入口",
                                sellingPoints = roleText,
                                priceSpec = "以页面信息为准",
                            ),
                        )
                    }
                    "小房子团购券" -> {
                        // This is the first ticket with a non-blank store name. It is empty only
                        // if every ticket has a blank storeName.
                        val primaryStore = grouponTickets.value
                            .firstOrNull { it.storeName.isNotBlank() }
                            ?.storeName.orEmpty()
                        // Tickets with a blank store inherit primaryStore. For example, stores
                        // ["A", "", "B"] become ["A", "A", "B"]. These filled copies feed only the
                        // fact text, while the repository and draft still receive
                        // grouponTickets.value unchanged.
                        val tickets = grouponTickets.value.mapIndexed { index, ticket ->
                            if (ticket.storeName.isBlank() && primaryStore.isNotBlank()) {
                                ticket.copy(storeName = primaryStore)
                            } else {
                                ticket
                            }
                        }
                        // Each ticket's label/value facts are merged into one list in ticket
                        // order.
                        val ticketFacts = tickets.flatMapIndexed { index, ticket ->
                            QuickStartSceneFactComposer.grouponFacts(ticket).map { (label, value) ->
                                if (grouponTickets.value.size > 1) {
                                    "券${index + 1}｜$label" to value
                                } else {
                                    label to value
                                }
                            }
                        }
                        val roleText = ticketFacts.composeFactLines()
                        listOf(
                            SetupProduct(
                                name = itemName,
                                linkNo = "团购券",
                                sellingPoints = roleText,
                                priceSpec = "以页面信息为准",
                            ),
                        )
                    }
                    else -> products.value
                }
                draftRepo.updateProducts(id, storedProducts)
                draftRepo.updateProfile(
                    id,
                    SetupProfile(
                        liveType = liveTypeCategory.value,
                        roomName = roomTitle,
                        mainProductOrService = itemName,
                        audienceName = audienceName.value,
                    ),
                )
                draftRepo.updateGrouponTickets(id, grouponTickets.value)
                draftRepo.updateLeadProfile(id, leadProfile.value)
                draftRepo.updateNoEntryProfile(id, noEntryProfile.value)
                draftRepo.updateVoice(
                    id,
                    SetupVoice(
                        voiceId = voiceId.value,
                        voiceName = voiceName.value,
                        voiceProfileId = voiceProfileId.value,
                    ),
                )
                // If the saved draft is missing, a fresh SetupDraft with this id is used instead.
                // Either way, copy overwrites the listed fields with the current form values, so
                // the form wins over whatever is stored.
                val savedDraft = draftRepo.getDraft(id)
                // targetConfigId is null here because the config does not exist yet. The sync call
                // below passes a copy that carries the newly created configId.
                val draft = (savedDraft ?: SetupDraft(draftId = id)).copy(
                    mode = SetupDraftMode.NEW,
                    aiPlatform = aiPlatform.value,
                    liveTypeCategory = liveTypeCategory.value,
                    originalScriptReference = originalScript.value,
                    profile = SetupProfile(
                        liveType = liveTypeCategory.value,
                        roomName = roomTitle,
                        mainProductOrService = itemName,
                        audienceName = audienceName.value,
                    ),
                    grouponTickets = grouponTickets.value,
                    leadProfile = leadProfile.value,
                    noEntryProfile = noEntryProfile.value,
                    products = storedProducts,
                    room = (savedDraft?.room ?: SetupRoom()).copy(
                        platform = platformChoice.value,
                        shareLink = shareLink.value,
                        roomTitle = roomTitle,
                        tiktokAccountId = TikTokHandle.normalize(tiktokInput.value),
                        otherPlatformName = otherPlatformName.value.trim(),
                    ),
                    voice = SetupVoice(
                        voiceId = voiceId.value,
                        voiceName = voiceName.value,
                        voiceProfileId = voiceProfileId.value,
                    ),
                    targetConfigId = null,
                )
                // The new configId is bound to the draft at once, so the draft points at its
                // config even if a later step throws.
                val record = lifecycle.createFromDraft(draft)
                draftRepo.bindCreatedConfig(id, record.configId)
                // Logged in, the backend lists only the configs registered with it.
                if (settings.value.token.isNotBlank()) FormalDirectorSyncRepository(context).sync(draft.copy(targetConfigId = record.configId), record)
                progress.value = 0.35f
                progressLabel.value = "正在生成 AI 角色介绍"
                // The plan is generated from the stored draft by id. The orchestrator then refines
                // it using the in-memory draft.
                val planRecord = lifecycle.generatePlanFromDraft(id)
                progress.value = 0.45f
                progressLabel.value = "正在根据业务资料生成八大模块"
                val generationOrchestrator = QuickStartGenerationOrchestrator(context)
                val generatedPlanRecord = generationOrchestrator.generate(draft, planRecord)
                progress.value = 0.53f
                progressLabel.value = "正在调用通义生成八大模块话术"
                // The plan's template lists are the seed material for each module. Keyword
                // templates come from a separate local generator, which takes only the reply
                // texts.
                val aiContent = PlatformQuickStartLlmClient().generate(
                    baseUrl = settings.value.baseUrl,
                    accessToken = settings.value.token,
                    liveType = generatedPlanRecord.config.liveTypeText,
                    baseRoleDescription = generatedPlanRecord.config.roleDescription,
                    coldTemplates = generatedPlanRecord.config.coldSceneTexts,
                    closingTemplates = generatedPlanRecord.config.closingTexts,
                    welcomeTemplates = generatedPlanRecord.config.welcomeTexts,
                    likeTemplates = generatedPlanRecord.config.likeTexts,
                    followTemplates = generatedPlanRecord.config.followTexts,
                    timedTemplates = generatedPlanRecord.config.statsTexts,
                    keywordTemplates = QuickStartModuleContentGenerator.generate(draft).commentKeywordItems.map { it.replyText },
                    originalScriptReference = originalScript.value,
                ).getOrElse { throw IllegalStateException(it.message ?: "通义话术生成失败") }
                // From here on, updatedPlanRecord, with AI content applied, is the record whose
                // configId is used for the terminal, backend, summary and modules.
                val updatedPlanRecord = QuickStartGenerationOrchestrator(context)
                    .applyAiGeneratedContent(draft, generatedPlanRecord, aiContent)
                progress.value = 0.60f
                val terminalStore = SoftwareDirectorTerminalStore(context.applicationContext)
                // The terminal store is keyed by the plan's configId and uses roomTitle as its
                // display name.
                terminalStore.ensureForPlan(updatedPlanRecord.configId, roomTitle)
                progress.value = 0.72f
                progressLabel.value = "正在保存本机导播方案"
                // runCatching discards any failure from the backend save, so progress continues to
                // 100% whether or not that upload succeeded.
                runCatching {
                    backend.saveDirectorConfigDocument(
                        baseUrl = settings.value.baseUrl,
                        token = settings.value.token,
                        configId = updatedPlanRecord.configId,
                        document = directorDocumentJson(updatedPlanRecord),
                    )
                }
                progress.value = 1f
                progressLabel.value = "方案文本已生成"
                generatedConfigId.value = updatedPlanRecord.configId
                // The summary text is fixed. Its module counts are literal text and are not
                // computed from aiContent.
                generatedSummary.value = buildString {
                    appendLine("导播方案已生成：通义已按本次业务资料生成角色介绍和八大模块话术。")
                    appendLine("已生成：弹幕关键词 10 组、冷场 50 条、促单 15 条、进场欢迎 24 条、点赞感谢 16 条、关注感谢 16 条、定时播报 4 条。")
                    append("固定音频不会自动生成，请在弹窗中确认话术后再一键生成。")
                }
                // first() suspends until the module store emits once, then takes that snapshot of
                // the plan's modules for the confirmation dialog.
                confirmModules.value = DirectorTtsModuleStore(context.applicationContext).modulesFlow(updatedPlanRecord.configId).first()
                showAudioConfirm.value = true
                val appContext = context.applicationContext
                // Enqueueing is launched on the caller's scope and is not awaited, so the function
                // returns with the dialog already shown. The captured applicationContext outlives
                // the screen's context.
                scope.launch {
                    QuickStartAudioFillScheduler.enqueue(appContext)
                }
            } catch (error: Exception) {
                // A blank baseUrl always produces the "not configured" message, whatever the
                // exception was. Otherwise the exception message is shown, or "未知错误" if it is
                // null, and the user is told the draft is kept for a retry.
                errorText.value = if (settings.value.baseUrl.isBlank()) "AI 生成服务当前未配置" else "生成未完成：${error.message ?: "未知错误"}（草稿已保存，可重试）"
            } finally {
                // This always runs for failures inside the try, so the busy flag is cleared after
                // both success and caught errors.
                generating.value = false
            }
        }
