/*
 * Reads a Faiss IVF index stream (IVF-Flat or IVF-SQ, L2 metric) front to back and rewrites it as
 * a little-endian .vecs file of centroids, sequential vector ids and float vectors grouped by
 * list. convert drives the whole process. It parses and checks each section through Rd, then works
 * out per-list keep counts bounded by cap and maxKeep. Next it decodes the kept codes, through Sq
 * when scalar-quantized, into one float array per list. If there are more than maxLists lists,
 * regroup merges them by weighted k-means, and empty groups are dropped before writing. Rd cannot
 * seek, so every field must be consumed in file order, and bad input ends in
 * IllegalArgumentException.
 */
package calredor.core

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong

/** 直接导入 RVC 的 Faiss .index（IVF-Flat / IVF-SQ）。 */
object FaissImport {

    /** 可保留的向量行数上限，两个约束取小：
     *  - 行数 × d 不超过 Int.MAX_VALUE - 64（数组长度上限）
     *  - maxBytes 按每行 4·d 字节能放下的行数
     */
    fun maxKeep(d: Int, maxBytes: Long): Int {
        require(d > 0)
        // This row count keeps rows × d within an array's length; for example, d = 768 gives
        // 2147483583 / 768 = 2796202 rows.
        val byString = (Int.MAX_VALUE - 64).toLong() / d
        // With a Long.MAX_VALUE budget only the array bound applies; otherwise 1 GiB with d = 768
        // gives 1073741824 / 3072 = 349525 rows.
        val byRam = if (maxBytes == Long.MAX_VALUE) Long.MAX_VALUE else maxBytes / (4L * d)
        // The floor of 1 still allows one row even when maxBytes is smaller than a single row.
        return minOf(byString, byRam).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * nlist and ntotal describe the source index, kept is the number of vectors written, lists is
     * the number of output groups, and limit is min(cap, maxKeep).
     */
    class Info(
        val d: Int,
        val nlist: Int,
        val ntotal: Long,
        val kept: Int,
        val lists: Int = nlist,  // 导入后的质心数（>maxLists 时用 k-means 合并，空组不计）
        val want: Int = kept,    // 目标量（cap）
        val limit: Int = want,   // 实际能输出的量：目标量与 maxKeep 取小
        val memCapped: Boolean = false, // maxKeep < cap 且总量超过 maxKeep
    )

    private class Hdr(val d: Int, val ntotal: Long, val metric: Int)

    /**
     * Reads the shared Index header in its on-disk order: d, ntotal, two skipped int64s,
     * is_trained, and the metric.
     */
    private fun header(r: Rd): Hdr {
        val d = r.i32(); val ntotal = r.i64()
        r.i64(); r.i64() // dummy1, dummy2
        r.u8()           // is_trained
        val metric = r.i32()
        /**
         * metric_arg is present only for metric types above 1, so reading it unconditionally would
         * misalign every later field.
         */
        if (metric > 1) r.f32() // metric_arg
        return Hdr(d, ntotal, metric)
    }

    /**
     * 解析 Faiss index → .vecs（小端：magic "ATRIIDX1" + 质心数 + d + 总量 + 偏移表[质心数+1]
     * + float32 质心 + int32 向量编号 + float32 向量）。
     * 各簇保留的向量先全部解码进内存，再按组写出。
     *
     * @param cap 目标总量；实际取值还不超过 maxKeep，超过的按比例降采样。
     * @param maxLists 最多质心数：自带质心更多的按 k-means 合并到 maxLists 个"伪质心"。
     * @param maxBytes 本机可用内存（字节），用于算 maxKeep，防 OOM。
     * @throws IllegalArgumentException 遇到不支持的 index 类型/量化器或文件不完整
     */
    @Throws(IOException::class)
    fun convert(
        input: InputStream,
        out: File,
        cap: Int = 10_000,
        maxLists: Int = 128,
        maxBytes: Long = Long.MAX_VALUE,
    ): Info {
        val rd = Rd(input)

        val fc = rd.fourcc()
        when (fc) {
            "IvSQ" -> throw IllegalArgumentException(
                "这个索引是旧版 IVF-SQ 格式（IvSQ），暂不支持，可以不导入索引")
            "IwFl", "IvFl", "IwSq" -> { /* IVF-Flat / IVF-SQ，继续 */ }
            else -> throw IllegalArgumentException(
                "不支持的 index 类型 $fc（只支持 RVC 的 IVF-Flat / IVF-SQ），可以不导入索引")
        }
        // Only IwSq carries scalar-quantized codes; IwFl and IvFl are both read as raw float32
        // codes.
        val isSq = fc == "IwSq"

        val root = header(rd)
        // In Faiss, metric 1 is METRIC_L2.
        if (root.metric != 1) throw IllegalArgumentException("只支持 L2 距离的 index")
        val d = root.d

        // --- IndexIVF ---
        val nlist = rd.i64().toInt()
        rd.i64() // nprobe
        // --- 量化器（clustering index），本身也是 Index ---
        val quantFc = rd.fourcc()
        if (quantFc != "IxF2" && quantFc != "IxFl")
            throw IllegalArgumentException("不支持的量化器 $quantFc")
        val quant = header(rd)
        // The quantizer must hold exactly nlist × d floats with the same d as the index.
        val nc = rd.i64(); if (nc != nlist.toLong() * d || quant.d != d)
            throw IllegalArgumentException("聚类中心大小不符")
        // This bound keeps the centroid byte array, and later byte offsets into it, within Int
        // range.
        if (nlist <= 0 || d <= 0 || nc * 4 > 0x7FFFFFFFL - 64)
            throw IllegalArgumentException("聚类中心太大（nlist=$nlist, d=$d），可以不导入索引")
        val rawPos = nc * 4
        // Raw centroid bytes are kept because they are needed both for residual decoding and for
        // the output centroids.
        val centroids = rd.bytes(rawPos.toInt())
        // direct_map：类型一字节 + int64 数组；IwFl/IwSq 的类型 2 还带一张 16 字节一项的表
        val dm = rd.u8()
        // Skips the direct map array, which is a count followed by that many int64 entries.
        rd.skip(rd.i64() * 8)
        if ((fc == "IwFl" || isSq) && dm == 2) rd.skip(rd.i64() * 16)
        var byResidual = false
        var sq: Sq? = null   // IVF-SQ 的标量量化器
        if (isSq) {
            // For SQ, the quantizer, a repeated code size and the by_residual flag follow the
            // direct map in this order.
            sq = Sq.read(rd, d)
            if (rd.i64().toInt() != sq.codeSize)
                throw IllegalArgumentException("IVF-SQ 编码长度不符，可以不导入索引")
            byResidual = rd.u8() != 0
        }
        // --- invlists（ilar = ArrayInvertedLists）---
        val invFc = rd.fourcc()
        if (invFc != "ilar") throw IllegalArgumentException("不支持的倒排表 $invFc")
        if (rd.i64().toInt() != nlist) throw IllegalArgumentException("倒排表数量不符")
        // The per-vector code byte count from this field drives every later read or skip of a
        // code.
        val codeSize = rd.i64().toInt()
        if (sq == null) {
            if (codeSize != d * 4) throw IllegalArgumentException("不是 Flat 编码（code_size=$codeSize）")
        } else {
            if (codeSize != sq.codeSize)
                throw IllegalArgumentException(
                    "IVF-SQ 编码长度不符（code_size=$codeSize，应为 ${sq.codeSize}），可以不导入索引")
        }
        val listSize = LongArray(nlist)
        val szFc = rd.fourcc()
        // The "full" format stores sizes in list order.
        if (szFc == "full") {
            val n = rd.i64().toInt()
            for (k in 0 until n) listSize[k] = rd.i64()
        } else if (szFc == "sprs") {
            // The "sprs" format holds n int64 values as key/size pairs, so k advances by 2; lists
            // that are not mentioned keep size 0.
            val n = rd.i64().toInt()
            var k = 0
            while (k < n) {
                val key = rd.i64().toInt(); val v = rd.i64()
                listSize[key] = v; k += 2
            }
        } else throw IllegalArgumentException("不支持的倒排表格式 $szFc")
        // Sizes are later cast to Int for loop bounds, so larger ones are rejected.
        for (k in 0 until nlist) {
            val sz = listSize[k]
            if (sz < 0 || sz > Int.MAX_VALUE) throw IllegalArgumentException("倒排表大小异常，可以不导入索引")
        }

        val sum = listSize.sum()
        val maxKeep = maxKeep(d, maxBytes)
        val limit = minOf(max(cap, 1), maxKeep)  // 真正能输出的量：不超过目标、不超过 maxKeep
        val sampled = maxKeep < cap && sum > maxKeep
        // The factor scales every list proportionally; for example, sum = 50000 with limit = 10000
        // gives 0.2.
        var factor = if (sum > limit) limit.toDouble() / sum else 1.0
        // Non-empty lists keep at least one vector, so the total can overshoot the limit; with
        // factor 0.2, a list of 3 keeps round(0.6) = 1.
        fun keepOf(f: Double) = IntArray(nlist) { k ->
            if (listSize[k] == 0L) 0
            else max(1L, (listSize[k] * f).roundToLong()).coerceAtMost(listSize[k]).toInt()
        }
        var kept = keepOf(factor)
        // 全局保底：逐轮把 total 收进上限以内（每轮朝目标比例压一点过冲）
        repeat(8) {
            val total = kept.sumOf { it.toLong() }
            if (total <= maxKeep) return@repeat
            factor *= maxKeep.toDouble() / total * 0.999
            kept = keepOf(factor)
        }
        // This happens when the one-per-list floor alone exceeds maxKeep, for example when there
        // are more non-empty lists than maxKeep.
        if (kept.sumOf { it.toLong() } > maxKeep)
            throw IllegalArgumentException("索引倒排表太多，按本机内存放不下，可以不导入索引")

        // 读向量到 perList（每个簇一个 FloatArray）：每簇按等间隔保留 kept[k] 条，其余跳过
        val perList = arrayOfNulls<FloatArray>(nlist)
        for (k in 0 until nlist) {
            val n = listSize[k].toInt(); val kk = kept[k]
            // Since the kept total is at most maxKeep, kk × d stays within array length.
            val buf = FloatArray(kk * d)
            var t = 0
            for (j in 0 until n) {
                // Picks rows at floor(n·t/kk), so n = 10 and kk = 3 keep rows 0, 3 and 6. Every
                // other code is skipped, so the stream stays aligned.
                if (t < kk && j == (n.toLong() * t / kk).toInt()) {
                    val off = t * d
                    if (sq == null) {
                        // Flat：原始 float
                        ByteBuffer.wrap(rd.bytes(codeSize)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(buf, off, d)
                    } else {
                        sq.decode(rd.bytes(codeSize), buf, off)
                        // SQ by_residual：向量 ≈ 残差码 + 该簇聚类中心
                        if (byResidual) {
                            val cb = ByteBuffer.wrap(centroids).order(ByteOrder.LITTLE_ENDIAN)
                            // With by_residual, the stored codes are offsets from list k's
                            // centroid, which is added back per dimension.
                            for (i in 0 until d) buf[off + i] += cb.getFloat((k * d + i) * 4)
                        }
                    }
                    t++
                } else rd.skip(codeSize.toLong())
            }
            // Ids follow each list's codes and are not kept; the output numbers vectors 0 to
            // total−1 instead.
            rd.skip(n.toLong() * 8) // ids
            perList[k] = buf
        }

        // 原始质心
        val origCentroid = FloatArray(nlist * d)
        ByteBuffer.wrap(centroids).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(origCentroid)

        // 把质心数按 maxLists 合并（带权 k-means）
        val (owner, mLists) = if (nlist > maxLists) {
            // regroup runs only when there are more lists than maxLists; otherwise each list owns
            // its own group.
            regroup(origCentroid, kept, nlist, d, maxLists)
        } else IntArray(nlist) { it } to nlist

        // 按 owner 建组（只收 kept > 0 的簇），没人分到的空组不输出
        val groups = Array(mLists) { g -> (0 until nlist).filter { owner[it] == g && kept[it] > 0 } }
        val group = groups.filter { it.isNotEmpty() }
        val outLists = group.size

        val total = kept.sum()
        val offsets = IntArray(outLists + 1)
        // These are prefix sums of the rows kept per group; group sums of 3 and 5 give offsets 0,
        // 3, 8.
        for (k in 0 until outLists) offsets[k + 1] = offsets[k] + group[k].sumOf { kept[it] }

        // 新质心：未合并时取原质心，合并了就取组内保留向量的平均
        val newCentroid = FloatArray(outLists * d)
        for (k in 0 until outLists) {
            // Without merging the owner map is the identity, so each group has exactly one list,
            // whose centroid is copied.
            if (mLists == nlist) {
                System.arraycopy(origCentroid, group[k][0] * d, newCentroid, k * d, d)
            } else {
                val tot = offsets[k + 1] - offsets[k]
                // i % d folds every row of each member list onto its dimension. tot is positive
                // because empty groups were dropped.
                for (m in group[k]) { val buf = perList[m]!!; for (i in buf.indices) newCentroid[k * d + i % d] += buf[i] }
                for (i in 0 until d) newCentroid[k * d + i] /= tot.toFloat()
            }
        }

        // The layout is an 8-byte magic, outLists, d and total as int32, outLists+1 offsets,
        // centroids, ids, then vectors in group order matching the offsets.
        DataOutputStream(BufferedOutputStream(FileOutputStream(out), 1 shl 20)).use { o ->
            // 头：magic[8] + 质心数 + d + total（LE int）+ 偏移表
            val hdr = ByteBuffer.allocate(8 + 12 + (outLists + 1) * 4).order(ByteOrder.LITTLE_ENDIAN)
            hdr.put("ATRIIDX1".toByteArray(Charsets.US_ASCII)); hdr.putInt(outLists); hdr.putInt(d); hdr.putInt(total)
            for (k in 0..outLists) hdr.putInt(offsets[k])
            o.write(hdr.array())
            // 质心
            val buf = ByteBuffer.allocate(1 shl 20).order(ByteOrder.LITTLE_ENDIAN)
            // Writes through the 1 MiB buffer, at most 262144 floats per write. The float view
            // takes buf's little-endian order.
            fun writeFloats(a: FloatArray) {
                var f = 0
                while (f < a.size) {
                    val c = minOf(a.size - f, buf.capacity() / 4)
                    buf.clear(); buf.asFloatBuffer().put(a, f, c); o.write(buf.array(), 0, c * 4); f += c
                }
            }
            writeFloats(newCentroid)
            // 向量编号：0 until total 依次写 int32
            var writtenVecs = 0
            // Ids are written in buffer-sized chunks; putInt advances the position and clear
            // resets it for each chunk.
            while (writtenVecs < total) {
                val n = minOf(total - writtenVecs, buf.capacity() / 4)
                buf.clear()
                for (i in 0 until n) buf.putInt(writtenVecs + i)
                o.write(buf.array(), 0, n * 4)
                writtenVecs += n
            }
            // 按组写向量（perList 索引是原始簇 m）
            for (k in 0 until outLists) for (m in group[k]) writeFloats(perList[m]!!)
        }
        // ntotal is filled with the summed list sizes rather than the header's ntotal.
        return Info(d, nlist, sum, total, outLists, cap, limit, sampled)
    }

    /** k-means(L2) 把 nlistOld 个质心（权重=kept）合并到 k 个，返回 (owner, newK)。 */
    private fun regroup(cen: FloatArray, kept: IntArray, nlistOld: Int, d: Int, k: Int, iters: Int = 10): Pair<IntArray, Int> {
        // Initial centers are evenly spaced old centroids; 1000 lists into 128 start center 1 at
        // list 7.
        val centers = FloatArray(k * d)
        for (i in 0 until k) System.arraycopy(cen, (nlistOld.toLong() * i / k).toInt() * d, centers, i * d, d)
        val owner = IntArray(nlistOld)
        // It runs a fixed number of iterations with no convergence test.
        for (it in 0 until iters) {
            // assignment：每个质心归到最近的中心
            for (i in 0 until nlistOld) {
                var bd = Float.MAX_VALUE; var bm = 0
                // The strict < keeps the lowest-index center on ties.
                for (m in 0 until k) { var s = 0f; for (j in 0 until d) { val diff = cen[i * d + j] - centers[m * d + j]; s += diff * diff }; if (s < bd) { bd = s; bm = m } }
                owner[i] = bm
            }
            // update（带权 k-means：权重=kept，至少 1）
            val sum = DoubleArray(k * d)
            val cnt = DoubleArray(k)
            // Each list weighs its kept count but at least 1, so lists with nothing kept still
            // pull their center.
            for (i in 0 until nlistOld) { val w = kotlin.math.max(kept[i], 1).toDouble(); val m = owner[i]; cnt[m] += w; for (j in 0 until d) sum[m * d + j] += cen[i * d + j] * w }
            // A center with no members keeps its previous position, so the caller may receive
            // empty groups.
            for (m in 0 until k) if (cnt[m] > 0) for (j in 0 until d) centers[m * d + j] = (sum[m * d + j] / cnt[m]).toFloat()
        }
        return owner to k
    }

    /** IVF-SQ 标量量化器。 */
    private class Sq(val qtype: Int, val d: Int, val codeSize: Int, val trained: FloatArray) {
        fun decode(c: ByteArray, v: FloatArray, off: Int) {
            for (i in 0 until d) {
                v[off + i] = when (qtype) {
                    // One byte per dimension maps to the middle of one of 255 steps; code 0 gives
                    // t = 0.5/255.
                    0, 2 -> lin(i, ((c[i].toInt() and 0xFF) + 0.5f) / 255f)   // 每维一字节
                    1, 3 -> { // 每字节两个 4 位码
                        val b = c[i / 2].toInt() and 0xFF
                        // Even dimensions use the low nibble and odd ones the high nibble; byte
                        // 0xA7 gives 7 for i = 0 and 10 for i = 1.
                        lin(i, (((b shr ((i and 1) shl 2)) and 0xF) + 0.5f) / 15f)
                    }
                    // The two little-endian bytes form an IEEE half.
                    4 -> half(((c[i * 2].toInt() and 0xFF) or ((c[i * 2 + 1].toInt() and 0xFF) shl 8))) // 半精度
                    5 -> (c[i].toInt() and 0xFF).toFloat()   // 字节原值
                    // A bfloat16 value is the upper 16 bits of a float32.
                    7 -> Float.fromBits(((c[i * 2].toInt() and 0xFF) or ((c[i * 2 + 1].toInt() and 0xFF) shl 8)) shl 16) // bfloat16
                    else -> 0f
                }
            }
        }

        // qtype 0、1 每维各有 vmin/vdiff；其余全维共用 trained[0]、trained[1]
        private fun lin(i: Int, t: Float): Float =
            if (qtype != 0 && qtype != 1) trained[0] + t * trained[1]
            else trained[i] + t * trained[d + i]

        companion object {
            /**
             * These names are used only in the message for unsupported qtypes.
             */
            private val NAMES = mapOf(6 to "6bit", 8 to "8bit_direct_signed")
            fun read(r: Rd, d: Int): Sq {
                // Fields are read in stream order, with rangestat and its argument discarded.
                val qtype = r.i32(); r.i32() /* rangestat */; r.f32() /* rangestat_arg */
                val dim = r.i64().toInt()
                val codeSize = r.i64().toInt(); val ntrained = r.i64()
                // The count is bounded before the trained array is allocated from untrusted input.
                if (ntrained < 0 || ntrained > 1_000_000) throw IllegalArgumentException("IVF-SQ 码本大小异常（$ntrained），可以不导入索引")
                val trained = FloatArray(ntrained.toInt()) { r.f32() }
                if (dim != d) throw IllegalArgumentException("IVF-SQ 维度不符（$dim ≠ $d）")
                // Types 0 and 1 need a vmin and a vdiff per dimension, types 2 and 3 need one
                // shared pair, and 4, 5 and 7 need none.
                val need = when (qtype) { 0, 1 -> d * 2; 2, 3 -> 2; 4, 5, 7 -> 0; else -> -1 }
                if (need < 0) throw IllegalArgumentException(
                    "这个索引是 IVF-SQ（${NAMES[qtype] ?: "qtype=$qtype"}）格式，暂不支持，可以不导入索引")
                if (trained.size < need) throw IllegalArgumentException("IVF-SQ 码本不完整（${trained.size} < $need）")
                // 4-bit codes round up, so d = 5 needs 3 bytes; 16-bit types need 2d bytes.
                val cs = when (qtype) { 1, 3 -> (d + 1) / 2; 4, 7 -> d * 2; else -> d }
                if (codeSize != cs) throw IllegalArgumentException("IVF-SQ 编码长度不符（$codeSize ≠ $cs）")
                return Sq(qtype, d, codeSize, trained)
            }
        }
    }

    /** IEEE half → float。 */
    internal fun half(h: Int): Float {
        // Splits the value into a sign bit, a 5-bit exponent and a 10-bit mantissa; 0x3C00 gives e
        // = 15, f = 0, which is 1.0.
        val s = (h ushr 15) and 1; val e = (h ushr 10) and 0x1F; val f = h and 0x3FF
        val v = when {
            // Exponent 0 is subnormal, with no implicit leading 1.
            e == 0 -> (f / 1024f) * 2.0.pow(-14.0).toFloat()
            e == 31 -> if (f == 0) Float.POSITIVE_INFINITY else Float.NaN
            else -> (1 + f / 1024f) * 2.0.pow(e - 15).toFloat()
        }
        return if (s == 1) -v else v
    }

    /** 小端流式读取（只读，不定位）。 */
    private class Rd(i: InputStream) {
        val s = BufferedInputStream(i, 1 shl 20)
        private val b8 = ByteArray(8)
        fun bytes(n: Int): ByteArray {
            val b = ByteArray(n); var o = 0
            // read may return fewer bytes than asked, so it loops; end of stream becomes
            // IllegalArgumentException.
            while (o < n) { val r = s.read(b, o, n - o); if (r < 0) throw IllegalArgumentException("index 文件不完整"); o += r }
            return b
        }
        /**
         * skip may return 0 before the end of the stream, so one byte is read to force progress,
         * and that read throws at end of stream.
         */
        fun skip(n0: Long) { var r = n0; while (r > 0) { val k = s.skip(r); if (k <= 0) { bytes(1); r-- } else r -= k } }
        fun u8() = bytes(1)[0].toInt() and 0xFF
        fun i32() = ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).int
        fun i64() = ByteBuffer.wrap(bytes(8)).order(ByteOrder.LITTLE_ENDIAN).long
        fun f32() = ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).float
        fun fourcc() = String(bytes(4), Charsets.US_ASCII)
    }
}
