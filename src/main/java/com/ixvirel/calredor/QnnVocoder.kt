/*
 * Builds, caches and runs a vocoder decoder on the QNN HTP backend through ONNX Runtime. `init`
 * loads the native libraries once per process, and `qnnOpts` later names one of them as the
 * backend. `open` reads the weight blob with `parse` and hand-encodes an ONNX model for a fixed
 * block length with `writeGraph`. It then compiles that model into a cached context model, loads
 * it and checks its output against an fp32 reference by SNR. Verdicts are shared through a JSON
 * sidecar file, the process-wide `verdicts` map and the per-thread `rejectSnr`. `Dec.run` feeds
 * `z`, the optional `cond` and one rearranged harmonic input per stage, then resamples the session
 * output in `tail`.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.system.Os
import calredor.core.VocoderSplit
import org.json.JSONObject
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.log10

internal object QnnVocoder {

    /**
     * Applies a hysteresis rule: at least 20 dB passes and below 15 dB fails. In between, the
     * previous result is kept, or the result is false if there is none. For example, 17 dB with
     * prev true gives true, and with prev null gives false.
     */
    internal fun verdict(snr: Double, prev: Boolean?): Boolean = when {
        snr >= CHECK_SNR_DB -> true
        snr < FAIL_SNR_DB -> false
        prev != null -> prev
        else -> false
    }

    /**
     * Holds the decoded blob. `upp` sets the graph output length as `upp*t`. `up`, `dn`, `off`,
     * `perFrame` and the taps `h` drive the final resampling in `tail`, which returns `t*perFrame`
     * samples.
     */
    class Spec(
        val cin: Int, val c0: Int, val nk: Int, val rb1: Boolean,
        val upp: Int,
        val pre: Conv,
        val stages: List<Stage>,
        val post: Conv,
        val up: Int, val dn: Int, val off: Int, val perFrame: Int,
        val h: FloatArray,
    )

    /**
     * `rate` multiplies the time length at this stage. `noiseS` is both the channel count of this
     * stage's harmonic input and the stride of the raw noise kernel. `res` holds `nk` groups of
     * residual convs.
     */
    class Stage(
        val rate: Int,
        val up: Conv,
        val noise: Conv, val noiseS: Int,
        val res: List<List<Conv>>,
    )

    /**
     * `w` is flattened in `dims` order and `b` is optional. `pad` is applied equally on both sides
     * when emitted into the graph.
     */
    class Conv(
        val w: FloatArray,
        val dims: LongArray,
        val b: FloatArray?,
        val k: Int,
        val pad: Int,
        val stride: Int = 1,
        val dil: Int = 1,
    )

    /**
     * Wraps a session compiled for exactly `t` frames per call. `close` closes only the session,
     * not `env`.
     */
    class Dec(
        private val env: OrtEnvironment,
        private val session: OrtSession,
        private val spec: Spec,
        val t: Int,
        private val hasCond: Boolean,
        val desc: String,
    ) : Closeable {

        /**
         * Each stage's time length is `t` times the product of the rates so far. For example,
         * `t=32` with rates 8 and 8 gives 256 and 2048.
         */
        private val lens = IntArray(spec.stages.size).also {
            var len = t
            for ((i, st) in spec.stages.withIndex()) { len *= st.rate; it[i] = len }
        }
        /**
         * Per-stage scratch buffers of `noiseS*len` floats are reused on every call, which is why
         * `run` is synchronized.
         */
        private val poly = Array(spec.stages.size) { FloatArray(spec.stages[it].noiseS * lens[it]) }

        @Synchronized
        fun run(z: FloatArray, tt: Int, har: FloatArray, cond: FloatArray?): FloatArray {
            // The compiled graph has static shapes, so any other block length is rejected before
            // any tensor is created.
            require(tt == t) { "块长 $tt 与 NPU 图 $t 不符" }
            // Every created tensor goes into this map, so the `finally` block closes all of them
            // even if a later `createTensor` or `session.run` throws.
            val feeds = LinkedHashMap<String, OnnxTensor>()
            try {
                feeds["z"] = OnnxTensor.createTensor(
                    env, FloatBuffer.wrap(z), longArrayOf(1, spec.cin.toLong(), t.toLong())
                )
                // When the graph expects `cond` but the caller passes null, a zero vector of `c0`
                // channels is fed instead.
                if (hasCond) feeds["cond"] = OnnxTensor.createTensor(
                    env, FloatBuffer.wrap(cond ?: FloatArray(spec.c0)),
                    longArrayOf(1, spec.c0.toLong(), 1)
                )
                // `har` is read frame-major (`har[l*s+k]`) and transposed into the channel-major
                // `[s, ln]` layout of input `h$i`. For example, with `s=9`, `l=2` and `k=3`,
                // `har[21]` goes to `dst[3*ln+2]`. Every stage reads from the start of `har`, so
                // `har` must hold at least `s*ln` values for each stage.
                for ((i, st) in spec.stages.withIndex()) {
                    val s = st.noiseS; val ln = lens[i]; val dst = poly[i]
                    for (l in 0 until ln) {
                        val src = l * s
                        for (k in 0 until s) dst[k * ln + l] = har[src + k]
                    }
                    feeds["h$i"] = OnnxTensor.createTensor(
                        env, FloatBuffer.wrap(dst), longArrayOf(1, s.toLong(), ln.toLong())
                    )
                }
                // The first output is copied into a plain array while the result is still open,
                // because `use` closes the result afterwards.
                return session.run(feeds).use {
                    tail((it[0] as OnnxTensor).floatBuffer.let { b ->
                        FloatArray(b.remaining()).also { a -> b.get(a) }
                    })
                }
            } finally {
                feeds.values.forEach { runCatching { it.close() } }
            }
        }

        /**
         * When `up==dn`, the output is only cut to `t*perFrame`, or zero-padded by `copyOf` if it
         * is shorter. Otherwise each output sample is a polyphase filter sum over the session
         * output.
         */
        private fun tail(o: FloatArray): FloatArray {
            val n = t * spec.perFrame
            if (spec.up == spec.dn) {
                return if (o.size == n) o else o.copyOf(n)
            }
            // upfirdn 式重采样：y[m] = Σ_j x[j]·h[off + m·dn − j·up]
            val h = spec.h; val k = h.size; val L = spec.up
            val xl = o.size.toLong()
            return FloatArray(n) { mIdx ->
                val t = spec.off + mIdx.toLong() * spec.dn
                // `jLo` is `ceil((t-k+1)/L)` clamped at 0, which keeps the tap index at or below
                // `k-1`. `jHi` keeps it at or above 0 and the input index in range. For example,
                // with `off=0`, `dn=1`, `L=2`, `k=4` and `m=3`, `t=3` gives `jLo=0` and `jHi=1`,
                // which sums `o[0]*h[3] + o[1]*h[1]`. If `jLo>jHi`, the sample is 0.
                val jLo = ((t - k + 1).let { if (it > 0) (it + L - 1) / L else 0L })
                val jHi = minOf(xl - 1, t / L)
                var s = 0f
                for (j in jLo..jHi) s += o[j.toInt()] * h[(t - j * L).toInt()]
                s
            }
        }

        /**
         * Errors from closing the session are swallowed.
         */
        override fun close() { runCatching { session.close() } }
    }

    private const val CHECK_SNR_DB = 20.0
    private const val FAIL_SNR_DB  = 15.0
    /**
     * The rule number is stored in each JSON record. A failed record with a lower number can be
     * re-judged by `open`.
     */
    private const val RULE = 2

    /**
     * Keyed by context path for the life of the process. A false entry blocks retries, and any
     * entry skips re-validation.
     */
    private val verdicts = ConcurrentHashMap<String, Boolean>()

    /**
     * Kept per thread so a caller can read, on the same thread, the SNR behind the last rejection
     * by `open`; it is null otherwise.
     */
    private val rejectSnr = ThreadLocal<Double?>()

    fun lastRejectSnr(): Double? = rejectSnr.get()

    fun clearReject() = rejectSnr.set(null)

    /**
     * The first directory that loads successfully wins. A later call with a different directory
     * only logs and still returns true.
     */
    @Volatile
    private var loadedDir: String? = null

    @Synchronized
    fun init(dir: File): Boolean {
        if (loadedDir == dir.absolutePath) return true
        if (loadedDir != null) {
            L.w("QNN 已从 $loadedDir 加载，忽略 ${dir.path}")
            return true
        }

        runCatching {
            // Semicolon-separated search path with the component directory first. A failure to set
            // it is ignored.
            Os.setenv(
                "ADSP_LIBRARY_PATH",
                "${dir.absolutePath};/vendor/dsp/cdsp;/vendor/lib/rfsa/adsp;/system/lib/rfsa/adsp;/dsp",
                true,
            )
        }
        // `cdsprpc` is tried by library name, then from the first existing fixed path, then from a
        // copy in `dir`. Failure here is only logged and does not make `init` return false.
        var rpc = runCatching { System.loadLibrary("cdsprpc") }
        if (rpc.isFailure) {
            val real = listOf(
                "/vendor/lib64/libcdsprpc.so",
                "/system/vendor/lib64/libcdsprpc.so",
                "/odm/lib64/libcdsprpc.so",
            ).map(::File).firstOrNull { it.isFile }
            val err = real?.let { r -> runCatching { System.load(r.absolutePath) }.exceptionOrNull() }
            when {
                real == null ->
                    L.w("QNN：找不到 libcdsprpc.so")
                err == null ->
                    L.i("QNN：libcdsprpc.so 已从 ${real.path} 加载")
                else -> {
                    // 直接加载失败：把 .so 复制到组件目录再加载
                    val copy = File(dir, "libcdsprpc.so")
                    val cerr = runCatching {
                        // The copy is refreshed only when it is missing or its size differs from
                        // the source.
                        if (!copy.isFile || copy.length() != real.length())
                            real.copyTo(copy, overwrite = true)
                        System.load(copy.absolutePath)
                    }.exceptionOrNull()
                    if (cerr == null)
                        L.i("QNN：libcdsprpc.so 已从组件目录加载（直接加载失败：${err.message}）")
                    else
                        L.w("QNN：加载 libcdsprpc.so 失败（${err.message}；复制后：${cerr.message}）")
                }
            }
        }

        // Stub libraries of any `V<digits>` version found in `dir` are loaded after
        // `libQnnSystem.so` and before `libQnnHtp.so` and `libQnnHtpPrepare.so`.
        val htp = dir.listFiles()?.map { it.name }
            ?.filter { Regex("""libQnnHtpV\d+Stub\.so""").matches(it) } ?: emptyList()
        for (n in listOf("libQnnSystem.so") + htp + listOf("libQnnHtp.so", "libQnnHtpPrepare.so")) {
            val f = File(dir, n)
            // Missing files are skipped. A load that throws returns false without setting
            // `loadedDir`, so a later call tries again.
            if (!f.isFile) continue
            try { System.load(f.absolutePath) } catch (e: Throwable) {
                L.e("QNN 预加载 $n 失败", e); return false
            }
        }
        loadedDir = dir.absolutePath
        L.i("QNN 库已加载：${dir.path}")
        return true
    }

    // 读 MMVOC16 权重文件（小端，权重 fp16、偏置 fp32）
    fun parse(blob: File): Spec {
        // The whole file is read into memory. A truncated file fails with a buffer underflow. The
        // read order below is the file layout: magic, version, `cin`, `c0`, stage count, `nk`,
        // `rb1` flag, `upp`.
        val b = ByteBuffer.wrap(blob.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        fun u32() = b.int
        fun f16(n: Int) = FloatArray(n) { VocoderSplit.halfToFloat(b.short.toInt() and 0xFFFF) }
        fun f32(n: Int) = FloatArray(n) { b.float }

        val magic = ByteArray(8).also { b.get(it) }
        require(magic.toString(Charsets.ISO_8859_1) == "MMVOC16\u0000") { "不是 MMVOC16" }
        require(u32() == 1) { "MMVOC16 版本不符" }
        val cin = u32(); val c0 = u32(); val nStages = u32(); val nk = u32()
        val rb1 = u32() == 1
        val upp = u32()

        val preKernel = u32(); val prePad = u32()
        // The pre conv weights are shaped `[c0, cin, k]` with `c0` fp32 biases.
        val pre = Conv(f16(c0 * cin * preKernel), longArrayOf(c0.toLong(), cin.toLong(), preKernel.toLong()),
            f32(c0), preKernel, prePad)

        val stages = ArrayList<Stage>(nStages)
        for (i in 0 until nStages) {
            val ur = u32(); val uk = u32(); val upad = u32(); val uci = u32(); val uco = u32()
            // The upsample weights are shaped `[in, out, k]`, as `ConvTranspose` expects, with
            // stride equal to the stage rate.
            val uConv = Conv(f16(uci * uco * uk), longArrayOf(uci.toLong(), uco.toLong(), uk.toLong()),
                f32(uco), uk, upad, stride = ur)

            val nkern = u32(); val ns = u32(); val npd = u32()
            // The noise kernel has one input channel per output, length `nkern` and stride `ns`.
            // `noiseW` reshapes it before it enters the graph.
            val noise = Conv(f16(uco * nkern), longArrayOf(uco.toLong(), 1, nkern.toLong()),
                f32(uco), nkern, npd, stride = ns)

            val res = ArrayList<List<Conv>>(nk)
            // Each of the `nk` groups has its own conv count. Each conv carries its own kernel,
            // dilation and pad, with `uco` channels in and out.
            for (q in 0 until nk) {
                val nq = u32()
                val blocks = ArrayList<Conv>(nq)
                repeat(nq) {
                    val k = u32(); val dl = u32(); val p = u32()
                    blocks.add(Conv(f16(uco * uco * k), longArrayOf(uco.toLong(), uco.toLong(), k.toLong()),
                        f32(uco), k, p, 1, dl))
                }
                res.add(blocks)
            }
            stages.add(Stage(ur, uConv, noise, ns, res))
        }

        // The post input width comes from the last stage's upsample output channels, so at least
        // one stage is required, or `last()` throws.
        val postIn = stages.last().up.dims[1].toInt()
        val postKernel = u32(); val postPad = u32()
        val postBias = u32() == 1
        val postConv = Conv(f16(postIn * postKernel), longArrayOf(1, postIn.toLong(), postKernel.toLong()),
            null, postKernel, postPad)

        // The optional single fp32 bias follows the fp16 post weights in the file, so it must be
        // read after `postConv` is built.
        val post = if (postBias) Conv(postConv.w, postConv.dims, f32(1), postConv.k, postConv.pad) else postConv

        // The resampling trailer holds up, down, tap count, offset and samples per frame, followed
        // by the fp32 taps.
        val dUp = u32(); val dDn = u32(); val dT = u32(); val dOff = u32(); val dPer = u32()
        val taps = f32(dT)

        return Spec(cin, c0, nk, rb1, upp, pre, stages, post, dUp, dDn, dOff, dPer, taps)
    }

    // 手写 ONNX protobuf 编码：varint 写入
    private fun wv(o: DataOutputStream, v: Long) {
        // Writes 7 bits per byte, low bits first, with the high bit set on every byte but the
        // last. For example, 300 is written as `0xAC 0x02`. Because of `ushr`, a negative value
        // takes 10 bytes.
        var x = v
        while ((x and 0x7fL.inv()) != 0L) {
            o.write((x and 0x7fL or 0x80L).toInt())
            x = x ushr 7
        }
        o.write(x.toInt())
    }

    /**
     * Length-delimited UTF-8 string field.
     */
    private fun s(num: Int, v: String): Bytes = Bytes(num, v.toByteArray(Charsets.UTF_8))

    // 把噪声卷积核重排为 [C, S, 3]，供 padding=1 的 3 抽头卷积使用
    private fun noiseW(c: Conv, s: Int): FloatArray {
        // Maps the stride-`s` kernel onto a `[C, s, 3]` kernel that reads the phase-split harmonic
        // with padding 1. Tap `m` of phase `j` takes raw index `(m-1)*s+j+s/2`, and any index
        // outside the kernel stays 0. For example, with `s=4` and `k=8`, phase 0 gets raw indices
        // -2 (dropped), 2 and 6.
        val ch = c.dims[0].toInt()
        val k = c.k
        val w = FloatArray(ch * s * 3)
        for (o in 0 until ch) for (j in 0 until s) for (m in 0 until 3) {
            val idx = (m - 1) * s + j + s / 2
            if (idx >= 0 && idx < k) w[(o * s + j) * 3 + m] = c.w[o * k + idx]
        }
        return w
    }

    // protobuf 字段键：字段号 << 3 | 线型
    private fun tag(num: Int, w: Int): Long = (num shl 3 or w).toLong()

    /**
     * Counts the bytes `wv` would emit. Lengths are needed before writing because protobuf puts
     * the length prefix ahead of the content.
     */
    private fun vlen(v: Long): Long {
        var x = v
        var l = 1L
        while ((x and 0x7fL.inv()) != 0L) {
            x = x ushr 7
            l += 1
        }
        return l
    }

    /**
     * `size()` must equal the bytes `write` emits, because a parent `Msg` writes its length prefix
     * from the sizes before writing the parts.
     */
    private sealed class P {
        abstract fun size(): Long
        abstract fun write(o: DataOutputStream)
    }

    private class Bytes(val num: Int, val b: ByteArray) : P() {
        override fun size(): Long =
            QnnVocoder.vlen(QnnVocoder.tag(num, 2)) + QnnVocoder.vlen(b.size.toLong()) + b.size

        override fun write(o: DataOutputStream) {
            QnnVocoder.wv(o, QnnVocoder.tag(num, 2))
            QnnVocoder.wv(o, b.size.toLong())
            o.write(b)
        }
    }

    private class Varint(val num: Int, val v: Long) : P() {
        override fun size(): Long = QnnVocoder.vlen(QnnVocoder.tag(num, 0)) + QnnVocoder.vlen(v)

        override fun write(o: DataOutputStream) {
            QnnVocoder.wv(o, QnnVocoder.tag(num, 0))
            QnnVocoder.wv(o, v)
        }
    }

    /**
     * The float goes into a fixed 32-bit field. `writeInt` is big-endian, so reversing the bytes
     * gives the little-endian wire order.
     */
    private class Fixed32(val num: Int, val v: Float) : P() {
        override fun size(): Long = QnnVocoder.vlen(QnnVocoder.tag(num, 5)) + 4L

        override fun write(o: DataOutputStream) {
            QnnVocoder.wv(o, QnnVocoder.tag(num, 5))
            o.writeInt(Integer.reverseBytes(v.toRawBits()))
        }
    }

    /**
     * Packed field whose length prefix is 4 bytes per float. The data is streamed through a 64 KiB
     * buffer of 16384 floats at a time instead of being built as one byte array.
     */
    private class Floats(val num: Int, val f: FloatArray) : P() {
        override fun size(): Long =
            QnnVocoder.vlen(QnnVocoder.tag(num, 2)) + QnnVocoder.vlen(f.size.toLong() shl 2) + (f.size.toLong() shl 2)

        override fun write(o: DataOutputStream) {
            QnnVocoder.wv(o, QnnVocoder.tag(num, 2))
            QnnVocoder.wv(o, f.size.toLong() shl 2)
            val buf = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN)
            for (x in f) {
                if (!buf.hasRemaining()) {
                    o.write(buf.array(), 0, buf.position())
                    (buf as Buffer).clear()
                }
                buf.putFloat(x)
            }
            o.write(buf.array(), 0, buf.position())
        }
    }

    private class Msg(val num: Int, val parts: List<P>) : P() {
        /**
         * The body size is cached because parents call `size()` and `write` calls `body()` again.
         * The parts must not change after the first call.
         */
        private var cached = -1L

        fun body(): Long {
            if (cached < 0L) {
                var l = 0L
                for (p in parts) l += p.size()
                cached = l
            }
            return cached
        }

        override fun size(): Long =
            QnnVocoder.vlen(QnnVocoder.tag(num, 2)) + QnnVocoder.vlen(body()) + body()

        override fun write(o: DataOutputStream) {
            QnnVocoder.wv(o, QnnVocoder.tag(num, 2))
            QnnVocoder.wv(o, body())
            for (p in parts) p.write(o)
        }
    }

    // 拼生成图（ONNX protobuf 手写编码）
    private class G {
        val nodes = ArrayList<P>()
        val inits = ArrayList<P>()
        val ins = ArrayList<P>()
        val outs = ArrayList<P>()
        var n = 0
        fun uniqueName(p: String) = "${p}_${n++}"

        /**
         * Builds a TensorProto with dims (1), data_type FLOAT (2=1), name (8) and little-endian
         * raw_data (9). Names are not de-duplicated, so callers must pass unique ones.
         */
        fun init(name: String, dims: LongArray, f: FloatArray): String {
            inits.add(Msg(5, dims.map { Varint(1, it) } +
                listOf(Varint(2, 1), QnnVocoder.s(8, name), Floats(9, f))))
            return name
        }

        /**
         * Builds a ValueInfoProto: name, then a tensor type with elem_type float and one
         * `dim_value` per dimension.
         */
        fun valueInfo(field: Int, name: String, dims: LongArray) = Msg(
            field,
            listOf(
                QnnVocoder.s(1, name),
                Msg(2, listOf(Msg(1, listOf(Varint(1, 1), Msg(2, dims.map { Msg(1, listOf(Varint(1, it))) })))))
            )
        )

        /**
         * AttributeProto fields are name 1, f 2, i 3 and ints 8, with type code 20: FLOAT=1,
         * INT=2, INTS=7.
         */
        fun attrI(name: String, v: Long) = Msg(5, listOf(QnnVocoder.s(1, name), Varint(3, v), Varint(20, 2)))
        fun attrF(name: String, v: Float) = Msg(5, listOf(QnnVocoder.s(1, name), Fixed32(2, v), Varint(20, 1)))
        fun attrIs(name: String, v: List<Long>) =
            Msg(5, listOf(QnnVocoder.s(1, name)) + v.map { Varint(8, it) } + listOf(Varint(20, 7)))

        // 节点名=输出名，全图唯一
        fun node(op: String, inputs: List<String>, attrs: List<P> = emptyList()): String {
            val t = uniqueName(op.lowercase())
            nodes.add(Msg(1, inputs.map { QnnVocoder.s(1, it) } +
                listOf(QnnVocoder.s(2, t), QnnVocoder.s(3, t), QnnVocoder.s(4, op)) + attrs))
            return t
        }

        /**
         * Weight and bias initializers are named from `pfx`, so each call needs a distinct prefix.
         * Only plain `Conv` gets a dilations attribute.
         */
        fun conv(x: String, c: Conv, pfx: String, transpose: Boolean = false): String {
            val ins = mutableListOf(x, init("${pfx}_w", c.dims, c.w))
            c.b?.let { ins.add(init("${pfx}_b", longArrayOf(it.size.toLong()), it)) }
            val attrs = mutableListOf<P>(
                attrIs("kernel_shape", listOf(c.k.toLong())),
                attrIs("pads", listOf(c.pad.toLong(), c.pad.toLong())),
                attrIs("strides", listOf(c.stride.toLong())),
            )
            val op = if (transpose) "ConvTranspose" else {
                attrs.add(attrIs("dilations", listOf(c.dil.toLong())))
                "Conv"
            }
            return node(op, ins, attrs)
        }

        fun lrelu(x: String, a: Float) = node("LeakyRelu", listOf(x), listOf(attrF("alpha", a)))
    }

    /**
     * Emits inputs `z`, the optional `cond` and one `h$i` per stage, plus a single output `y` of
     * length `upp*t`. Each stage runs: LeakyReLU, transposed upsample, add the noise conv, then
     * the averaged residual groups. After the stages come LeakyReLU 0.01, the post conv and tanh.
     */
    fun writeGraph(sp: Spec, t: Int, hasCond: Boolean, out: File) {
        val g = G()
        g.ins.add(g.valueInfo(11, "z", longArrayOf(1, sp.cin.toLong(), t.toLong())))
        var x = g.conv("z", sp.pre, "pre")

        if (hasCond) {
            g.ins.add(g.valueInfo(11, "cond", longArrayOf(1, sp.c0.toLong(), 1)))
            // `cond` has shape `[1,c0,1]`, so the Add broadcasts it over time.
            x = g.node("Add", listOf(x, "cond"))
        }
        // 多组残差之和乘 1/nk（nk=1 时不乘）
        val inv = g.init("inv_nk", longArrayOf(), floatArrayOf(1f / sp.nk))

        var len = t
        for ((si, st) in sp.stages.withIndex()) {
            len *= st.rate
            // The output channel count of the upsample conv, taken from its `[in, out, k]` dims.
            val ch = st.up.dims[1]
            val up = g.conv(g.lrelu(x, 0.1f), st.up, "up$si", transpose = true)

            g.ins.add(g.valueInfo(11, "h$si", longArrayOf(1, st.noiseS.toLong(), len.toLong())))

            val noiseConv = Conv(noiseW(st.noise, st.noiseS), longArrayOf(ch, st.noiseS.toLong(), 3),
                st.noise.b, 3, 1)
            val noise = g.conv("h$si", noiseConv, "noise$si")
            val sum = g.node("Add", listOf(up, noise))
            val act = g.lrelu(sum, 0.1f)

            // Each group starts from `sum`. The first conv reads `act`, and later convs apply
            // LeakyReLU to the running `h`.
            var xs: String? = null
            for ((qi, blocks) in st.res.withIndex()) {
                var h = sum
                if (sp.rb1) {
                    var bi = 0
                    // With `rb1`, convs are used in pairs (conv, LeakyReLU, conv, then add the
                    // skip). An unpaired last conv is not emitted.
                    while (bi + 1 < blocks.size) {
                        val r1 = g.conv(if (bi == 0) act else g.lrelu(h, 0.1f),
                            blocks[bi], "r${si}_${qi}_$bi")
                        val c1 = g.conv(g.lrelu(r1, 0.1f), blocks[bi + 1], "r${si}_${qi}_${bi + 1}")
                        h = g.node("Add", listOf(c1, h))
                        bi += 2
                    }
                } else {
                    blocks.forEachIndexed { bi, c ->
                        val r = g.conv(if (bi == 0) act else g.lrelu(h, 0.1f), c, "r${si}_${qi}_$bi")
                        h = g.node("Add", listOf(r, h))
                    }
                }
                // Group outputs are summed and then scaled by `1/nk`. For example, `nk=3` gives
                // `(h0+h1+h2)/3`.
                xs = if (xs == null) h else g.node("Add", listOf(xs, h))
            }
            x = if (sp.nk == 1) xs!! else g.node("Mul", listOf(xs!!, inv))
        }

        val post = g.conv(g.lrelu(x, 0.01f), sp.post, "post")
        val y = g.node("Identity", listOf(g.node("Tanh", listOf(post))))

        // This fixed node copies the last auto-named output into the graph output name `y`.
        g.nodes.add(Msg(1, listOf(s(1, y), s(2, "y"), s(3, "y_out"), s(4, "Identity"))))
        g.outs.add(g.valueInfo(12, "y", longArrayOf(1, 1, (sp.upp * t).toLong())))
        val graph = Msg(7, g.nodes + listOf(s(2, "calredor_dec")) + g.inits + g.ins + g.outs)

        // ModelProto fields are ir_version 1, producer_name 2, opset_import 8 (empty default
        // domain) and graph 7.
        val model = listOf(
            Varint(1, 8),                                  // ir_version
            s(2, "calredor"),
            Msg(8, listOf(s(1, ""), Varint(2, 17))),       // opset 17
            graph,
        )
        // The model is written to a temporary file and renamed, so a partial file never sits under
        // `out`. A failed rename throws.
        val tmp = File(out.path + ".tmp")
        DataOutputStream(tmp.outputStream().buffered(1 shl 20)).use {
            for (p in model) p.write(it)
        }
        out.delete()
        require(tmp.renameTo(out)) { "写 ${out.name} 失败" }
    }

    // QNN HTP 会话选项；gen 非空时把编译出的上下文写入 gen
    private fun qnnOpts(dir: File, gen: File?) = OrtSession.SessionOptions().apply {
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        setIntraOpNumThreads(1)
        setInterOpNumThreads(1)
        addQnn(mapOf(
            "backend_path" to File(dir, "libQnnHtp.so").absolutePath,
            "htp_performance_mode" to "burst",
            "enable_htp_fp16_precision" to "1",
            "htp_graph_finalization_optimization_mode" to "3",
        ))
        addConfigEntry("session.disable_cpu_ep_fallback", "1")
        if (gen != null) {
            addConfigEntry("ep.context_enable", "1")
            addConfigEntry("ep.context_file_path", gen.absolutePath)
            addConfigEntry("ep.context_embed_mode", "1")
        }
    }

    fun open(
        env: OrtEnvironment, dir: File, split: NeonVocoder.Split, t: Int,
        // 校验样本 (z, har, cond) 与 fp32 参考解码；为 null 或为空时不校验
        samples: List<Triple<FloatArray, FloatArray, FloatArray?>>?,
        ref: ((FloatArray, Int, FloatArray, FloatArray?) -> FloatArray)?,
    ): Dec? {
        // The cache name joins blob, block length, arch and version. For example, blob `voc.mmvoc`
        // with `t=64` gives `voc.qnn64_<arch>_<ver>`, with `.ctx.onnx` and `.json` beside it.
        rejectSnr.set(null)
        val arch = QnnPack.deviceArch() ?: return null   // 无可用 HTP 架构
        // 缓存名带块长、架构与 QNN 版本
        val qnnVer = "2.42.0"
        val ctx = File(split.blob.parentFile,
            split.blob.name.removeSuffix(".mmvoc") + ".qnn$t" + "_${arch}_$qnnVer")
        val ctxFile = File(ctx.path + ".ctx.onnx")
        val fail = File(ctx.path + ".json")
        // 读上次的结论；旧规则下落在灰区的不通过结论需要按新规则重判
        val cached = if (fail.isFile) runCatching { JSONObject(fail.readText()) }.getOrNull() else null
        // A missing `ok` counts as true. The SNR comes from the `snr` field, or from the `why`
        // text for records without one.
        val prevOk = cached?.optBoolean("ok", true)
        val prevSnr = cached?.let { o ->
            val v = o.optDouble("snr")
            if (!v.isNaN()) v
            else Regex("""SNR (-?[0-9.]+) dB""").find(o.optString("why"))
                ?.groupValues?.get(1)?.toDoubleOrNull()
        }
        // A failed record from an older rule with SNR of at least 15 dB is re-judged once. For
        // example, rule 1 with ok=false and 17 dB is stale.
        val stale = cached != null && prevOk == false
            && cached.optInt("rule", 1) < RULE && prevSnr != null && prevSnr >= FAIL_SNR_DB
        // 进程内已判不可用，或记录为不可用且无需重判时，不再尝试
        if (verdicts[ctx.path] != false && (prevOk != false || stale)) {
            if (stale) L.i(
                "NPU 声码器：旧结论 SNR ${"%.1f".format(prevSnr)} dB 在灰区（$FAIL_SNR_DB–$CHECK_SNR_DB），" +
                "按新规则（固定样本 + 滞回）重判一次")
            val d = parse(split.blob)
            val cond = split.cond != null
            val t0 = System.nanoTime()
            var compileMs = 0L
            // A failed compile writes ok=false with no SNR, so later opens skip this path without
            // re-judging.
            if (!ctxFile.isFile || ctxFile.length() == 0L) {
                val dec = File(ctx.path + ".dec.onnx")
                try {
                    writeGraph(d, t, cond, dec)
                    qnnOpts(dir, ctxFile).use { env.createSession(dec.absolutePath, it).close() }  // 建会话时写出上下文
                } catch (e: Throwable) {
                    ctxFile.delete()
                    L.e("NPU 声码器：生成 QNN 上下文失败", e)
                    fail.writeText(
                        JSONObject().put("ok", false)
                            .put("why", "生成失败：${e.message?.take(160)}").toString()
                    )
                    return null
                } finally { dec.delete() }
                compileMs = (System.nanoTime() - t0) / 1_000_000
                L.i(
                    "NPU 声码器：已生成 QNN 上下文 ${ctxFile.name}" +
                    "（${ctxFile.length() shr 10} KB，${compileMs}ms）")
            }
            val t1 = System.nanoTime()
            // A context that fails to load is deleted without a JSON record, so the next open
            // recompiles.
            val sess = try { qnnOpts(dir, null).use { env.createSession(ctxFile.absolutePath, it) } }
                catch (e: Throwable) {
                    L.e("NPU 声码器：从缓存加载失败，删缓存下次重建", e)
                    ctxFile.delete()
                    return null
                }
            val loadMs = (System.nanoTime() - t1) / 1_000_000
            val desc = "QNN HTP fp16 $arch · T=$t · 加载 ${loadMs}ms" +
                (if (compileMs > 0) " · 首次编译 ${compileMs}ms" else "")
            val dec = Dec(env, sess, d, t, cond, desc)
            // 与 fp32 参考比较 SNR，结论写入 .json 并记入进程内
            if (samples != null && samples.isNotEmpty() && ref != null
                && (!fail.isFile || stale) && verdicts[ctx.path] == null) {
                val perSnr = ArrayList<String>()
                val snr = runCatching {
                    var err = 0.0; var sig = 0.0
                    for ((z, har, c) in samples) {
                        val r = ref(z, t, har, c)
                        val g = dec.run(z, t, har, c)
                        // 每组样本各自的 SNR
                        val s = minOf(r.size, g.size); var ge = 0.0; var gs = 0.0
                        for (i in 0 until s) {
                            val d2 = (r[i] - g[i]).toDouble(); ge += d2 * d2; gs += r[i].toDouble() * r[i]
                        }
                        perSnr.add("%.1f".format(10.0 * log10(gs / maxOf(ge, 1e-30))))
                        err += ge; sig += gs
                    }
                    // Pooled SNR is total reference energy over total error energy across samples,
                    // compared up to the shorter length. The per-sample figures are only logged.
                    // For example, energy 100 against error 1 gives 20 dB, which passes.
                    10.0 * log10(sig / maxOf(err, 1e-30))
                }.onFailure { L.e("NPU 声码器校验出错", it) }.getOrNull()
                if (snr == null || snr.isNaN()) { dec.close(); return null }
                // Both ways into this branch pass no previous result, so an SNR from 15 to 20 dB
                // is rejected.
                val good = verdict(snr, if (stale) null else prevOk)
                val why = "与 fp32 原生声码器 SNR ${"%.1f".format(snr)} dB" +
                    "（${samples.size} 组固定样本 ${perSnr.joinToString("/")}；" +
                    "启用 ≥$CHECK_SNR_DB，禁用 <$FAIL_SNR_DB）"
                L.i("NPU 声码器校验：$why → ${if (good) "通过" else "不通过"}")
                fail.writeText(JSONObject().put("ok", good).put("why", why)
                    .put("snr", snr).put("rule", RULE).put("arch", arch).put("qnn", qnnVer).toString())
                verdicts[ctx.path] = good
                // On rejection the context is deleted and the SNR is kept for `lastRejectSnr`.
                if (!good) { dec.close(); ctxFile.delete(); rejectSnr.set(snr); return null }
            }
            // An existing verdict is kept. Otherwise the path is marked usable so later opens skip
            // validation.
            verdicts.putIfAbsent(ctx.path, true)   // 进程内记为可用，再建不重判
            return dec
        }
        // 之前已判定不可用
        L.w("NPU 声码器：之前判定不可用（${cached?.optString("why") ?: "本次运行已判定"}）")
        // Gives the caller the recorded SNR, or null when the record or process verdict has none.
        rejectSnr.set(prevSnr)
        return null
    }

}
