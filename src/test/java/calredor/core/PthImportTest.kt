/*
 * Checks the .pth importer along the path an import takes. parsePlan turns a plan's text into
 * ordered weight steps, quantization axes and input names. openPth opens the checkpoint, and info
 * and weights read its settings and tensors by the plan. readCal loads calibration segments of one
 * feature width. build takes all of these and writes a float model and an int8 model, reporting
 * each step. Every test writes into a temp dir of its own, and kit() unpacks the model templates
 * and cal.bin into that dir.
 */
package calredor.core

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.file.Files
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import kotlin.math.abs
import kotlin.math.sqrt

/** The .pth importer's rules, on the stand-in kit (src/main/assets/pthkit.zip) and voice (stubs/model-repo/pth). */
class PthImportTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a fresh temp dir. The
     * kit, other.zip, cut.bin, f32.onnx and out.onnx are all written there side by side.
     */
    private val work = Files.createTempDirectory("pthimport").toFile()
    private val demo = File("stubs/model-repo/pth/demo.pth")

    /** The kit's entries for v2 at 40k, tier L35. */
    private fun kit(): File {
        // Only the v2_40k_L35 entries and cal.bin are unpacked, each under its own entry name.
        ZipFile("src/main/assets/pthkit.zip").use { z ->
            z.entries().toList().filter { it.name.startsWith("v2_40k_L35") || it.name == "cal.bin" }
                .forEach { e -> File(work, e.name).writeBytes(z.getInputStream(e).use { it.readBytes() }) }
        }
        return work
    }

    /**
     * Requires the block to throw IllegalArgumentException and returns its message, so the tests
     * compare the exact text a user would see.
     */
    private fun message(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test fun planLinesAndTheLineThatIsWrong() {
        // Text after # and blank lines are dropped, and fields may be split by more than one
        // space. "t w1 a.weight" gives target w1 with op t, "wn c k.g k.v" gives target c with two
        // keys, "q w1 1" sets w1's axis to 1, and "act phone" lists one input.
        val p = PthImport.parsePlan("# comment\n\nt  w1 a.weight  # after\ncopy b a.bias\nwn c k.g k.v\nq w1 1\nact phone\n")
        assertEquals(listOf("w1" to "t", "b" to "copy", "c" to "wn"), p.weights.map { it.target to it.op })
        assertEquals(listOf("k.g", "k.v"), p.weights[2].keys)
        assertEquals(mapOf("w1" to 1), p.quant)
        assertEquals(listOf("phone"), p.acts)
        // A line-level rejection gives the line number, counted from 1, and quotes the line. The
        // cases are an unknown op, a wn line with the wrong field count, a target given twice and
        // an axis that is not an integer. A q for a target with no weight, and a plan with no
        // weights, are refused without naming a line.
        assertEquals("拼装计划第 2 行不认识「mul」：mul a b", message { PthImport.parsePlan("copy a b\nmul a b") })
        assertEquals("拼装计划第 1 行应有 3 项：wn a b", message { PthImport.parsePlan("wn a b") })
        assertEquals("拼装计划第 2 行重复：t a c", message { PthImport.parsePlan("copy a b\nt a c") })
        assertEquals("拼装计划第 2 行的轴不是非负整数：q a x", message { PthImport.parsePlan("copy a b\nq a x") })
        assertEquals("拼装计划要量化 z，却没给它权重", message { PthImport.parsePlan("copy a b\nq z 0") })
        assertEquals("拼装计划里没有权重", message { PthImport.parsePlan("act phone") })
    }

    @Test fun weightsAreTransposedAndWeightNormIsFolded() {
        PthImport.openPth(demo).use { pth ->
            val info = PthImport.info(pth)
            // info reports the version, the sample rate, the f0 flag and the upsample rates, taken
            // from the checkpoint.
            assertEquals(listOf("v2", 40000, 1, "[10, 10, 2, 2]"), listOf(info.version, info.sr, info.f0, info.upsample.toString()))
            val w = PthImport.weights(pth, PthImport.parsePlan(
                "copy raw enc_p.emb_phone.weight\nt tr enc_p.emb_phone.weight\ncopy g dec.conv_post.weight_g\ncopy v dec.conv_post.weight_v\n" +
                    "wn post dec.conv_post.weight_g dec.conv_post.weight_v"))
            // raw is the tensor as stored, [8, 768]. t transposes it, so element (o, i) of raw, at
            // o*768+i, must equal element (i, o) of tr, at i*8+o.
            val raw = w.getValue("raw"); val tr = w.getValue("tr")
            assertEquals(listOf(8L, 768L), raw.dims)
            assertEquals(listOf(768L, 8L), tr.dims)
            for (o in 0 until 8) for (i in 0 until 768) assertEquals(raw.data[o * 768 + i], tr.data[i * 8 + o])
            // w = g·v/‖v‖: the folded weight points along v, with g's length
            val g = w.getValue("g").data[0]; val v = w.getValue("v").data; val post = w.getValue("post")
            // wn folds the weight norm over all 8 values of v. The result keeps v's shape [1, 8,
            // 1], and its length is g's first value.
            assertEquals(listOf(1L, 8L, 1L), post.dims)
            assertEquals(g.toDouble(), sqrt(post.data.sumOf { it.toDouble() * it }), 1e-5)
            val norm = sqrt(v.sumOf { it.toDouble() * it }).toFloat()
            assertArrayEquals(FloatArray(8) { v[it] * g / norm }, post.data, 1e-6f)
            // A key that the checkpoint lacks is refused, and the message names that key.
            assertEquals("音色里没有权重 enc_q.proj（版本或结构与模板不符）",
                message { PthImport.weights(pth, PthImport.parsePlan("copy x enc_q.proj")) })
        }
    }

    @Test fun anArchiveWithoutPickleOrACalibrationWithoutTheWidthIsRefused() {
        // The zip holds only a.txt, so it has no data.pkl.
        val zip = File(work, "other.zip").also { ZipOutputStream(it.outputStream()).use { z -> z.putNextEntry(java.util.zip.ZipEntry("a.txt")) } }
        assertEquals("不是 .pth 模型（存档里没有 data.pkl）", message { PthImport.openPth(zip) })
        // kit() must run here first, because the next two checks read cal.bin from the same dir.
        // At width 256 cal.bin yields 3 segments. Width 512 is refused, and so is a copy of the
        // file cut to its first 5000 bytes.
        assertEquals(3, PthImport.readCal(File(kit(), "cal.bin"), 256).segs.size)
        assertEquals("校准数据里没有 512 维的特征", message { PthImport.readCal(File(work, "cal.bin"), 512) })
        assertEquals("校准数据不完整", message {
            PthImport.readCal(File(work, "cut.bin").also { it.writeBytes(File(work, "cal.bin").readBytes().copyOf(5000)) }, 768)
        })
    }

    /** The int8 model follows the float one it was calibrated on: its audio is the same up to quantization noise. */
    @Test fun theQuantizedGeneratorFollowsTheFloatOne() {
        val dir = kit()
        val env = OrtEnvironment.getEnvironment()
        val steps = ArrayList<String>()
        val cal = PthImport.readCal(File(dir, "cal.bin"), 768)
        PthImport.openPth(demo).use { pth ->
            val plan = PthImport.parsePlan(File(dir, "v2_40k_L35.plan").readText())
            // The callback gets each step's name. The steps are assemble, then calibrate once per
            // segment (1/3 to 3/3), then quantize, then done.
            PthImport.build(env, plan, PthImport.weights(pth, plan), File(dir, "v2_40k_L35_f32.onnx"), File(dir, "v2_40k_L35_qdq.onnx"),
                cal, 768, File(dir, "f32.onnx"), File(dir, "out.onnx"), 2) { s, _ -> steps += s }
        }
        assertEquals(listOf("拼装", "校准 1/3", "校准 2/3", "校准 3/3", "量化", "完成"), steps)
        // Both models run on the same segment. The peak check makes the error check meaningful:
        // two near-silent outputs would otherwise pass it.
        val (f32, int8) = listOf("f32.onnx", "out.onnx").map { audio(env, File(dir, it), cal.segs[1]) }
        assertEquals(12 * 480, int8.size)
        val err = f32.indices.maxOf { abs(f32[it] - int8[it]) }
        assertTrue("max |f32 - int8| = $err of ${f32.maxOf { abs(it) }}", f32.maxOf { abs(it) } > 0.05f && err < 0.01f)
    }

    /**
     * Opens a session for one model, feeds phone [1, t, 768], pitch [1, t] and pitchf [1, t], and
     * copies "audio" out of the result before use closes it. The input tensors are closed after
     * the run.
     */
    private fun audio(env: OrtEnvironment, model: File, seg: PthImport.Seg): FloatArray =
        env.createSession(model.path, OrtSession.SessionOptions()).use { s ->
            val t = seg.t.toLong()
            val feeds = mapOf(
                "phone" to OnnxTensor.createTensor(env, FloatBuffer.wrap(seg.phone), longArrayOf(1, t, 768)),
                "pitch" to OnnxTensor.createTensor(env, LongBuffer.wrap(seg.pitch), longArrayOf(1, t)),
                "pitchf" to OnnxTensor.createTensor(env, FloatBuffer.wrap(seg.pitchf), longArrayOf(1, t)))
            s.run(feeds, setOf("audio")).use { r -> (r.get(0) as OnnxTensor).floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } } }
                .also { feeds.values.forEach { it.close() } }
        }
}
