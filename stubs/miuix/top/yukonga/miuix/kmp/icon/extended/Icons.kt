// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp, icon.extended): placeholder art, one plain solid
// shape per icon (24 x 24), distinct so that they tell apart.
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.icon.MiuixIcons

private fun icon(name: String, shape: PathBuilder.() -> Unit) =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black), pathBuilder = shape).build()

// Polygon through the given x, y pairs.
private fun PathBuilder.poly(vararg p: Float) {
    moveTo(p[0], p[1])
    for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1])
    close()
}

private val close = icon("Close") { poly(5f, 3f, 12f, 10f, 19f, 3f, 21f, 5f, 14f, 12f, 21f, 19f, 19f, 21f, 12f, 14f, 5f, 21f, 3f, 19f, 10f, 12f, 3f, 5f) }
private val delete = icon("Delete") { poly(4f, 4f, 9f, 4f, 9f, 2f, 15f, 2f, 15f, 4f, 20f, 4f, 20f, 6f, 18f, 6f, 17f, 22f, 7f, 22f, 6f, 6f, 4f, 6f) }
private val refresh = icon("Refresh") { moveTo(4f, 12f); arcTo(8f, 8f, 0f, true, true, 20f, 12f); arcTo(8f, 8f, 0f, true, true, 4f, 12f); close() }
private val play = icon("Play") { poly(7f, 4f, 20f, 12f, 7f, 20f) }
private val pause = icon("Pause") { poly(6f, 4f, 10f, 4f, 10f, 20f, 6f, 20f); poly(14f, 4f, 18f, 4f, 18f, 20f, 14f, 20f) }
private val paste = icon("Paste") { poly(5f, 4f, 9f, 4f, 9f, 2f, 15f, 2f, 15f, 4f, 19f, 4f, 19f, 22f, 5f, 22f) }
private val edit = icon("Edit") { poly(3f, 21f, 4f, 16f, 16f, 4f, 20f, 8f, 8f, 20f) }
private val back = icon("Back") { poly(3f, 12f, 11f, 4f, 11f, 9f, 21f, 9f, 21f, 15f, 11f, 15f, 11f, 20f) }

val MiuixIcons.Close: ImageVector get() = close
val MiuixIcons.Delete: ImageVector get() = delete
val MiuixIcons.Refresh: ImageVector get() = refresh
val MiuixIcons.Play: ImageVector get() = play
val MiuixIcons.Pause: ImageVector get() = pause
val MiuixIcons.Paste: ImageVector get() = paste
val MiuixIcons.Edit: ImageVector get() = edit
val MiuixIcons.Back: ImageVector get() = back
