/*
 * Encodes a string as a QR code, draws it on a Compose Canvas, and opens a camera scanner to read
 * a code back. qrMatrix turns text into a margin-free BitMatrix, or null if encoding fails.
 * QrImage draws that matrix with its own quiet zone and skips the finder corners and the centre
 * block. drawFinder and the logo medallion then paint over those gaps. rememberQrScanner chains
 * two activity-result launchers: a permission request that starts the scan only when CAMERA is
 * granted, and a scan whose non-empty result goes to onText.
 */
package com.ixvirel.calredor.ui2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.ixvirel.calredor.R
import com.ixvirel.calredor.tr

/** Renders [text] as a QR image on a Canvas, with the app logo in the centre. */
@Composable
fun QrImage(text: String, modifier: Modifier = Modifier) {
    // Encoding reruns only when text changes. A null matrix makes the composable emit nothing.
    val matrix = remember(text) { qrMatrix(text) } ?: return
    val logo = ImageBitmap.imageResource(R.drawable.float_logo)  // the app's own mark, rendered in-UI
    val module = Color(0xFF1B1530)  // dark module colour
    Canvas(modifier.aspectRatio(1f)) {
        val cells = matrix.width
        // The extra 4 cells leave room for the quiet zone. For example, a 400 px canvas and a
        // 25-module matrix give a cell of 400 / 29 ≈ 13.8 px.
        val cell = size.minDimension / (cells + 4)  // quiet zone of 2 modules each side
        val quiet = cell * 2
        // Rounded white card behind the whole code, covering the quiet zone
        drawRoundRect(Color.White, cornerRadius = CornerRadius(cell * 2.2f))
        // Centre emblem size (odd module count for a symmetric hole)
        var logoCells = (cells * 0.20f).toInt().coerceAtLeast(5)
        // QR widths are odd, so an odd hole leaves an even remainder and centres exactly. For
        // example, 33 modules give 6.6 → 6 → 7, so logoFrom is 13.
        if (logoCells % 2 == 0) logoCells++
        val logoFrom = (cells - logoCells) / 2
        // This bound is exclusive, matching the half-open check in inLogo.
        val logoTo = logoFrom + logoCells
        val radius = CornerRadius(cell * 0.32f)
        // Each side loses 6% of a cell, so neighbouring modules show a thin gap.
        val pad = cell * 0.06f  // inset so each module is drawn as a separate rounded square
        for (y in 0 until cells) {
            for (x in 0 until cells) {
                if (!matrix[x, y]) continue
                if (inFinder(cells, x, y)) continue  // finders painted separately
                // The hidden centre modules are never drawn, so reading relies on the error
                // correction chosen in qrMatrix, which defaults to H.
                if (inLogo(logoFrom, logoTo, x, y)) continue
                drawRoundRect(
                    module,
                    topLeft = Offset(quiet + x * cell + pad, quiet + y * cell + pad),
                    size = Size(cell - 2 * pad, cell - 2 * pad),
                    cornerRadius = radius,
                )
            }
        }
        // The three finder eyes, drawn as rounded ring plus dot
        drawFinder(quiet, cell, module, 0, 0)
        // The top-right eye starts seven columns from the right edge. There is no bottom-right
        // eye, matching inFinder.
        drawFinder(quiet, cell, module, cells - 7, 0)
        drawFinder(quiet, cell, module, 0, cells - 7)
        // Emblem on its white medallion
        val embX = quiet + logoFrom * cell
        val embSize = logoCells * cell
        drawRoundRect(Color.White, Offset(embX, embX), Size(embSize, embSize),
            cornerRadius = CornerRadius(embSize * 0.24f))
        // The 8% margin keeps the bitmap off the medallion's rounded edge.
        val inset = embSize * 0.08f
        drawImage(
            image = logo,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(logo.width, logo.height),
            dstOffset = IntOffset((embX + inset).toInt(), (embX + inset).toInt()),
            dstSize = IntSize((embSize - 2 * inset).toInt(), (embSize - 2 * inset).toInt()),
        )
    }
}

/** A 7-module finder eye: ring, gap, dot. */
private fun DrawScope.drawFinder(origin: Float, cell: Float, color: Color, cx: Int, cy: Int) {
    val x = origin + cx * cell; val y = origin + cy * cell
    val s = cell / 2
    // A stroke of one cell width is centred on its path. Insetting the path by half a cell with a
    // 6-cell size puts the ring's outer edge on the 7-module boundary.
    drawRoundRect(color, topLeft = Offset(x + s, y + s), size = Size(6 * cell, 6 * cell),
        cornerRadius = CornerRadius(cell * 1.6f), style = Stroke(width = cell))
    // The 3×3 dot spans modules 2 through 4, leaving a one-module gap inside the ring.
    drawRoundRect(color, topLeft = Offset(x + 2 * cell, y + 2 * cell), size = Size(3 * cell, 3 * cell),
        cornerRadius = CornerRadius(cell * 0.9f))
}

/**
 * Tests whether a cell lies in the top-left, top-right or bottom-left 7×7 corner of an n-wide
 * matrix.
 */
private fun inFinder(n: Int, x: Int, y: Int) =
    (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7)

private fun inLogo(from: Int, to: Int, x: Int, y: Int) = x in from until to && y in from until to

/** QR-CODE matrix for [text], margin-free (the caller draws the quiet zone). */
fun qrMatrix(text: String, ec: ErrorCorrectionLevel = ErrorCorrectionLevel.H): BitMatrix? =
    runCatching {
        // A requested size of 0×0 lets the writer use the matrix's natural size, one bit per
        // module. runCatching turns encoding exceptions, such as text that is too long, into null.
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(
            EncodeHintType.ERROR_CORRECTION to ec,
            EncodeHintType.MARGIN to 0,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        ))
    }.getOrNull()

// ── Camera scanner ─────────────────────────────────────────────────────────────

private fun Context.hasCamera() =
    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** Returns a callback that opens the scanner (requesting CAMERA first if needed) and
 *  delivers the decoded text. */
@Composable
fun rememberQrScanner(onText: (String) -> Unit, onDenied: () -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val scan = rememberLauncherForActivityResult(
        ScanContract(), remember(onText) {
            { r: ScanIntentResult -> r.contents?.takeIf { it.isNotEmpty() }?.let(onText) }
        })
    val perm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(), remember(scan, onDenied) {
            { granted: Boolean -> if (granted) scan.launchScanner() else onDenied() }
        })
    return remember(ctx, scan, perm) {
        {
            // The permission is checked on every call, so a grant made after composition still
            // takes effect.
            if (ctx.hasCamera()) scan.launchScanner() else perm.launch(Manifest.permission.CAMERA)
        }
    }
}

private fun ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>.launchScanner() {
    // Only QR codes are accepted, the beep is off, and the scanner may rotate. The prompt text
    // goes through tr.
    launch(
        ScanOptions().setDesiredBarcodeFormats("QR_CODE")
            .setPrompt(tr("对准接收端「传音」页上的二维码"))
            .setBeepEnabled(false)
            .setOrientationLocked(false))
}
