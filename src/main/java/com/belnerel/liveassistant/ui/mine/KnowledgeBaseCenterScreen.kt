package com.belnerel.liveassistant.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnerel.liveassistant.data.local.KnowledgeBaseStore
import com.belnerel.liveassistant.data.local.KnowledgeHitLogStore
import com.belnerel.liveassistant.domain.model.KnowledgeBase
import com.belnerel.liveassistant.domain.model.KnowledgeBaseEntry
import com.belnerel.liveassistant.domain.model.KnowledgeBaseLifecycle
import com.belnerel.liveassistant.domain.reply.SpokenTextSafetyGuard
import java.util.UUID
import kotlinx.coroutines.launch

/** The first entry whose title or content the live TTS would refuse to speak, or null. */
internal fun firstUnspeakableEntry(entries: List<KnowledgeBaseEntry>): KnowledgeBaseEntry? =
    entries.firstOrNull { entry ->
        !SpokenTextSafetyGuard.inspectTtsText(entry.title).safe || !SpokenTextSafetyGuard.inspectTtsText(entry.content).safe
    }

/** Row click: opens the entry in the shared editor, or saves the editor when it already holds this entry. */
internal object KnowledgeBaseEntryRowClick {
    fun onRowClick(
        onUpdate: (KnowledgeBaseEntry) -> Unit,
        entry: KnowledgeBaseEntry,
        editingEntryId: MutableState<String>,
        editTitle: MutableState<String>,
        editContent: MutableState<String>,
        editTags: MutableState<String>,
    ) {
        if (editingEntryId.value == entry.id) {
            onUpdate(
                entry.copy(
                    title = editTitle.value.trim().ifBlank { entry.title },
                    content = editContent.value.trim().ifBlank { entry.content },
                    tags = editTags.value.trim(),
                    updatedAt = System.currentTimeMillis(),
                )
            )
            editingEntryId.value = ""
        } else {
            editingEntryId.value = entry.id
            editTitle.value = entry.title
            editContent.value = entry.content
            editTags.value = entry.tags
        }
    }
}

/** 知识库管理：新建、编辑、发布、归档、恢复版本，绑定到当前方案。 */
@Composable
fun KnowledgeBaseCenterScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val knowledgeBaseStore = remember { KnowledgeBaseStore(context.applicationContext) }
    val hitLogStore = remember { KnowledgeHitLogStore(context.applicationContext) }
    val knowledgeBases = knowledgeBaseStore.knowledgeBasesFlow.collectAsState(initial = emptyList())
    val selectedKnowledgeBaseId = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val newDescription = remember { mutableStateOf("") }
    val entryTitle = remember { mutableStateOf("") }
    val entryContent = remember { mutableStateOf("") }
    val entryTags = remember { mutableStateOf("") }
    // Archived bases stay in the store; the list shows only those still in use.
    val activeBases = knowledgeBases.value.filter { it.lifecycle != KnowledgeBaseLifecycle.ARCHIVED }
    val selectedKnowledgeBase = activeBases.firstOrNull { it.id == selectedKnowledgeBaseId.value }

    fun saveEntries(base: KnowledgeBase, entries: List<KnowledgeBaseEntry>) {
        scope.launch { SaveKnowledgeBaseAction(base.copy(entries = entries), context, knowledgeBaseStore)() }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack) { Text("← 返回我的") }
        Text("知识库管理", style = MaterialTheme.typography.titleLarge)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("新建知识库", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("知识库名称") },
                )
                OutlinedTextField(
                    value = newDescription.value,
                    onValueChange = { newDescription.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("说明") },
                )
                Button(
                    onClick = {
                        val knowledgeBase = KnowledgeBase(
                            id = UUID.randomUUID().toString(),
                            name = newName.value.trim(),
                            description = newDescription.value.trim(),
                        )
                        newName.value = ""
                        newDescription.value = ""
                        scope.launch { saveAndBindKnowledgeBase(knowledgeBaseStore, knowledgeBase, context, selectedKnowledgeBaseId) }
                    },
                    enabled = newName.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("创建并绑定当前方案") }
            }
        }
        if (activeBases.isEmpty()) {
            Text("还没有知识库", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        activeBases.forEach { knowledgeBase ->
            Card(modifier = Modifier.fillMaxWidth()) {
                KnowledgeBaseListItemContent(
                    knowledgeBase = knowledgeBase,
                    selectedKnowledgeBaseId = selectedKnowledgeBaseId.value,
                    onSelect = { selectedKnowledgeBaseId.value = it },
                    onDelete = { scope.launch { archiveKnowledgeBase(knowledgeBaseStore, it, context, selectedKnowledgeBaseId) } },
                    onPublish = { scope.launch { publishKnowledgeBase(it, context, knowledgeBaseStore) } },
                )
            }
        }
        if (selectedKnowledgeBase != null) {
            Text("「${selectedKnowledgeBase.name}」的条目", style = MaterialTheme.typography.titleMedium)
            selectedKnowledgeBase.entries.forEach { entry ->
                val isEditing = remember(entry.id) { mutableStateOf(false) }
                val title = remember(entry.id) { mutableStateOf(entry.title) }
                val content = remember(entry.id) { mutableStateOf(entry.content) }
                val tags = remember(entry.id) { mutableStateOf(entry.tags) }
                val entries = selectedKnowledgeBase.entries
                Card(modifier = Modifier.fillMaxWidth()) {
                    with(
                        KnowledgeBaseEntryRowContent(
                            titleState = title,
                            contentState = content,
                            tagsState = tags,
                            entry = entry,
                            isEditingState = isEditing,
                            onUpdate = { updated -> saveEntries(selectedKnowledgeBase, entries.map { if (it.id == updated.id) updated else it }) },
                            onToggle = { saveEntries(selectedKnowledgeBase, entries.map { if (it.id == entry.id) it.copy(enabled = !it.enabled) else it }) },
                            onCopy = {
                                val copy = entry.copy(id = UUID.randomUUID().toString(), title = "${entry.title}（副本）")
                                saveEntries(selectedKnowledgeBase, entries + copy)
                            },
                            onDelete = { saveEntries(selectedKnowledgeBase, entries.filterNot { it.id == entry.id }) },
                        )
                    ) { Content() }
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("添加知识条目", style = MaterialTheme.typography.titleSmall)
                    OutlinedTextField(
                        value = entryTitle.value,
                        onValueChange = { entryTitle.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("条目标题") },
                    )
                    OutlinedTextField(
                        value = entryContent.value,
                        onValueChange = { entryContent.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("条目内容") },
                        minLines = 2,
                    )
                    OutlinedTextField(
                        value = entryTags.value,
                        onValueChange = { entryTags.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("条目标签") },
                    )
                    Button(
                        onClick = {
                            val entry = KnowledgeBaseEntry(
                                id = UUID.randomUUID().toString(),
                                title = entryTitle.value.trim(),
                                content = entryContent.value.trim(),
                                tags = entryTags.value.trim(),
                            )
                            entryTitle.value = ""
                            entryContent.value = ""
                            entryTags.value = ""
                            saveEntries(selectedKnowledgeBase, selectedKnowledgeBase.entries + entry)
                        },
                        enabled = entryTitle.value.isNotBlank() && entryContent.value.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("保存条目") }
                }
            }
            OutlinedButton(
                onClick = { scope.launch { publishSelectedKnowledgeBase(selectedKnowledgeBase, context, knowledgeBaseStore) } },
                enabled = selectedKnowledgeBase.lifecycle == KnowledgeBaseLifecycle.DRAFT,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("发布当前知识库") }
            if (selectedKnowledgeBase.history.isNotEmpty()) {
                Text("历史版本", style = MaterialTheme.typography.titleSmall)
                selectedKnowledgeBase.history.sortedByDescending { it.version }.forEach { revision ->
                    OutlinedButton(
                        onClick = { scope.launch { RestoreRevisionAction(knowledgeBaseStore, selectedKnowledgeBase, revision.version, context)() } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("恢复 V${revision.version}（${revision.entries.size} 条）") }
                }
            }
            val hits = remember(selectedKnowledgeBase.id) { hitLogStore.recentFor(selectedKnowledgeBase.id) }
            if (hits.isNotEmpty()) {
                Text("最近命中", style = MaterialTheme.typography.titleSmall)
                hits.forEach { hit -> Text("「${hit.comment}」→ ${hit.entryTitle}", style = MaterialTheme.typography.bodySmall) }
            }
        }
        Text("常见问题", style = MaterialTheme.typography.titleMedium)
        with(KnowledgeBaseFaqContent) { Content() }
    }
}
