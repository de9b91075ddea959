/*
 * Hello message written in a fixed order: magic, version range, 16-byte device ID, name, platform,
 * 16-byte nonce, connId and the needCode flag; decode reads the same order back.
 */
package com.ixvirel.calredor.link

/** 握手第 1 条，双向各一条：声明身份 + 协商版本 + 随机盐。 */
data class MmHello(
    val minVer: Int, val maxVer: Int, val deviceId: ByteArray,
    val name: String, val platform: String, val nonce: ByteArray,
    val connId: Int = 0,
    val needCode: Boolean = true
) {
    /**
     * deviceId and nonce are written raw without a length, and decode reads exactly 16 bytes for
     * each, so any other length misaligns every later field.
     */
    fun encode(): ByteArray = BOut()
        .raw(MmLink.MAGIC).u8(minVer).u8(maxVer).raw(deviceId).str8(name).str8(platform)
        .raw(nonce).u32(connId).u8(if (needCode) 1 else 0).toBytes()

    companion object {
        fun decode(b: ByteArray): MmHello {
            val r = BIn(b)
            val magic = r.raw(4)
            if (!magic.contentEquals(MmLink.MAGIC)) throw MmLinkException(MmLink.E_PROTOCOL, "对方不是 CalreDor Link 协议")
            return MmHello(
                r.u8(), r.u8(), r.raw(16), r.str8(), r.str8(), r.raw(16),
                r.u32(), r.u8() != 0
            )
        }

        /** 取双方版本范围交集中的最高版本；无交集 → -1。 */
        fun negotiate(a: MmHello, b: MmHello): Int {
            // For example, ranges 1–3 and 2–5 give 3, while 1–1 and 2–4 give -1.
            val hi = minOf(a.maxVer, b.maxVer)
            val lo = maxOf(a.minVer, b.minVer)
            return if (hi >= lo) hi else -1
        }
    }
}
