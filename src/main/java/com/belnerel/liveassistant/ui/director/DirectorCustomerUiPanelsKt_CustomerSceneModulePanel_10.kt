/*
 * Renders a promo-audio add panel as a vertical column inside a composition. It has a button that
 * swaps the add chooser for the add sheet, an outlined button that opens an audio file picker, and
 * a start or stop recording button chosen by the recording flag, plus hint texts and an error
 * line. The class is a composable body called with a Composer and change flags. It reads
 * MutableState holders passed in by the enclosing panel and writes them from its click handlers.
 * Starting and stopping a recording are passed to two top-level functions of
 * DirectorCustomerUiPanelsKt through private wrappers, so this code only decides which button
 * appears and which holders each handler receives.
 */
package com.belnerel.liveassistant.ui.director

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.belnerel.liveassistant.ui.mine.VoiceCloneRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds every state holder, launcher, recorder, context and scope the panel body needs, so the
 * body can run again without new arguments. Reading a MutableState's value inside invoke makes
 * this body recompose when that state changes.
 */
internal class DirectorCustomerUiPanelsKt_CustomerSceneModulePanel_10(
    private val showPromoAddChooser: MutableState<Boolean>,
    private val showAddSheet: MutableState<Boolean>,
    private val promoUploadLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val promoRecording: MutableState<Boolean>,
    private val promoRecordJob: MutableState<Job?>,
    private val promoRecordStartAt: MutableState<Long>,
    private val promoRecorder: VoiceCloneRecorder,
    private val promoRecordError: MutableState<String>,
    private val context: Context,
    private val promoUploadUris: MutableState<List<Uri>>,
    private val promoUploadDesc: MutableState<String>,
    private val showPromoUploadDesc: MutableState<Boolean>,
    private val promoRecordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val promoRecordingSeconds: MutableState<Int>,
    private val scope: CoroutineScope,
) : Function2<Composer, Int, Unit> {
    /**
     * Emits the column and its children. In the running branch, every start call is matched by an
     * end call before returning; otherwise the composer's group stack would be left unbalanced.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // The whole group is skipped only when the low two bits of changed are exactly 2 and the
        // composer reports that it may skip. Any other combination makes the body run.
        if ((changed and 3) != 2 || !composer.skipping) {
            // A trace event is opened only while tracing is active, and it is closed under the
            // same check at the end, so the pair stays matched.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2146380388, changed, -1, "com.belnerel.liveassistant.ui.director.CustomerSceneModulePanel.<anonymous> (DirectorCustomerUiPanels.kt:2074)")
            }
            // Children are spaced 8 dp apart vertically. This arrangement and Alignment.Start
            // together build the column's measure policy.
            val vertical: Arrangement.Vertical = Arrangement.INSTANCE.`spacedBy_0680j_4`(Dp.`constructor_impl`(8.0f))
            // Column layout node holding the promo add, upload and recording controls
            ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val columnModifier: Modifier = Modifier
            val measurePolicy: MeasurePolicy = ColumnKt.columnMeasurePolicy(vertical, Alignment.Start, composer, 6)
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            // The composite key hash and the current composition locals are read before the node
            // is started, so the node gets the values for its own position in the tree.
            val compositeKeyHash: Int = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            // materializeModifier resolves composed modifier elements against this composer. Here
            // the input is the plain Modifier, so the column itself has no size or padding.
            val materialized: Modifier = ComposedModifierKt.materializeModifier(composer, columnModifier)
            val nodeConstructor: () -> ComposeUiNode = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // Checks that the composer's applier is an Applier; if not, invalidApplier is called
            // before any node is started.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new ComposeUiNode is built from the constructor. On later
            // passes the node already in the slot is reused, so the setters below must handle both
            // a fresh node and an existing one.
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }

            // The updater wraps the same composer and writes the measure policy, the resolved
            // locals, the key hash and the modifier onto the node that was just created or reused.
            val updater: Composer = Updater.`constructor_impl`(composer)
            Updater.`set_impl_2`(updater, measurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater.`set_impl_2`(updater, localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insert or when it differs from the remembered hash.
            // For example, a node whose position gives it a new hash gets it rewritten, while an
            // unchanged hash costs only one comparison.
            if (updater.inserting || updater.rememberedValue() != compositeKeyHash) {
                updater.updateRememberedValue(compositeKeyHash)
                updater.apply(compositeKeyHash, setCompositeKeyHash)
            }

            Updater.`set_impl_2`(updater, materialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            val columnScope: ColumnScope = ColumnScopeInstance
            // Each button is given its own fillMaxWidth modifier, so all buttons span the column's
            // full width.
            var buttonModifier: Modifier = SizeKt.`fillMaxWidth$default`(Modifier, 0.0f, 1, null)
            // The add handler is cached in its own replace group. It is rebuilt only when one of
            // the two captured states changes, or when nothing is stored yet (Composer.Empty).
            // Otherwise the Button gets the same lambda instance on ordinary recompositions.
            composer.startReplaceGroup(-183783133)
            val addChanged: Boolean = composer.changed(showPromoAddChooser) or composer.changed(showAddSheet)
            var addClick: Any? = composer.rememberedValue()
            if (addChanged || addClick === Composer.Empty) {
                // Closing the chooser and opening the add sheet in one handler makes the sheet
                // take the chooser's place in a single state update pass.
                addClick = {
                    showPromoAddChooser.value = false
                    showAddSheet.value = true
                }
                composer.updateRememberedValue(addClick)
            }

            composer.endReplaceGroup()
            // Full-width Button with the cached add handler. Its label is a shared lambda taken
            // from the file's ComposableSingletons holder.
            @Suppress("UNCHECKED_CAST")
            ButtonKt.Button(
                addClick as () -> Unit,
                buttonModifier,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$DirectorCustomerUiPanelsKt`.INSTANCE.`getLambda_14$app_release`(),
                composer,
                805306416,
                508
            )
            // The hint uses the bodySmall style and the onSurfaceVariant color of the current
            // MaterialTheme, so it follows theme changes. It says that each line of text becomes
            // one entry and that saving produces fixed audio.
            val addHintStyle: TextStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodySmall()
            TextKt.`Text__4IGK_g`(
                "支持1条或多条：1行=1条，N行=N条；保存后生成固定音频",
                null,
                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).`getOnSurfaceVariant_0d7_KjU`(),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                addHintStyle,
                composer,
                6,
                0,
                65530
            )
            buttonModifier = SizeKt.`fillMaxWidth$default`(Modifier, 0.0f, 1, null)
            composer.startReplaceGroup(-183765090)
            // changedInstance compares the launcher by identity. A new launcher object rebuilds
            // the handler, so the handler never calls a launcher from an earlier composition.
            val uploadChanged: Boolean = composer.changed(showPromoAddChooser) or composer.changedInstance(promoUploadLauncher)
            var uploadClick: Any? = composer.rememberedValue()
            if (uploadChanged || uploadClick === Composer.Empty) {
                uploadClick = {
                    showPromoAddChooser.value = false
                    promoUploadLauncher.launch(arrayOf("audio/*"))
                }
                composer.updateRememberedValue(uploadClick)
            }

            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ButtonKt.OutlinedButton(
                uploadClick as () -> Unit,
                buttonModifier,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$DirectorCustomerUiPanelsKt`.INSTANCE.`getLambda_15$app_release`(),
                composer,
                805306416,
                508
            )
            val uploadHintStyle: TextStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodySmall()
            // The second hint says that one or more audio files may be chosen and that promo text
            // is filled in to match them in order. It uses the same style and color as the first
            // hint.
            TextKt.`Text__4IGK_g`(
                "支持1个或多个音频文件；按顺序填写对应促单文字",
                null,
                MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).`getOnSurfaceVariant_0d7_KjU`(),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                uploadHintStyle,
                composer,
                6,
                0,
                65530
            )
            // The recording flag picks one of two replace groups with different keys. Switching
            // between the counter plus stop button and the start button therefore swaps whole slot
            // groups instead of giving one button's remembered handler to the other.
            if (promoRecording.value) {
                composer.startReplaceGroup(-1401190291)
                val recordingStyle: TextStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodySmall()
                // The label reads promoRecordingSeconds, so each change to that counter recomposes
                // it. It is drawn in the primary color to set it apart from the hints.
                TextKt.`Text__4IGK_g`(
                    "录音中：${promoRecordingSeconds.value} 秒（建议 10 至 60 秒，到 60 秒自动停止）",
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).`getPrimary_0d7_KjU`(),
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    recordingStyle,
                    composer,
                    0,
                    0,
                    65530
                )
                buttonModifier = SizeKt.`fillMaxWidth$default`(Modifier, 0.0f, 1, null)
                composer.startReplaceGroup(-183733864)
                // The stop handler captures ten values, and a change to any one of them rebuilds
                // it, so the stop call always receives the current holders.
                val stopChanged: Boolean = composer.changed(promoRecording) or
                        composer.changed(promoRecordJob) or
                        composer.changed(promoRecordStartAt) or
                        composer.changedInstance(promoRecorder) or
                        composer.changed(promoRecordError) or
                        composer.changedInstance(context) or
                        composer.changed(promoUploadUris) or
                        composer.changed(promoUploadDesc) or
                        composer.changed(showPromoAddChooser) or
                        composer.changed(showPromoUploadDesc)
                var stopClick: Any? = composer.rememberedValue()
                if (stopChanged || stopClick === Composer.Empty) {
                    stopClick = {
                        onStopPromoRecording(
                            promoRecording,
                            promoRecordJob,
                            promoRecordStartAt,
                            promoRecorder,
                            promoRecordError,
                            context,
                            promoUploadUris,
                            promoUploadDesc,
                            showPromoAddChooser,
                            showPromoUploadDesc
                        )
                    }
                    composer.updateRememberedValue(stopClick)
                }

                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                ButtonKt.OutlinedButton(
                    stopClick as () -> Unit,
                    buttonModifier,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    `ComposableSingletons$DirectorCustomerUiPanelsKt`.INSTANCE.`getLambda_16$app_release`(),
                    composer,
                    805306416,
                    508
                )
                // Closes the recording branch's group. The else branch closes its own group, so
                // exactly one end matches the start on each pass.
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1400664438)
                val startModifier: Modifier = SizeKt.`fillMaxWidth$default`(Modifier, 0.0f, 1, null)
                composer.startReplaceGroup(-183725671)
                // The start handler also captures the permission launcher, the seconds counter and
                // the coroutine scope, which the stop path does not receive. A change to any of
                // its thirteen captured values rebuilds it.
                val startChanged: Boolean = composer.changed(promoRecording) or
                        composer.changed(promoRecordError) or
                        composer.changedInstance(context) or
                        composer.changedInstance(promoRecordPermissionLauncher) or
                        composer.changedInstance(promoRecorder) or
                        composer.changed(promoRecordingSeconds) or
                        composer.changed(promoRecordStartAt) or
                        composer.changed(promoRecordJob) or
                        composer.changedInstance(scope) or
                        composer.changed(promoUploadUris) or
                        composer.changed(promoUploadDesc) or
                        composer.changed(showPromoAddChooser) or
                        composer.changed(showPromoUploadDesc)
                var startClick: Any? = composer.rememberedValue()
                if (startChanged || startClick === Composer.Empty) {
                    startClick = {
                        onStartPromoRecording(
                            context,
                            promoRecordPermissionLauncher,
                            promoRecording,
                            promoRecordError,
                            promoRecorder,
                            scope,
                            promoRecordingSeconds,
                            promoRecordStartAt,
                            promoRecordJob,
                            promoUploadUris,
                            promoUploadDesc,
                            showPromoAddChooser,
                            showPromoUploadDesc
                        )
                    }
                    composer.updateRememberedValue(startClick)
                }

                composer.endReplaceGroup()
                @Suppress("UNCHECKED_CAST")
                ButtonKt.OutlinedButton(
                    startClick as () -> Unit,
                    startModifier,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    `ComposableSingletons$DirectorCustomerUiPanelsKt`.INSTANCE.`getLambda_17$app_release`(),
                    composer,
                    805306416,
                    508
                )
                composer.endReplaceGroup()
            }

            composer.startReplaceGroup(-183721506)
            // The error line appears only when the message is not blank; an empty or
            // whitespace-only string hides it. The surrounding replace group is opened and closed
            // either way, so the slot layout stays the same.
            if (!promoRecordError.value.isBlank()) {
                val errorStyle: TextStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getBodySmall()
                TextKt.`Text__4IGK_g`(
                    promoRecordError.value,
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).`getError_0d7_KjU`(),
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    errorStyle,
                    composer,
                    0,
                    0,
                    65530
                )
            }

            composer.endReplaceGroup()
            // Closes the content marker, then the node, then the ReusableComposeNode, Layout and
            // Column markers, in the reverse of the order they were opened.
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // When the group is skipped, the composer moves past it and the column emitted earlier
            // stays as it was.
            composer.skipToGroupEnd()
        }
    }

    /**
     * Forwards the stop request with the same holders the cached stop lambda captured. All the
     * work is done in CustomerSceneModulePanel$stopPromoRecording; this wrapper only passes the
     * arguments on in the same order.
     */
    private fun onStopPromoRecording(
        recording: MutableState<Boolean>,
        recordJob: MutableState<Job?>,
        recordStartAt: MutableState<Long>,
        recorder: VoiceCloneRecorder,
        recordError: MutableState<String>,
        context: Context,
        uploadUris: MutableState<List<Uri>>,
        uploadDesc: MutableState<String>,
        addChooser: MutableState<Boolean>,
        uploadDescVisible: MutableState<Boolean>,
    ) {
        DirectorCustomerUiPanelsKt.`CustomerSceneModulePanel$stopPromoRecording`(
            recording,
            recordJob,
            recordStartAt,
            recorder,
            recordError,
            context,
            uploadUris,
            uploadDesc,
            addChooser,
            uploadDescVisible
        )
    }

    /**
     * Forwards the start request, including the permission launcher and the coroutine scope, to
     * CustomerSceneModulePanel$startPromoRecording. The parameter order here must match that
     * function's order, because all thirteen arguments are passed by position.
     */
    private fun onStartPromoRecording(
        context: Context,
        permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
        recording: MutableState<Boolean>,
        recordError: MutableState<String>,
        recorder: VoiceCloneRecorder,
        scope: CoroutineScope,
        recordingSeconds: MutableState<Int>,
        recordStartAt: MutableState<Long>,
        recordJob: MutableState<Job?>,
        uploadUris: MutableState<List<Uri>>,
        uploadDesc: MutableState<String>,
        addChooser: MutableState<Boolean>,
        uploadDescVisible: MutableState<Boolean>,
    ) {
        DirectorCustomerUiPanelsKt.`CustomerSceneModulePanel$startPromoRecording`(
            context,
            permissionLauncher,
            recording,
            recordError,
            recorder,
            scope,
            recordingSeconds,
            recordStartAt,
            recordJob,
            uploadUris,
            uploadDesc,
            addChooser,
            uploadDescVisible
        )
    }
}
