/*
 * Imports a FAISS index for one voice: run reads the chosen entry cap and a heap-derived memory
 * budget, streams the source Uri through FaissImport.convert into the temporary file that
 * writeAtomic supplies, then logs counts and sizes. pickVoice decides which voice a file belongs
 * to.
 */
package com.ixvirel.calredor

import android.content.Context
import android.net.Uri
import java.io.File
import calredor.core.FaissImport

/** FAISS 索引导入：转换交给 calredor:core（FaissImport），这里负责落盘、声音归属与日志。 */
object IndexConvert {
    const val CAP_KEY = "ai_index_cap"
    const val CAP_DEFAULT = 10_000
    // 上限三档：1万/3万/全部
    val CAPS = intArrayOf(10_000, 30_000, Int.MAX_VALUE)
    /**
     * Any stored value not exactly in CAPS, such as 20000, falls back to 10000.
     */
    fun cap(ctx: Context): Int = Prefs.main(ctx).getInt(CAP_KEY, CAP_DEFAULT).let { if (it in CAPS) it else CAP_DEFAULT }

    // 内存预算：可用堆 ×0.4 喂给转换器，且不低于下限
    fun memBudget(): Long = (Runtime.getRuntime().maxMemory() * 0.4).toLong().coerceAtLeast(32L * 960 * 1000)

    /** 按 768 维与当前内存预算算出的最大保留条数。 */
    fun maxKeepV2(): Int = FaissImport.maxKeep(768, memBudget())

    /** 把 uri 指向的索引转换后原子写入该声音的索引文件，返回转换信息。 */
    fun run(ctx: Context, uri: Uri, vid: String): FaissImport.Info {
        val dst = File(ModelStore.internalDir(ctx).apply { mkdirs() }, ModelStore.voiceFile(vid, "atri48_stream_index.bin"))
        val cap = cap(ctx); val budget = memBudget()
        // Assigned inside the writeAtomic block, so it can only be read after that block has run.
        lateinit var inf: FaissImport.Info
        writeAtomic(dst) { tmp ->
            inf = ctx.contentResolver.openInputStream(uri)!!.use { input -> FaissImport.convert(input, tmp, cap = cap, maxBytes = budget) }
        }
        val i = inf
        val kb = dst.length() shr 20; val heapMB = Runtime.getRuntime().maxMemory() shr 20; val budMB = budget shr 20
        val memTag = if (i.memCapped) "（按内存降到 ${i.limit} 条）" else ""
        L.i("index 导入 → ${dst.name}：原 ${i.ntotal} 条，上限 ${if (cap == Int.MAX_VALUE) "全部" else cap}，保留 ${i.kept} 条 × ${i.d} 维，${i.nlist} 簇→${i.lists} 组，${kb}MB；堆上限 ${heapMB}MB，预算 ${budMB}MB$memTag")
        return i
    }

    /** 归属声音：单候选直接取；否则取文件名中包含的最长 voice 名。 */
    fun pickVoice(ctx: Context, fileName: String, batch: List<String>): String? {
        if (batch.size == 1) return batch[0]
        val name = fileName.lowercase()
        // The longest case-insensitive match wins, e.g. "atri_v2" over "atri"; returns null when
        // nothing matches.
        return (batch + ModelStore.voices(ctx)).distinct()
            .filter { it.length >= 2 && name.contains(it.lowercase()) }   // ≥2 才算（排 "a" 这种误匹配）
            .maxByOrNull { it.length }
    }
}
