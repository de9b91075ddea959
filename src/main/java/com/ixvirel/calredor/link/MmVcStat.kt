package com.ixvirel.calredor.link

/** Node status record with its wire encoding. */
data class MmVcStat(
    val state: Int,
    val cpuPct: Int,
    val tempDeci: Int,    // temp×10, <= -1000 = unavailable
    val inferMs: Int,
    val bufMs: Int,
    val voice: String,
    val thermal: Int = -1 // thermal level, -1 unknown
) {
    val tempC: Float? get() = if (tempDeci <= -1000) null else tempDeci / 10f

    /**
     * Temperature is offset by 1000 so unavailable values encode as 0; 23.5 °C is 235 on input and
     * 1235 on the wire.
     */
    fun encode() = BOut().u8(MmLink.M_VC)
        .u8(state).u16(cpuPct.coerceIn(0, 0xFFFF))
        .u16((tempDeci + 1000).coerceIn(0, 0xFFFF))
        .u16(inferMs.coerceIn(0, 0xFFFF)).u16(bufMs.coerceIn(0, 0xFFFF))
        .str8(voice)
        .u8((thermal + 1).coerceIn(0, 0xFF))   // 0=unknown, else level+1
        .toBytes()

    companion object {
        const val OFF = 0
        const val LOADING = 1
        const val RUNNING = 2
        const val FAILED = 3
        const val BUSY = 4

        /** The trailing thermal byte is optional; thermal is -1 when it is absent. */
        @Throws(MmLinkException::class)
        fun decode(i: BIn): MmVcStat {
            // Reading starts after the leading byte that encode writes, in the same field order.
            val state = i.u8()
            val cpu = i.u16()
            // Any value clamped low on encode decodes to -1000 and still reads as unavailable.
            val temp = i.u16() - 1000
            val inferMs = i.u16()
            val bufMs = i.u16()
            val voice = i.str8()
            val thermal = if (i.left() > 0) i.u8() - 1 else -1
            return MmVcStat(state, cpu, temp, inferMs, bufMs, voice, thermal)
        }
    }
}
