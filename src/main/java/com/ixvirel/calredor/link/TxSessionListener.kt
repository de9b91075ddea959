/*
 * Handles send-side session events. It mirrors received and monitor audio into LinkMonitor, tagged
 * 1 and 2, and feeds vc timing requests and replies into LinkHub.vcTiming.
 */
package com.ixvirel.calredor.link

internal class TxSessionListener : MmSessionListener {
    override fun onPcm(s: MmSession, pcm: ShortArray) {
        // Timing and mirroring happen only when the peer supports vcNode and a request is active.
        if (s.peerCaps?.vcNode == true && LinkHub.vcReqNow) {
            val now = System.currentTimeMillis()
            LinkHub.vcTiming.onRx(s.rxPos, now)
            // The last argument is true when the frame did not arrive over UDP.
            LinkMonitor.remote(pcm, 1, LinkHub.vcTiming.currentMs(now), s.jitterMs, !s.rxViaUdp)
        }
        LinkHub.onRxPcmFrom(pcm, s)
    }

    override fun onMonitor(s: MmSession, pcm: ShortArray, originTs: Int) {
        LinkMonitor.remote(pcm, 2, s.monLatencyMs, s.jitterMs, !s.udpTx)
    }

    override fun onVcMark(s: MmSession, m: MmVcMark) {
        // Only kind 1 marks update the timing.
        if (m.kind == 1) LinkHub.vcTiming.onReply(m, System.currentTimeMillis())
    }
}
