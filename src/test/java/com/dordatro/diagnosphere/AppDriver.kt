package com.dordatro.diagnosphere

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the app as a person would: MainActivity started by Robolectric, the Compose semantics tree. */
class AppDriver {
    var controller = Robolectric.buildActivity(MainActivity::class.java).setup()

    init { idle() }

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** Ticks the acknowledgement and continues past the first-use disclaimer. */
    fun accept(): AppDriver {
        click(string(R.string.ack_label)); click(string(R.string.continue_label)); return this
    }

    private fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    fun nodes(): List<SemanticsNode> {
        val root = composeRoot(controller.get().window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root)
    }

    private fun textOf(n: SemanticsNode): List<String> =
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            listOfNotNull(n.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)

    fun texts(): List<String> = nodes().flatMap(::textOf)

    fun shows(part: String) = texts().any { it.contains(part) }

    /** The nearest node at or above the one showing exactly [text] that offers the action. */
    private fun <T> owner(text: String, key: SemanticsPropertyKey<T>): SemanticsNode {
        var n: SemanticsNode? = nodes().firstOrNull { text in textOf(it) } ?: error("No '$text' in ${texts()}")
        while (n != null && key !in n.config) n = n.parent
        return n!!
    }

    /** Taps the control showing [text]; a disabled one ignores the tap, as on the phone. */
    fun click(text: String) {
        val n = owner(text, SemanticsActions.OnClick)
        if (SemanticsProperties.Disabled !in n.config) n.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the field labelled [label]. */
    fun type(label: String, value: String) {
        owner(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value)); idle()
    }

    /** Types, then submits with the keyboard's Done, as the field's Add button does. */
    fun enter(label: String, value: String) {
        type(label, value); owner(label, SemanticsActions.OnImeAction).config[SemanticsActions.OnImeAction].action!!(); idle()
    }

    /** Idles the main looper until [part] shows, while background work goes on. */
    fun waitFor(part: String, millis: Long = 30_000) {
        val end = System.currentTimeMillis() + millis
        while (!shows(part)) {
            check(System.currentTimeMillis() < end) { "'$part' did not show" }
            Thread.sleep(20); idle()
        }
    }
}
