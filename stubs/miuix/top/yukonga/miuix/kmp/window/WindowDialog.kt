// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp, window), which no registry here serves:
// the dialog the app calls, handing on to androidx.compose.material3.
package top.yukonga.miuix.kmp.window

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WindowDialog(
    show: Boolean,
    title: String,
    summary: String? = null,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (!show) return
    BasicAlertDialog(onDismissRequest) {
        Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
            Column(Modifier.padding(24.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                if (summary != null) {
                    Text(summary, Modifier.padding(top = 8.dp, bottom = 12.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
                content()
            }
        }
    }
}
