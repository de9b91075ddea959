/*
 * Forwards receive-side session events to LinkHub. Node-specific handling only runs when
 * LinkHub.vcNode is bound to the calling session.
 */
package com.ixvirel.calredor.link

import com.ixvirel.calredor.tr

internal class ReceiveSessionListener : MmSessionListener {
    override fun onPcm(s: MmSession, pcm: ShortArray) { LinkHub.onRxPcmFrom(pcm, s) }

    override fun onCaps(s: MmSession, peer: MmCaps) { LinkHub.onRxCaps(s, peer) }

    override fun onClosed(s: MmSession, reason: String) {
        // Stops the node only if it belongs to this session, then reports the peer as gone.
        LinkHub.vcNode?.takeIf { it.ses === s }?.let { LinkHub.stopVcNode(tr("对方已断开")) }
        LinkHub.onRxPeer(null, reason)
    }

    override fun onVcVp(s: MmSession, vp: MmVcVp) {
        // The peer's vp is stored globally even when no node matches.
        LinkHub.peerVp = vp
        LinkHub.vcNode?.takeIf { it.ses === s }?.let { LinkHub.applyNodeCfg(it) }
    }

    override fun onVcMark(s: MmSession, m: MmVcMark) {
        // Only kind 0 is handled here, while the sending side takes kind 1.
        if (m.kind == 0) LinkHub.vcNode?.takeIf { it.ses === s }?.timing?.onReq(m, System.currentTimeMillis())
    }
}
