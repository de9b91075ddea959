/*
 * Holds one side's capability block, exposes its flag bits as booleans, and reads or writes it as
 * an M_CAPS record. pickCodec merges a sender block and a receiver block into one codec choice.
 */
package com.ixvirel.calredor.link

// HELLO/WELCOME 能力块。flags 位：1=sends 2=wantsRecv 4=opus 16=prefRx 32=vcNode 64=vcReq。
data class MmCaps(val flags: Int, val preferCodec: Int, val opusBitrate: Int, val frameSamples: Int = MmLink.FRAME) {
    val sends: Boolean get() = flags and MmLink.CAP_SEND != 0
    val wantsRecv: Boolean get() = flags and MmLink.CAP_RECV != 0
    val opus: Boolean get() = flags and MmLink.CAP_OPUS != 0
    val prefRx: Boolean get() = flags and MmLink.CAP_PREF_RX != 0
    val vcNode: Boolean get() = flags and MmLink.CAP_VC_NODE != 0
    val vcReq: Boolean get() = flags and MmLink.CAP_VC_REQ != 0

    /**
     * Writes the tag u8, flags u32, preferCodec u8, opusBitrate u32 and frameSamples u16; decode
     * does not read the tag, so callers must consume it first.
     */
    fun encode(): ByteArray = BOut().u8(MmLink.M_CAPS).u32(flags).u8(preferCodec).u32(opusBitrate).u16(frameSamples).toBytes()

    companion object {
        fun decode(i: BIn): MmCaps = MmCaps(i.u32(), i.u8(), i.u32(), i.u16())

        // followReceiver 且接收侧置 prefRx 时按接收侧偏好，否则按发送侧偏好；
        // 仅双方都支持 Opus 且所选偏好为 1 时返回 1（Opus），否则 0（PCM）。
        fun pickCodec(sender: MmCaps, receiver: MmCaps, followReceiver: Boolean = true): Int =
            if (sender.opus && receiver.opus &&
                (if (followReceiver && receiver.prefRx) receiver.preferCodec else sender.preferCodec) == MmLink.CODEC_OPUS) MmLink.CODEC_OPUS else MmLink.CODEC_PCM16
    }
}
