// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp, preference), which no registry here serves:
// the setting rows the app calls, handing on to androidx.compose.material3.
package top.yukonga.miuix.kmp.preference

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
private fun Row(title: String, summary: String?, modifier: Modifier, trailing: @Composable (() -> Unit)? = null) = ListItem(
    headlineContent = { Text(title) },
    modifier = modifier,
    supportingContent = summary?.let { { Text(it) } },
    trailingContent = trailing,
    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
)

@Composable
fun ArrowPreference(title: String, summary: String, onClick: () -> Unit, enabled: Boolean = true) =
    Row(title, summary, Modifier.clickable(enabled = enabled, onClick = onClick))

@Composable
fun SwitchPreference(checked: Boolean, onCheckedChange: (Boolean) -> Unit, title: String, summary: String) =
    Row(title, summary, Modifier.clickable { onCheckedChange(!checked) }) { Switch(checked, onCheckedChange) }

@Composable
fun WindowDropdownPreference(title: String, items: List<String>, selectedIndex: Int, onSelectedIndexChange: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The choices open under the row, not in a popup window: material3's popup menu never settles under Robolectric.
    Column {
        Row(title, null, Modifier.clickable { open = !open }) { Text(items.getOrElse(selectedIndex) { "" }) }
        if (open) items.forEachIndexed { i, s ->
            DropdownMenuItem(text = { Text(s) }, onClick = { open = false; onSelectedIndexChange(i) })
        }
    }
}
