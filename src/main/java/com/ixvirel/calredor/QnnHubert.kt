/*
 * Prepares a HuBERT ONNX model for the QNN HTP execution provider and opens it, returning null
 * whenever the CPU should be used instead. A small protobuf reader finds the graph and its nodes
 * by byte ranges. rewrite swaps each matched MatMulInteger…Mul chain for a DequantizeLinear plus
 * MatMul, prunes dead nodes, and writes the model back with every other field copied verbatim.
 * open runs that rewrite once, lets ONNX Runtime compile and cache a context model beside the
 * source, then loads the cache and checks its output against a reference session by mean cosine
 * similarity. Outcomes persist in a per-cache .json verdict and in a per-SoC,
 * per-model-fingerprint marker file.
 */
package com.ixvirel.calredor

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.OrtSession.SessionOptions
import android.os.Build
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.FloatBuffer
import java.util.zip.CRC32
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * HuBERT 的 NPU（QNN HTP）路径。
 *
 * 把图里每个 `MatMulInteger → … → Mul` 链重写成 `DequantizeLinear → MatMul`，
 * 用 QNN EP 编译并把上下文缓存在模型旁边，之后直接加载缓存。
 * 首次加载后与 CPU 版做数值校验，校验不过则回退 CPU。
 */
object QnnHubert {

    /**
     * Minimum mean per-frame cosine similarity between the NPU and reference outputs; for example
     * 0.9712 passes and 0.9688 fails, after which the cached context is deleted.
     */
    const val CHECK_COS = 0.97

    /* ---------- 极简 protobuf 读写 ---------- */

    private class Field(val num: Int, val wire: Int, val start: Int, val end: Int, val vStart: Int, val vEnd: Int)

    /**
     * Decodes a base-128 varint with the low 7-bit group first and returns the value with the
     * index just past it; bytes 0xAC 0x02 give 0x2C | (0x02 shl 7) = 300.
     */
    private fun varint(b: ByteArray, off: Int): Pair<Long, Int> {
        var res = 0L; var shift = 0; var pos = off
        while (true) {
            val c = b[pos++].toInt() and 0xff
            res = res or ((c and 0x7f).toLong() shl shift)
            if (c < 0x80) break
            shift += 7
        }
        return res to pos
    }

    /**
     * Splits from..to into top-level fields without recursing. start..end spans the whole field
     * including its key, so untouched fields can be copied byte for byte; vStart..vEnd is only the
     * payload, which for wire type 2 skips the length prefix so nested messages can be parsed
     * again from it.
     */
    private fun fields(b: ByteArray, from: Int, to: Int): List<Field> {
        val out = ArrayList<Field>(); var pos = from
        while (pos < to) {
            val s = pos
            val (key, p1) = varint(b, pos); pos = p1
            val num = (key ushr 3).toInt(); val wire = (key and 7L).toInt()
            var vStart = pos; var vEnd: Int
            when (wire) {
                0 -> { val (_, p) = varint(b, pos); vEnd = p }
                1 -> { vEnd = pos + 8 }
                2 -> { val (len, p) = varint(b, pos); vStart = p; vEnd = p + len.toInt() }
                5 -> { vEnd = pos + 4 }
                else -> throw IllegalStateException("不支持的 protobuf wire type $wire")
            }
            out.add(Field(num, wire, s, vEnd, vStart, vEnd))
            pos = vEnd
        }
        return out
    }

    private fun str(b: ByteArray, f: Field) = String(b, f.vStart, f.vEnd - f.vStart)

    /**
     * Emits 7 bits per byte with the continuation bit set until the rest fits in 7 bits; 300
     * becomes 0xAC 0x02.
     */
    private fun writeVarint(o: OutputStream, v: Long) {
        var x = v
        while (true) { if (x and 0x7fL.inv() == 0L) { o.write(x.toInt()); return }; o.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }
    }
    private fun writeBytesField(o: OutputStream, num: Int, b: ByteArray) {
        writeVarint(o, ((num shl 3) or 2).toLong()); writeVarint(o, b.size.toLong()); o.write(b)
    }
    private fun writeStringField(o: OutputStream, num: Int, s: String) =
        writeBytesField(o, num, s.toByteArray())

    /**
     * Holds only what matching and pruning need. Parsed nodes keep raw, the original message body,
     * so their attributes and other fields survive unchanged.
     */
    private class Node(
        val raw: ByteArray?, val inputs: List<String>, val outputs: List<String>, val op: String,
        val name: String = "", val attrs: ByteArray = ByteArray(0),
    ) {
        /** 复用原节点的原始 bytes（属性原样保留），或为合成节点由字段拼出。 */
        fun encode(): ByteArray = raw ?: ByteArrayOutputStream().also { o ->
            for (s in inputs) writeStringField(o, 1, s)
            for (s in outputs) writeStringField(o, 2, s)
            if (name.isNotEmpty()) writeStringField(o, 3, name)
            writeStringField(o, 4, op)
            o.write(attrs)
        }.toByteArray()
    }

    /** AttributeProto(name, i=v) 的字节。仅合成 `DequantizeLinear.axis=1` 用。 */
    private fun attrInt(name: String, v: Long): ByteArray = ByteArrayOutputStream().also { body ->
        writeStringField(body, 1, name); writeVarint(body, (3 shl 3).toLong()); writeVarint(body, v)   // i(3)
        writeVarint(body, (20 shl 3).toLong()); writeVarint(body, 2L)                                   // type=INT(2)
    }.let { ByteArrayOutputStream().also { o -> writeBytesField(o, 5, it.toByteArray()) }.toByteArray() }  // attribute(5)

    /**
     * 把 [src] 重写为消去动态量化的 [dst]。返回改写的 MatMulInteger 数。
     */
    @Suppress("ImplicitLambdaParameterName")
    fun rewrite(src: File, dst: File): Int {
        val b = src.readBytes()
        val top = fields(b, 0, b.size)
        // Field 7 of the top-level ModelProto is the graph; its payload is re-parsed as GraphProto
        // fields.
        val graph = top.firstOrNull { it.num == 7 && it.wire == 2 } ?: error("没有 graph")
        val gf = fields(b, graph.vStart, graph.vEnd)

        // keep：initializer 名
        val keep = HashSet<String>()
        // GraphProto field 5 entries are initializers and field 8 inside each is the tensor name;
        // only these names count as constant weights below.
        for (f in gf) if (f.num == 5 && f.wire == 2)
            fields(b, f.vStart, f.vEnd).firstOrNull { it.num == 8 }?.let { keep.add(str(b, it)) }

        // 解析节点
        val nodes = ArrayList<Node>()
        for (f in gf) if (f.num == 1 && f.wire == 2) {
            var name = ""; val ins = ArrayList<String>(); val outs = ArrayList<String>()
            for (c in fields(b, f.vStart, f.vEnd)) when (c.num) {
                1 -> ins.add(str(b, c)); 2 -> outs.add(str(b, c))
                4 -> name = str(b, c)
            }
            // The value read into name is field 4, the op type, and it is passed as op.
            nodes.add(Node(b.copyOfRange(f.vStart, f.vEnd), ins, outs, name))
        }
        // prod maps each tensor to its producer, the later node winning on duplicates; cons lists
        // every consumer in node order, so singleOrNull below rejects any output with fan-out.
        val prod = HashMap<String, Node>(); val cons = HashMap<String, MutableList<Node>>()
        for (n in nodes) { n.outputs.forEach { prod[it] = n }; n.inputs.forEach { cons.getOrPut(it) { ArrayList() }.add(n) } }

        // 匹配 MatMulInteger→（唯一消费者）→Mul，改写成 DequantizeLinear→MatMul
        val replaces = HashMap<Node, List<Node>>()    // 用它们替换该 Mul 节点
        val remove = HashSet<Node>()
        var rewrites = 0
        // Here mul is the MatMulInteger node, mmi its only consumer and dqS the Mul after that. Xq
        // needs a producer whose first input feeds the new MatMul; the Mul's other operand must
        // come from a node with an initializer input, and Wq and input 3 must be initializers. Any
        // unmet condition leaves the chain untouched.
        for (mul in nodes) {
            if (mul.op != "MatMulInteger" || mul.inputs.size < 4) continue
            val (Xq, Wq, _, wScale) = listOf(mul.inputs[0], mul.inputs[1], mul.inputs[2], mul.inputs[3])
            val dqX = prod[Xq] ?: continue
            val mmi = cons[mul.outputs[0]]?.singleOrNull() ?: continue
            val dqS = cons[mmi.outputs[0]]?.singleOrNull()?.takeIf { it.op == "Mul" } ?: continue
            val sInIn = dqS.inputs.firstOrNull { it != mmi.outputs[0] } ?: continue
            val dqW = prod[sInIn] ?: continue
            if (dqW.inputs.none { it in keep }) continue
            if (Wq !in keep || wScale !in keep) continue
            // For example weight "w" yields tensor "w_mmw" and node "w_dqw".
            val wD = Wq + "_mmw"
            // The two new nodes are keyed by the Mul so they take its place in the list. The
            // MatMul writes straight to the Mul's output name, so downstream consumers need no
            // change.
            replaces[dqS] = listOf(
                // W_dq = DequantizeLinear(Wq, scale, zero_point)，axis=1
                Node(null, listOf(Wq, dqW.inputs.first { it in keep }, wScale), listOf(wD), "DequantizeLinear", "${Wq}_dqw", attrInt("axis", 1)),
                // h = matmul(X, W_dq)，输出接原 Mul 的下游
                Node(null, listOf(dqX.inputs[0], wD), listOf(dqS.outputs[0]), "MatMul", dqS.outputs[0] + "_mm"),
            )
            // dqX is not removed here; if nothing else reads it, the pruning below drops it.
            remove.add(mmi); remove.add(mul); remove.add(dqW); rewrites++
        }

        // 新节点序列（被匹配的 Mul 换成替换，其余原样，按原顺序）
        var newList: List<Node> = nodes.flatMap { replaces[it] ?: if (it in remove) emptyList() else listOf(it) }

        // 反向剪枝：6 轮，每轮删掉输出既不被任何节点消费、也不是图输出的节点
        val graphOut = gf.mapNotNull { if (it.num == 12 && it.wire == 2) fields(b, it.vStart, it.vEnd).firstOrNull { f -> f.num == 1 }?.let { f -> str(b, f) } else null }.toSet()
        // Each round keeps only nodes with an output that is a graph output (GraphProto field 12,
        // name field 1) or an input of a remaining node, so a dead chain up to six nodes deep
        // disappears; nodes with no outputs are always dropped.
        repeat(6) {
            val live = HashSet<String>(graphOut)
            newList.forEach { live.addAll(it.inputs) }
            newList = newList.filter { it.outputs.any { o -> o in live } }
        }
        val finalNodes = newList.map { it.encode() }

        // 把新节点换进 graph，其余字段原样保留
        val out = ArrayList<Any>()   // Field（原样）或 "N"（新节点占位）
        var inserted = false
        // All node fields collapse into one placeholder at the first one's position, so the new
        // nodes are written contiguously there and other graph fields keep their relative order.
        for (f in gf) when {
            f.num == 1 && f.wire == 2 -> { if (!inserted) { out.add("N"); inserted = true } }
            else -> out.add(f)
        }
        // The length must be known before the graph's prefix is written. Each node costs its key
        // byte (tag 10, field 1 wire 2), its length varint and its body; a 300-byte node adds 1 +
        // 2 + 300 = 303.
        val newGraphLen = out.sumOf {
            if (it is Field) (it.end - it.start).toLong()
            else finalNodes.sumOf { nb -> (vlen(10) + vlen(nb.size.toLong()) + nb.size).toLong() }
        }
        // Top-level fields are copied in order; only the graph is re-emitted, with key 58 (7 shl 3
        // or 2) and the computed length.
        BufferedOutputStream(FileOutputStream(dst), 1 shl 20).use { o ->
            for (f in top) if (f !== graph) o.write(b, f.start, f.end - f.start)
            else {
                writeVarint(o, (7 shl 3 or 2).toLong()); writeVarint(o, newGraphLen)
                for (it in out) if (it is Field) o.write(b, it.start, it.end - it.start)
                else for (nb in finalNodes) writeBytesField(o, 1, nb)
            }
        }
        return rewrites
    }

    /**
     * Bytes writeVarint would emit for v: 127 takes 1, 128 and 300 take 2.
     */
    private fun vlen(v: Long): Int { var n = 1; var x = v; while (x and 0x7fL.inv() != 0L) { n++; x = x ushr 7 }; return n }

    /* ---------- 本机不可用标记 ---------- */

    private fun soc(): String = (if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else Build.HARDWARE).orEmpty()
        .ifEmpty { Build.HARDWARE }

    /** 抽样指纹：文件大小 + 首尾各 64KB 的 CRC。读取失败时只用大小。 */
    private fun fingerprint(f: File): String = runCatching {
        // For a file under 64 KB both offsets are 0, so the same block is hashed twice.
        val buf = ByteArray(64 * 1024); val crc = CRC32()
        RandomAccessFile(f, "r").use { raf ->
            for (off in longArrayOf(0, maxOf(0L, raf.length() - buf.size))) {
                // read may return fewer bytes than the buffer near the end; only the n bytes read
                // are hashed.
                raf.seek(off); val n = raf.read(buf); if (n > 0) crc.update(buf, 0, n)
            }
        }
        "${f.length()}-${java.lang.Long.toHexString(crc.value)}"
    }.getOrDefault(f.length().toString())

    /**
     * “本机不可用”标记文件，放在源模型旁。文件名编码 SoC 型号、QNN 版本与源模型指纹，
     * 任一不同即换文件名，相当于重新尝试。
     */
    private fun badFile(src: File) = File(
        src.parentFile, ".qnn_hubert_bad_" +
            "${soc()}_2.42.0_${fingerprint(src)}".replace(Regex("[^0-9A-Za-z._-]"), "_") +
            ".json",
    )

    /** 本机/模型组合之前被判定不可用时返回记下的原因（读不出为 "?"），否则 null。 */
    fun knownBad(src: File): String? =
        badFile(src).takeIf { it.isFile }?.let { runCatching { JSONObject(it.readText()).optString("why") }.getOrElse { "?" } }

    /**
     * The write is best-effort and the reason is cut to 200 characters. Because the marker sits
     * beside the source model, it outlives deleted caches and is checked by open before anything
     * else.
     */
    fun markBad(src: File, why: String) {
        runCatching {
            badFile(src).writeText(
                JSONObject().put("ok", false).put("why", why.take(200))
                    .put("soc", soc()).put("qnn", "2.42.0").toString(),
            )
        }
        L.w("NPU HuBERT：记住本机不可用（SoC ${soc()}，QNN 2.42.0）：$why；之后不再尝试，删模型目录下 .qnn_hubert_bad_* 可重试")
    }

    /** 从异常信息里抽已知的 QNN_GRAPH 错误码名字。 */
    fun qnnErrName(msg: String?): String = Regex("Error code: (\\d+)").find(msg.orEmpty())?.groupValues?.get(1)?.toIntOrNull()?.let {
        // Only the number after "Error code: " is used: "Error code: 6033" gives the timed-out
        // label, 6100 the generic one, and no match or a number outside 6000..6999 gives an empty
        // string.
        when (it) {
            6004 -> "QNN_GRAPH_ERROR_INVALID_TENSOR"
            6020 -> "QNN_GRAPH_ERROR_CREATE_FAILED"
            6022 -> "QNN_GRAPH_ERROR_FINALIZE_FAILED"
            6031 -> "QNN_GRAPH_ERROR_ABORTED（执行被中止）"
            6033 -> "QNN_GRAPH_ERROR_TIMED_OUT（执行超时，推断：图被切成很多个 QNN 分区、HTP 在后面的分区上超时或被占用）"
            6039 -> "QNN_GRAPH_ERROR_INVALID_CONTEXT"
            else -> if (it in 6000..6999) "QNN 图错误 $it" else ""
        }
    } ?: ""

    /** 编译上下文的分区摘要：EPContext 节点数（QNN 分区）与其余节点数（落回 CPU），
     *  后者按算子计数列出最多的 8 种。只解析文件，不调 ORT。 */
    private fun ctxSummary(f: File): String = runCatching {
        val b = f.readBytes(); val top = fields(b, 0, b.size)
        val g = top.firstOrNull { it.num == 7 && it.wire == 2 } ?: return@runCatching "没有 graph"
        val byOp = HashMap<String, Int>()
        for (f0 in fields(b, g.vStart, g.vEnd)) if (f0.num == 1 && f0.wire == 2)
            byOp.merge(fields(b, f0.vStart, f0.vEnd).firstOrNull { it.num == 4 }?.let { str(b, it) } ?: "?", 1, Int::plus)
        // For example counts {EPContext:3, Gather:2, Add:1} report 3 partitions and 3 CPU nodes.
        val qnn = byOp.remove("EPContext") ?: 0
        val cpu = byOp.values.sum()
        "QNN 分区 $qnn 个，CPU 节点 $cpu 个" + if (byOp.isNotEmpty()) "（" + byOp.entries.sortedByDescending { it.value }.take(8).joinToString(" ") { "${it.key}×${it.value}" } + "）" else ""
    }.getOrElse { "读取失败：" + it.javaClass.simpleName }

    /**
     * 取得 NPU（HTP）session：首次改写图并编译、缓存 QNN 上下文，之后直接加载缓存。
     * 缓存文件名带分块长度、设备架构与 QNN 版本。
     *
     * 首次加载后与 [ref] 做数值校验，结果记在缓存旁的 .json；校验出错或不通过时返回 null，
     * 由调用方用 CPU。
     */
    fun open(env: OrtEnvironment, dir: File, src: File, n: Int, ref: OrtSession, outName: String): OrtSession? {
        val arch = QnnPack.deviceArch() ?: return null
        knownBad(src)?.let { L.w("NPU HuBERT：本机不支持（之前判定：$it），跳过，用 CPU"); return null }
        // For src hubert.onnx and n = 16000 the base is hubert.qnn16000_ followed by the arch and
        // version, so a different n compiles a separate context.
        val base = File(src.parentFile, src.name.removeSuffix(".onnx") + ".qnn$n" + "_$arch" + "_2.42.0")
        val ctx = File(base.path + ".ctx.onnx")
        val ok = File(base.path + ".json")
        // Only an explicit ok:false stops here; a missing key counts as true and an unreadable
        // file as not rejected.
        if (ok.isFile && runCatching { !JSONObject(ok.readText()).optBoolean("ok", true) }.getOrDefault(false)) {
            L.w("NPU HuBERT：之前判定不可用（${runCatching { JSONObject(ok.readText()).optString("why") }.getOrNull()}）")
            return null
        }
        var genMs = 0L
        // An empty context file is treated as missing and regenerated.
        if (!ctx.isFile || ctx.length() == 0L) {
            val t = System.nanoTime()
            val dq = File(base.path + ".dq.onnx")
            try {
                val count = rewrite(src, dq)
                L.i("NPU HuBERT：已改写 $count 个动态量化矩阵乘（${dq.length() shr 20} MB，${(System.nanoTime() - t) / 1_000_000}ms）")
                // Creating this session with a context path makes ONNX Runtime write ctx; the
                // session is closed at once and reloaded from ctx below.
                opts(dir, ctx, n).use { env.createSession(dq.absolutePath, it).close() }   // 生成并缓存上下文
            } catch (e: Throwable) {
                // The partial context is deleted and an ok:false verdict recorded, which blocks
                // later attempts for this cache name.
                ctx.delete(); return openFail(ok, "生成 QNN 上下文失败", e)
            } finally {
                dq.delete()
            }
            genMs = (System.nanoTime() - t) / 1_000_000
            L.i("NPU HuBERT：已生成 QNN 上下文 ${ctx.name}（${ctx.length() shr 10} KB，${genMs}ms）；${ctxSummary(ctx)}")
        }
        val lt = System.nanoTime()
        // A load failure deletes the cache but records no verdict, so the next call regenerates
        // it.
        val s = try { opts(dir, null, n).use { env.createSession(ctx.absolutePath, it) } }
        catch (e: Throwable) { L.e("NPU HuBERT：从缓存加载失败，删缓存下次重建", e); ctx.delete(); return null }
        L.i("NPU HuBERT：加载 ${(System.nanoTime() - lt) / 1_000_000}ms" + if (genMs > 0) " · 首次编译 ${genMs}ms" else "")
        // The check runs only while no verdict exists; afterwards the cached session is returned
        // unchecked.
        if (ok.isFile.not()) {
            runCatching {
                // 合成的测试输入：两路正弦加少量噪声，长度 n
                val mel = FloatArray(n) { (sin(0.031 * it) * 0.3 + sin(it * 0.0071) * 0.2 + (Math.random() - 0.5) * 0.05).toFloat() }
                val a = run(env, ref, mel, outName); val b = run(env, s, mel, outName)
                var cos = 0.0; var frames = 0
                // Frames pair up to the shorter output; 1e-30 keeps an all-zero frame at 0 rather
                // than NaN, and the mean is 0 when there are no frames.
                for (k in 0 until minOf(a.size, b.size)) {
                    var dot = 0.0; var sa = 0.0; var sb = 0.0
                    for (d in a[k].indices) { val x = a[k][d]; val y = b[k][d]; dot += x * y; sa += x * x; sb += y * y }
                    cos += dot / sqrt(sa * sb + 1e-30); frames++
                }
                cos / maxOf(frames, 1)
            }.let { r ->
                // 校验自身抛错：记下本机不可用，关会话并返回 null
                r.exceptionOrNull()?.let {
                    val name = qnnErrName(it.message)
                    L.e("NPU HuBERT 校验出错 $name", it)
                    markBad(src, "校验出错：${name.ifEmpty { it.message ?: it.javaClass.simpleName }}")
                }
                val cos = r.getOrNull()
                // An exception leaves cos null, and NaN outputs give NaN; both return null with no
                // verdict written, so the check repeats next time.
                if (cos == null || cos.isNaN()) { s.close(); return null }
                val pass = cos >= CHECK_COS
                val note = "与 CPU 版平均余弦相似度 ${"%.4f".format(cos)}（阈值 $CHECK_COS）"
                L.i("NPU HuBERT 校验：$note → ${if (pass) "通过" else "不通过"}")
                ok.writeText(JSONObject().put("ok", pass).put("why", note).toString())
                // The ok:false verdict stays, so later calls stop at the verdict check without
                // recompiling.
                if (pass.not()) { s.close(); ctx.delete(); return null }
            }
        }
        return s
    }

    /** 记录失败：打日志，并把原因写入判定文件，返回 null。 */
    private fun openFail(ok: File, why: String, err: Throwable? = null): OrtSession? {
        if (err != null) L.e("NPU HuBERT：$why", err) else L.w("NPU HuBERT：$why")
        // Best-effort; the error message is cut to 160 characters.
        runCatching { ok.writeText(JSONObject().put("ok", false).put("why", why + (err?.message?.let { "：${it.take(160)}" } ?: "")).toString()) }
        return null
    }

    /** 以 [1, x.size] 的输入跑一次 session，把输出 [1][T][D] 拆成 T 行。 */
    fun run(env: OrtEnvironment, s: OrtSession, x: FloatArray, outName: String): Array<FloatArray> {
        // Uses the session's first input; the requested output falls back to the first output name
        // when outName is absent.
        val name = s.inputInfo.keys.first()
        OnnxTensor.createTensor(env, FloatBuffer.wrap(x), longArrayOf(1, x.size.toLong())).use { t ->
            s.run(mapOf(name to t), setOf(if (outName in s.outputNames) outName else s.outputNames.first())).use { r ->
                val o = r[0] as OnnxTensor
                // Expects output shape [1, T, D]; T = 2, D = 3 gives six floats split into rows
                // 0..3 and 3..6.
                val (T, D) = o.info.shape.let { it[1].toInt() to it[2].toInt() }
                val flat = FloatArray(T * D).also { o.floatBuffer.get(it) }
                return Array(T) { flat.copyOfRange(it * D, (it + 1) * D) }
            }
        }
    }

    /**
     * Compile and load share these options, so the symbolic dimension T is fixed to the same n in
     * both; only gen adds the context-dump settings.
     */
    private fun opts(dir: File, gen: File?, n: Int) = SessionOptions().apply {
        setOptimizationLevel(SessionOptions.OptLevel.ALL_OPT)
        setIntraOpNumThreads(2)
        setInterOpNumThreads(1)
        setSymbolicDimensionValue("T", n.toLong())   // 把动态维 T 固定为 n
        addQnn(
            mapOf(
                "backend_path" to File(dir, "libQnnHtp.so").absolutePath,
                "htp_performance_mode" to "burst",
                "enable_htp_fp16_precision" to "1",
                "htp_graph_finalization_optimization_mode" to "3",
            ),
        )
        if (gen != null) {
            addConfigEntry("ep.context_enable", "1")
            addConfigEntry("ep.context_file_path", gen.absolutePath)
            // embed_mode=1：上下文二进制内嵌进 .ctx.onnx 文件
            addConfigEntry("ep.context_embed_mode", "1")
        }
    }
}
