/*
 * Splits an RVC streaming synthesizer's decoder out of an ONNX model without copying it: parse
 * walks the protobuf wire format and records only byte offsets into the source buffer. plan finds
 * conv_pre, the upsampling ConvTransposes, noise_convs, the resblocks, conv_post and an optional
 * resampling tail by node-name suffix, and checks each layer's geometry. It packs their weights
 * (half precision) and biases (float) into a little-endian blob that starts with "MMVOC16\0" and
 * ends with "MMEN". The returned Plan carries that blob, the names of the z, harmonic-source and
 * optional cond tensors, the parsed Model and a mask of the nodes that produce them. write then
 * hands these to writeGraph, which rebuilds the first graph from source byte ranges with those
 * tensors as outputs. plan must run before write. The mapped buffer must stay valid and unchanged
 * until writing ends. Any structure the code cannot recognize throws Unsupported.
 */
package calredor.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * 拆 RVC 流式合成器里的 dec（HiFi-GAN 类声码器）。
 *
 * 前半图（z、谐波源、cond 以及它们的全部祖先）原样切成 onnx；
 * conv_pre、各级上采样、noise_convs、ResBlock、conv_post 与输出重采样的权重打包成 MMVOC16 blob。
 */
object VocoderSplit {

    /**
     * Written right after the magic as the blob format version.
     */
    const val FORMAT = 1

    // ============================ 对外入口 ============================

    /** 看图拆。认不出的结构直接抛 Unsupported */
    fun plan(buf: ByteBuffer): Plan {
        // The Model only holds offsets into buf, so buf must stay unchanged while the returned
        // Plan is used for writing.
        val m = parse(buf)
        // node() matches by name suffix and returns the first hit, so a prefixed name such as
        // "/model/dec/conv_pre/Conv" is also accepted.
        val convPre = node(m, "/dec/conv_pre/Conv") ?: throw Unsupported("没找到 dec/conv_pre（不是 RVC 流式合成器？）")
        val convPost = node(m, "/dec/conv_post/Conv") ?: throw Unsupported("没找到 dec/conv_post")

        // z is conv_pre's data input with any QuantizeLinear→DequantizeLinear pair skipped, so the
        // front graph exposes the unquantized tensor.
        val zName = unwrapQuantized(m, convPre.inputs[0])
        // conv_pre 之后要么直接是 LeakyRelu，要么先和 cond 卷积的输出相加
        val uses = nextUse(m, convPre.outputs[0])
        // A null condName means LeakyRelu follows conv_pre directly; the summary then reports cond
        // as already merged.
        val condName: String? = when {
            uses.size != 1 -> throw Unsupported("conv_pre 输出有 ${uses.size} 个使用者")
            uses[0].op == "LeakyRelu" -> null
            uses[0].op == "Add" -> {
                // Takes the Add input that is not conv_pre's output, whether it arrives directly
                // or through a Q/DQ pair.
                val other = uses[0].inputs.first {
                    unwrapQuantized(m, it) != convPre.outputs[0] && it != convPre.outputs[0]
                }
                unwrapQuantized(m, other).also { c ->
                    need(m.producer[c]?.name?.endsWith("/dec/cond/Conv") == true) { "conv_pre 后的 Add 不是 cond" }
                    val act = nextUse(m, uses[0].outputs[0])
                    need(act.size == 1 && act[0].op == "LeakyRelu") { "cond 之后不是 LeakyRelu" }
                }
            }
            else -> throw Unsupported("conv_pre 之后是 ${uses[0].op}")
        }

        // Collects ups.0, ups.1, … and stops at the first missing index, so any stage after a gap
        // is not seen.
        val ups = generateSequence(0) { it + 1 }.map { node(m, "/dec/ups.$it/ConvTranspose") }
            .takeWhile { it != null }.map { it!! }.toList()
        need(ups.isNotEmpty()) { "没找到 dec/ups" }

        // Distinct resblock indices taken from every node name containing "/dec/resblocks.N/". For
        // example, 12 indices with 4 upsampling stages give rbPer = 3. The count must divide
        // evenly by the number of stages.
        val resIds = m.nodes.mapNotNull { Regex("/dec/resblocks\\.(\\d+)/").find(it.name)?.groupValues?.get(1)?.toInt() }.toSet()
        need(resIds.isNotEmpty() && resIds.size % ups.size == 0) { "resblock 数量 ${resIds.size} 与上采样层数 ${ups.size} 不符" }
        val rbPer = resIds.size / ups.size
        // ResBlock1 是成对的 convs1/convs2，ResBlock2 只有一串 convs
        val rb1 = node(m, "/dec/resblocks.0/convs1.0/Conv") != null
        need(rb1 || node(m, "/dec/resblocks.0/convs.0/Conv") != null) { "认不出 resblock 结构" }

        val out = Out()
        // Header: 8-byte magic and version, then input and output channels, stage count, rbPer,
        // resblock kind (1 or 2) and total upsampling.
        out.raw("MMVOC16\u0000"); out.i32(FORMAT) // 魔数 + 格式版本

        // Conv weights are [out, in, K], so dims[0] is conv_pre's output channel count and dims[1]
        // its input channel count.
        val cpre = conv(m, convPre)
        val output = cpre.dims[0].toInt()
        val input = cpre.dims[1].toInt()

        // --- 上采样总倍率 ---
        val rates = ArrayList<Int>()
        // Total upsampling is the product of all stage strides; strides 10, 6, 2, 2 give upp =
        // 240.
        var upp = 1
        for (up in ups) upp *= conv(m, up).stride
        out.i32(input); out.i32(output)
        // --- 主干 ---
        out.i32(ups.size); out.i32(rbPer); out.i32(if (rb1) 1 else 2); out.i32(upp)

        // conv_pre：stride=1、无膨胀、对称 same padding
        need(cpre.k == cpre.dims[2].toInt() && cpre.dil == 1 && cpre.stride == 1 && (cpre.pad shl 1) == cpre.k - 1) { "conv_pre 几何不符" }
        // Per-layer record: K, pad, half weights, float bias (zeros when the layer has none). For
        // K = 7 the check above forces pad = 3.
        out.i32(cpre.k); out.i32(cpre.pad); out.f16(cpre.w); out.f32(cpre.b ?: FloatArray(output))
        // ch tracks the channel count flowing from one stage into the next.
        var ch = output
        var harName: String? = null
        var convCount = 0
        for ((i, up) in ups.withIndex()) {
            val f = conv(m, up)
            // ConvTranspose weights are [in, out, K], the reverse of Conv, hence dims[0] is the
            // input channel count here.
            val cIn = f.dims[0].toInt()
            val cOut = f.dims[1].toInt()
            need(cIn == ch) { "ups.$i 输入通道 $cIn ≠ $ch" }
            // K = stride + 2·pad makes each stage's output exactly stride × input length: (L−1)·s
            // − 2p + K = L·s. Example: stride 10, K 20, pad 5.
            need(f.k == f.stride + (f.pad shl 1) && f.dil == 1) { "ups.$i 几何不符（K=${f.k} stride=${f.stride} pad=${f.pad}）" }
            rates.add(f.stride)
            // Each stage writes its ConvTranspose, then its noise conv, then its resblocks, in
            // that order.
            out.i32(f.stride); out.i32(f.k); out.i32(f.pad)

            out.i32(cIn); out.i32(cOut); out.f16(f.w); out.f32(f.b ?: FloatArray(cOut))

            val ncn = node(m, "/dec/noise_convs.$i/Conv") ?: throw Unsupported("没找到 noise_convs.$i")
            // The harmonic source feeding noise_convs; every stage must read the same tensor,
            // which becomes the har output.
            val h = unwrapQuantized(m, ncn.inputs[0])
            if (harName == null) harName = h else need(harName == h) { "noise_convs 输入不一致" }
            val nc = conv(m, ncn)
            // Each noise conv maps 1 channel to cOut. With K = stride + 2·pad, an input of length
            // L·s comes out with length L, so har is brought down to that stage's rate.
            need(nc.dims[0].toInt() == cOut && nc.dims[1] == 1L && nc.dil == 1 && nc.k == nc.stride + (nc.pad shl 1)) { "noise_convs.$i 几何不符" }
            out.i32(nc.k); out.i32(nc.stride); out.i32(nc.pad); out.f16(nc.w); out.f32(nc.b ?: FloatArray(cOut))

            for (j in 0 until rbPer) {
                // Global resblock index: stage i owns blocks i·rbPer … i·rbPer+rbPer−1, so stage 1
                // with rbPer 3 uses resblocks 3, 4 and 5.
                val k = i * rbPer + j
                // ResBlock1 names interleave convs1.l and convs2.l. The list stops at the first
                // missing convs1 index, and a missing convs2 only fails at the lookup below.
                val names = if (rb1) generateSequence(0) { it + 1 }
                    .map { l -> listOf("/dec/resblocks.$k/convs1.$l/Conv", "/dec/resblocks.$k/convs2.$l/Conv") }
                    .takeWhile { node(m, it[0]) != null }.flatten().toList()
                else generateSequence(0) { it + 1 }.map { l -> "/dec/resblocks.$k/convs.$l/Conv" }.takeWhile { node(m, it) != null }.toList()
                need(names.isNotEmpty()) { "resblocks.$k 为空" }
                // Each resblock's conv count precedes its conv records.
                out.i32(names.size)
                for (name in names) {
                    val n = node(m, name) ?: throw Unsupported("缺 $name")
                    val f = conv(m, n)
                    // Same padding with dilation: 2·pad = (K−1)·dil keeps length unchanged, for
                    // example K = 3, dil = 5, pad = 5.
                    need(f.dims[0].toInt() == cOut && f.dims[1].toInt() == cOut && f.stride == 1 && (f.pad shl 1) == (f.k - 1) * f.dil) { "$name 几何不符" }
                    out.i32(f.k); out.i32(f.dil); out.i32(f.pad)
                    out.f16(f.w); out.f32(f.b ?: FloatArray(cOut))
                    convCount++
                }
            }
            ch = cOut
        }
        val post = conv(m, convPost)
        // conv_post maps the last stage's channels down to one with stride 1 and same padding.
        need(post.dims[0] == 1L && post.dims[1].toInt() == ch && post.stride == 1 && (post.pad shl 1) == post.k - 1) { "conv_post 几何不符" }
        out.i32(post.k); out.i32(post.pad)
        // A flag records whether the bias exists, and bias floats follow only when it does; other
        // layers always write a bias, zero-filled if absent.
        out.i32(if (post.b != null) 1 else 0); out.f16(post.w); post.b?.let { out.f32(it) }

        // conv_post → Tanh 之后一路走到图输出：只允许形状类算子、一个 1×1 的重采样 ConvTranspose 和重采样后的 Slice
        val tanh = nextUse(m, convPost.outputs[0]).singleOrNull()?.takeIf { it.op == "Tanh" } ?: throw Unsupported("conv_post 之后不是 Tanh")
        // mulS and divS are the resampling factors, resample holds the 1×1 ConvTranspose kernel,
        // and trimLeft is the start offset of the decimating Slice.
        var mulS = 1; var divS = 1; var resample = floatArrayOf(); var trimLeft = 0
        var cur = tanh.outputs[0]; var hop = 0
        while (cur !in m.graphOutputs) {
            // After 12 hops the walk stops, and the check after the loop then fails.
            if (hop++ >= 12) break
            // Shape consumers are ignored, and exactly one other consumer must remain.
            val next = nextUse(m, cur).filter { it.op != "Shape" }.singleOrNull() ?: throw Unsupported("dec 输出后有分叉")
            when (next.op) {
                "Reshape", "Squeeze", "Identity", "Flatten", "Unsqueeze" -> {}
                "Slice" -> {
                    val st = constVal(m, next.inputs[1])
                    val spName = next.inputs.getOrNull(4)?.takeIf { it.isNotEmpty() }
                    val sp = spName?.let { constVal(m, it) ?: throw Unsupported("Slice 步长不是常量") }
                    need(st != null && st.size == 1) { "Slice 起点不是常量" }
                    val step = if (sp != null) sp[0].toInt() else 1
                    // A stepped Slice after the resampling ConvTranspose, and before any
                    // decimation, counts as the downsampler: its start becomes trimLeft and its
                    // step becomes divS. Any other Slice must start at 0 with step 1.
                    if (mulS != 1 && divS == 1 && step != 1) {
                        trimLeft = st!![0].toInt()
                        divS = step
                    } else {
                        need(st!![0] == 0.0 && step == 1) { "未知的 Slice" }
                    }
                }
                "ConvTranspose" -> {
                    val f = conv(m, next)
                    // The resampling layer must be 1→1 channel with no padding, no bias, and may
                    // appear only once. Its stride is the upsampling factor, and its kernel is
                    // kept as float.
                    need(f.dims[0] == 1L && f.dims[1] == 1L && f.pad == 0 && f.b == null && mulS == 1) { "重采样层结构不符" }
                    mulS = f.stride; resample = f.w
                }
                else -> throw Unsupported("dec 输出后有 ${next.op}")
            }
            cur = next.outputs[0]
        }
        need(cur in m.graphOutputs) { "没走到图输出" }
        // Samples per input frame must come to exactly 480. For example, upp 320 with mulS 3 and
        // divS 2 gives 960 / 2 = 480, reported as 32k→48k; upp 480 with no resampling passes
        // directly.
        need(upp.toLong() * mulS % divS == 0L && upp * mulS / divS == 480) { "输出不是 48k（upp=$upp up=$mulS dn=$divS）" }
        out.i32(mulS); out.i32(divS)
        // Tail record: kernel length, trimLeft, 480, kernel floats, then the "MMEN" end marker.
        out.i32(resample.size); out.i32(trimLeft); out.i32(480); out.f32(resample)
        out.raw("MMEN")
        // ups is non-empty, so the stage loop has always set harName by this point.
        val har = harName ?: throw Unsupported("没找到谐波源")

        // --- 前半图：z、谐波源和 cond 的全部祖先节点 ---
        val keepNodes = ancestors(m, listOfNotNull(zName, har, condName))

        // The summary gives the blob size in KiB (size shr 10) and the source rate as
        // divS·48000/mulS.
        return Plan(
            zName, har, condName, out.o.toByteArray(),
            "dec ${ups.size} 级 rates=${rates} upp=$upp ${if (rb1) "ResBlock1" else "ResBlock2"}×$rbPer（$convCount 卷积）" +
                "cin=$input c0=$output sr=${divS * 48000 / mulS / 1000}k${if (mulS != divS) "→48k" else ""} cond=${if (condName != null) "外置" else "已并入"} 前半图 ${keepNodes.count { it }}/${m.nodes.size} 节点 blob=${out.o.size() shr 10}KB",
            m, keepNodes
        )
    }

    /** 把图写成 onnx，输出换成 z、har（和 cond）；pruned 时只留这些输出的祖先节点 */
    fun write(plan: Plan, out: File, pruned: Boolean) = writeGraph(
        plan.model, out,
        if (pruned) plan.keepPre else null,
        listOfNotNull(plan.z, plan.har, plan.cond)
    )

    /** hubert v1：只留 feat9 的祖先节点，输出只剩 feat9 */
    fun writeHubertV1(source: ByteBuffer, out: File) {
        val m = parse(source)
        // Requires exactly one graph, original outputs exactly feat and feat9, and a node that
        // produces feat9.
        require(m.graphs.size == 1 && m.graphOutputs.toSet() == setOf("feat", "feat9") && m.producer.containsKey("feat9"))
        // No new outputs are added; retainOutput keeps the original feat9 output entry, and feat
        // is dropped.
        writeGraph(m, out, ancestors(m, listOf("feat9")), emptyList(), "feat9")
    }

    /** 只读 mmap，不读进堆 */
    fun map(f: File): ByteBuffer = RandomAccessFile(f, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length()) }

    /** float → IEEE half，就近舍入到偶数 */
    fun floatToHalf(v: Float): Int {
        // Works on raw bits so NaN payloads and signed zero are preserved.
        val bits = v.toRawBits()
        // The float sign bit 31 moves to half bit 15.
        val sign = bits ushr 16 and 0x8000
        val exp = bits ushr 23 and 0xff
        // Rebias from float (127) to half (15): e = exp − 112 is the half exponent, so 1.0f with
        // exp 127 gives e = 15.
        val e = exp - 112
        val mant = bits and 0x7fffff
        // Infinity stays infinity, and NaN keeps the quiet bit 0x200.
        if (exp == 255) return sign or 0x7c00 or (if (mant != 0) 0x200 else 0)
        // Values beyond half range become infinity rather than the largest finite half.
        if (e >= 31) return sign or 0x7c00
        // e ≤ 0 falls into the half subnormal range.
        if (e <= 0) {
            // Too small even for the smallest subnormal: returns signed zero.
            if (e < -10) return sign
            val full = mant or 0x800000
            // The implicit leading bit is restored before shifting. For 2^-15 (exp 112, e = 0),
            // 0x800000 >> 14 = 0x200, which is the half subnormal for 2^-15.
            val shift = 14 - e
            val q = full ushr shift
            val rem = full and ((1 shl shift) - 1)
            // half is the value of the highest dropped bit; a tie rounds up only when q is odd.
            val half = 1 shl (13 - e)
            return sign or (if (rem > half || rem == half && (q and 1) != 0) q + 1 else q)
        }
        // Normal case: exponent in bits 10–14, top 10 mantissa bits. A rounding carry out of the
        // mantissa bumps the exponent, and at e = 30 it yields infinity, 0x7c00.
        val h = e shl 10 or (mant ushr 13)
        // The 13 dropped mantissa bits; 0x1000 is exactly halfway.
        val rem = bits and 0x1fff
        return sign or (if (rem > 0x1000 || rem == 0x1000 && (h and 1) != 0) h + 1 else h)
    }

    /** IEEE half → float */
    fun halfToFloat(h: Int): Float {
        // Half sign bit 15 moves back to float bit 31.
        var bits = (h and 0x8000) shl 16
        var exp = h ushr 10 and 0x1f
        var mant = h and 0x3ff
        // Exponent 0: zero keeps only the sign, while subnormals are normalized below.
        if (exp == 0) {
            if (mant != 0) {
                // Shifts until bit 10 is set, lowering the exponent each time. h = 0x0001 needs 10
                // shifts, giving exp 103, which is 2^-24.
                exp = 113
                while ((mant and 0x400) == 0) { mant = mant shl 1; exp-- }
                mant = mant and 0x3ff
                bits = bits or (exp shl 23) or (mant shl 13)
            }
        } else {
            // Exponent 31 maps to float exponent 255, keeping the mantissa for NaN; otherwise the
            // exponent is rebiased by +112.
            val e = if (exp == 31) 0x7f800000 else (exp + 112) shl 23
            bits = bits or e or (mant shl 13)
        }
        return Float.fromBits(bits)
    }

    /**
     * Every structural check in plan goes through here, so a mismatch surfaces as Unsupported with
     * the built message.
     */
    private fun need(c: Boolean, msg: () -> String) {
        if (!c) throw Unsupported(msg())
    }

    // ============================ 输出 ============================

    private class Out {
        /**
         * Accumulates the whole blob in memory; plan copies it out with toByteArray.
         */
        val o = ByteArrayOutputStream()
        private val tmp = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * Writes one little-endian 32-bit int through the reused scratch buffer.
         */
        fun i32(v: Int) { tmp.clear(); tmp.putInt(v); o.write(tmp.array(), 0, 4) }
        /**
         * Each float becomes a 2-byte little-endian half via floatToHalf.
         */
        fun f16(a: FloatArray) = ByteBuffer.allocate(a.size * 2).order(ByteOrder.LITTLE_ENDIAN).run { a.forEach { putShort(floatToHalf(it).toShort()) }; o.write(array()) }
        fun f32(a: FloatArray) = ByteBuffer.allocate(a.size * 4).order(ByteOrder.LITTLE_ENDIAN).run { a.forEach { putFloat(it) }; o.write(array()) }
        fun raw(s: String) = o.write(s.toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * model and keepPre are the parsed graph and node mask that write needs; z, har and cond are
     * the tensor names it exposes as outputs.
     */
    class Plan(val z: String, val har: String, val cond: String?, val blob: ByteArray, val summary: String,
               internal val model: Model, internal val keepPre: BooleanArray)

    // ============================ protobuf wire format ============================
    // 只认拆分要用的那几层，只记字节偏移，不复制数据。

    class Unsupported(msg: String) : Exception(msg)

    /**
     * start/end span the whole field including its tag, vStart/vEnd span only the payload, and
     * varint holds the value only for wire type 0.
     */
    class Field(val num: Int, val wire: Int, val start: Int, val end: Int, val vStart: Int, val vEnd: Int, val varint: Long)

    /**
     * Reads by absolute index, so the buffer's own position is never moved; pos advances and end
     * bounds the message.
     */
    class Reader(val b: ByteBuffer, var pos: Int, val end: Int) {
        fun more() = pos < end
        fun varint(): Long {
            var r = 0L
            var sh = 0
            while (true) {
                val x = b.get(pos++).toInt() and 0xFF
                r = r or ((x and 0x7F).toLong() shl sh)
                // A byte below 0x80 ends the varint.
                if (x < 0x80) return r
                sh += 7
                // More than ten bytes of continuation is rejected.
                if (sh > 63) throw Unsupported("坏的 varint")
            }
        }
        fun next(): Field {
            val start = pos
            val tag = varint()
            val num = (tag ushr 3).toInt()
            val wire = (tag and 7).toInt()
            return when (wire) {
                0 -> { val v = varint(); Field(num, wire, start, pos, pos, pos, v) }
                // Fixed 64-bit and 32-bit fields are skipped by size; only length-delimited fields
                // are checked against end.
                1 -> { pos += 8; Field(num, wire, start, pos, pos - 8, pos, 0) }
                5 -> { pos += 4; Field(num, wire, start, pos, pos - 4, pos, 0) }
                2 -> {
                    val len = varint().toInt()
                    val s = pos
                    pos += len
                    // A length running past the enclosing message is rejected.
                    if (pos > end) throw Unsupported("protobuf 越界")
                    Field(num, wire, start, pos, s, pos, 0)
                }
                else -> throw Unsupported("不支持的 wire type $wire")
            }
        }
    }

    /**
     * Keeps references to the TensorProto's data fields, and values() decodes them on demand.
     */
    class Tensor(val b: ByteBuffer, val start: Int, val end: Int) {
        var type = 0; var name = ""; val dims = ArrayList<Long>()
        var raw: Field? = null; var floatData: Field? = null; var int32Data: Field? = null; var int64Data: Field? = null
        var external = false
        /**
         * Product of dims; empty dims (a scalar) give 1.
         */
        val count get() = dims.fold(1L, Long::times)

        /** 按元素类型把数据读成 double */
        fun values(): DoubleArray {
            // Tensors stored outside the file cannot be read.
            if (external) throw Unsupported("外部数据初始化器 $name")
            val n = count.toInt()
            val out = DoubleArray(n)
            var i = 0
            when {
                // raw_data wins over typed fields. Types follow ONNX TensorProto codes: 1 float,
                // 10 float16, 6 int32, 7 int64, 11 double, 2 uint8, 3 int8.
                raw != null -> {
                    val bb = b.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    val p = raw!!.vStart
                    while (i < n) {
                        out[i] = when (type) {
                            1 -> bb.getFloat(p + i * 4).toDouble()
                            10 -> halfToFloat(bb.getShort(p + i * 2).toInt() and 0xFFFF).toDouble()
                            6 -> bb.getInt(p + i * 4).toDouble()
                            7 -> bb.getLong(p + i * 8).toDouble()
                            11 -> bb.getDouble(p + i * 8)
                            2 -> (bb.get(p + i).toInt() and 0xFF).toDouble()
                            3 -> bb.get(p + i).toDouble()
                            else -> throw Unsupported("不支持的张量类型 $type（$name）")
                        }
                        i++
                    }
                }
                // float_data is read as packed little-endian floats.
                type == 1 && floatData != null -> {
                    val bb = b.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    while (i < n) { out[i] = bb.getFloat(floatData!!.vStart + i * 4).toDouble(); i++ }
                }
                int32Data != null || int64Data != null -> {
                    // int32_data is preferred when both exist; entries are read as packed varints.
                    val r = Reader(b, (int32Data ?: int64Data)!!.vStart, (int32Data ?: int64Data)!!.vEnd)
                    while (r.more() && i < n) {
                        var v = r.varint()
                        // Negative int32 and int8 values come as 64-bit varints, and narrowing
                        // restores the sign.
                        if (type == 6) v = v.toInt().toLong()
                        if (type == 3) v = v.toByte().toLong()
                        // float16 kept in int32_data holds the raw half bits in each entry.
                        out[i] = if (type == 10) halfToFloat(v.toInt() and 0xFFFF).toDouble() else v.toDouble()
                        i++
                    }
                    // Fewer entries than the element count is an error.
                    if (i != n) throw Unsupported("张量 $name 数据长度不符")
                }
                // An empty tensor without data yields an empty array.
                n == 0 -> {}
                else -> throw Unsupported("张量 $name 没有数据")
            }
            return out
        }
    }

    /**
     * Holds the AttributeProto values the code reads: f, i, s, t, floats and ints.
     */
    class Attr(val name: String) {
        var i = 0L; var s: String? = null
        var f = 0f
        val ints = ArrayList<Long>(); val floats = ArrayList<Float>()
        var t: Tensor? = null
    }

    /**
     * idx is the node's position in Model.nodes and indexes keep masks; start/end are the
     * NodeProto field's byte range.
     */
    class Node(val idx: Int, val start: Int, val end: Int) {
        val inputs = ArrayList<String>(); val outputs = ArrayList<String>()
        var name = ""; var op = ""
        val attrs = HashMap<String, Attr>()
        /**
         * ints() returns an empty list when the attribute is absent, and int() returns the given
         * default.
         */
        fun ints(n: String) = attrs[n]?.ints?.map { it.toInt() } ?: emptyList()
        fun int(n: String, d: Long) = attrs[n]?.i ?: d
    }

    class Model(val buf: ByteBuffer) {
        val top = ArrayList<Field>()
        val graphs = ArrayList<Field>()      // 顶层的 graph 字段（field 7）
        /**
         * Every field of every graph, in file order; writeGraph walks this list to rebuild the
         * graph.
         */
        val graphFields = ArrayList<Field>()
        val nodes = ArrayList<Node>()
        val inits = HashMap<String, Tensor>()
        val initField = HashMap<String, Field>()
        val initNameAt = HashMap<Int, String>()  // 初始化器字段的起始偏移 → 名字，切图时按它过滤
        /**
         * If two nodes emit the same name, the later one wins.
         */
        val producer = HashMap<String, Node>()
        val consumers = HashMap<String, ArrayList<Node>>()
        val graphOutputs = ArrayList<String>()
    }

    /**
     * Copies the payload byte by byte with absolute gets, then decodes UTF-8.
     */
    private fun str(buf: ByteBuffer, f: Field): String { val b = ByteArray(f.vEnd - f.vStart); for (k in b.indices) b[k] = buf.get(f.vStart + k); return String(b, Charsets.UTF_8) }

    internal fun parse(buf: ByteBuffer): Model {
        val m = Model(buf)
        val r = Reader(buf, 0, buf.limit())
        // Top-level ModelProto fields are recorded in order; field 7 is a graph.
        while (r.more()) { val f = r.next(); m.top.add(f); if (f.num == 7 && f.wire == 2) m.graphs.add(f) }
        if (m.graphs.isEmpty()) throw Unsupported("没有 graph")
        for (g in m.graphs) {
            val gr = Reader(buf, g.vStart, g.vEnd)
            while (gr.more()) {
                val gf = gr.next(); m.graphFields.add(gf)
                // GraphProto field 1 is a node, 5 an initializer and 12 an output; other fields
                // are only recorded.
                when (gf.num) {
                    1 -> { // NodeProto
                        val n = Node(m.nodes.size, gf.start, gf.end)
                        val r2 = Reader(buf, gf.vStart, gf.vEnd)
                        while (r2.more()) {
                            val f = r2.next()
                            when (f.num) {
                                1 -> n.inputs.add(str(buf, f))
                                2 -> n.outputs.add(str(buf, f))
                                3 -> n.name = str(buf, f)
                                4 -> n.op = str(buf, f)
                                5 -> { val a = parseAttr(buf, f.vStart, f.vEnd); n.attrs[a.name] = a }
                            }
                        }
                        m.nodes.add(n)
                        // Empty names mark omitted optional inputs/outputs and are not indexed.
                        for (o in n.outputs) if (o.isNotEmpty()) m.producer[o] = n
                        for (i in n.inputs) if (i.isNotEmpty()) m.consumers.getOrPut(i) { ArrayList() }.add(n)
                    }
                    5 -> {
                        val t = parseTensor(buf, gf.vStart, gf.vEnd)
                        // initNameAt lets writeGraph filter initializer fields by their start
                        // offset.
                        m.inits[t.name] = t; m.initField[t.name] = gf; m.initNameAt[gf.start] = t.name
                    }
                    // Keeps only each ValueInfoProto's name (field 1).
                    12 -> { val r2 = Reader(buf, gf.vStart, gf.vEnd); while (r2.more()) { val f = r2.next(); if (f.num == 1) m.graphOutputs.add(str(buf, f)) } }
                }
            }
        }
        return m
    }

    internal fun parseTensor(buf: ByteBuffer, s: Int, e: Int): Tensor {
        val t = Tensor(buf, s, e)
        val r = Reader(buf, s, e)
        while (r.more()) {
            val f = r.next()
            when (f.num) {
                // dims may be packed (wire 2) or one varint per field.
                1 -> if (f.wire == 2) { val r2 = Reader(buf, f.vStart, f.vEnd); while (r2.more()) t.dims.add(r2.varint()) } else t.dims.add(f.varint)
                2 -> t.type = f.varint.toInt()
                8 -> t.name = str(buf, f)
                9 -> t.raw = f
                4 -> if (f.wire == 2) t.floatData = f
                5 -> if (f.wire == 2) t.int32Data = f
                7 -> if (f.wire == 2) t.int64Data = f
                // data_location 1 marks externally stored data.
                14 -> if (f.varint == 1L) t.external = true
            }
        }
        return t
    }

    /**
     * Fields are gathered first because the name can appear after the values, and the name decides
     * which Attr is filled.
     */
    private fun parseAttr(buf: ByteBuffer, s: Int, e: Int): Attr {
        val fields = ArrayList<Field>(); val r = Reader(buf, s, e)
        var a = Attr("")
        while (r.more()) { val f = r.next(); if (f.num == 1) a = Attr(str(buf, f)); else fields.add(f) }
        for (f in fields) {
            when (f.num) {
                2 -> a.f = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN).getFloat(f.vStart)
                3 -> a.i = f.varint
                4 -> a.s = str(buf, f)
                5 -> a.t = parseTensor(buf, f.vStart, f.vEnd)
                // floats may be packed or one fixed32 per field.
                7 -> if (f.wire == 2) { val b = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN); var p = f.vStart; while (p < f.vEnd) { a.floats.add(b.getFloat(p)); p += 4 } } else a.floats.add(buf.duplicate().order(ByteOrder.LITTLE_ENDIAN).getFloat(f.vStart))
                8 -> if (f.wire == 2) { val r2 = Reader(buf, f.vStart, f.vEnd); while (r2.more()) a.ints.add(r2.varint()) } else a.ints.add(f.varint)
            }
        }
        return a
    }

    // ============================ 常量 ============================
    // 常量来自初始化器或 Constant 节点；权重也可能是 DequantizeLinear(量化常量)。

    private fun node(m: Model, suffix: String) = m.nodes.firstOrNull { it.name.endsWith(suffix) }

    /**
     * An initializer takes precedence; otherwise only a Constant node with a tensor "value"
     * attribute counts.
     */
    private fun constTensor(m: Model, name: String): Tensor? {
        m.inits[name]?.let { return it }
        return m.producer[name]?.takeIf { it.op == "Constant" }?.attrs?.get("value")?.t
    }

    /**
     * Follows up to 6 levels of shape-like ops and returns null when no constant is reached.
     */
    private fun constVal(m: Model, name: String, depth: Int = 0): DoubleArray? {
        constTensor(m, name)?.let { return it.values() }
        val n = m.producer[name] ?: return null
        // 沿形状类算子往上找常量，最多 6 层
        if (depth < 6 && n.op in setOf("Unsqueeze", "Reshape", "Squeeze", "Identity", "Cast")) return constVal(m, n.inputs[0], depth + 1)
        return null
    }

    /** 权重：要么是 float/half 常量，要么是 DequantizeLinear(常量, scale, zero point)，这里反量化回 float */
    private fun weight(m: Model, wName: String, shape: List<Long>? = null): Pair<FloatArray, List<Long>> {
        constTensor(m, wName)?.let { t ->
            if (t.type != 1 && t.type != 10) throw Unsupported("权重 $wName 类型 ${t.type}")
            val d = t.values()
            return FloatArray(d.size) { d[it].toFloat() } to t.dims
        }
        val dq = m.producer[wName] ?: throw Unsupported("找不到权重 $wName")
        if (dq.op != "DequantizeLinear") throw Unsupported("权重 $wName 来自 ${dq.op}")
        val q = constTensor(m, dq.inputs[0]) ?: throw Unsupported("量化权重 ${dq.inputs[0]} 不是常量")
        val sc = constTensor(m, dq.inputs[1]) ?: throw Unsupported("scale 不是常量")
        val zpName = dq.inputs.getOrNull(2)?.takeIf { it.isNotEmpty() }
        val zp = zpName?.let { constTensor(m, it) ?: throw Unsupported("zero point 不是常量") }
        val qv = q.values(); val sv = sc.values(); val zv = zp?.values()
        val dref = q.dims
        val out = FloatArray(qv.size)
        // Per-tensor quantization: one scale, and zero point defaults to 0.
        if (sv.size == 1) {
            val z = zv?.get(0) ?: 0.0
            for (i in qv.indices) out[i] = ((qv[i] - z) * sv[0]).toFloat()
        } else {
            // 逐通道：第 axis 维上的下标决定用哪个 scale / zero point
            val axis = dq.int("axis", 1).toInt().let { if (it < 0) it + dref.size else it }
            val chans = dref[axis].toInt()
            if (sv.size != chans) throw Unsupported("逐通道 scale 长度不符 $wName")
            var inner = 1L
            for (d in dref.drop(axis + 1)) inner *= d
            val stride = inner.toInt()
            for (i in qv.indices) { val c = i / stride % chans; out[i] = ((qv[i] - (zv?.get(c) ?: 0.0)) * sv[c]).toFloat() }
        }
        // The shape check runs only when a shape is passed, and the calls here pass none.
        if (shape != null && shape != dref) throw Unsupported("权重 $wName 形状 $dref ≠ $shape")
        return out to dref
    }

    /** 跨过 QuantizeLinear→DequantizeLinear 往返，取原始张量名 */
    private fun unwrapQuantized(m: Model, name: String): String {
        val dq = m.producer[name]
        // Maps X back to the original name when name = DequantizeLinear(QuantizeLinear(X));
        // otherwise returns name unchanged.
        return if (dq?.op == "DequantizeLinear") m.producer[dq.inputs[0]]?.takeIf { it.op == "QuantizeLinear" }?.inputs?.get(0) ?: name else name
    }

    /** 张量的使用者；中间夹着一对 Q/DQ 时跨过去 */
    private fun nextUse(m: Model, name: String): List<Node> {
        var u = m.consumers[name] ?: emptyList()
        // A single Q→DQ pair is skipped so the real consumers are returned.
        if (u.size == 1 && u[0].op == "QuantizeLinear") {
            val d = (m.consumers[u[0].outputs[0]] ?: emptyList()).takeIf { it.size == 1 && it[0].op == "DequantizeLinear" }
            if (d != null) u = m.consumers[d[0].outputs[0]] ?: emptyList()
        }
        return u
    }

    // ============================ 卷积 ============================

    private class ConvW(val w: FloatArray, val dims: List<Long>, val b: FloatArray?, val k: Int, val dil: Int, val pad: Int, val stride: Int)

    private fun conv(m: Model, n: Node): ConvW {
        if (n.op != "Conv" && n.op != "ConvTranspose") throw Unsupported("${n.name} 不是卷积")
        /**
         * Only ungrouped convolutions are handled.
         */
        if (n.int("group", 1) != 1L) throw Unsupported("${n.name} 分组卷积")
        /**
         * Weights come back dequantized if needed, and must be 3-D for a 1-D conv.
         */
        val (w, dref) = weight(m, n.inputs[1])
        if (dref.size != 3) throw Unsupported("${n.name} 不是 1-D 卷积")
        val b = n.inputs.getOrNull(2)?.takeIf { it.isNotEmpty() }?.let { weight(m, it).first }
        /**
         * pads defaults to [0, 0]; only equal begin/end padding passes.
         */
        val pads = n.ints("pads").ifEmpty { listOf(0, 0) }
        if (pads.size != 2 || pads[0] != pads[1]) throw Unsupported("${n.name} 非对称 padding $pads")
        val autoPad = n.attrs["auto_pad"]?.s
        if (autoPad != null && autoPad != "NOTSET") throw Unsupported("${n.name} auto_pad")
        if (n.op == "ConvTranspose" && !n.ints("output_padding").all { it == 0 }) throw Unsupported("${n.name} output_padding")
        /**
         * The kernel comes from kernel_shape or else weight dims[2]; dilation and stride take
         * their first entry or 1.
         */
        return ConvW(
            w, dref, b,
            n.ints("kernel_shape").firstOrNull() ?: dref[2].toInt(),
            n.ints("dilations").firstOrNull() ?: 1,
            pads[0], n.ints("strides").firstOrNull() ?: 1
        )
    }

    // ============================ 图写出 ============================

    /** 从 outputs 往上收集所有祖先节点 */
    private fun ancestors(m: Model, outputs: List<String>): BooleanArray {
        // Depth-first walk upward from the output names. Tensors with no producer, such as graph
        // inputs or initializers, end the walk.
        val keep = BooleanArray(m.nodes.size)
        val stack = ArrayDeque(outputs)
        val seen = HashSet<String>()
        while (stack.isNotEmpty()) {
            val s = stack.removeLast()
            if (seen.add(s)) {
                val n = m.producer[s]
                // Each node is expanded only once, even when several outputs reach it.
                if (n != null && !keep[n.idx]) {
                    keep[n.idx] = true
                    for (i in n.inputs) if (i.isNotEmpty()) stack.addLast(i)
                }
            }
        }
        return keep
    }

    /**
     * Base-128 varint, low group first; negative values take ten bytes.
     */
    internal fun varintBytes(v: Long): ByteArray {
        val s = ByteArrayOutputStream()
        var x = v
        while ((x and 0x7fL.inv()) != 0L) {
            s.write(((x and 0x7fL) or 0x80L).toInt())
            x = x ushr 7
        }
        s.write(x.toInt())
        return s.toByteArray()
    }

    /**
     * Tag num<<3 | 2, then length, then payload.
     */
    internal fun lenField(num: Int, payload: ByteArray): ByteArray =
        varintBytes((num shl 3 or 2).toLong()) + varintBytes(payload.size.toLong()) + payload

    /** graph.output 的 ValueInfoProto：名字 + float 张量类型 */
    private fun outputInfo(name: String): ByteArray {
        // TypeProto.tensor_type with elem_type 1 (float) and no shape; 8 is the tag of field 1,
        // wire type 0.
        val type = lenField(1, varintBytes(8L) + varintBytes(1L))
        // A graph output entry (field 12) holding the name (field 1) and type (field 2).
        return lenField(12, lenField(1, name.toByteArray(Charsets.UTF_8)) + lenField(2, type))
    }

    /**
     * 顶层字段原样拷贝，第一个 graph 按 keep 过滤节点、初始化器和 value_info 后重新拼，
     * outs 作为新的图输出写在原有输出之前；retainOutput 指定剪枝后还保留的原图输出；
     * inits 里有名字的初始化器换成给的整段字段字节。先写临时文件再原子替换。
     */
    internal fun writeGraph(m: Model, out: File, keep: BooleanArray?, outs: List<String>, retainOutput: String? = null,
                            inits: Map<String, ByteArray> = emptyMap()) {
        val buf = m.buf
        val pruned = keep != null
        // Either source Field ranges or generated bytes, streamed in order without building one
        // large array.
        val dat = ArrayList<Any>()   // 要么是源文件的一段 Field、要么自家生成的字节。写的时候不拼大数组
        val feed = HashSet<String>()
        // feed is every tensor name a kept node reads; initializers and value_info are filtered
        // against it.
        if (keep != null) for (n in m.nodes) if (keep[n.idx]) feed.addAll(n.inputs)
        var outsAdded = false
        var nodeIdx = 0
        var outIdx = 0
        for (f in m.graphFields) when (f.num) {
            1 -> {
                // nodeIdx counts node fields in the same order parse assigned Node.idx, so it
                // indexes keep.
                val k = keep == null || keep[nodeIdx]
                nodeIdx++
                if (k) dat.add(f)
            }
            // An initializer is kept when not pruning or when a kept node reads it, and is swapped
            // for the given bytes if named in inits.
            5 -> if (!pruned || m.initNameAt[f.start] in feed) dat.add(inits[m.initNameAt[f.start]] ?: f)
            12 -> {
                // The new outputs go in just before the first original output entry.
                if (!outsAdded) {
                    for (s in outs) dat.add(outputInfo(s))
                    outsAdded = true
                }
                // When pruning, original outputs are dropped unless they equal retainOutput;
                // without pruning, all stay after the new ones.
                if (!pruned || retainOutput != null && m.graphOutputs[outIdx] == retainOutput) dat.add(f)
                outIdx++
            }
            // When pruning without retainOutput, every value_info entry is dropped.
            13 -> {
                if (!pruned) {
                    dat.add(f)
                } else if (retainOutput != null) {
                    // value_info 只留还被保留节点用到的
                    val r = Reader(buf, f.vStart, f.vEnd)
                    while (r.more()) {
                        val n = r.next()
                        if (n.num == 1 && str(buf, n) in feed) { dat.add(f); break }
                    }
                }
            }
            else -> dat.add(f)
        }
        // A graph with no output entries gets the new outputs appended at the end.
        if (!outsAdded) for (s in outs) dat.add(outputInfo(s))
        var total = 0L
        // The total payload size is needed up front for the graph field's length prefix.
        for (x in dat) total += if (x is Field) (x.end - x.start).toLong() else (x as ByteArray).size.toLong()

        out.parentFile?.mkdirs()
        // The temp file sits in the target directory so the later move can be atomic.
        val tmp = Files.createTempFile(out.absoluteFile.parentFile.toPath(), "onnx-", ".tmp")
        try {
            FileOutputStream(tmp.toFile()).use { s ->
                val ch = s.channel
                fun put(b: ByteArray) { val bb = ByteBuffer.wrap(b); while (bb.hasRemaining()) ch.write(bb) }
                // Uses a duplicate so the shared buffer's position and limit stay untouched.
                fun copy(start: Int, end: Int) { val bb = buf.duplicate(); bb.limit(end); bb.position(start); while (bb.hasRemaining()) ch.write(bb) }
                var done = false
                for (f in m.top) {
                    if (f.num == 7 && f.wire == 2) {
                        // 只写第一个 graph
                        if (!done) {
                            // Writes the graph tag (field 7) and length once, for the first graph;
                            // any later graph fields are skipped.
                            put(varintBytes((7 shl 3 or 2).toLong())); put(varintBytes(total))
                            for (x in dat) if (x is Field) copy(x.start, x.end) else put(x as ByteArray)
                            done = true
                        }
                    } else {
                        // All other top-level fields are copied byte for byte.
                        copy(f.start, f.end)
                    }
                }
                // Flushes to disk before the rename so the replaced file is never partial.
                s.fd.sync()
            }
            Files.move(tmp, out.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file no longer exists, so this only clears
            // leftovers on failure.
            Files.deleteIfExists(tmp)
        }
    }
}
