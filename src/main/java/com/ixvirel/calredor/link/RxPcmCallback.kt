/*
 * Adapts a PCM function type to owner.onRxPcm.
 */
package com.ixvirel.calredor.link

internal class RxPcmCallback(private val owner: LinkHub) : (ShortArray) -> Unit {
    override fun invoke(pcm: ShortArray) { owner.onRxPcm(pcm) }
}
