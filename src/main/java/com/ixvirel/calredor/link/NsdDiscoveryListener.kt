/*
 * Feeds NSD discovery events into LinkHub. Found services are queued for resolving one at a time
 * through LinkHub.pumpResolve, and lost ones are dropped from the device list.
 */
package com.ixvirel.calredor.link

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.ixvirel.calredor.L

internal class NsdDiscoveryListener : NsdManager.DiscoveryListener {
    override fun onDiscoveryStarted(type: String) { L.i("传音：开始发现 $type") }
    override fun onDiscoveryStopped(type: String) {}
    /**
     * Clears the discovering flag and the stored listener.
     */
    override fun onStartDiscoveryFailed(type: String, e: Int) { L.w("传音：发现失败 err=$e"); LinkHub.upd{it.copy(discovering=false)}; LinkHub.discL=null }
    override fun onStopDiscoveryFailed(type: String, e: Int) {}
    override fun onServiceFound(si: NsdServiceInfo) {
        // Skips the device's own advert, using the name recorded when registration succeeded.
        if (si.serviceName == LinkHub.myServiceName) return
        // Appends to the queue under its lock, then asks the pump to take the next entry.
        synchronized(LinkHub.resolveQ){ LinkHub.resolveQ.addLast(si) }; LinkHub.pumpResolve()
    }
    override fun onServiceLost(si: NsdServiceInfo) {
        // Lost devices are matched by service name only.
        LinkHub.upd{ it.copy(devices = it.devices.filter{ d -> d.name != si.serviceName }) }
    }
}
