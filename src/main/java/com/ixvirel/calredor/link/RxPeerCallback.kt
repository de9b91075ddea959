/*
 * Adapts a peer-change function type to owner.onRxPeer.
 */
package com.ixvirel.calredor.link

internal class RxPeerCallback(private val owner: LinkHub) : (String?, String) -> Unit {
    override fun invoke(ip: String?, lbl: String) { owner.onRxPeer(ip, lbl) }
}
