/*
 * Holds a flag, a threshold and a float vector, and writes or reads them as a flag byte, f32
 * threshold, u16 count and that many f32 values.
 */
package com.ixvirel.calredor.link

/**
 * 音色向量参数：开关、阈值与嵌入向量。
 */
class MmVcVp(val on: Boolean, val thr: Float, val emb: FloatArray) {

    /** 编码：类型字节 0x29、开关、阈值、向量长度与各 f32。 */
    fun encode(): ByteArray {
        val w = BOut().u8(MmLink.M_VC_VP).u8(if (on) 1 else 0).f32(thr).u16(emb.size)
        for (e in emb) w.f32(e)
        return w.toBytes()
    }

    companion object {
        /** 从 [BIn] 解码（不含类型字节）。 */
        @Throws(MmLinkException::class)
        fun decode(r: BIn): MmVcVp {
            val on = r.u8() != 0
            val thr = r.f32()
            val n = r.u16()
            // The count comes from the stream; zero yields an empty vector.
            val emb = FloatArray(n) { r.f32() }
            return MmVcVp(on, thr, emb)
        }
    }
}
