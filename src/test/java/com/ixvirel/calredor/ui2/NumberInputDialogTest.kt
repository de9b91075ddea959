package com.ixvirel.calredor.ui2

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The number dialog draws through the kit: its title, range line and buttons show, and OK hands back the snapped value. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the page alone, without the app's start-up
class NumberInputDialogTest {
    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    @Test fun showsItsTextsAndOkGivesTheSnappedValue() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var got: Float? = null
        activity.setContent {
            NumberInputDialog("音调", "半音", 2.04f, -12f, 12f, 1f, onDismiss = {}, onOk = { got = it })
        }
        ShadowLooper.idleMainLooper()
        val all = nodes(root(ShadowDialog.getLatestDialog().window!!.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        val texts = all.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        assertTrue(texts.toString(), texts.containsAll(listOf("音调", "范围 -12 ~ +12，步长 1", "取消", "确定")))
        val ok = all.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "确定" } }
        generateSequence(ok) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        ShadowLooper.idleMainLooper()
        assertEquals(2f, got)
    }
}
