// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp, basic), which no registry here serves:
// the members the app calls, with the parameters it passes, handing on to androidx.compose.material3.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.material3.ButtonDefaults as M3ButtonDefaults
import androidx.compose.material3.Card as M3Card
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.IconButton as M3IconButton
import androidx.compose.material3.LinearProgressIndicator as M3LinearProgressIndicator
import androidx.compose.material3.Slider as M3Slider
import androidx.compose.material3.Text as M3Text
import androidx.compose.material3.TextField as M3TextField

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) = M3Text(text, modifier, color, fontSize, fontFamily = fontFamily, fontWeight = fontWeight, textAlign = textAlign,
    lineHeight = lineHeight, overflow = overflow, maxLines = maxLines)

@Composable
fun Text(text: AnnotatedString, fontSize: TextUnit, lineHeight: TextUnit) =
    M3Text(text, fontSize = fontSize, lineHeight = lineHeight)

/** 分组小标题。 */
@Composable
fun SmallTitle(text: String) = M3Text(
    text, Modifier.padding(start = 28.dp, end = 28.dp, top = 8.dp, bottom = 8.dp),
    color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
)

@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = M3Card(modifier, content = content)

object ButtonDefaults {
    @Composable
    fun textButtonColorsPrimary(): ButtonColors = M3ButtonDefaults.buttonColors()

    @Composable
    fun textButtonColors(): ButtonColors = M3ButtonDefaults.filledTonalButtonColors()
}

/** 文字按钮：左右内边距 16 dp，与套件的 insideMargin 一样。 */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
) = Button(onClick, modifier, enabled, colors = colors, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) { M3Text(text) }

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    M3Icon(imageVector, contentDescription, modifier, tint)

@Composable
fun Icon(painter: Painter, contentDescription: String?, modifier: Modifier, tint: Color) =
    M3Icon(painter, contentDescription, modifier, tint)

@Composable
fun IconButton(onClick: () -> Unit, content: @Composable () -> Unit) = M3IconButton(onClick, content = content)

@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
) = M3TextField(value, onValueChange, modifier, label = { M3Text(label) }, keyboardOptions = keyboardOptions,
    singleLine = singleLine, maxLines = maxLines, minLines = minLines)

@Composable
fun Slider(value: Float, onValueChange: (Float) -> Unit, valueRange: ClosedFloatingPointRange<Float>, steps: Int, enabled: Boolean) =
    M3Slider(value, onValueChange, enabled = enabled, valueRange = valueRange, steps = steps)

@Composable
fun LinearProgressIndicator(progress: Float) = M3LinearProgressIndicator(progress = { progress })
