package com.ixvirel.calredor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

import java.io.File
import java.util.concurrent.TimeUnit

/** What a user sees and taps under Robolectric: the Compose nodes of every window, the top one (a dialog) first. */
object Screen {
    /** The windows' root views, top first. */
    fun windows(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().filter { it.isAttachedToWindow }.reversed()
    }

    fun roots(): List<RootForTest> {
        val found = ArrayList<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        windows().forEach { walk(it) }
        return found
    }

    fun nodes(): List<SemanticsNode> {
        val all = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach { walk(it) } }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /** A node's texts, content descriptions and field contents; [deep] adds its descendants'. */
    fun texts(n: SemanticsNode, deep: Boolean = false): List<String> {
        val c = n.config
        val own = (c.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text) +
            (c.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        return if (deep) own + n.children.flatMap { texts(it, true) } else own
    }

    /** Every text on screen, in order. */
    fun texts(): List<String> = nodes().flatMap { texts(it) }

    /** The first node whose text is [text], else the first that contains it. */
    fun find(text: String): SemanticsNode = nodes().let { all ->
        all.firstOrNull { n -> texts(n).any { it == text } } ?: all.firstOrNull { n -> texts(n).any { text in it } }
    } ?: throw ScreenError("no node shows \"$text\"")

    /** Runs [action] (OnClick, OnLongClick) of [n] or of the nearest ancestor that has it, else of a link in its text. */
    fun perform(n: SemanticsNode, action: String = SemanticsActions.OnClick.name) {
        var p: SemanticsNode? = n
        while (p != null) {
            val a = p.config.firstOrNull { it.key.name == action }?.value as? AccessibilityAction<*>
            @Suppress("UNCHECKED_CAST")
            if (a != null) { (a.action as () -> Boolean).invoke(); return }
            p = p.parent
        }
        n.children.firstOrNull { c -> c.config.any { it.key.name == action } }?.let { return perform(it, action) }
        throw ScreenError("nothing to $action at ${texts(n)}")
    }

    fun click(text: String) { perform(find(text)); idle() }

    /** Clicks [text] once it shows, scrolled into view first (by [near] where [text] is also part of other texts). */
    fun tap(text: String, near: String = text) {
        waitFor { scrollTo(near); texts().any { near in it } }
        click(text)
    }

    /** Answers the file request of the activity opened last with [f], as a file:// Uri. */
    fun pick(f: File) {
        val a = shadowOf(shown.last().get())
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        idle()
    }

    /** Enters [value] into the field labelled [label] (or the Nth field for "#N"). */
    fun type(label: String, value: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        val f = if (label.startsWith("#")) fields.getOrNull(label.drop(1).toInt() - 1)
                else fields.firstOrNull { n -> texts(n, true).any { label in it } }
        val set = f?.config?.getOrNull(SemanticsActions.SetText)?.action ?: throw ScreenError("no field $label")
        set(AnnotatedString(value))
        idle()
    }

    /** Scrolls what scrolls until a node showing [text] is there: down at most 40 steps, then up. */
    fun scrollTo(text: String) {
        for (by in listOf(300f, -300f)) for (i in 0 until 40) {
            if (texts().any { text in it }) return
            nodes().filter { SemanticsActions.ScrollBy in it.config }.forEach { it.config[SemanticsActions.ScrollBy].action?.invoke(0f, by) }
            idle()
        }
    }

    /** Lets the app's background work run until [done] holds on screen (at most [ms] ms). */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
    }

    /** Runs the main looper through the next frames, so that Compose recomposes, and lays out what it composed. */
    fun idle() { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); layout() }

    /** Lays out what the last frame composed, so that its nodes are the ones shown. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun layout() = roots().forEach { it.measureAndLayoutForTest() }

    private val shown = ArrayList<ActivityController<out ComponentActivity>>()

    /** Starts the app's activity as the launcher does, with new view models as in a new process; [close] ends it. */
    fun launch(): ActivityController<MainActivity> {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { shown += it; idle() }
    }

    /** Shows [content] in a new activity, the way the app's activity hosts its pages. */
    fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get().also { it.setContent(content = content); idle() }

    /**
     * Closes what [show] and [launch] opened and lets its last frames run. Call it after each test: a frame or a coroutine step
     * left pending when a test ends never comes, and Compose on this thread then waits for it in every later test.
     */
    fun close() {
        shown.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        shown.clear()
        idle()
    }
}

/** A step that can't be taken (nothing shows that text, ...): the user's slip, not the app's crash. */
class ScreenError(msg: String) : IllegalStateException(msg)
