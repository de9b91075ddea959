package com.ixvirel.calredor.link

/**
 * VC 时序锚点（包类型 0x28）。
 *
 * kind=1 时额外携带各阶段时间戳、outPos 与 flags；其它 kind 只含 id/t1/pos。
 */
data class MmVcMark(
    val kind: Int,        // 1 = 携带完整时间戳
    val id: Int,
    val t1: Long,
    val pos: Int,
    val t2: Long = 0, val tRecv: Long = 0, val tInfer0: Long = 0, val tInfer1: Long = 0,   // 仅 kind=1 编码
    val tSend: Long = 0, val t3: Long = 0,                                                  // 仅 kind=1 编码
    val outPos: Int = 0,  // 仅 kind=1 编码
    val flags: Int = 0,   // F_GATED | F_NOBLOCK，仅 kind=1 编码
) {
    fun encode(): ByteArray {
        // 40 is the 0x28 type byte. This header of 18 bytes is always written.
        val o = BOut().u8(MmLink.M_VC_MARK).u8(kind).u32(id).u64(t1).u32(pos)
        // Only kind 1 appends these 53 bytes, giving 71 in all, and decode must read them in the
        // same order.
        if (kind == 1) o.u64(t2).u64(tRecv).u64(tInfer0).u64(tInfer1).u64(tSend).u64(t3).u32(outPos).u8(flags)
        return o.toBytes()
    }
    companion object {
        /**
         * Bit flags that can be combined, e.g. 3 means gated and no-block.
         */
        const val F_GATED = 1; const val F_NOBLOCK = 2
        @Throws(MmLinkException::class)
        fun decode(i: BIn): MmVcMark {
            val kind = i.u8(); val id = i.u32(); val t1 = i.u64(); val pos = i.u32()
            return if (kind == 1) MmVcMark(kind, id, t1, pos, i.u64(), i.u64(), i.u64(), i.u64(), i.u64(), i.u64(), i.u32(), i.u8())
                   else MmVcMark(kind, id, t1, pos)
        }
    }
}
