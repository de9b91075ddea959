// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp, theme), which no registry here serves:
// the members the app calls, handing on to androidx.compose.material3.
package top.yukonga.miuix.kmp.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/** The kit's colour roles the app reads, taken from material3's scheme. */
class Colors(private val m: ColorScheme) {
    val primary get() = m.primary
    val onPrimary get() = m.onPrimary
    val secondaryContainer get() = m.secondaryContainer
    val onSecondaryContainer get() = m.onSecondaryContainer
    val error get() = m.error
    val background get() = m.background
    val onBackground get() = m.onBackground
    val surface get() = m.surface
    val onSurface get() = m.onSurface
    val onSurfaceVariantSummary get() = m.onSurfaceVariant
    val surfaceContainer get() = m.surfaceContainer
    val surfaceContainerHigh get() = m.surfaceContainerHigh
    val dividerLine get() = m.outlineVariant
}

@Composable
fun MiuixTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = Colors(MaterialTheme.colorScheme)
}
