/*
 * Turns an RVC .pth voice into a quantized ONNX generator through steps the caller runs in order.
 * openPth unpickles data.pkl into plain maps, lists and tensor references, and info and weights
 * read that tree. readCal and parsePlan load the side inputs, and build fills both templates and
 * calibrates. Tensor bytes stay in the open zip until weights asks Pth.floats for them, so the Pth
 * must stay open until weights returns.
 */
package calredor.core

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.zip.ZipFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 装入 RVC 的 `.pth` 音色：读 PyTorch 的 zip checkpoint（`<名>/data.pkl` + `<名>/data/<键>`），按拼装计划把权重
 * 填进 f32 模板，拿校准数据跑一遍记下各激活的范围，再填进量化模板（权重 int8 逐通道、激活按范围），得到引擎直接
 * 能加载的生成器。
 *
 * 拼装计划（.plan）每行一条，`#` 起是注释：
 *  • `copy 目标 键` 原样、`t 目标 键` 转置（Linear 的 [out, in] → MatMul 的 [in, out]）、
 *    `wn 目标 键g 键v` 折叠 weight norm（w = g·v/‖v‖，按第 0 维的每个输出通道）；目标是模板里初始化器的名字；
 *  • `q 目标 轴`：量化模板里的 目标_quantized / _scale / _zero_point，按该轴逐通道对称量化成 int8；
 *  • `act 张量`：量化模板里的 张量_scale / _zero_point，取校准时这个张量的范围。
 * 校准数据（cal.bin）："PCAL"、int32 版本 1、int32 段数，每段 int32 维数、int32 帧数 T、float32 phone[T·维数]、
 * int32 pitch[T]（粗粒度音高档）、float32 pitchf[T]（Hz），小端。
 */
object PthImport {

    /** 打开的 .pth：data.pkl 解出的对象树 [root]；张量数据用到时才从存档里读 */
    class Pth internal constructor(private val zip: ZipFile, private val dir: String, val root: Any?) : Closeable {
        /**
         * Reads a strided view of one storage blob into a dense row-major float array. Element i
         * comes from storage element offset + Σ idx[d]·stride[d], so a transposed or sliced tensor
         * comes out in logical order. For example, size [2, 3] with stride [1, 2] and offset 0
         * yields storage elements 0, 2, 4, 1, 3, 5.
         */
        internal fun floats(t: TensorRef): FloatArray {
            // Gives the bytes per element for each storage type. Any other type is rejected before
            // the blob is read.
            val width = when (t.type) {
                "FloatStorage" -> 4
                "HalfStorage", "BFloat16Storage" -> 2
                "DoubleStorage" -> 8
                else -> throw IllegalArgumentException("不支持的权重类型 ${t.type}")
            }
            val e = zip.getEntry("${dir}data/${t.key}") ?: throw IllegalArgumentException(".pth 里缺数据块 ${t.key}")
            // The whole blob is read into memory on each call. All reads use absolute byte
            // positions (element position × width), so the buffer's own position never moves.
            val b = ByteBuffer.wrap(zip.getInputStream(e).use { it.readBytes() }).order(ByteOrder.LITTLE_ENDIAN)
            // The element count is the product of the sizes. A scalar with no dimensions gives one
            // element, read at the offset, and any zero size gives an empty array.
            val out = FloatArray(t.size.fold(1) { a, x -> a * x })
            val idx = IntArray(t.size.size)
            for (i in out.indices) {
                var p = t.offset
                for (d in idx.indices) p += idx[d] * t.stride[d]
                out[i] = when (width) {
                    4 -> b.getFloat(p * 4)
                    8 -> b.getDouble(p * 8).toFloat()
                    else -> (b.getShort(p * 2).toInt() and 0xFFFF).let {
                        // Both 16-bit formats are read as an unsigned short. Half precision goes
                        // through VocoderSplit.halfToFloat. bfloat16 is the top half of a float32,
                        // so shifting it left by 16 bits gives the exact float.
                        if (t.type == "HalfStorage") VocoderSplit.halfToFloat(it) else Float.fromBits(it shl 16)
                    }
                }
                // 下标按行优先逐个进位，步长可以不连续
                var d = idx.size - 1
                // With size [2, 3], idx goes from (0, 2) to (1, 0) because the last digit reaches
                // 3 and carries. After the final element every digit wraps, d runs below 0, and
                // the carry ends.
                while (d >= 0 && ++idx[d] == t.size[d]) { idx[d] = 0; d-- }
            }
            return out
        }

        /**
         * floats needs the archive, so call it only before this.
         */
        override fun close() = zip.close()
    }

    /** .pth 的音色信息：版本 v1 / v2、采样率、是否带音高（1 带），[upsample] 只用来记日志 */
    class Info(val version: String, val sr: Int, val f0: Int, val upsample: Any?)

    /** 校准数据：[dim] 维的各段 */
    class Cal(val dim: Int, val segs: List<Seg>)
    /**
     * One calibration segment of t frames. phone holds t·dim features in row-major order; pitch
     * and pitchf hold one value per frame. pitch is widened to Long because feed passes it as an
     * int64 tensor.
     */
    class Seg(val t: Int, val phone: FloatArray, val pitch: LongArray, val pitchf: FloatArray)

    /** 拼装计划：要填的权重、要量化的权重（→ 轴）、要校准的激活 */
    class Plan(val weights: List<Entry>, val quant: Map<String, Int>, val acts: List<String>)

    /** 模板初始化器 [target] ← .pth 的 [keys]，做法 [op]：copy / t / wn */
    class Entry(val target: String, val op: String, val keys: List<String>)

    /** 要填进模板的一个初始化器：float 数据与形状 */
    class Weight(val data: FloatArray, val dims: List<Long>)

    /**
     * Holds only tensor metadata from _rebuild_tensor_v2: the storage key and type, the element
     * offset into the storage, and the size and stride of each dimension, counted in elements.
     */
    internal class TensorRef(val key: String, val type: String, val offset: Int, val size: IntArray, val stride: IntArray)
    /**
     * A module and name pair pushed by GLOBAL or STACK_GLOBAL. Only reduce and BINPERSID look
     * inside it.
     */
    private class Global(val module: String, val name: String)
    /**
     * The result of a persistent id: the storage type taken from the global's name, and the key
     * that names the blob under data/.
     */
    private class Storage(val type: String, val key: String)
    /** 认不出的对象（别的类 REDUCE 出来的）：只记类名，不执行任何东西 */
    private class Obj(val cls: String)

    /**
     * Finds data.pkl at any depth, treats its prefix as the checkpoint directory, and unpickles
     * it. On success the zip is handed to the returned Pth; on any failure it is closed here, so
     * the caller only needs to close a Pth it receives.
     */
    fun openPth(f: File): Pth {
        /**
         * Any I/O failure while opening the archive is reported as a format error.
         */
        val zip = try { ZipFile(f) } catch (e: IOException) { throw IllegalArgumentException("不是 .pth 模型（不是 PyTorch 的 zip 存档）") }
        try {
            val pkl = zip.entries().asSequence().firstOrNull { it.name == "data.pkl" || it.name.endsWith("/data.pkl") }
                ?: throw IllegalArgumentException("不是 .pth 模型（存档里没有 data.pkl）")
            // dir keeps its trailing slash, or is empty for a top-level data.pkl, so blobs are
            // found at dir + "data/" + key.
            val dir = pkl.name.removeSuffix("data.pkl")
            // A missing byteorder entry is accepted as little-endian. Only an explicit value other
            // than little is refused.
            zip.getEntry(dir + "byteorder")?.let { e ->
                val order = zip.getInputStream(e).use { String(it.readBytes()).trim() }
                require(order == "little") { "不支持 $order 字节序的 .pth" }
            }
            val bytes = zip.getInputStream(pkl).use { it.readBytes() }
            // Parser errors that are already IllegalArgumentException pass through unchanged.
            // Other runtime failures, such as running past the end of the buffer or a failed cast,
            // are rewrapped so callers see one exception type.
            val root = try { unpickle(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)) }
                catch (e: IllegalArgumentException) { throw e }
                catch (e: RuntimeException) { throw IllegalArgumentException(".pth 的 data.pkl 读不了：$e") }
            return Pth(zip, dir, root)
        } catch (e: Throwable) {
            // Closes the archive, then rethrows the same throwable.
            zip.close(); throw e
        }
    }

    /**
     * Reads the checkpoint's top-level dict. sr may be a string such as "40k", which becomes
     * 40000, or a number. Any other sr value, or a missing f0, fails.
     */
    fun info(p: Pth): Info {
        val r = p.root as? Map<*, *>
        require(r != null && r["weight"] is Map<*, *>) { "不是 RVC 音色：.pth 里没有 weight" }
        val sr = when (val s = r["sr"]) {
            is String -> s.removeSuffix("k").toIntOrNull()?.times(1000)
            is Number -> s.toInt()
            else -> null
        }
        val f0 = r["f0"] as? Number
        require(sr != null && f0 != null) { "不是 RVC 音色：.pth 里没有 sr 或 f0" }
        // v1 的音色不写 version；config 第 12 项是各级上采样倍率
        return Info(r["version"] as? String ?: "v1", sr, f0.toInt(), (r["config"] as? List<*>)?.getOrNull(12))
    }

    /**
     * Parses cal.bin in sequence using the buffer's relative position. A segment whose width
     * differs from dim is skipped by jumping t·(d + 2)·4 bytes: the phone floats plus one int
     * pitch and one float pitchf per frame. For example, d = 256 and t = 100 skips 103,200 bytes.
     * Any short read becomes a format error.
     */
    fun readCal(f: File, dim: Int): Cal {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val segs = ArrayList<Seg>()
        try {
            val magic = ByteArray(4).also { b.get(it) }
            require(String(magic, Charsets.US_ASCII) == "PCAL" && b.int == 1) { "校准数据格式不对" }
            repeat(b.int) {
                val d = b.int; val t = b.int
                if (d != dim) {
                    val skip = t * (d + 2) * 4
                    if (skip > b.remaining()) throw BufferUnderflowException()
                    b.position(b.position() + skip); return@repeat
                }
                // asFloatBuffer reads from the current position without moving the byte buffer, so
                // the position is advanced by hand. The pitch reads that follow depend on this.
                val phone = FloatArray(t * d).also { b.asFloatBuffer().get(it); b.position(b.position() + it.size * 4) }
                val pitch = LongArray(t) { b.int.toLong() }
                segs += Seg(t, phone, pitch, FloatArray(t) { b.float })
            }
        } catch (e: BufferUnderflowException) {
            throw IllegalArgumentException("校准数据不完整")
        }
        require(segs.isNotEmpty()) { "校准数据里没有 $dim 维的特征" }
        return Cal(dim, segs)
    }

    /**
     * Strips each line of its # comment and splits it on whitespace; blank lines are ignored. The
     * verb fixes the field count: copy, t and q take two arguments, wn takes three, and act takes
     * one. A repeated target within weights, quant or acts is an error that names the 1-based
     * line.
     */
    fun parsePlan(text: String): Plan {
        val ws = ArrayList<Entry>(); val quant = LinkedHashMap<String, Int>(); val acts = ArrayList<String>()
        text.lines().forEachIndexed { i, line ->
            val f = line.substringBefore('#').trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (f.isEmpty()) return@forEachIndexed
            fun bad(why: String): Nothing = throw IllegalArgumentException("拼装计划第 ${i + 1} 行$why：${line.trim()}")
            val n = when (f[0]) { "copy", "t", "q" -> 3; "wn" -> 4; "act" -> 2; else -> bad("不认识「${f[0]}」") }
            if (f.size != n) bad("应有 ${n - 1} 项")
            when (f[0]) {
                "q" -> {
                    if (f[1] in quant) bad("重复")
                    // The axis only has to be a non-negative integer here. Whether the weight
                    // actually has that axis is checked later in build.
                    quant[f[1]] = f[2].toIntOrNull()?.takeIf { it >= 0 } ?: bad("的轴不是非负整数")
                }
                "act" -> if (f[1] in acts) bad("重复") else acts += f[1]
                else -> if (ws.any { it.target == f[1] }) bad("重复") else ws += Entry(f[1], f[0], f.drop(2))
            }
        }
        require(ws.isNotEmpty()) { "拼装计划里没有权重" }
        // Every quantized target must also appear as a weight, because build finds quant axes by
        // walking the weights. The reverse is not required.
        quant.keys.firstOrNull { k -> ws.none { it.target == k } }?.let { throw IllegalArgumentException("拼装计划要量化 $it，却没给它权重") }
        return Plan(ws, quant, acts)
    }

    /**
     * Resolves each plan entry into a float tensor keyed by the template initializer name. copy
     * keeps the data and shape, and t transposes a 2-D [r, c] matrix to [c, r]. The remaining op,
     * which parsePlan only admits as wn, folds weight norm per output channel.
     */
    fun weights(p: Pth, plan: Plan): Map<String, Weight> {
        val w = (p.root as? Map<*, *>)?.get("weight") as? Map<*, *> ?: throw IllegalArgumentException("不是 RVC 音色：.pth 里没有 weight")
        fun get(k: String): Pair<FloatArray, IntArray> {
            val t = w[k] as? TensorRef ?: throw IllegalArgumentException("音色里没有权重 $k（版本或结构与模板不符）")
            return p.floats(t) to t.size
        }
        return plan.weights.associate { e ->
            e.target to when (e.op) {
                "copy" -> get(e.keys[0]).let { (d, s) -> Weight(d, s.map { it.toLong() }) }
                "t" -> get(e.keys[0]).let { (d, s) ->
                    require(s.size == 2) { "权重 ${e.keys[0]} 不是二维，不能转置" }
                    // Worked case for r = 2, c = 3: output index 1 reads d[(1 % 2)·3 + 1 / 2] =
                    // d[3], which is row 1, column 0 of the source.
                    val r = s[0]; val c = s[1]
                    // [r, c] → [c, r]：新位置 a·r + b 取原来的 b·c + a
                    Weight(FloatArray(d.size) { i -> d[(i % r) * c + i / r] }, listOf(c.toLong(), r.toLong()))
                }
                else -> {
                    val (g, _) = get(e.keys[0]); val (v, vs) = get(e.keys[1])
                    // g must have exactly one value per output channel of v. Its own shape is not
                    // checked any further.
                    require(vs.isNotEmpty() && g.size == vs[0]) { "weight norm 的 ${e.keys[0]} 与 ${e.keys[1]} 通道数不符" }
                    // per is the element count of one output channel. For example, v of shape
                    // [192, 96, 3] gives per = 288.
                    val per = v.size / vs[0]
                    val out = FloatArray(v.size)
                    for (o in 0 until vs[0]) {
                        // The squared norm is summed in double. A channel whose v is all zero gets
                        // scale 0 instead of a division by zero, so its output stays zero.
                        var n = 0.0
                        for (j in 0 until per) n += v[o * per + j].toDouble() * v[o * per + j]
                        val k = if (n > 0) (g[o] / sqrt(n)).toFloat() else 0f
                        for (j in 0 until per) out[o * per + j] = v[o * per + j] * k
                    }
                    Weight(out, vs.map { it.toLong() })
                }
            }
        }
    }

    /**
     * 拼装 → 校准 → 量化 → 自检：权重填进 [f32] 模板写到 [tmp]（要校准的激活加成输出），逐段跑 [cal] 记范围，
     * 再连同量化参数填进 [qdq] 模板写到 [out]，最后加载 [out] 跑一段确认输出有限。[progress] 收到步骤名
     * （"拼装"、"校准 i/n"、"量化"、"完成"）。
     */
    fun build(
        env: OrtEnvironment, plan: Plan, weights: Map<String, Weight>, f32: File, qdq: File, cal: Cal, dim: Int,
        tmp: File, out: File, threads: Int, progress: (String, Any?) -> Unit,
    ) {
        // The segments must have the width the template's phone input expects. readCal has already
        // kept only segments of its own dim.
        require(cal.dim == dim) { "校准数据是 ${cal.dim} 维，模型要 $dim 维" }
        progress("拼装", null)
        val fm = VocoderSplit.parse(VocoderSplit.map(f32))
        // 图里算出来的激活加成输出；没有生产者的是图输入，范围直接看喂进去的数据
        val probes = plan.acts.filter { fm.producer[it] != null }
        // init checks each weight against the template's declared shape before anything is written
        // to tmp.
        VocoderSplit.writeGraph(fm, tmp, null, probes, inits = plan.weights.associate { e ->
            weights.getValue(e.target).let { init(fm, e.target, 1, it.dims, le(it.data)) }
        })
        // 范围从 0 起：零点要能被精确表示
        val lo = FloatArray(plan.acts.size); val hi = FloatArray(plan.acts.size)
        // The same options, with their thread count, serve both the calibration session and the
        // final self-check session.
        OrtSession.SessionOptions().use { opts ->
            opts.setIntraOpNumThreads(threads)
            env.createSession(tmp.path, opts).use { s ->
                cal.segs.forEachIndexed { i, seg ->
                    progress("校准 ${i + 1}/${cal.segs.size}", i)
                    // When no activation needs a probe, the session's own outputs are requested
                    // instead. Graph-input activations are then ranged from the fed tensors in fd.
                    feed(env, s, seg, dim, probes.toSet().ifEmpty { s.outputNames }) { fd, r ->
                        plan.acts.forEachIndexed { k, a ->
                            val v = (if (a in probes) r.get(a).get() as OnnxTensor else fd[a]
                                ?: throw IllegalArgumentException("模板里没有 $a")).floatBuffer
                            // lo and hi accumulate over every segment. Values seen in [0.2, 3]
                            // give lo = 0 and hi = 3.
                            while (v.hasRemaining()) v.get().let { lo[k] = min(lo[k], it); hi[k] = max(hi[k], it) }
                        }
                    }
                }
            }
            progress("量化", null)
            // qm is the quantized template. Every replacement initializer is gathered in qi and
            // written in the single writeGraph call below.
            val qm = VocoderSplit.parse(VocoderSplit.map(qdq))
            val qi = HashMap<String, ByteArray>()
            for (e in plan.weights) {
                val w = weights.getValue(e.target)
                val axis = plan.quant[e.target]
                // A weight with no quant axis goes into the quantized template as float32, just as
                // in the f32 template.
                if (axis == null) { qi += init(qm, e.target, 1, w.dims, le(w.data)); continue }
                require(axis < w.dims.size) { "${e.target} 没有第 $axis 维" }
                val ch = w.dims[axis].toInt()
                // inner is the product of the dimensions after axis, so flat index i belongs to
                // channel i / inner % ch. For example, dims [4, 2, 3] with axis 1 give inner = 3,
                // and i = 10 falls in channel 10 / 3 % 2 = 1.
                val inner = w.dims.drop(axis + 1).fold(1L, Long::times).toInt()
                val top = FloatArray(ch)
                w.data.forEachIndexed { i, x -> (i / inner % ch).let { c -> top[c] = max(top[c], abs(x)) } }
                // 对称量化：每个通道 ±最大值对到 ±127，零点 0
                val sc = FloatArray(ch) { if (top[it] > 0) top[it] / 127 else 1f }
                // Codes are rounded, then clamped to -127..127, so the int8 range stays symmetric
                // around zero point 0.
                val q = ByteArray(w.data.size) { i -> (w.data[i] / sc[i / inner % ch]).roundToInt().coerceIn(-127, 127).toByte() }
                qi += init(qm, e.target + "_quantized", 3, w.dims, q)
                qi += init(qm, e.target + "_scale", 1, listOf(ch.toLong()), le(sc))
                qi += init(qm, e.target + "_zero_point", 3, listOf(ch.toLong()), ByteArray(ch))
            }
            // Activations use asymmetric 8-bit parameters: the scale spans hi − lo over 255 steps,
            // and the zero point maps lo to the bottom of the code range. For example, lo = −1 and
            // hi = 1.55 give scale 0.01, with z = 100 for uint8 and z = −28 for int8.
            plan.acts.forEachIndexed { k, a ->
                val zp = qm.inits[a + "_zero_point"] ?: throw IllegalArgumentException("量化模板里没有 ${a}_zero_point")
                // A constant-zero activation, where hi = lo = 0, gets scale 1 instead of 0.
                val sc = ((hi[k] - lo[k]) / 255).takeIf { it > 0 } ?: 1f
                // 零点按模板的类型：uint8 落在 0..255，int8 落在 -128..127
                val base = if (zp.type == 3) -128 else 0
                val z = (base - lo[k] / sc).roundToInt().coerceIn(base, base + 255)
                qi += init(qm, a + "_scale", 1, emptyList(), le(floatArrayOf(sc)))
                // One byte holds either element type. toByte keeps the low eight bits, so a uint8
                // zero point of 200 is stored as the byte −56.
                qi += init(qm, a + "_zero_point", zp.type, emptyList(), byteArrayOf(z.toByte()))
            }
            VocoderSplit.writeGraph(qm, out, null, emptyList(), inits = qi)
            // 自检：装得上、跑得出有限的输出，才算拼好
            env.createSession(out.path, opts).use { s ->
                feed(env, s, cal.segs[0], dim, s.outputNames) { _, r ->
                    val y = (r.get(0) as OnnxTensor).floatBuffer
                    // Reads the first output by absolute index, so the buffer position is
                    // untouched. An empty output also fails the check.
                    check(y.hasRemaining() && (0 until y.limit()).all { y[it].isFinite() }) { "量化后的模型输出不对" }
                }
            }
        }
        progress("完成", null)
    }

    /** 用校准段 [seg] 喂 [s]（phone / pitch / pitchf），取 [outputs] 交给 [use]；张量用完就关 */
    private fun feed(env: OrtEnvironment, s: OrtSession, seg: Seg, dim: Int, outputs: Set<String>,
                    use: (Map<String, OnnxTensor>, OrtSession.Result) -> Unit) {
        // phone is fed with shape [1, t, dim], and pitch and pitchf with [1, t]. Any other
        // template input name aborts before the run.
        val t = seg.t.toLong()
        val fd = LinkedHashMap<String, OnnxTensor>()
        try {
            for (n in s.inputNames) fd[n] = when (n) {
                "phone" -> OnnxTensor.createTensor(env, FloatBuffer.wrap(seg.phone), longArrayOf(1, t, dim.toLong()))
                "pitch" -> OnnxTensor.createTensor(env, LongBuffer.wrap(seg.pitch), longArrayOf(1, t))
                "pitchf" -> OnnxTensor.createTensor(env, FloatBuffer.wrap(seg.pitchf), longArrayOf(1, t))
                else -> throw IllegalArgumentException("模板的输入 $n 没有校准数据")
            }
            // The result is closed when use returns, and the inputs are closed in finally, so use
            // must copy out anything it keeps. Tensors already created are still closed when a
            // later input name fails.
            s.run(fd, outputs).use { use(fd, it) }
        } finally {
            fd.values.forEach { it.close() }
        }
    }

    /** 模板里的初始化器 [name] 换成 [type] 型的 [raw]（TensorProto 作为 graph 的第 5 字段）：模板里得有它、形状一致 */
    private fun init(m: VocoderSplit.Model, name: String, type: Int, dims: List<Long>, raw: ByteArray): Pair<String, ByteArray> {
        // Rejects names the template lacks and any change of shape, so a replacement always
        // matches the template's declared dims.
        val t = m.inits[name] ?: throw IllegalArgumentException("模板里没有 $name")
        require(t.dims == dims) { "$name 的形状 $dims 与模板的 ${t.dims} 不符" }
        // Encodes a protobuf TensorProto by hand: each dim is its own varint field 1, the data
        // type is field 2, then the name and the raw bytes follow as length-delimited fields 8 and
        // 9. A scalar has no dims field at all.
        val body = VocoderSplit.run {
            // TensorProto：1 dims、2 data_type、8 name、9 raw_data
            dims.fold(ByteArray(0)) { a, d -> a + varintBytes(1 shl 3) + varintBytes(d) } +
                varintBytes(2 shl 3) + varintBytes(type.toLong()) + lenField(8, name.toByteArray()) + lenField(9, raw)
        }
        // The TensorProto bytes are returned keyed by name, already framed as length-delimited
        // field 5.
        return name to VocoderSplit.lenField(5, body)
    }

    /**
     * Encodes the floats as little-endian IEEE bytes, the byte order that ONNX raw_data uses.
     */
    private fun le(a: FloatArray): ByteArray =
        ByteBuffer.allocate(a.size * 4).order(ByteOrder.LITTLE_ENDIAN).also { it.asFloatBuffer().put(a) }.array()

    // ---- pickle：只认 torch.save 用到的指令，只在认得的几个类上重建对象 ----

    private fun unpickle(b: ByteBuffer): Any? {
        // Runs as a stack machine. st is the value stack, marks records the stack size at each
        // MARK, and memo maps slot numbers to values. It reads one opcode byte at a time until
        // STOP returns the top value; any unlisted opcode is refused.
        val st = ArrayList<Any?>(); val marks = ArrayList<Int>(); val memo = HashMap<Long, Any?>()
        fun pop() = st.removeAt(st.size - 1)
        fun popMark(): List<Any?> {
            val m = marks.removeAt(marks.size - 1)
            // Copies the slice above the mark before trimming the stack, so the returned list
            // outlives the pops.
            return ArrayList(st.subList(m, st.size)).also { while (st.size > m) pop() }
        }
        fun text(n: Int) = String(ByteArray(n).also { b.get(it) }, Charsets.UTF_8)
        // Reads bytes up to the newline, one char per byte, and drops the newline. It supplies the
        // two text arguments of GLOBAL.
        fun line() = generateSequence { b.get().toInt().toChar() }.takeWhile { it != '\n' }.joinToString("")
        // dict and list peek rather than pop, so SETITEM(S) and APPEND(S) fill the container left
        // on the stack.
        @Suppress("UNCHECKED_CAST") fun dict() = st.last() as? MutableMap<Any?, Any?> ?: throw IllegalArgumentException(".pth 的 data.pkl 结构不对")
        @Suppress("UNCHECKED_CAST") fun list() = st.last() as? MutableList<Any?> ?: throw IllegalArgumentException(".pth 的 data.pkl 结构不对")
        while (true) {
            when (val op = b.get().toInt() and 0xFF) {
                0x80 -> b.get()                                          // PROTO
                0x95 -> b.long                                           // FRAME
                0x7d -> st.add(LinkedHashMap<Any?, Any?>())              // EMPTY_DICT
                0x5d -> st.add(ArrayList<Any?>())                        // EMPTY_LIST
                0x29 -> st.add(emptyList<Any?>())                        // EMPTY_TUPLE
                0x28 -> marks += st.size                                 // MARK
                0x58, 0x54 -> st.add(text(b.int))                        // BINUNICODE, BINSTRING
                0x8c, 0x55 -> st.add(text(b.get().toInt() and 0xFF))     // SHORT_BINUNICODE, SHORT_BINSTRING
                0x8d -> st.add(text(b.long.toInt()))                     // BINUNICODE8
                0x4a -> st.add(b.int.toLong())                           // BININT
                0x4b -> st.add(b.get().toLong() and 0xFF)                // BININT1
                0x4d -> st.add(b.short.toLong() and 0xFFFF)              // BININT2
                0x8a -> {                                                // LONG1：小端补码
                    val n = b.get().toInt() and 0xFF
                    var v = 0L
                    for (i in 0 until n) v = v or ((b.get().toLong() and 0xFF) shl (8 * i))
                    // Sign-extends short negative values. With n = 1 and byte 0xFF, v = 255 has
                    // its top bit set, so v | (−1 << 8) gives −1. Eight-byte values are already
                    // two's complement, and n = 0 gives 0.
                    st.add(if (n in 1..7 && (v shr (8 * n - 1)) and 1L == 1L) v or (-1L shl (8 * n)) else v)
                }
                // BINFLOAT stores a big-endian double while b reads little-endian, so the bytes
                // are reversed before conversion.
                0x47 -> st.add(Double.fromBits(java.lang.Long.reverseBytes(b.long)))  // BINFLOAT：大端
                0x4e -> st.add(null)                                     // NONE
                0x88 -> st.add(true)
                0x89 -> st.add(false)
                0x74 -> st.add(popMark())                                // TUPLE
                0x85 -> st.add(listOf(pop()))
                // These build two- and three-element tuples. Popping in reverse keeps the pushed
                // order.
                0x86 -> pop().let { y -> st.add(listOf(pop(), y)) }
                0x87 -> pop().let { z -> pop().let { y -> st.add(listOf(pop(), y, z)) } }
                0x63 -> st.add(Global(line(), line()))                   // GLOBAL
                0x93 -> (pop() as String).let { n -> st.add(Global(pop() as String, n)) }  // STACK_GLOBAL
                // Pops the argument tuple, then the callable or class. Nothing is executed; reduce
                // only maps known names to values.
                0x52, 0x81 -> (pop() as List<*>).let { args -> st.add(reduce(pop(), args)) }  // REDUCE, NEWOBJ
                0x62 -> pop()                                            // BUILD：附加状态（OrderedDict 的 _metadata 等）不用
                0x73 -> pop().let { v -> pop().let { k -> dict()[k] = v } }  // SETITEM
                // Pairs the marked items as key, value, key, value. An odd trailing item is
                // dropped.
                0x75 -> popMark().let { kv -> val d = dict(); for (i in 0 until kv.size - 1 step 2) d[kv[i]] = kv[i + 1] }
                0x61 -> pop().let { list().add(it) }                     // APPEND
                0x65 -> popMark().let { list().addAll(it) }              // APPENDS
                0x71 -> memo[b.get().toLong() and 0xFF] = st.last()      // BINPUT
                0x72 -> memo[b.int.toLong() and 0xFFFFFFFFL] = st.last() // LONG_BINPUT
                // The slot number is the current memo size.
                0x94 -> memo[memo.size.toLong()] = st.last()             // MEMOIZE
                0x68 -> st.add(memo[b.get().toLong() and 0xFF])          // BINGET
                0x6a -> st.add(memo[b.int.toLong() and 0xFFFFFFFFL])     // LONG_BINGET
                0x51 -> {                                                // BINPERSID：('storage', 类型, 键, 设备, 元素数)
                    val t = pop() as? List<*>
                    // Accepts only a tuple whose first item is "storage" and whose second is a
                    // Global. The storage type comes from that Global's name and the key from the
                    // third item; the device and element count are ignored.
                    require(t != null && t.size >= 3 && t[0] == "storage" && t[1] is Global) { ".pth 里有认不出的外部引用" }
                    st.add(Storage((t[1] as Global).name, t[2].toString()))
                }
                0x2e -> return pop()                                     // STOP
                else -> throw IllegalArgumentException("不是 .pth：读不懂的 pickle 指令 0x${op.toString(16)}")
            }
        }
    }

    /**
     * Maps a callable and its args to a value without running anything. OrderedDict becomes an
     * empty LinkedHashMap that SETITEMS then fills. _rebuild_tensor_v2 becomes a TensorRef built
     * from storage, offset, size and stride, and _rebuild_parameter unwraps to its first argument.
     * Any other global, or a callable that is not a Global, becomes an Obj marker.
     */
    private fun reduce(f: Any?, args: List<*>): Any? {
        val g = f as? Global ?: return Obj("?")
        return when ("${g.module}.${g.name}") {
            "collections.OrderedDict" -> LinkedHashMap<Any?, Any?>()
            "torch._utils._rebuild_tensor_v2" -> {
                val s = args[0] as Storage
                fun ints(x: Any?) = (x as List<*>).map { (it as Number).toInt() }.toIntArray()
                TensorRef(s.key, s.type, (args[1] as Number).toInt(), ints(args[2]), ints(args[3]))
            }
            "torch._utils._rebuild_parameter" -> args[0]
            else -> Obj("${g.module}.${g.name}")
        }
    }
}
