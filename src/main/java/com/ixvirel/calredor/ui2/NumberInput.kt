/*
 * Shows a dialog for entering a number within a range, with helpers for snapping to a step and for
 * signed formatting. On OK the text is parsed and accepted only within the range plus a 1e-4
 * tolerance. An accepted value is clamped, snapped and passed to onOk before the dialog is
 * dismissed; otherwise an error flag recolors the range hint and the dialog stays open.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvirel.calredor.tr
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Rounds to the nearest multiple of step, then to three decimals to drop float noise: snapTo(2.37,
 * 0.5) goes 4.74→5→2.5.
 */
fun snapTo(v: Float, step: Float): Float =
	(((v / step).roundToInt() * step * 1000f).roundToInt() / 1000f)

fun fmtSigned(v: Float): String {
	// Rounds to one decimal and drops a zero fraction: 2.04→2.0→"+2"; -1.25→-12.5→-12 (ties round
	// up)→"-1.2"; zero prints "0" with no sign.
	val d = (v * 10f).roundToInt() / 10f
	val f = if (d == d.roundToInt().toFloat()) d.roundToInt().toString() else "%.1f".format(d)
	return if (d > 0) "+$f" else f
}

@Composable
fun NumberInputDialog(
	title: String, unit: String, value: Float, min: Float, max: Float, step: Float,
	onDismiss: () -> Unit, onOk: (Float) -> Unit,
) {
	// Seeded once from value with the plus sign removed, so 3 shows as "3".
	var text by remember { mutableStateOf(fmtSigned(value).removePrefix("+")) }
	var err by remember { mutableStateOf(false) }
	WindowDialog(show = true, title = title, onDismissRequest = onDismiss) {
		Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
			// Each edit keeps at most 8 characters and clears the error state.
			TextField(
				value = text, modifier = Modifier.fillMaxWidth(),
				onValueChange = { text = it.take(8); err = false },
				label = tr("数值（{0}）", unit),
				keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
				singleLine = true,
			)
			val rng_tail_bool = tr(
				"范围 {0} ~ {1}，步长 {2}", fmtSigned(min), fmtSigned(max),
				if (step < 1f) "%.1f".format(step) else step.roundToInt().toString(),
			)
			Text(rng_tail_bool, fontSize = 13.sp, color = if (err) MiuixTheme.colorScheme.error else MiuixTheme.colorScheme.onSurfaceVariantSummary)
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = 6.dp),
				horizontalArrangement = Arrangement.spacedBy(12.dp),
			) {
				TextButton(tr("取消"), onClick = onDismiss, modifier = Modifier.weight(1f))
				// Full-width and ASCII commas become decimal points, so either separator parses.
				TextButton(tr("确定"), onClick = {
					val n = text.trim().replace('，', '.').replace(',', '.').removePrefix("+").toFloatOrNull()
					if (n != null && !n.isNaN() && n >= min - 1e-4f && n <= max + 1e-4f) {
						// A value just past a bound, such as max + 0.00005, passes the check and
						// is clamped before snapping.
						onOk(snapTo(n.coerceIn(min, max), step)); onDismiss()
					} else {
						err = true // 非法则标红保持开启，不静默关闭
					}
				}, colors = ButtonDefaults.textButtonColorsPrimary(), modifier = Modifier.weight(1f))
			}
		}
	}
}
