package com.ixvirel.calredor

import android.content.Context

import calredor.core.Wav

import org.json.JSONArray
import org.json.JSONObject

import java.io.File

/**
 * 常用语音：合成结果存在 files/tts_library（WAV + index.json），最多 [MAX] 条，最近用过的在前。
 * 满了再加时删用得最少的一条（次数相同删最久没用的），刚加的那条不删。
 */
object TtsLibrary {
    const val MAX = 10

    /** [preview] 合成的文字，[count] 试听、送麦的次数，[used] 最后一次用（或合成）的时间 */
    data class Entry(val file: File, val preview: String, val emotion: String, val seconds: Float, val count: Int, val used: Long)

    fun dir(ctx: Context): File = File(ctx.filesDir, "tts_library").apply { mkdirs() }

    private fun index(ctx: Context) = File(dir(ctx), "index.json")

    /** 全部条目，最近用过的在前；文件已不在的略过 */
    @Synchronized
    fun list(ctx: Context): List<Entry> = runCatching {
        val a = JSONArray(index(ctx).readText())
        (0 until a.length()).map { i ->
            a.getJSONObject(i).let { o ->
                Entry(File(dir(ctx), o.getString("file")), o.optString("preview"), o.optString("emotion"),
                    o.optDouble("seconds", 0.0).toFloat(), o.optInt("count"), o.optLong("used"))
            }
        }
    }.getOrDefault(emptyList()).filter { it.file.isFile }.sortedByDescending { it.used }

    private fun save(ctx: Context, es: List<Entry>) = index(ctx).writeAtomic { tmp ->
        tmp.writeText(JSONArray(es.map {
            JSONObject().put("file", it.file.name).put("preview", it.preview).put("emotion", it.emotion)
                .put("seconds", it.seconds.toDouble()).put("count", it.count).put("used", it.used)
        }).toString())
    }

    /** 存一条合成结果（[text] 用 [emotion] 合成的 [audio]） */
    @Synchronized
    fun add(ctx: Context, audio: Wav.Audio, text: String, emotion: String): Entry {
        val now = System.currentTimeMillis()
        val e = Entry(File(dir(ctx), "tts_$now.wav"), text.trim(), emotion, audio.samples.size.toFloat() / audio.sampleRate, 0, now)
        Wav.write(e.file, audio.samples, audio.sampleRate, 0.9f)
        val old = list(ctx).toMutableList()
        while (old.size >= MAX) old.minWith(compareBy<Entry>({ it.count }, { it.used })).let { old.remove(it); it.file.delete() }
        save(ctx, listOf(e) + old)
        return e
    }

    /** 记一次使用：次数 +1，挪到最前 */
    @Synchronized
    fun touch(ctx: Context, e: Entry) =
        save(ctx, list(ctx).map { if (it.file == e.file) it.copy(count = it.count + 1, used = System.currentTimeMillis()) else it })

    @Synchronized
    fun delete(ctx: Context, e: Entry) {
        e.file.delete()
        save(ctx, list(ctx))
    }
}
