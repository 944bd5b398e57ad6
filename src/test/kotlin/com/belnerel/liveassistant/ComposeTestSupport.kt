package com.belnerel.liveassistant

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives a Compose screen under Robolectric through its semantics tree (Compose's test artifacts are not served here). */
class ComposeScreen(private val root: View) {
    private val owner: ViewRootForTest
        get() = find(root) ?: error("no Compose root in the view tree")

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    fun nodes(): List<SemanticsNode> = all(owner.semanticsOwner.unmergedRootSemanticsNode)

    /** Measures and lays the screen out, as a frame would: a lazy list composes its items only then. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun layout() = owner.measureAndLayoutForTest()

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text the screen shows, editable texts included. */
    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** The enabled clickable node that holds [text] itself or in a descendant. */
    fun click(text: String) {
        val node = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.Disabled) == null && all(n).any { d ->
                d.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
            }
        } ?: error("nothing clickable shows '$text'; texts: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the [index]-th text field (in tree order). */
    fun type(index: Int, value: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
