/*
 * Converts a user-picked .pth file into two model tiers and adds them to the model store only
 * after both builds succeed. run hands the URI string, display name and the conversion to
 * PthInstall.convertOnce. convert copies the content into a temporary work directory and opens it.
 * convertPth then checks the header, extracts matching templates from the pthkit.zip asset and
 * builds each tier into a staging directory before publishing. Both directories are deleted in
 * finally blocks whether or not a step throws.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OrtEnvironment
import android.content.Context
import android.net.Uri
import calredor.core.PthImport
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipInputStream

object PthConvert {
    /**
     * 装入 `.pth`：整条流水线走完**之后**才把结果发布进库。这样**任何**失败
     * （pth 非法/不支持、模板缺失、构建出错）都不会留下一个一点就崩溃的
     * 半成品模型——装入要么完整好用，要么根本不入库。
     */
    fun run(ctx: Context, uri: Uri, displayName: String, progress: (String) -> Unit): String =
        PthInstall.convertOnce(uri.toString(), displayName) {
            convert(ctx, uri, displayName, progress)
        }

    private fun convert(ctx: Context, uri: Uri, displayName: String, progress: (String) -> Unit): String {
        // 可清理的工作目录。.pth 只解析一次，产物写进一个**暂存目录**。
        val work = Files.createTempDirectory(ctx.cacheDir.toPath(), "pthimport-").toFile()
        try {
            progress(tr("读取 .pth"))
            val pthFile = File(work, "in.pth")
            // The copy uses a 1 MiB buffer (1 shl 20 = 1048576 bytes).
            ctx.contentResolver.openInputStream(uri)!!.use { inp ->
                pthFile.outputStream().use { inp.copyTo(it, 1 shl 20) }
            }
            // Returning inside use closes the parsed pth before the outer finally deletes the work
            // directory that holds in.pth.
            PthImport.openPth(pthFile).use { pth ->
                return convertPth(ctx, work, pth, displayName, progress)
            }
        } finally {
            work.deleteRecursively()
        }
    }

    private fun convertPth(
        ctx: Context, work: File, pth: PthImport.Pth, displayName: String,
        progress: (String) -> Unit,
    ): String {
        val info = PthImport.info(pth)
        L.i("pth 导入 $displayName：version=${info.version} sr=${info.sr} f0=${info.f0} ups=${info.upsample}")
        // These require calls throw IllegalArgumentException, so an unsupported model is rejected
        // before any template is extracted.
        require(info.f0 == 1) { tr("不支持无音高（f0=0）模型") }
        require(info.version == "v1" || info.version == "v2") { tr("不支持的版本 {0}", info.version) }
        require(info.sr in listOf(32000, 40000, 48000)) { tr("不支持的采样率 {0}", info.sr) }

        // For example, sr 40000 gives "40k", so a v2 model looks for files such as v2_40k_L35.plan
        // and v2_40k_L55_qdq.onnx.
        val srTag = "${info.sr / 1000}k"
        val wantedSingles = setOf("cal.bin")
        val wantedModels = buildList {
            for (depth in listOf("L35", "L55"))
                addAll(listOf(
                    "${info.version}_$srTag" + "_$depth.plan",
                    "${info.version}_$srTag" + "_${depth}_f32.onnx",
                    "${info.version}_$srTag" + "_${depth}_qdq.onnx",
                ))
        }
        val wanted = wantedSingles + wantedModels
        ctx.assets.open("pthkit.zip").use { asset ->
            ZipInputStream(asset.buffered()).use { zis ->
                while (true) {
                    val e = zis.nextEntry ?: break
                    // An entry is written only when its full name matches a wanted file, so
                    // entries inside subfolders are never extracted.
                    if (e.name in wanted) File(work, e.name).outputStream().use { zis.copyTo(it) }
                }
            }
        }
        val missing = wanted.filterNot { File(work, it).exists() }
        check(missing.isEmpty()) { tr("模板缺失：{0}", missing.joinToString()) }

        // base 取用户原文件名：字母、数字、连字符以外的字符替换为 _，保留原大小写。
        val nameStem = displayName.substringBeforeLast('.')
        // Example: "My Voice (v2).pth" gives the stem "My Voice (v2)". The replacement turns it
        // into "My_Voice_v2_", and trimming leaves "My_Voice_v2". A name left with no letters or
        // digits falls back to "pth".
        val base = nameStem.replace(Regex("[^\\p{L}\\p{N}-]+"), "_").trim('_').ifEmpty { "pth" }

        val dim = if (info.version == "v2") 768 else 256
        val cal = PthImport.readCal(File(work, "cal.bin"), dim)

        val modelDir = ModelStore.internalDir(ctx); modelDir.mkdirs()
        val env = OrtEnvironment.getEnvironment()
        // Half the cores, kept between 2 and 4: 2 cores give 1, raised to 2; 8 cores give 4; 12
        // cores give 6, capped at 4.
        val nThread = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(2, 4)

        // 暂存目录：两档全部产物先落到这里，不碰模型库。任意一步失败都清掉
        // 暂存，库里什么都没有。
        val staging = Files.createTempDirectory(modelDir.toPath(), ".pth-stage-").toFile()
        try {
            // zip pairs L35 and L55 with the first two entries of PthInstall.suffixes, in that
            // order, and stops at the shorter list.
            for ((depthLabel, ext) in listOf("L35", "L55").zip(PthInstall.suffixes)) {
                val tierLabel = if (depthLabel == "L35") tr("标准档") else tr("省电档")
                val plan = PthImport.parsePlan(File(work, "${info.version}_$srTag" + "_$depthLabel.plan").readText())
                val weights = PthImport.weights(pth, plan)
                val outFile = File(staging, "$base$ext")
                val t0 = System.currentTimeMillis()
                PthImport.build(
                    env, plan, weights,
                    File(work, "${info.version}_$srTag" + "_${depthLabel}_f32.onnx"),
                    File(work, "${info.version}_$srTag" + "_${depthLabel}_qdq.onnx"),
                    cal, dim, File(work, "tmp_f32.onnx"), outFile, nThread,
                ) { step, _ -> progress("$tierLabel · ${trStep(step)}") }
                // shr 20 reports the size in whole MiB, rounded down.
                L.i("pth 导入 → ${outFile.name} ${outFile.length() shr 20}MB，用时 ${System.currentTimeMillis() - t0}ms")
            }
            // 全部成功：整组发布进库。
            PthInstall.publish(modelDir, ModelStore.externalDir(ctx), staging, base)
        } finally {
            staging.deleteRecursively() // 清掉暂存（或失败时的全部半成品）
        }
        return base
    }

    /** 把 [PthImport.build] 发出的步骤名映射成界面文案。 */
    private fun trStep(step: String): String = when {
        step.startsWith("校准 ") -> tr("校准 {0}", step.removePrefix("校准 "))
        step.startsWith("拼装") -> tr("拼装模型")
        step == "量化" -> tr("量化")
        else -> tr("完成")
    }
}
